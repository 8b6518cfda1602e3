package com.draroren.robot.scheduler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Draws a line ending with a filled arrow head.
 */
class Arrow {

    /** Length of the arrow head in pixels. */
    private static final int HEAD_LENGTH = 10;

    /** Half of the arrow head opening angle in radians. */
    private static final double HEAD_ANGLE = Math.toRadians(25);

    /**
     * Draws a line from (x1, y1) to (x2, y2) with the arrow head at (x2, y2).
     * The current stroke of the graphics is used for the line.
     * @param g the graphics to draw on.
     * @param x1 start x.
     * @param y1 start y.
     * @param x2 end x, where the head points.
     * @param y2 end y, where the head points.
     * @param c the colour of the line and the head.
     */
    static void draw(Graphics2D g, int x1, int y1, int x2, int y2, Color c) {
        g.setColor(c);
        // The direction from start to end in screen coordinates. When both points are equal,
        // atan2(0, 0) is 0 and the head points right.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // The line stops at the base of the head, so a thick stroke does not show past the tip.
        int bx = (int) Math.round(x2 - HEAD_LENGTH * Math.cos(HEAD_ANGLE) * Math.cos(angle));
        int by = (int) Math.round(y2 - HEAD_LENGTH * Math.cos(HEAD_ANGLE) * Math.sin(angle));
        g.drawLine(x1, y1, bx, by);
        Polygon head = new Polygon();
        head.addPoint(x2, y2);
        // The base corners lie HEAD_LENGTH back from the tip, turned by plus and minus HEAD_ANGLE.
        // For a line pointing right they are at about (x2 - 9, y2 + 4) and (x2 - 9, y2 - 4).
        head.addPoint((int) Math.round(x2 - HEAD_LENGTH * Math.cos(angle - HEAD_ANGLE)),
                (int) Math.round(y2 - HEAD_LENGTH * Math.sin(angle - HEAD_ANGLE)));
        head.addPoint((int) Math.round(x2 - HEAD_LENGTH * Math.cos(angle + HEAD_ANGLE)),
                (int) Math.round(y2 - HEAD_LENGTH * Math.sin(angle + HEAD_ANGLE)));
        g.fillPolygon(head);
    }
}
