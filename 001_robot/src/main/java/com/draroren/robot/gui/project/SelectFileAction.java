package com.draroren.robot.gui.project;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Selects files in the project tree: it brings the project tab to the front, selects the nodes
 * of the files and scrolls to the first one.
 */
public class SelectFileAction extends AbstractAction {

    /**
     * Kept in the order they were added, duplicates included; the first one found is the one
     * scrolled to.
     */
    private final List<File> files = new ArrayList<>();

    /** Creates the action with no files. */
    public SelectFileAction() {
        super("Select in Project View");
    }

    /**
     * Adds a file to select.
     * @param f the file.
     */
    public void addFile(File f) {
        files.add(f);
    }

    /**
     * Makes a file the only one to select.
     * @param f the file.
     * @return true if the project tree shows the file.
     */
    public boolean setFile(File f) {
        files.clear();
        files.add(f);
        // The file stays in the list even when the tree does not show it.
        return findNode(f) != null;
    }

    /**
     * Finds the node of a file in the project tree.
     * @param f the file.
     * @return the path of the node, or null if the tree does not show the file.
     */
    public static TreePath findNode(File f) {
        ProjectPanel pnl = ProjectPanel.getProjectPanel();
        // Returns null when there is no project panel or no file.
        if (pnl == null || f == null) {
            return null;
        }
        TreeModel model = pnl.getTree().getModel();
        // Only the searched file is made absolute, so a node matches only if its file equals that
        // absolute form.
        return findNode(new TreePath(model.getRoot()), model, f.getAbsoluteFile());
    }

    private static TreePath findNode(TreePath path, TreeModel model, File f) {
        // Depth first from the root, with children in model order, so the first owner of the file
        // wins. Collapsed nodes are searched too.
        Object node = path.getLastPathComponent();
        if (node instanceof FileOwner && f.equals(((FileOwner) node).getFile())) {
            return path;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            TreePath p = findNode(path.pathByAddingChild(model.getChild(node, i)), model, f);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ProjectPanel pnl = ProjectPanel.getProjectPanel();
        if (pnl == null) {
            return;
        }
        List<TreePath> paths = new ArrayList<>();
        for (File f : files) {
            TreePath p = findNode(f);
            if (p != null) {
                paths.add(p);
            }
        }
        // When nothing is found, the tab and the selection stay as they are.
        if (paths.isEmpty()) {
            return;
        }
        // The project tab is brought to the front only if the panel sits in a tabbed pane.
        Component c = SwingUtilities.getAncestorOfClass(JTabbedPane.class, pnl);
        if (c != null) {
            ((JTabbedPane) c).setSelectedComponent(pnl);
        }
        JTree tree = pnl.getTree();
        tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
        // Scrolls to the first file found, which also expands its parents.
        tree.scrollPathToVisible(paths.get(0));
    }
}
