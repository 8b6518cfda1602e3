package com.draroren.robot.gui.editor;

import javax.swing.text.Element;

/**
 * A block of script lines that the editor can collapse into one line showing the block name,
 * for example a procedure from its PROCEDURE line to its closing line.
 */
public class CollapsibleBlock {

    /**
     * Lines are matched by start offset, not by element identity.
     */
    private final Element first;
    private final Element last;
    private final String name;
    private boolean collapsed;
    private boolean errors;

    /**
     * Creates an expanded block.
     * @param first the first line (paragraph element) of the block.
     * @param last the last line of the block.
     * @param name the text shown in place of the block while it is collapsed.
     */
    CollapsibleBlock(Element first, Element last, String name) {
        this.first = first;
        this.last = last;
        this.name = name;
    }

    /**
     * Returns whether an element is the first line of the block.
     * @param e the element.
     */
    public boolean isFirst(Element e) {
        return e != null && e.getStartOffset() == first.getStartOffset();
    }

    /**
     * Returns whether an element is the last line of the block.
     * @param e the element.
     */
    public boolean isLast(Element e) {
        // Only the start offsets are compared. A null element never matches.
        return e != null && e.getStartOffset() == last.getStartOffset();
    }

    /**
     * Returns whether an element lies in the block, first and last line included.
     * @param e the element.
     */
    public boolean contains(Element e) {
        // Inclusive range of start offsets. A line starting exactly at the first or last line's
        // offset counts; null never does.
        return e != null && e.getStartOffset() >= first.getStartOffset() && e.getStartOffset() <= last.getStartOffset();
    }

    /** Returns whether the block is collapsed. */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Collapses or expands the block.
     * @param collapsed true to collapse.
     */
    public void setCollapsed(boolean collapsed) {
        // Sets the flag only. The views must be laid out again through the kit's
        // revalidateCollapsibleViews.
        this.collapsed = collapsed;
    }

    /** Returns the text shown in place of the collapsed block. */
    public String getName() {
        return name;
    }

    /** Returns whether a line of the block has a compilation error. */
    public boolean containsErrors() {
        return errors;
    }

    /** Sets whether a line of the block has a compilation error. */
    void setContainsErrors(boolean errors) {
        this.errors = errors;
    }
}
