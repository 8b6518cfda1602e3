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
        // Both fields are rebuilt on each setter, so they may be set in either order. When title
        // and text are both empty the tool tip becomes null and is removed.
        setToolTipText(JHintLabel.createHint(hintTitle, hintText));
    }

    /**
     * Sets the text of the hint.
     * @param text the text (plain or HTML), may be null.
     */
    public void setHintText(String text) {
        this.hintText = text;
        setToolTipText(JHintLabel.createHint(hintTitle, hintText));
    }
}
