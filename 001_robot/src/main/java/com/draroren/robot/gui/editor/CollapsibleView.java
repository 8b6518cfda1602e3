/*
 * Vertical box view for a fold element that, unless expanded, reports a height of about one line
 * and paints the element's "collapseName" attribute in gray italics instead of its children. In
 * both states it draws an expander box BOX_SHIFT pixels left of its allocation: a plus when
 * collapsed, and a minus with a line running down the view's height and ending in a tick when
 * expanded. The expanded state changes only through setExpanded, and the span methods read it to
 * choose between the one-line height and the full height. getCollapsibleView finds a view of a
 * given class on the path from the editor's root view to an offset.
 */
package com.draroren.robot.gui.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.JEditorPane;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A view for the collapsible text blocks, used to mask the existence of these "fold points". It occupies a single-line 
 * space only when the corresponding code block is collapsed.
 */
public class CollapsibleView extends BoxView {

    /**
     * Starts false, so a new view is collapsed until setExpanded(true) is called.
     */
    private boolean expanded = false;

    /** size of the expander box **/
    public static final int BOX_SIZE = 6;
    
    public static final int BOX_SHIFT = BOX_SIZE + 4;

    public CollapsibleView(Element elem) {
        super(elem, View.Y_AXIS);
    }

    /**
     * Descends from the root view into the child that holds offset until it reaches a view whose
     * class name equals viewClass's exactly, so subclasses do not match. It returns null on
     * reaching a leaf or when the child index is out of range.
     */
    static View getCollapsibleView(JEditorPane editor, int offset, Class viewClass) {
        View v = editor.getUI().getRootView(editor);
        String clazz = viewClass.getName();
        while (v != null && v.getViewCount() > 0) {
            if (v.getClass().getName().equals(clazz)) return v;
            else {
                int i = v.getViewIndex(offset, Position.Bias.Forward);
                if (i >= 0 && i < v.getViewCount()) {
                    v= v.getView(i);
                } else return null;
            }
        }
        return null;
    }
    
    @Override
    public void paint(Graphics g, Shape alloc) {
        Rectangle a = alloc instanceof Rectangle ? (Rectangle) alloc : alloc.getBounds();
        Shape oldClip = g.getClip();

        if (!isExpanded()) {
            // Read on every paint; without this attribute a collapsed view draws only its box.
            Object text = getElement().getAttributes().getAttribute("collapseName");
            if (text != null) {
                String s = text.toString();
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Font f = getContainer().getFont();
                g.setFont(new Font(f.getName(), Font.ITALIC, f.getSize()));
                Rectangle2D r = g.getFontMetrics().getStringBounds(s, g);
                // Aligns the text bottom with the allocation bottom, since r.getY() is the
                // negative ascent.
                int y = a.y + a.height - (int)Math.round(r.getHeight() + r.getY());
                g.setColor(Color.gray);
                g.drawString(s, a.x, y);
            }
            Area newClip = new Area(oldClip);
            newClip.intersect(new Area(a));
            g.setClip(newClip);
        } else super.paint(g, a);
        g.setClip(oldClip);
        
        // Draw box
        g.setColor(Color.gray);
        // The box is placed 2 pixels below the top instead of being centred.
        int dy = 2;
        a.x -= BOX_SHIFT;
        g.drawRect(a.x, a.y + dy, BOX_SIZE, BOX_SIZE);
        int x = a.x + BOX_SIZE / 2;
        int half = BOX_SIZE / 2;
        if (!isExpanded()) g.drawLine(x, a.y + 2 + dy, x, a.y + BOX_SIZE + dy - 2);
        else {
            // The connector ends 2 pixels above the view's bottom, where a horizontal tick of half
            // the box width is drawn.
            int endy = a.y + getHeight() - dy;
            g.drawLine(x, a.y + dy + BOX_SIZE, x, endy);
            g.drawLine(x, endy, x + half, endy);
        }
        g.drawLine(a.x + 2, a.y + half + dy, a.x + BOX_SIZE - 2, a.y + half + dy);
    }

    /**
     * When collapsed, the height is the top inset plus the first child's height. If that child is
     * itself a vertical BoxView, its own first child is used, so a nested block also shrinks to
     * one line. This needs at least one child, and the X axis is unchanged.
     */
    @Override
    public float getPreferredSpan(int axis) {
        if (!isExpanded() && axis == View.Y_AXIS) {
            View firstChild = getView(0);
            if (firstChild instanceof BoxView && ((BoxView)firstChild).getAxis() == View.Y_AXIS) {
                // Enable transparency of blocks within blocks
                return getTopInset() + firstChild.getView(0).getPreferredSpan(View.Y_AXIS);
            } else {
                return getTopInset() + firstChild.getPreferredSpan(View.Y_AXIS);
            }
        } else return super.getPreferredSpan(axis);
    }

    /**
     * Same rule as getPreferredSpan, applied to the minimum height.
     */
    @Override
    public float getMinimumSpan(int axis) {
        if (!isExpanded() && axis == View.Y_AXIS) {
            View firstChild = getView(0);
            if (firstChild instanceof BoxView && ((BoxView)firstChild).getAxis() == View.Y_AXIS) {
                // Enable transparency of blocks within blocks
                return getTopInset() + firstChild.getView(0).getMinimumSpan(View.Y_AXIS);
            } else {
                return getTopInset() + firstChild.getMinimumSpan(View.Y_AXIS);
            }
        } else return super.getMinimumSpan(axis);
    }

    /**
     * Same rule as getPreferredSpan, applied to the maximum height.
     */
    @Override
    public float getMaximumSpan(int axis) {
        if (!isExpanded() && axis == View.Y_AXIS) {
            View firstChild = getView(0);
            if (firstChild instanceof BoxView && ((BoxView)firstChild).getAxis() == View.Y_AXIS) {
                // Enable transparency of blocks within blocks
                return getTopInset() + firstChild.getView(0).getMaximumSpan(View.Y_AXIS);
            } else {
                return getTopInset() + firstChild.getMaximumSpan(View.Y_AXIS);
            }
        } else return super.getMaximumSpan(axis);
    }

    boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
