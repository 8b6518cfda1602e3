package com.draroren.robot.gui.project;

import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * A fixed branch of the project tree that lists the files of a project folder, e.g. the scripts
 * or the schedules. The subclass filters and orders the files and creates their nodes. The
 * branch itself cannot be deleted, moved or copied.
 */
abstract class AbstractFolderBranchNode extends AbstractProjectTreeNode implements FileOwner, FileFilter, Comparator<File> {

    /** The folder listed. */
    File path;

    AbstractFolderBranchNode(DefaultTreeModel model, JTree tree, ProjectBean project, File path) {
        super(model, tree);
        this.project = project;
        this.path = path;
    }

    @Override
    public String getToolTipText() {
        // The path may be null, and then the branch shows no tooltip.
        return path == null ? null : path.getAbsolutePath();
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
        // The node passes itself three times: as parent, as FileFilter and as Comparator<File>.
        // The subclass's accept and compare therefore decide which files are listed and in what
        // order.
        createFileChildren(project, this, path, this, toSelect, this);
    }

    @Override
    void doubleClick(Component comp, Point pt) {
    }

    @Override
    Object getOwnedObject(Object toSelect) {
        return path;
    }

    @Override
    public File getFile() {
        return path;
    }

    @Override
    public File[] getFilesToDelete() {
        // The branch is fixed, so it returns null here rather than an empty array, and likewise
        // for the delete event name and label below.
        return null;
    }

    @Override
    public String getPropertyEventNameToFireOnDelete() {
        return null;
    }

    @Override
    public String getMultipleDeleteLabel() {
        return null;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    /** The branch cannot be moved or copied. */
    @Override
    public boolean move(File targetPath, boolean copy) {
        return false;
    }
}
