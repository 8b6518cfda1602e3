package com.draroren.robot.gui.components;

import javax.swing.JCheckBox;

/**
 * A check box with a hint: a title and an HTML text shown when the mouse rests over it.
 */
public class JHintCheckBox extends JCheckBox {

    private String hintTitle;
    private String hintText;

    /** Creates a check box without text. */
    public JHintCheckBox() {
        super();
    }

    /**
     * Creates a check box.
     * @param text the text.
     */
    public JHintCheckBox(String text) {
        super(text);
    }

    /**
     * Sets the title of the hint.
     * @param title the title, may be null.
     */
    public void setHintTitle(String title) {
        this.hintTitle = title;
        setToolTipText(createHint(hintTitle, hintText));
    }

    /**
     * Sets the text of the hint.
     * @param text the text (plain or HTML), may be null.
     */
    public void setHintText(String text) {
        this.hintText = text;
        setToolTipText(createHint(hintTitle, hintText));
    }

    /** Returns the tool tip: the title in bold above the text, or null when both are empty. */
    private static String createHint(String title, String text) {
        boolean noTitle = title == null || title.isEmpty();
        boolean noText = text == null || text.isEmpty();
        if (noTitle && noText) {
            return null;
        }
        StringBuilder b = new StringBuilder("<html><body>");
        if (!noTitle) {
            b.append("<b>").append(title).append("</b>");
            if (!noText) {
                b.append("<br>");
            }
        }
        if (!noText) {
            // The html and body tags of an HTML text are dropped so that it nests in the tool tip
            b.append(text.replaceAll("(?i)</?(html|body)>", ""));
        }
        return b.append("</body></html>").toString();
    }
}
