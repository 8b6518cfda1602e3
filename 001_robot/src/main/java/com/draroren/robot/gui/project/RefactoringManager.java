/*
 * Collects file moves and copies in static shared state and, when refactor is called, lets tree
 * nodes react and then rewrites the scripts and schedules that refer to the moved files.
 * registerMoveOrCopy records each new file against its old one and can mark it for parent
 * replacement. refactor first notifies Refactorable nodes under the root and may ask the user what
 * to do. It then rebuilds the script and schedule branches, gathers their real leaf files and
 * hands them, with copies of the pending collections, to a RefactoringRunnable shown behind a
 * progress dialog.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.ProgressDialog;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;

class RefactoringManager {

    /**
     * Keyed by the new file, so registering the same target twice keeps only the latest source.
     */
    private static final Map<File, File> pendingFiles = new HashMap<>();
    /**
     * Targets whose references are rewritten together with their parent; RefactoringRunnable tests
     * each task's target against a copy of this list.
     */
    private static final List<File> pendingParentReplacements = new ArrayList<>();

    /**
     * Only records the change; nothing is rewritten until refactor runs.
     */
    static void registerMoveOrCopy(File oldFile, File newFile, boolean refactorWithParent) {
        pendingFiles.put(newFile, oldFile);
        if (refactorWithParent) {
            pendingParentReplacements.add(newFile);
        }
    }

    static void refactor(MutableTreeNode root, Component parent, boolean ask) {
        if (!pendingFiles.isEmpty()) {
            // Nodes are notified before the question is asked, so they are updated even if the
            // user then answers No.
            notifyNodes(root);

            // Option indexes follow the button order: 0 applies every change without asking, 1
            // confirms each change in the editor, and 2 skips scripts; with ask false, 0 is used
            // without prompting.
            int option = 0;
            if (ask) {
                String[] opts = new String[] {"Yes", "Let me confirm the changes", "No"};
                Icon[] icons = new Icon[] {
                    ApplicationSupport.getImageIcon("ok15.gif"),
                    ApplicationSupport.getImageIcon("ok15.gif"),
                    ApplicationSupport.getImageIcon("cancel16.png")
                };
                String msg = "<html><body>Would you like to fix the scripts affected by the changes?</body></html>";
                option = Utils.showMessageDialog(parent, "Perform Refactoring", msg, null, opts, icons, "Yes");
            }

            if (option < 2) {
                // Children are recreated so that the branches list files at their new locations
                // before scripts are collected.
                ScriptBranchNode sn = getScriptBranch(root);
                sn.createChildren(sn.project, null);
                ScheduleBranchNode scn = getScheduleBranch(root);
                scn.createChildren(scn.project, null);
                try {
                    refactorScripts(new MutableTreeNode[]{sn, scn}, parent, option);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The pending state is cleared here once the question has been answered, including
            // after No; the runnable works on its own copies, so this does not disturb a run still
            // in progress.
            pendingFiles.clear();
            pendingParentReplacements.clear();
        }
    }

    private static void refactorScripts(MutableTreeNode[] n, Component parent, int mode) throws IOException {
        List<File> scripts = new ArrayList<>();
        // These copies are needed because refactor clears the shared collections as soon as this
        // method returns, while the runnable may still be working on another thread.
        List<File> parentUpdates = new ArrayList<>(pendingParentReplacements);
        Map<File, File> updates = new HashMap<>(pendingFiles);
        collectScripts(n, scripts);
        if (!scripts.isEmpty()) {
            // The progress dialog needs an owning Window, so the window that holds parent is used
            // when parent is not itself a window.
            Window w = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
            ProgressDialog dlg = new ProgressDialog(w, "Refactoring Progress", null);
            dlg.setDescription("                                                                           ");
            RefactoringRunnable r = new RefactoringRunnable(parent, mode, scripts, parentUpdates, updates);
            // The listener must be added before setVisible so that windowOpened can start the
            // worker thread when the dialog appears.
            r.startOnWindowPopUp(dlg);
            dlg.setMeasurable(r);
            // A time estimate is shown only in mode 0, because in mode 1 the run waits on the
            // user.
            dlg.setTimeEstimateEnabled(mode == 0);
            dlg.setVisible(true);
        }
    }

    private static void collectScripts(MutableTreeNode[] nodes, List<File> files) throws IOException {
        if (nodes != null && nodes.length > 0) {
            for (MutableTreeNode n : nodes) {
                collectScripts(n, files);
            }
        }
    }

    private static void collectScripts(MutableTreeNode n, List<File> files) throws IOException {
        // Only non-virtual FileOwner leaves count; any other node is searched through its
        // children, and the isFile check drops directories and missing files.
        if (n.isLeaf() && n instanceof FileOwner && !((AbstractProjectTreeNode) n).isVirtual()) {
            File f = ((FileOwner) n).getFile();
            if (f.isFile()) {
                files.add(f);
            }
        }
        else {
            if (n.getChildCount() > 0) {
                for (int i = 0; i < n.getChildCount(); i++)
                    collectScripts((MutableTreeNode) n.getChildAt(i), files);
            }
        }
    }

    /**
     * The emptiness check is repeated for each child, so the descent stops once the shared map is
     * empty.
     */
    private static void notifyNodes(MutableTreeNode root) {
        if (!pendingFiles.isEmpty()) {
            if (root instanceof Refactorable) {
                Refactorable rf = (Refactorable) root;
                if (pendingFiles.containsKey(rf.getFile())) {
                    File oldFile = pendingFiles.get(rf.getFile());
                    // The last argument tells the node whether the original file still exists,
                    // which holds after a copy but not after a move.
                    rf.fileMovedOrCopied(pendingFiles, MainFrame.getInstance(), 0, oldFile.exists());
                }
            }
            for (int i = 0; i < root.getChildCount() && !pendingFiles.isEmpty(); i++)
                notifyNodes((MutableTreeNode) root.getChildAt(i));
        }
    }

    /**
     * The argument is ignored; the branch always comes from the root of the current project panel.
     */
    private static ScriptBranchNode getScriptBranch(MutableTreeNode n) {
        return ProjectPanel.getProjectPanel().getRoot().getScriptBranch();
    }

    private static ScheduleBranchNode getScheduleBranch(MutableTreeNode n) {
        return ProjectPanel.getProjectPanel().getRoot().getScheduleBranch();
    }

}
