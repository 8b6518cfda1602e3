package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * A test script of the project. A double click opens it in the editor; its menu also creates a
 * command line that runs it, renames and deletes it. It can be dragged to another folder of
 * the same script type.
 */
class ScriptNode extends AbstractProjectTreeNode implements FileOwner, ChangeListener {

    /** The script icon. */
    static final Icon icon = ApplicationSupport.getImageIcon("new16.gif");

    final File file;

    ScriptNode(DefaultTreeModel model, JTree tree, ProjectBean project, File file) {
        super(model, tree);
        this.project = project;
        this.file = file;
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    String getName() {
        return file.getName();
    }

    @Override
    public String getToolTipText() {
        return file.getAbsolutePath();
    }

    @Override
    void createChildren(ProjectBean project, Object toSelect) {
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        menu.add(new AbstractAction("Open in editor", ApplicationSupport.getImageIcon("open16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                open();
            }
        });
        menu.add(new CreateCLICallAction(file));
        menu.addSeparator();
        menu.add(new RenameAction("Rename script", "Rename Script", this, null));
        menu.add(new DeleteAction("Delete script", new File[] {file}, this, true));
        return menu;
    }

    /** Opens the script in the editor. */
    void open() {
        try {
            MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(file, true, true);
        } catch (IOException ex) {
            Utils.showErrorDialog(MainFrame.getInstance(), "Failed to open script", "Failed to open script\n"
                    + file.getAbsolutePath(), ex, true);
        }
    }

    @Override
    void doubleClick(Component comp, Point pt) {
        open();
    }

    /** Announces the deletion of the script. */
    @Override
    public void stateChanged(ChangeEvent e) {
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
    public String getPropertyEventNameToFireOnDelete() {
        return ProjectBean.PROPERTY_CHANGE_SCRIPT_DELETED;
    }

    @Override
    public String getMultipleDeleteLabel() {
        return "Delete scripts";
    }

    @Override
    public boolean isFixed() {
        return false;
    }

    @Override
    public boolean move(File targetPath, boolean copy) {
        return move(new File[] {file}, targetPath, copy);
    }
}
