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
import javax.swing.tree.DefaultTreeModel;

/**
 * A test script of the project. A double click opens it in the editor; its menu also creates a
 * command line that runs it, renames and deletes it. It can be dragged to another folder of
 * the same script type.
 */
class ScriptNode extends AbstractFileNode {

    /** The script icon. */
    static final Icon icon = ApplicationSupport.getImageIcon("new16.gif");

    ScriptNode(DefaultTreeModel model, JTree tree, ProjectBean project, File file) {
        super(model, tree, project, file);
    }

    @Override
    Icon getIcon() {
        return icon;
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        // The menu item and the double click both go through open().
        menu.add(new AbstractAction("Open in editor", ApplicationSupport.getImageIcon("open16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                open();
            }
        });
        menu.add(new CreateCLICallAction(file));
        menu.addSeparator();
        menu.add(new RenameAction("Rename script", "Rename Script", this, null));
        // The script is its own one-element delete list.
        menu.add(new DeleteAction("Delete script", new File[] {file}, this, true));
        return menu;
    }

    /** Opens the script in the editor. */
    void open() {
        try {
            MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(file, true, true);
        } catch (IOException ex) {
            // An IOException is shown in an error dialog with the full path; nothing is thrown to
            // the caller.
            Utils.showErrorDialog(MainFrame.getInstance(), "Failed to open script", "Failed to open script\n"
                    + file.getAbsolutePath(), ex, true);
        }
    }

    @Override
    void doubleClick(Component comp, Point pt) {
        open();
    }

    @Override
    public String getPropertyEventNameToFireOnDelete() {
        // Must be the event that ScriptBranchNode handles, so that deleting a script drops its
        // node.
        return ProjectBean.PROPERTY_CHANGE_SCRIPT_DELETED;
    }

    @Override
    public String getMultipleDeleteLabel() {
        // Label used when several scripts are deleted together.
        return "Delete scripts";
    }
}
