package com.draroren.robot.gui.visualize;

import com.draroren.robot.gui.components.Scalable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.Timer;

/**
 * An animated mouse click: circles growing from the click point for about a second, then the
 * static click drawing with an optional label until the timeout.
 */
class ClickAnimation implements ActionListener {

    /**
     * 10 frames of 80 ms give about 0.8 s of growing circles.
     */
    private static final int FRAMES = 10, DELAY = 80;

    /**
     * A weak reference, so the running timer does not keep a closed visualizer alive.
     */
    private final WeakReference<DesktopVisualizer> owner;
    private final int x, y, button;
    private final Color color;
    private final boolean showLabels;
    private final Timer timer;
    private final long end;
    private int frame, clickCount = 1;

    /**
     * Creates and starts the animation.
     * @param owner the visualizer to repaint.
     * @param x the click x.
     * @param y the click y.
     * @param cursor the mouse position.
     * @param color the colour.
     * @param showLabels true to show a label like "Right click [x,y]".
     * @param timeoutMs the time the drawing stays.
     * @param button the mouse button.
     */
    ClickAnimation(DesktopVisualizer owner, int x, int y, Point cursor, Color color, boolean showLabels, int timeoutMs,
            int button) {
        this.owner = new WeakReference<DesktopVisualizer>(owner);
        this.x = x;
        this.y = y;
        this.color = color;
        this.showLabels = showLabels;
        this.button = button;
        // A timeout shorter than the growth stops the circles early.
        end = System.currentTimeMillis() + timeoutMs;
        timer = new Timer(DELAY, this);
        timer.start();
    }

    /** @param count the number of clicks shown in the label. */
    void setClickCount(int count) {
        clickCount = count;
    }

    /** @return true while the circles grow. */
    boolean isRunning() {
        return timer.isRunning();
    }

    /** Stops the animation. */
    void stop() {
        timer.stop();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DesktopVisualizer v = owner.get();
        // Each tick advances one frame. The timer stops on frame 10, when the visualizer is gone,
        // or after the timeout.
        if (++frame >= FRAMES || v == null || System.currentTimeMillis() > end) {
            timer.stop();
        }
        // Repaint on the last tick too, so the static drawing replaces the circles.
        if (v != null) {
            v.repaint();
        }
    }

    /**
     * Paints the current frame.
     * @param owner the visualizer.
     * @param g the graphics.
     * @param scalable the desktop view, for its scale.
     */
    void paint(DesktopVisualizer owner, Graphics g, Scalable scalable) {
        int cx = x, cy = y;
        // A scale of 100 means no scaling.
        if (scalable != null && scalable.getScaleFactor() != 100) {
            cx = scalable.getScaledCoordinate(x);
            cy = scalable.getScaledCoordinate(y);
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(color);
        if (timer.isRunning()) {
            // Painted frames are 1 to 9, so r grows from 7 to 31. The second circle trails by 3
            // frames, e.g. frame 5 gives 19 and 10.
            int r = 4 + frame * 3;
            g2.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            if (frame > 3) {
                r = 4 + (frame - 3) * 3;
                g2.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            }
        }
        GraphicSupport.drawClick(g, cx, cy);
        if (showLabels) {
            String s = (clickCount > 1 ? clickCount + "x " : "")
                    + (button == MouseEvent.BUTTON3 ? "Right click" : button == MouseEvent.BUTTON2 ? "Middle click" : "Click")
                    + " [" + x + "," + y + "]";
            GraphicSupport.drawPointLabel(s, g, cx, cy, null, owner.getSize());
        }
    }
}
