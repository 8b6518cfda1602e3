package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.SupportedImageFileNameFilter;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of a template folder like the images branch of the project tree, but independent of
 * it: the image collections (folders) and, optionally, the images, each a {@link ShadowNode}.
 * Callers may add nodes of files that do not exist yet.
 */
public class ShadowTree extends JTree {

    private static final Icon ROOT_ICON = ApplicationSupport.getImageIcon("images16.gif");
    private static final Icon COLLECTION_ICON = ApplicationSupport.getImageIcon("imgcol16.gif");
    private static final Icon IMAGE_ICON = ApplicationSupport.getImageIcon("template16.gif");

    /**
     * Creates the tree and expands its first level.
     * @param root the template folder.
     * @param showImages true to show the images as well as the collections.
     */
    public ShadowTree(File root, boolean showImages) {
        ShadowNode rootNode = new ShadowNode(root, ROOT_ICON, root.getName());
        // The tree is built once, here, from the folder as it is now.
        addChildren(rootNode, new SupportedImageFileNameFilter(true), showImages);
        setModel(new DefaultTreeModel(rootNode));
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof ShadowNode) {
                    ShadowNode n = (ShadowNode) value;
                    // A node without an icon keeps the default leaf or folder icon.
                    if (n.getIcon() != null) {
                        setIcon(n.getIcon());
                    }
                    // The custom colour applies only to unselected rows, so selected rows keep the
                    // selection text colour.
                    if (n.getForeground() != null && !sel) {
                        setForeground(n.getForeground());
                    }
                }
                return this;
            }
        });
        // Expands the root so that the top-level collections are visible.
        expandPath(new TreePath(rootNode));
    }

    /** Adds the collections (folders first) and images of a node's folder, sorted by name. */
    private static void addChildren(ShadowNode node, SupportedImageFileNameFilter filter, boolean showImages) {
        // Null when the file is not a readable folder, e.g. a node for a file that is yet to be
        // created; the node then stays a leaf.
        File[] files = node.getFile().listFiles(filter);
        if (files == null) {
            return;
        }
        // Example: the folders "b" and "a" and the image "A.png" sort as a, b, A.png.
        Arrays.sort(files, (f1, f2) -> f1.isDirectory() != f2.isDirectory() ? (f1.isDirectory() ? -1 : 1)
                : f1.getName().compareToIgnoreCase(f2.getName()));
        for (File f : files) {
            if (f.isDirectory()) {
                ShadowNode child = new ShadowNode(f, COLLECTION_ICON, f.getName());
                node.add(child);
                // Recursing means nested collections appear at any depth.
                addChildren(child, filter, showImages);
            } else if (showImages) {
                node.add(new ShadowNode(f, IMAGE_ICON, f.getName()));
            }
        }
    }

    /**
     * Returns the node of a file.
     * @param f the file.
     * @return the node, or null if the tree has none.
     */
    public ShadowNode getFileOwner(File f) {
        // Walks the whole tree depth first, so nodes added by callers are found too. Matching uses
        // File.equals, which does not normalise the paths.
        Enumeration<?> e = ((DefaultMutableTreeNode) getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof ShadowNode && ((ShadowNode) o).getFile().equals(f)) {
                return (ShadowNode) o;
            }
        }
        return null;
    }
}
