package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scheduler.ScheduleAction;
import com.draroren.robot.scripting.project.ProjectBean;

import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The "Schedules" branch of the project tree: the schedule files (.xml) in the project's
 * schedule folder, as {@link ScheduleNode}s sorted by name.
 */
class ScheduleBranchNode extends AbstractFolderBranchNode implements ChangeListener {

    static final Icon icon = ApplicationSupport.getImageIcon("schedule_edit16.png");

    ScheduleBranchNode(DefaultTreeModel model, JTree tree, ProjectBean project) {
        super(model, tree, project, project.getSchedulePath());
    }

    @Override
    public void setProject(ProjectBean project) {
        // Set before the superclass call so that the branch already points at the new project's
        // schedule folder.
        this.path = project.getSchedulePath();
        super.setProject(project);
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    String getName() {
        return "Schedules";
    }

    @Override
    protected AbstractProjectTreeNode createFileChild(File f) {
        return new ScheduleNode(model, tree, project, f);
    }

    /** Accepts the .xml files. */
    @Override
    public boolean accept(File f) {
        // Only plain files whose names end in .xml in any case, e.g. "Nightly.XML"; folders are
        // rejected, so subfolders never show.
        return f.isFile() && f.getName().toLowerCase().endsWith(".xml");
    }

    @Override
    public int compare(File o1, File o2) {
        // Ignores case, so "b.xml" sorts after "A.xml".
        return o1.getName().compareToIgnoreCase(o2.getName());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String p = evt.getPropertyName();
        if (ProjectBean.PROPERTY_CHANGE_SCHEDULE_CREATED.equals(p) || ProjectBean.PROPERTY_CHANGE_SCHEDULE_MOVED.equals(p)) {
            // Creation and moves rebuild the whole branch, and the new file, when the event
            // carries one, becomes the node to select.
            createChildren(project, evt.getNewValue() instanceof File ? evt.getNewValue() : null);
        } else if (ProjectBean.PROPERTY_CHANGE_SCHEDULE_DELETED.equals(p)) {
            // A delete coming from a DeleteAction removes only the nodes of its files; any other
            // source rebuilds the branch.
            if (evt.getOldValue() instanceof DeleteAction) {
                File[] files = ((DeleteAction) evt.getOldValue()).files;
                if (files != null) {
                    removeFileOwners(this, files, true);
                }
            } else {
                createChildren(project, null);
            }
        }
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        // With no file, the action creates a new schedule.
        menu.add(new ScheduleAction(null, null, ScheduleAction.MODE_CREATE));
        menu.addSeparator();
        menu.add(new RefreshAction(this));
        menu.add(new ViewInBrowserAction(path));
        return menu;
    }

    /** Announces deleted schedules to the project tree. */
    @Override
    public void stateChanged(ChangeEvent e) {
        // The source, e.g. a DeleteAction, is sent as the old value, and propertyChange uses it to
        // remove just those files.
        ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_SCHEDULE_DELETED, e.getSource(), null);
    }
}
