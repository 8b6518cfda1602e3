package com.draroren.robot.gui.codetemplate;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders a code template in a list as its name and description.
 */
class CodeTemplateRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
        Object v = value;
        if (value instanceof CodeTemplate) {
            CodeTemplate ct = (CodeTemplate) value;
            // Name and description are escaped so that "<" or "&" in them is not read as HTML.
            v = "<html><b>" + CodeTemplateMenuItem.escape(ct.shortcut) + "</b> " + CodeTemplateMenuItem.escape(ct.desc)
                    + "</html>";
            // The renderer is shared by all cells. Its tool tip is set for each template cell, so
            // the list shows the tip of the cell under the mouse.
            setToolTipText("<html><pre>" + CodeTemplateMenuItem.escape(ct.code.get(ct.scriptType)) + "</pre></html>");
        }
        return super.getListCellRendererComponent(list, v, index, selected, focus);
    }
}
