package com.draroren.robot.util;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Helpers for the lines (paragraph elements) of a text document. Lines are numbered from 0.
 */
public class DocumentUtils {

    private DocumentUtils() {
    }

    /**
     * Returns the line element containing the given offset.
     * @param doc the document.
     * @param offset the offset in the document.
     * @return the line element.
     */
    public static Element getElementForOffset(Document doc, int offset) {
        Element root = doc.getDefaultRootElement();
        return root.getElement(root.getElementIndex(offset));
    }

    /**
     * Returns the line element before the one containing the given offset.
     * @param doc the document.
     * @param offset the offset in the document.
     * @return the previous line element, or null if the offset is on the first line.
     */
    public static Element getElementPriorTo(Document doc, int offset) {
        Element root = doc.getDefaultRootElement();
        int index = root.getElementIndex(offset) - 1;
        return index >= 0 ? root.getElement(index) : null;
    }

    /**
     * Returns the element following the given one under the same parent, for example the next
     * line.
     * @param e the element.
     * @return the next element, or null if e is the last one.
     */
    public static Element getElementAfter(Element e) {
        Element parent = e.getParentElement();
        int index = parent.getElementIndex(e.getStartOffset()) + 1;
        return index < parent.getElementCount() ? parent.getElement(index) : null;
    }

    /**
     * Returns the text of an element without the line break it ends with.
     * @param e the element.
     * @return the text, or null if it cannot be read.
     */
    public static String getElementText(Element e) {
        try {
            int start = e.getStartOffset();
            int end = Math.min(e.getEndOffset(), e.getDocument().getLength());
            String s = e.getDocument().getText(start, Math.max(0, end - start));
            if (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        } catch (BadLocationException ex) {
            return null;
        }
    }

    /**
     * Returns the number of the line containing the given offset.
     * @param doc the document.
     * @param offset the offset in the document.
     * @return the line number, starting at 0.
     */
    public static int getLineForOffset(Document doc, int offset) {
        return doc.getDefaultRootElement().getElementIndex(offset);
    }

    /**
     * Returns the element of the given line.
     * @param doc the document.
     * @param line the line number, starting at 0.
     * @param root the element whose children are the lines, usually the default root element.
     * @return the line element, or null if there is no such line.
     */
    public static Element getElementForLine(Document doc, int line, Element root) {
        return line >= 0 && line < root.getElementCount() ? root.getElement(line) : null;
    }

    /**
     * Returns the indentation unit repeated the given number of times.
     * @param level the number of units; 0 or less gives an empty string.
     * @param unit the unit, for example a space or a tab.
     * @return the indentation.
     */
    public static String createIndent(int level, String unit) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append(unit);
        }
        return sb.toString();
    }
}
