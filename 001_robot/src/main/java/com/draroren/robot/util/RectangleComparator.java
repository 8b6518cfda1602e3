package com.draroren.robot.util;

import java.awt.Rectangle;
import java.util.Comparator;

/**
 * Orders rectangles along an axis. Along the horizontal axis (0) rectangles are ordered by x and
 * then by y, i.e. from the left to the right. Along the vertical axis (1) they are ordered by y
 * and then by x, i.e. in rows from the top down.
 */
public class RectangleComparator implements Comparator<Rectangle> {

    private final int axis;

    /**
     * Creates a comparator.
     * @param axis 0 to order from the left to the right, 1 to order from the top down.
     */
    public RectangleComparator(int axis) {
        this.axis = axis;
    }

    @Override
    public int compare(Rectangle r1, Rectangle r2) {
        // Any axis other than 0 orders in rows from the top down.
        if (axis == 0) {
            // Integer.compare instead of subtraction, which could overflow for coordinates far
            // apart, for example Integer.MIN_VALUE and 1.
            return r1.x != r2.x ? Integer.compare(r1.x, r2.x) : Integer.compare(r1.y, r2.y);
        }
        return r1.y != r2.y ? Integer.compare(r1.y, r2.y) : Integer.compare(r1.x, r2.x);
    }
}
