package com.draroren.robot.gui.components;

import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.JLabel;

/**
 * A label with a hint: a title and an HTML text shown when the mouse rests over the label.
 */
public class JHintLabel extends JLabel implements HintComponent {

    private String hintTitle;
    private String hintText;
    private WeakReference<HintSource> hintSource;

    /** Creates a label without text. */
    public JHintLabel() {
        super();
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

    /**
     * Makes the hint come from a source, asked each time the hint shows.
     * @param source the source, or null.
     */
    public void setHintSource(WeakReference<HintSource> source) {
        this.hintSource = source;
        // With a source, any non-null tool tip text keeps the label registered with Swing's tool
        // tip manager. That manager then calls getToolTipText(MouseEvent) each time, and that
        // method asks the source.
        setToolTipText(source == null ? createHint(hintTitle, hintText) : getText());
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // The source is held weakly. Once it has been collected, the stored title and text are
        // shown again.
        HintSource s = hintSource == null ? null : hintSource.get();
        return s == null ? super.getToolTipText(e) : createHint(s.getHintTitle(this), s.getHintText(this));
    }

    /**
     * Returns the tool tip: the title in bold above the text, or null when both are empty. It is
     * also the hint of {@link JHintCheckBox}.
     */
    static String createHint(String title, String text) {
        // An empty string counts as missing, the same as null.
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
