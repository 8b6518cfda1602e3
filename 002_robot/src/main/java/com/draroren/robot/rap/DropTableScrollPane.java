/*
 * Scroll pane with a white viewport that paints a large hint label, centred, in the empty space
 * the view leaves below it, scaling a bold font down until the text fits the pane's width.
 */
package com.draroren.robot.rap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollPane;

class DropTableScrollPane extends JScrollPane {


    private String label = Tools.getInstance().getString("agent.localPackages.dropMsg");
    private Color color = new Color(0xFF, 0xE5, 0xD6);

    public DropTableScrollPane(Component view) {
        super(view);
        getViewport().setOpaque(true);
        getViewport().setBackground(Color.WHITE);
    }

    @Override
    public void paint(Graphics g) {

        super.paint(g);

        // The free area below the view
        Rectangle r = getViewportBorderBounds();
        int h = getViewport().getView().getHeight();
        // The free area starts where the view ends; a 300-pixel viewport holding a 100-pixel view
        // leaves 200.
        r.setBounds(0, r.y + h, getViewport().getView().getWidth(), r.height - h);
        if (r.height > 40) {

            // Set the label's color
            g.setColor(color);

            // Find the largest font that will fit
            final int MARGINS = 20;
            Font f = getFont();
            int origSize = f.getSize();
            int size = 25;
            Rectangle2D rs;
            do {
                f = new Font(f.getFontName(), Font.BOLD, size);
                rs = g.getFontMetrics(f).getStringBounds(label, g);
            } while (--size > origSize && rs.getWidth() > getWidth() - MARGINS);

            // ... and if it was found, draw it
            if (r.width > rs.getWidth() + MARGINS && r.height > rs.getHeight() + MARGINS) {
                g.setFont(f);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int v = (int) (r.x + (r.width - rs.getWidth()) / 2);
                // The baseline sits half the text height below the area's centre.
                int w = (int) (r.y + (r.height) / 2 + rs.getHeight() / 2);
                g.drawString(label, v, w);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
