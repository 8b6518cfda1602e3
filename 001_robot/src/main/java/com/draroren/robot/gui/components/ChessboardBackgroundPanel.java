package com.draroren.robot.gui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel painting a grey chessboard behind its children, so that transparent pixels of the
 * images shown on it are visible.
 */
public class ChessboardBackgroundPanel extends JPanel {

    private static final int SQUARE = 8;

    /** Creates the panel. */
    public ChessboardBackgroundPanel() {
        // The squares cover every pixel (the last row and column are clipped), so the panel can
        // claim to be opaque.
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        for (int y = 0; y < h; y += SQUARE) {
            for (int x = 0; x < w; x += SQUARE) {
                // Colour alternates by the parity of (x + y) / 8. For example, (0,0) is white,
                // (8,0) grey and (8,8) white.
                g.setColor(((x + y) / SQUARE) % 2 == 0 ? Color.WHITE : Color.LIGHT_GRAY);
                g.fillRect(x, y, SQUARE, SQUARE);
            }
        }
    }
}
