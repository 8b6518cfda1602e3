package com.draroren.robot.gui.codetemplate;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the code template tree: branches by their text, templates (and variables) by their
 * name and description.
 */
class CodeTemplateTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean focus) {
        Object v = value;
        // Nodes that are not DefaultMutableTreeNode, and plain branch objects, are rendered
        // unchanged.
        Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
        if (o instanceof CodeTemplate) {
            CodeTemplate ct = (CodeTemplate) o;
            v = "<html><b>" + CodeTemplateMenuItem.escape(ct.shortcut) + "</b> " + CodeTemplateMenuItem.escape(ct.desc)
                    + "</html>";
        }
        Component c = super.getTreeCellRendererComponent(tree, v, sel, expanded, leaf, row, focus);
        if (o instanceof CodeTemplate) {
            // The icon is set after super(), which would otherwise replace it with the leaf or
            // folder icon.
            setIcon(CodeTemplateWizard.icon);
        }
        return c;
    }
}
