package com.draroren.robot.scripting.interpret;

import com.draroren.robot.util.DocumentUtils;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;

/**
 * The document of a test script: a styled document that inserts lines with the indentation of
 * the surrounding code.
 */
public abstract class AbstractTestScriptDocument extends DefaultStyledDocument implements TestScriptDocument {

    /**
     * Four spaces; both the unit and the added indentation use it.
     */
    private static final String INDENT = "    ";

    private boolean autoIndent = true;

    /**
     * Returns the preferred indentation unit of scripts.
     */
    public static String getPreferredIndent() {
        return INDENT;
    }

    @Override
    public String getIndentUnit() {
        return INDENT;
    }

    @Override
    public boolean isAutoIndentEnabled() {
        return autoIndent;
    }

    @Override
    public void setAutoIndentEnabled(boolean enabled) {
        autoIndent = enabled;
    }

    /**
     * Inserts a line with the indentation of the line at the offset (when auto indentation is
     * on).
     * @param text the line text.
     * @param offset the offset, normally the start of a line.
     * @param newLine true to end the inserted text with a line break.
     * @param indentMore true to indent the line one unit more.
     * @return the offset after the inserted text.
     * @throws BadLocationException for an invalid offset.
     */
    public int insertLineWithIndent(String text, int offset, boolean newLine, boolean indentMore) throws BadLocationException {
        String indent = "";
        if (autoIndent) {
            Element e = DocumentUtils.getElementForOffset(this, offset);
            String line = DocumentUtils.getElementText(e);
            // A blank line gives no indentation, so the line before it is used instead.
            if (line == null || line.trim().isEmpty()) {
                e = DocumentUtils.getElementPriorTo(this, e.getStartOffset());
                line = e == null ? "" : DocumentUtils.getElementText(e);
            }
            int i = 0;
            while (line != null && i < line.length() && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            // Only the leading whitespace is copied, e.g. "    Press Enter" gives four spaces.
            indent = line == null ? "" : line.substring(0, i);
        }
        String s = indent + (indentMore ? INDENT : "") + text + (newLine ? "\n" : "");
        insertString(offset, s, null);
        // The returned offset covers the indentation and line break too, not only the text.
        return offset + s.length();
    }

    @Override
    public String getSuggestedIndent(int offset) {
        Element e = DocumentUtils.getElementForOffset(this, offset);
        String line = DocumentUtils.getElementText(e);
        // As in insertLineWithIndent, a blank line takes the indentation of the line before it.
        if (line == null || line.trim().isEmpty()) {
            e = e == null ? null : DocumentUtils.getElementPriorTo(this, e.getStartOffset());
            line = e == null ? "" : DocumentUtils.getElementText(e);
        }
        line = line == null ? "" : line;
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
            i++;
        }
        // A line ending with "{" opens a block, so one unit is added: "  if (x) {" gives six
        // spaces.
        return line.substring(0, i) + (line.trim().endsWith("{") ? INDENT : "");
    }
}
