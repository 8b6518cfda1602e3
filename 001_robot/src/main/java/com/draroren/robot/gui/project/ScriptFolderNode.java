package com.draroren.robot.gui.project;

import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * A subfolder of a script folder. It lists its scripts and folders like the type branch, and
 * can itself be renamed, moved (dragged) and deleted.
 */
class ScriptFolderNode extends ScriptTypeBranchNode {

    ScriptFolderNode(DefaultTreeModel model, JTree tree, ProjectBean project, int type, File path) {
        // The superclass sets the type's root folder as the path; it is replaced by this subfolder
        // right after.
        super(model, tree, project, type);
        this.path = path;
    }

    @Override
    String getName() {
        return path.getName();
    }

    @Override
    void addMenuItems(JPopupMenu menu) {
        menu.addSeparator();
        menu.add(new RenameAction("Rename folder", "Rename Folder", this, null));
        // The folder itself is the single file deleted, and it counts as a folder.
        menu.add(new DeleteAction("Delete folder", new File[] {path}, this, true));
    }

    @Override
    public File[] getFilesToDelete() {
        // Deleting the node means deleting its whole folder.
        return new File[] {path};
    }

    @Override
    public String getPropertyEventNameToFireOnDelete() {
        return ProjectBean.PROPERTY_CHANGE_SCRIPT_DELETED;
    }

    @Override
    public String getMultipleDeleteLabel() {
        return "Delete script folders";
    }

    @Override
    public boolean isFixed() {
        return false;
    }

    @Override
    public boolean move(File targetPath, boolean copy) {
        // The folder itself is the single file moved or copied to the target.
        return move(new File[] {path}, targetPath, copy);
    }
}
