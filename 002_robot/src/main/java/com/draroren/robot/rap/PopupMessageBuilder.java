package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Builds and shows a short message in a borderless window that disappears by itself: it stays
 * for the delay, then fades out over the fade delay.
 */
class PopupMessageBuilder {

    private Point location;
    private boolean center;
    private String message;
    /**
     * Defaults: 3 seconds of display, no fade and a 5 pixel padding.
     */
    private int delay = 3000;
    private int fadeDelay = 0;
    private int borderThickness = 5;

    /**
     * The point of the screen where the window is shown: its top left corner, or its centre when
     * {@link #center(boolean)} is set. A null point centres the window on the screen.
     */
    PopupMessageBuilder at(Point p) {
        this.location = p;
        return this;
    }

    /** Whether the window is centred on the point given to {@link #at(Point)}. */
    PopupMessageBuilder center(boolean center) {
        this.center = center;
        return this;
    }

    PopupMessageBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    /** How long the message stays, in milliseconds. */
    PopupMessageBuilder withDelay(int delay) {
        this.delay = delay;
        return this;
    }

    /** How long the message takes to fade out, in milliseconds. */
    PopupMessageBuilder withFadeDelay(int fadeDelay) {
        this.fadeDelay = fadeDelay;
        return this;
    }

    PopupMessageBuilder withBorderThickness(int thickness) {
        this.borderThickness = thickness;
        return this;
    }

    /**
     * Shows the window.
     */
    void show() {
        final JWindow w = new JWindow();
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(borderThickness, borderThickness, borderThickness, borderThickness)));
        label.setOpaque(true);
        label.setBackground(new Color(255, 255, 225));
        w.getContentPane().add(label, BorderLayout.CENTER);
        w.pack();
        Point p = location;
        // A null point centres the window on the screen and sets center for later calls to show as
        // well.
        if (p == null) {
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            p = new Point(size.width / 2, size.height / 2);
            center = true;
        }
        if (center) {
            // The point moves by half the window size: a 200x50 window at (640, 400) goes to (540,
            // 375).
            p = new Point(p.x - w.getWidth() / 2, p.y - w.getHeight() / 2);
        }
        w.setLocation(p);
        w.setAlwaysOnTop(true);
        w.setVisible(true);
        // One step about every 50 ms: a fade delay of 1000 gives 20 steps, each lowering opacity
        // by 0.05. A fade delay of 0 gives one step on a 1 ms timer, so the window closes at once.
        final int steps = Math.max(1, fadeDelay / 50);
        final Timer fade = new Timer(Math.max(1, fadeDelay / steps), null);
        fade.addActionListener(e -> {
            float o = w.getOpacity() - 1f / steps;
            // setOpacity throws when translucency is unsupported, so such a window is closed on
            // the first tick instead of fading.
            if (o <= 0 || !w.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(
                    java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
                fade.stop();
                w.dispose();
            } else {
                w.setOpacity(o);
            }
        });
        // Fires once, after the display delay, and starts the fade timer.
        Timer wait = new Timer(delay, e -> fade.start());
        wait.setRepeats(false);
        wait.start();
    }
}
