package com.draroren.robot.gui.visualize;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The shapes the visualizer draws: points, clicks, labels and the mouse cursor.
 */
class GraphicSupport {

    /** The stroke of points and clicks. */
    static final Stroke STROKE_POINT = new BasicStroke(3f);
    /** The stroke of the drag trajectory. */
    static final Stroke STROKE_DASH = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
            new float[] {6f, 4f}, 0f);
    /** An arrow cursor, drawn at the mouse position when the desktop shows none. */
    static final ImageIcon CURSOR_DEFAULT = new ImageIcon(createCursor());

    private static final int POINT = 6, CLICK = 12;

    private GraphicSupport() {
    }

    private static BufferedImage createCursor() {
        // ARGB, so pixels outside the arrow stay transparent.
        BufferedImage img = new BufferedImage(12, 19, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The arrow tip is at (0,0), so the image's top-left corner is the mouse position.
        Polygon p = new Polygon(new int[] {0, 0, 4, 7, 9, 6, 11}, new int[] {0, 16, 12, 18, 17, 11, 11}, 7);
        g.setColor(Color.WHITE);
        g.fillPolygon(p);
        g.setColor(Color.BLACK);
        g.drawPolygon(p);
        g.dispose();
        return img;
    }

    /** Draws a cross with a circle at a point, with the current paint. */
    static void drawPoint(Graphics g, int x, int y) {
        g.drawLine(x - POINT, y, x + POINT, y);
        g.drawLine(x, y - POINT, x, y + POINT);
        g.drawOval(x - POINT, y - POINT, 2 * POINT, 2 * POINT);
    }

    /** Draws a click: two circles around a point, with the current paint. */
    static void drawClick(Graphics g, int x, int y) {
        g.drawOval(x - CLICK, y - CLICK, 2 * CLICK, 2 * CLICK);
        // The inner circle has radius CLICK/3 = 4.
        g.drawOval(x - CLICK / 3, y - CLICK / 3, 2 * CLICK / 3, 2 * CLICK / 3);
    }

    /**
     * Draws a label next to a point, on the side away from the start point and inside the area.
     * @param text the text.
     * @param g the graphics.
     * @param x the point x.
     * @param y the point y.
     * @param start the start of the action, or null.
     * @param size the area size.
     */
    static void drawPointLabel(String text, Graphics g, int x, int y, Point start, Dimension size) {
        FontMetrics fm = g.getFontMetrics();
        // Padding: 8 px in width and 4 px in height, matching the text offsets of 4 and 2 below.
        int w = fm.stringWidth(text) + 8, h = fm.getHeight() + 4;
        // The label goes on the side away from the start point, e.g. to the left when the start
        // lies to the right; without a start it goes right and below.
        int lx = start != null && start.x > x ? x - w - POINT - 2 : x + POINT + 2;
        int ly = start != null && start.y > y ? y - h - POINT - 2 : y + POINT + 2;
        if (size != null) {
            // Clamped into the area. A label wider than the area ends at x 0, since max is applied
            // last.
            lx = Math.max(0, Math.min(lx, size.width - w));
            ly = Math.max(0, Math.min(ly, size.height - h));
        }
        // The caller's colour is saved for the frame and restored at the end.
        Color c = g.getColor();
        g.setColor(new Color(255, 255, 225, 220));
        g.fillRect(lx, ly, w, h);
        g.setColor(c);
        g.drawRect(lx, ly, w, h);
        g.setColor(Color.BLACK);
        g.drawString(text, lx + 4, ly + 2 + fm.getAscent());
        g.setColor(c);
    }
}
