package com.draroren.robot.imagedoctor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.imgrecords.ImageRecordBean;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the tree of the Image Doctor records: the groups with their record counts and each
 * record (resolved ones in grey).
 */
class RecordTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean focus) {
        // Values that are not tree nodes are rendered as they are.
        Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
        Object text = o;
        // Group nodes hold a StringBuilder or StringBuffer. Their label gets the child count, e.g.
        // "name (3)".
        if (o instanceof StringBuilder || o instanceof StringBuffer) {
            text = o + " (" + ((DefaultMutableTreeNode) value).getChildCount() + ")";
        }
        // The superclass sets the text and default colours first, so the icon and grey overrides
        // must come after it.
        Component c = super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, focus);
        if (o instanceof ImageRecordBean) {
            setIcon(ApplicationSupport.getImageIcon("imgdoctor16.png"));
            // A resolve time above 0 marks a resolved record. Selected rows keep the selection
            // colours.
            if (((ImageRecordBean) o).getResolveTime() > 0 && !sel) {
                setForeground(Color.GRAY);
            }
        } else if (o instanceof StringBuilder || o instanceof StringBuffer) {
            setIcon(ApplicationSupport.getImageIcon("folder_open16.png"));
        }
        return c;
    }
}
