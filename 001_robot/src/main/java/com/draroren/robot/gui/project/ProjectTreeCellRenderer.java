package com.draroren.robot.gui.project;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the project tree nodes with their own icons and names.
 */
class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Runs first so the colours, text and default leaf or folder icon are set; a node without
        // its own icon keeps that default icon.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof AbstractProjectTreeNode) {
            AbstractProjectTreeNode node = (AbstractProjectTreeNode) value;
            setText(node.getName());
            if (node.getIcon() != null) {
                setIcon(node.getIcon());
            }
        }
        return this;
    }
}
