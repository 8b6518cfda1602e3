package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scheduler.ScheduleAction;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Point;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * A schedule file of the project. A double click opens it in the scheduler; its menu also
 * moves or copies it, creates a command line that runs it and deletes it.
 */
class ScheduleNode extends AbstractFileNode {

    /** The schedule icon. */
    static final Icon scheduleIcon = ApplicationSupport.getImageIcon("schedule_ok16.png");

    ScheduleNode(DefaultTreeModel model, JTree tree, ProjectBean project, File file) {
        super(model, tree, project, file);
    }

    @Override
    Icon getIcon() {
        return scheduleIcon;
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        // Edit and copy both work on this node's file.
        menu.add(new ScheduleAction(file, null, ScheduleAction.MODE_EDIT));
        menu.add(new ScheduleAction(file, null, ScheduleAction.MODE_COPY));
        menu.add(new CreateCLICallAction(file));
        menu.addSeparator();
        menu.add(new DeleteAction("Delete schedule", file, this));
        return menu;
    }

    @Override
    void doubleClick(Component comp, Point pt) {
        // Runs the edit action directly, without an event, just like its menu item.
        new ScheduleAction(file, null, ScheduleAction.MODE_EDIT).actionPerformed(null);
    }

    @Override
    public String getPropertyEventNameToFireOnDelete() {
        // Must be the event that ScheduleBranchNode handles, so that the branch drops the deleted
        // nodes.
        return ProjectBean.PROPERTY_CHANGE_SCHEDULE_DELETED;
    }

    @Override
    public String getMultipleDeleteLabel() {
        return "Delete schedules";
    }
}
