package com.draroren.robot.gui.project;

import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;

import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * A project tree leaf that stands for one file, e.g. a script or a schedule. It shows the file
 * name, can be moved or copied, and announces its deletion with the event of
 * {@link #getPropertyEventNameToFireOnDelete()}.
 */
abstract class AbstractFileNode extends AbstractProjectTreeNode implements FileOwner, ChangeListener {

    final File file;

    AbstractFileNode(DefaultTreeModel model, JTree tree, ProjectBean project, File file) {
        super(model, tree);
        this.project = project;
        this.file = file;
    }

    @Override
    String getName() {
        return file.getName();
    }

    @Override
    public String getToolTipText() {
        return file.getAbsolutePath();
    }

    /**
     * A file node is a leaf, so it creates no children.
     */
    @Override
    void createChildren(ProjectBean project, Object toSelect) {
    }

    /** Announces the deletion of the file. */
    @Override
    public void stateChanged(ChangeEvent e) {
        // The event source goes out as the old value and null as the new one. Listeners of the
        // subclass's delete event can tell from this which file went away.
        ProjectBean.firePropertyChangeEvent(getPropertyEventNameToFireOnDelete(), e.getSource(), null);
    }

    @Override
    Object getOwnedObject(Object toSelect) {
        return file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public File[] getFilesToDelete() {
        return new File[] {file};
    }

    @Override
    public boolean isFixed() {
        return false;
    }

    @Override
    public boolean move(File targetPath, boolean copy) {
        // A single file is moved or copied through the inherited array version, using a
        // one-element array.
        return move(new File[] {file}, targetPath, copy);
    }
}
