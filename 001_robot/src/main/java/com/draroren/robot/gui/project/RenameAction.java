package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.NameDialog;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * This action allows the user to rename a given project tree node or a tree leaf and all associated files.
 */
public class RenameAction extends AbstractAction implements Runnable {
    
    /**
     * One object serves two roles. A menu event opens the NameDialog, and the dialog fires the
     * action back with itself as the source to do the rename.
     */
    ChangeListener listener;
    File file;
    AbstractProjectTreeNode treeNode;
    NameDialog dlg;
    String title;
    
    /** 
     * Creates a new instance of RenameAction operating on a file. 
     * 
     * @param label the name of the action
     * @param title the title of the name dialog
     * @param file the file that should be renamed
     * @param listener a change listener
     */
    public RenameAction(String label, String title, File file, ChangeListener listener) {
        this.file = file;
        this.listener = listener;
        this.title = title;
        putValue(NAME, label);
    }
    
    /** Creates a new instance of RenameAction operating on a project tree node. */
    RenameAction(String label, String title, AbstractProjectTreeNode treeNode, ChangeListener listener) {
        this(label, title, (File) null, listener);
        this.treeNode = treeNode;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        // If the event is produced by the dialog, do the work
        if (e.getSource().equals(dlg)) {
            String newName = dlg.getRenameText();
            if (newName == null || newName.trim().isEmpty()) {
                return;
            }
            File source = file;
            // A tree node's file takes priority. With only a file, the matching node is looked up
            // so the tree can be refreshed afterwards.
            if (treeNode != null) {
                source = ((FileOwner) treeNode).getFile();                
            }
            else {
                TreePath path = SelectFileAction.findNode(source);
                if (path != null) {
                    treeNode = (AbstractProjectTreeNode) path.getLastPathComponent();
                }
            }
            // Only the name changes, and the target stays in the source's directory.
            File target = new File(source.getParentFile(), newName);

            boolean dir = source.isDirectory();
            if (!dir) {
                // Check if the both the source and target have the same extension.
                // If not, let the user know that the file may not be recognized.
                String ext1 = FileUtils.getExtension(source.getName());
                String ext2 = FileUtils.getExtension(newName);                
                boolean match = true;
                // Extensions match when both are missing or both are equal. For example, "a.txt"
                // renamed to "b.java" does not match.
                if ((ext1 == null && ext2 != null) || (ext1 != null && ext2 == null)) {
                    match = false;
                }
                else {
                    if (ext1 != null) { match = ext1.equals(ext2); }
                }
                if (!match) {
                    String[] opts = new String[] { "Continue Anyway", "Continue & Fix the Extension", "Cancel" };
                    Icon[] icons = new Icon[] {
                        ApplicationSupport.getImageIcon("ok15.gif"),
                        ApplicationSupport.getImageIcon("ok15.gif"),
                        ApplicationSupport.getImageIcon("cancel16.png") };
                    String msg = "<html><body>You have changed the file extension. This will make Robot not recognize it.<br><br>Would you like to continue?</body></html>";
                    int option = Utils.showMessageDialog(MainFrame.getInstance(), "Perform Refactoring", msg, null, opts, icons, opts[1]);
                    switch (option) {
                        // Continue & Fix the Extension
                        case 1:
                            // Replace the extension in the file name
                            if (ext2 == null) {
                                // With ext1 "txt", "b" becomes "b.txt".
                                newName = newName + "." + ext1;
                            }
                            else {
                                // With ext1 "txt", "b.java" loses "java" and becomes "b.txt". The
                                // dot is kept.
                                newName = newName.substring(0, newName.length() - ext2.length()) + ext1;
                            }
                            target = new File(target.getParentFile(), newName);
                            break;
                        // Cancel
                        case 2:
                            return;
                        // Continue Anyway
                        default:
                            
                    }
                }
            }

            Map<File, File> m = new HashMap<File, File>(); 
            // The map m is filled with the renamed files, keyed by source. They are queued for
            // refactoring only when a tree node is known and the rename succeeded.
            boolean result = FileUtils.rename(MainFrame.getInstance(), source, target, false, true, m);
            if (treeNode != null && result) {
                for (File src : m.keySet()) {
                    RefactoringManager.registerMoveOrCopy(src, m.get(src), false);
                }
            }
            if (dir && result) {
                // A renamed directory is also queued as a whole.
                RefactoringManager.registerMoveOrCopy(source, target, false);
            }

            // Finish the tree update later on the event dispatch thread
            SwingUtilities.invokeLater(this);
        }
        // Else display the dialog
        else {
            dlg = new NameDialog();
            // Blank and unchanged names are rejected by the dialog. The check above also guards
            // against blank names.
            dlg.setAllowEmptyName(false);
            dlg.setAllowSameName(false);
            String name = null;
            if (file != null) {
                name = file.getName();
            }
            else if (treeNode != null) {
                // A node without a file is prefilled with the node's own name.
                name = treeNode instanceof FileOwner ? ((FileOwner) treeNode).getFile().getName() : treeNode.getName();
            }
            this.dlg.setVisible(true, this, name, title, "Name");
        }

    }
    
    // Implements Runnable
    @Override
    public void run() {
        
        // The action can be invoked on a file OR tree node
        if (treeNode != null) {
            // Without a tree node there is nothing to refresh, so the tree is left unchanged.
            DragAndDropHandler.getInstance().finishFileChange(new AbstractProjectTreeNode[] { treeNode });
        }
    }

}
