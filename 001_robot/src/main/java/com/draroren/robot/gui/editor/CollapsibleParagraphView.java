/*
 * Lays out and paints one paragraph of a foldable code editor, shifting its content right by
 * BORDER pixels to leave a gutter for an expand/collapse box or an action icon. Each paragraph
 * finds the CollapsibleBlock that contains its element by scanning the shared collapsedAreas list
 * while holding that list's lock. The first paragraph of a collapsed block paints only the block
 * name, and the block's other paragraphs report zero size. modelToView and viewToModel apply the
 * same BORDER shift, so caret placement and clicks line up with the painted text. When the owning
 * kit reports that all blocks are collapsed, caret moves are computed here, stepping between
 * sibling paragraphs and stopping at CollapsibleView siblings.
 */
package com.draroren.robot.gui.editor;

import com.draroren.robot.util.DocumentUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import javax.swing.SizeRequirements;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A wrapper for paragraph view. It reserves a left border for the collapse/expand box and hides the paragraph
 * elements of a collapsible block (group of code paragraph elements) when the block is collapsed, leaving only
 * the block name displayed in place of the first paragraph.
 */
public class CollapsibleParagraphView extends ParagraphView {

    /** size of the expander box **/
    public static final int BOX_SIZE = 6;

    /** border between the left view bound and left-most pixel of the character **/
    public static final int BORDER = BOX_SIZE + 4;

    /**
     * Half the box size, 3 pixels, used to centre the minus, plus and connector lines on the box.
     */
    public static final int HALF_BOX = BOX_SIZE / 2;

    /**
     * Returned through mouseOver while the pointer is inside the last painted box or icon.
     */
    public static Cursor BOX_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    
    /**
     * List shared with the kit. getCollapsedArea and click lock on the list itself, and when it is
     * null calculateMajorAxisRequirements gives this paragraph zero size.
     */
    List<CollapsibleBlock> collapsedAreas;
    /**
     * Set by drawBox or drawActionIcon during paint and read by click and mouseOver, so it
     * reflects the last paint and stays null until one of them has drawn.
     */
    private Rectangle boxRectangle;
    /**
     * Weak, so the view does not keep the kit alive; getOwner yields null once the kit is
     * collected.
     */
    WeakReference<CollapsibleEditorKit> owner;
    
    public CollapsibleParagraphView(Element elem, List<CollapsibleBlock> collapsedAreas, CollapsibleEditorKit owner) {
        super(elem);
        this.collapsedAreas = collapsedAreas;
        this.owner = new WeakReference(owner);
    }

    public CollapsibleEditorKit getOwner() {
        WeakReference<CollapsibleEditorKit> r = owner;
        return r == null ? null : r.get();
    }
    
    @Override
    public short getRightInset() {
        // The border is required for the collapse/expand box, return
        // right inset to be the default right inset plus the border
        return (short)(super.getRightInset() + BORDER);
    }
    
    /**
     * Returns the normal size plus BORDER on the X axis when the paragraph is outside any block,
     * is the first paragraph of its block, or its block is expanded. Every other paragraph gets
     * zero size and so takes no space while its block is collapsed.
     */
    @Override
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        if (collapsedAreas != null) {
            CollapsibleBlock block = getCollapsedArea();
            if (block == null || block.isFirst(getElement()) || !block.isCollapsed()) {
                SizeRequirements s = super.calculateMajorAxisRequirements(axis, r);
                if (axis == View.X_AXIS) {
                    // The border is required for the collapse/expand box, add the border
                    s.minimum += BORDER;
                    s.preferred += BORDER;
                    s.maximum += BORDER;
                }
                return s;
            }
        }        
        return new SizeRequirements(0, 0, 0, 0f);
    }

    /**
     * When all blocks are collapsed, it subtracts the pixel width of the kit's indent string so
     * that the indent is drawn to the left of the text start. The font comes from the first
     * LabelView among the direct child or its first child, otherwise from the graphics font.
     * Example: a base inset of 0 and a four-space indent at 7 px per space give -28.
     */
    @Override
    protected short getLeftInset() {
        CollapsibleEditorKit kit = getOwner();
        if (kit.areAllBlocksCollapsed()) {
            // Determine font
            String indent = kit.getIndent();
            if (indent != null && indent.length() > 0 && getGraphics() != null) {
                Font font = getGraphics().getFont();
                if (getViewCount() > 0) {
                    View v = getView(0);
                    if (v instanceof LabelView) {
                        font = ((LabelView)v).getFont();
                    } else if (v.getViewCount() > 0) {
                        v = v.getView(0);
                        if (v instanceof LabelView) font = ((LabelView)v).getFont();
                    }
                }
                int inset = super.getLeftInset() - getGraphics().getFontMetrics(font).stringWidth(indent);
                return (short)inset;
            }
        }
        return super.getLeftInset();
    }
    
    /**
     * When all blocks are collapsed, it locates this view among the parent's children and moves to
     * the same column in the neighbouring paragraph, limited to just before that paragraph's end
     * offset. If the neighbour is a CollapsibleView or there is none, pos is returned unchanged.
     * Example: this starts at 100, pos 105, previous spans 80 to 90, so column 5 gives min(85, 89)
     * = 85.
     */
    @Override
    protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        if (pos >= 0 && getOwner().areAllBlocksCollapsed()) {
            View parent = getParent();
            switch (direction) {
                case NORTH: {
                    View v = null, prev = null;

                    // Move to the same column of the previous paragraph unless it is a collapsed block
                    for (int i = 0; i < parent.getViewCount(); i++) {
                        prev = v;
                        v = parent.getView(i);
                        if (v.equals(this)) {
                            if (prev != null && !(prev instanceof CollapsibleView)) {
                                int columnIndex;
                                // A paragraph of length 0 or 1 holds at most its line break, so
                                // the column becomes the indent length instead of pos minus start.
                                if (getEndOffset() - getStartOffset() <= 1) columnIndex = owner.get().getIndent().length();
                                else columnIndex = pos - getStartOffset();
                                pos = Math.min(prev.getStartOffset() + columnIndex, prev.getEndOffset() - 1);
                            }
                            break;
                        }
                    }

                    break;
                }
                case SOUTH: {
                    View v = null;
                    View next = null;

                    // Move to the same column of the next paragraph unless it is a collapsed block
                    for (int i = parent.getViewCount() - 1; i >= 0; i--) {
                        next = v;
                        v = parent.getView(i);
                        if (v.equals(this)) {
                            if (next != null && !(next instanceof CollapsibleView)) {
                                int columnIndex = pos - getStartOffset();
                                pos = Math.min(next.getStartOffset() + columnIndex, next.getEndOffset() - 1);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            return pos;
        } else return super.getNextNorthSouthVisualPositionFrom(pos, b, a, direction, biasRet);
    }
    
    /**
     * Moves one character within the line. Going east past the line end jumps to the next
     * paragraph's start plus the indent length. Going west stops at start plus indent length and
     * then jumps to the previous paragraph's last offset. Example: start 50, indent 2, pos 52
     * moving west goes to the previous end minus 1.
     */
    @Override
    protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
        CollapsibleEditorKit kit = getOwner();
        if (pos >= 0 && kit.areAllBlocksCollapsed()) {
            switch (direction) {
                case EAST: {
                    if (pos + 1 < getEndOffset()) pos++;
                    else {
                        View parent = getParent();
                        View v = null, next = null;
                        for (int i = parent.getViewCount() - 1; i >= 0; i--) {
                            next = v;
                            v = parent.getView(i);
                            if (v.equals(this)) {
                                if (next != null && !(next instanceof CollapsibleView)) pos = next.getStartOffset() + kit.getIndent().length();
                                break;
                            }
                        }
                    }
                    break;
                }
                case WEST: {
                    if (pos > getStartOffset() + kit.getIndent().length()) pos--;
                    else {
                        View parent = getParent();
                        View v = null, prev = null;
                        for (int i = 0; i < parent.getViewCount(); i++) {
                            prev = v;
                            v = parent.getView(i);
                            if (v.equals(this)) {
                                if (prev != null && !(prev instanceof CollapsibleView)) pos = prev.getEndOffset() - 1;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            return pos;
        } else return super.getNextEastWestVisualPositionFrom(pos, b, a, direction, biasRet);
    }
    
    
    
    /**
     * The allocation is shifted right by BORDER, and one of three cases applies. A paragraph
     * outside any block gets a green action icon when it is blank and the kit supports code
     * requests at its offset. A block's first paragraph gets the box, and the block name instead
     * of its text when collapsed. Other paragraphs of an expanded block get a connector line.
     * Other paragraphs of a collapsed block paint nothing.
     */
    @Override
    public void paint(Graphics g, Shape alloc) {
        CollapsibleBlock block = getCollapsedArea();
        Rectangle a =  alloc instanceof Rectangle ? (Rectangle) alloc : alloc.getBounds();
        a.x += BORDER;
        if (block == null) {
            CollapsibleEditorKit kit = getOwner();
            if (kit.isCodeRequestSupported(getStartOffset())) {
                String text = DocumentUtils.getElementText(getElement());
                if (text == null || text.trim().isEmpty()) {
                    g.setColor(Color.GREEN);
                    drawActionIcon(g, a);
                }
            }
            super.paint(g, a);
        } else if (block.isFirst(getElement())) {
            if (block.isCollapsed()) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Font f = getContainer().getFont();
                g.setFont(new Font(f.getName(), Font.ITALIC, f.getSize()));
                Rectangle2D r = g.getFontMetrics().getStringBounds(block.getName(), g);
                // Puts the text bottom at the allocation bottom, since r.getY() is the negative
                // ascent. Example: a.y 0, height 20, bounds height 16 and y -12 give 20 - 4 = 16.
                int y = a.y + a.height - (int)Math.round(r.getHeight() + r.getY());
                // The name turns red when the block reports errors, otherwise it is gray.
                g.setColor(block.containsErrors() ? Color.RED : Color.GRAY);
                g.drawString(block.getName(), a.x, y);
            } else super.paint(g, a);
            drawBox(g, a, Color.GRAY, block.isCollapsed());
        } else if (!block.isCollapsed()) {
            g.setColor(Color.gray);
            // The same x as the box centre in drawBox (gutter left edge plus HALF_BOX), so the
            // lines continue the box's vertical stroke.
            int x = a.x - BORDER + HALF_BOX;
            // The last paragraph of the block ends the line halfway down with a short horizontal
            // tick, giving an L shape.
            if (block.isLast(getElement())) {
                int y = a.y + a.height / 2;
                g.drawLine(x, a.y, x, y);
                g.drawLine(x, y, x + BOX_SIZE - 2, y);
            } else {
                g.drawLine(x, a.y, x, a.y + a.height);
            }
            super.paint(g, alloc);
        }
    }

    /**
     * Centres the box vertically in the view height, records it in boxRectangle and draws a minus.
     * A collapsed block adds a vertical bar to make a plus; an expanded one draws a line from the
     * box down to the allocation bottom that meets the connector lines of the following
     * paragraphs. It moves a.x back by BORDER, changing the passed rectangle.
     */
    private void drawBox(Graphics g, Rectangle a, Color color, boolean collapsed) {
        // Draw box
        g.setColor(color);
        // Example: a height of 16 gives dy = 5.
        int dy = (getHeight() - BOX_SIZE) / 2;
        int ay = a.y + dy;
        a.x -= BORDER;
        boxRectangle = new Rectangle(a.x, ay, BOX_SIZE, BOX_SIZE);
        g.drawRect(boxRectangle.x, boxRectangle.y, boxRectangle.width, boxRectangle.height);
        g.drawLine(a.x + 2, ay + HALF_BOX, a.x + BOX_SIZE - 2, ay + HALF_BOX);
        int x = a.x + HALF_BOX;
        if (collapsed) g.drawLine(x, ay + 2, x, ay + BOX_SIZE - 2);
        else g.drawLine(x, ay + BOX_SIZE, x, a.y + a.height);
    }

    /**
     * Draws a filled plus 8 pixels square with 2-pixel bars offset by 3, one pixel into the
     * gutter, and records its bounds so click and mouseOver can react to it.
     */
    private void drawActionIcon(Graphics g, Rectangle a) {
        g.setColor(Color.GREEN.darker());
        int size = BOX_SIZE + 2;
        int half = size / 2 - 1;
        int dy = (getHeight() - size) / 2;
        a.x -= BORDER;
        a.x++;
        boxRectangle = new Rectangle(a.x, a.y + dy, size, size);
        g.fillRect(boxRectangle.x + half, boxRectangle.y, 2, size);
        g.fillRect(boxRectangle.x, boxRectangle.y + half, size, 2);
    }
    
    /**
     * For a block paragraph, it flips the collapsed flag and asks the kit to revalidate, both
     * while holding the list lock. For a blank paragraph outside any block, it asks the kit for a
     * code request at a point just right of the icon and at its vertical middle. Returns the
     * block, or null when none contains this element.
     */
    CollapsibleBlock click() {
        CollapsibleBlock block = getCollapsedArea();
        CollapsibleEditorKit kit = getOwner();
        if (block != null) {
            synchronized(collapsedAreas) {
                boolean collapsed = !block.isCollapsed();
                block.setCollapsed(collapsed);
                kit.revalidateCollapsibleViews(block, getParent());
            }
        } else {
            if (kit.isCodeRequestSupported()) {
                String text = DocumentUtils.getElementText(getElement());
                if (text == null || text.trim().isEmpty()) {
                    // Uses boxRectangle from the last paint, which drawActionIcon set for this
                    // same blank-line case.
                    kit.codeRequest(getElement(), new Point(boxRectangle.x + boxRectangle.width + 1, boxRectangle.y + boxRectangle.height / 2));
                }
            }            
        }
        return block;
    }

    CollapsibleBlock getCollapsedArea() {
        if (collapsedAreas != null) {
            synchronized(collapsedAreas) {
                // Returns the first block in list order whose contains accepts this element.
                for (CollapsibleBlock block : collapsedAreas) if (block.contains(getElement())) return block;
            }
        }
        return null;
    }
    
    /**
     * Keeps the rectangle's x no further left than the allocation, then shifts it by BORDER. When
     * the superclass gives null, it returns the shifted allocation itself.
     */
    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias bias) throws BadLocationException {
        Shape aa = super.modelToView(pos, a, bias);
        if (aa != null) {
            Rectangle r = aa.getBounds();
            r.x = Math.max(r.x, a.getBounds().x);
            r.x += BORDER;
            return r;
        } else {
            Rectangle r = a.getBounds();
            r.x += BORDER;
            return r;
        }
    }

    @Override
    public Shape modelToView(int pos1, Position.Bias bias1, int pos2, Position.Bias bias2, Shape a) throws BadLocationException {
        Shape aa = super.modelToView(pos1, bias1, pos2, bias2, a);
        if (aa != null) {
            Rectangle r = aa.getBounds();
            r.x = Math.max(r.x, a.getBounds().x);
            r.x += BORDER;
            return r;
        } else {
            Rectangle r = a.getBounds();
            r.x += BORDER;
            return r;
        }
    }    

    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        // Moves the allocation right by BORDER before delegating, the same shift used by paint and
        // modelToView, so a click maps to the character drawn under it.
        Rectangle r = a.getBounds();
        r.x += BORDER;
        return super.viewToModel(x, y, r, bias);
    }

    /**
     * Always returns the last recorded rectangle. It puts the hand cursor into c[0] only when p
     * lies inside that rectangle, and null otherwise.
     */
    public Rectangle mouseOver(Point p, Cursor[] c) {
        if (c != null && c.length > 0) c[0] = boxRectangle == null || !boxRectangle.contains(p) ? null : BOX_CURSOR;
        return boxRectangle;
    }
    
}
