package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * The "Scripts" branch of the project tree. It holds one {@link ScriptTypeBranchNode} per
 * script type (Robot scripts in the "tpr" folder, Java scripts in the "src" folder) and rebuilds
 * them when scripts are created, moved or deleted.
 */
class ScriptBranchNode extends AbstractProjectTreeNode {

    static final Icon icon = ApplicationSupport.getImageIcon("new16.gif");

    /** The script types shown, each in its own branch. */
    static final int[] SCRIPT_TYPES = {1, 2};

    ScriptBranchNode(DefaultTreeModel model, JTree tree) {
        super(model, tree);
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    String getName() {
        return "Scripts";
    }

    @Override
    public String getToolTipText() {
        // Shows the project folder rather than a script folder; null when no project is open.
        return project == null ? null : project.getProjectPath().getAbsolutePath();
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
        // Without a project the type branches are dropped too, and the next call with a project
        // creates them again.
        if (project == null) {
            if (getChildCount() > 0) {
                removeAllChildren();
            }
            return;
        }
        // The type branches are created once and rebuilt with every call.
        if (getChildCount() == 0) {
            // One branch per entry of SCRIPT_TYPES, in that order, so Robot scripts come before
            // Java scripts.
            for (int type : SCRIPT_TYPES) {
                add(new ScriptTypeBranchNode(model, tree, project, type));
            }
        }
        // The cast holds because only ScriptTypeBranchNodes are ever added here. Each branch gets
        // the current project and its folder before it rebuilds, so a project switch reuses the
        // branches without keeping stale paths.
        for (int i = 0; i < getChildCount(); i++) {
            ScriptTypeBranchNode n = (ScriptTypeBranchNode) getChildAt(i);
            n.project = project;
            n.path = project.getScriptPath(n.type);
            n.createChildren(project, toSelect);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String p = evt.getPropertyName();
        if (ProjectBean.PROPERTY_CHANGE_SCRIPT_CREATED.equals(p) || ProjectBean.PROPERTY_CHANGE_SCRIPT_MOVED.equals(p)) {
            // Creation and moves rebuild every type branch, passing the new file as the node to
            // select.
            createChildren(project, evt.getNewValue() instanceof File ? evt.getNewValue() : null);
        } else if (ProjectBean.PROPERTY_CHANGE_SCRIPT_DELETED.equals(p)) {
            // A DeleteAction source removes only the nodes of its files, at any depth; any other
            // source rebuilds everything.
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
        menu.add(new AppMenuAction("new"));
        menu.add(new AppMenuAction("open"));
        menu.addSeparator();
        menu.add(new RefreshAction(this));
        return menu;
    }

    @Override
    void doubleClick(Component comp, Point pt) {
    }

    @Override
    Object getOwnedObject(Object toSelect) {
        return this;
    }
}
