package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.TPlanPopUpMenu;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The scripts of one type in their project folder (e.g. "tpr" for Robot scripts, "src" for
 * Java scripts), with the subfolders as {@link ScriptFolderNode}s and the scripts as
 * {@link ScriptNode}s, folders first. Scripts can be dropped on it to move them into the folder.
 */
class ScriptTypeBranchNode extends AbstractFolderBranchNode implements ChangeListener {

    /**
     * Also the icon of every ScriptFolderNode, which inherits getIcon.
     */
    static final Icon folderIcon = ApplicationSupport.getImageIcon("folder_open16.png");

    /** The script type, 1 for Robot scripts and 2 for Java scripts. */
    final int type;

    ScriptTypeBranchNode(DefaultTreeModel model, JTree tree, ProjectBean project, int type) {
        super(model, tree, project, project.getScriptPath(type));
        this.type = type;
    }

    @Override
    Icon getIcon() {
        return folderIcon;
    }

    @Override
    String getName() {
        // Any type other than the Java one is named "Robot Scripts".
        return type == JavaTestScriptInterpret.TYPE ? "Java Scripts" : "Robot Scripts";
    }

    @Override
    protected AbstractProjectTreeNode createFileChild(File f) {
        // Subfolders become folder nodes of the same type, so their contents pass the same filter.
        return f.isDirectory() ? new ScriptFolderNode(model, tree, project, type, f) : new ScriptNode(model, tree, project, f);
    }

    /** Accepts the folders and the scripts of this type, but no hidden files. */
    @Override
    public boolean accept(File f) {
        // Hidden files and folders are never shown.
        if (f.isHidden()) {
            return false;
        }
        if (f.isDirectory()) {
            // Only the folder given by getScriptBinPath for this type is left out; all other
            // folders show.
            return !f.equals(project.getScriptBinPath(type));
        }
        // A file must be a test script whose interpret for that extension has this type, so each
        // branch lists only its own kind.
        return TestScriptInterpretFactory.isTestScript(f)
                && TestScriptInterpretFactory.getInstance().createByExtension(f.toURI()).getType() == type;
    }

    /** Orders folders before scripts, each by name without case. */
    @Override
    public int compare(File o1, File o2) {
        // Example: the folders "lib" and "Alpha" and the script "a.tpr" sort as Alpha, lib, a.tpr.
        boolean d1 = o1.isDirectory(), d2 = o2.isDirectory();
        if (d1 != d2) {
            return d1 ? -1 : 1;
        }
        return o1.getName().compareToIgnoreCase(o2.getName());
    }

    @Override
    JPopupMenu createContextMenu() {
        JPopupMenu menu = new TPlanPopUpMenu();
        // Only the Robot branch offers a new script.
        if (type == TprTestScriptInterpret.TYPE) {
            menu.add(new AppMenuAction("new"));
        }
        FolderAction fa = new FolderAction("New folder", FolderAction.Mode.CREATE_FOLDER, path,
                "Create Script Folder", "Folder name", this);
        fa.putValue(Action.SMALL_ICON, folderIcon);
        menu.add(fa);
        // Extension point where ScriptFolderNode adds its rename and delete items.
        addMenuItems(menu);
        menu.addSeparator();
        menu.add(new RefreshAction(this));
        menu.add(new ViewInBrowserAction(path));
        return menu;
    }

    /** Adds the items a subclass offers in the context menu; this branch offers none. */
    void addMenuItems(JPopupMenu menu) {
    }

    /** Announces a created folder or the deleted files to the project tree. */
    @Override
    public void stateChanged(ChangeEvent e) {
        // A FolderAction reports a created folder, and its target is passed as the new value so
        // that it gets selected. Any other source counts as a delete and is passed as the old
        // value.
        if (e.getSource() instanceof FolderAction) {
            ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_SCRIPT_CREATED, null,
                    ((FolderAction) e.getSource()).target);
        } else {
            ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_SCRIPT_DELETED, e.getSource(), null);
        }
    }
}
