package com.draroren.robot.scripting.interpret;

import javax.swing.text.Element;

/**
 * A place in a script document that refers to something, such as a template image.
 */
public class ScriptReferenceLocation {

    /** The line of the reference. */
    public Element element;
    /** The column of the reference within the line. */
    public int columnIndex;
    /**
     * May be null; callers then have only the element and column. The array is kept as passed, so
     * later changes by its creator show here.
     */
    private final int[] range;

    /**
     * Creates the location.
     * @param element the line.
     * @param columnIndex the column within the line.
     * @param range the reference as {start offset, length}, or null.
     */
    public ScriptReferenceLocation(Element element, int columnIndex, int[] range) {
        this.element = element;
        this.columnIndex = columnIndex;
        this.range = range;
    }

    /**
     * Returns the reference as {start offset, length}, or null when only the column is known.
     */
    public int[] getRange() {
        return range;
    }
}
