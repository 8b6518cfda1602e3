package com.draroren.robot.imagecomparison.search;

import java.awt.Point;
import java.util.Comparator;

/**
 * Orders search hits by a sort mode: "top" (topmost first), "bottom" (bottommost first), "left"
 * (leftmost first) or "right" (rightmost first). Hits level in the main direction are ordered from
 * the top left.
 */
class PointComparator implements Comparator<Point> {

    private final String mode;

    /**
     * Creates a comparator.
     * @param mode the sort mode.
     */
    PointComparator(String mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Point p1, Point p2) {
        // mode must not be null, or the switch throws. Unknown modes sort as "top".
        switch (mode) {
            case "bottom":
                // For example, (5,10) comes before (3,4), and (2,10) comes before (5,10).
                return p1.y != p2.y ? Integer.compare(p2.y, p1.y) : Integer.compare(p1.x, p2.x);
            case "left":
                return p1.x != p2.x ? Integer.compare(p1.x, p2.x) : Integer.compare(p1.y, p2.y);
            case "right":
                return p1.x != p2.x ? Integer.compare(p2.x, p1.x) : Integer.compare(p1.y, p2.y);
            default:
                return p1.y != p2.y ? Integer.compare(p1.y, p2.y) : Integer.compare(p1.x, p2.x);
        }
    }
}
