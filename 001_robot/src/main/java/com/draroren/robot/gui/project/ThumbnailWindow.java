package com.draroren.robot.gui.project;

import com.draroren.robot.gui.components.SupportedImageFileNameFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A borderless window with thumbnails of images: of image files, and of the images of a
 * collection folder (at most {@link #MAX_IMAGES} of them). There is one window, shown by the
 * project tree when the mouse rests on an image or collection node.
 */
class ThumbnailWindow extends JWindow {

    /** The largest width or height of a thumbnail. */
    private static final int MAX_SIZE = 120;
    /** The most images shown. */
    private static final int MAX_IMAGES = 12;

    private static ThumbnailWindow instance;

    private final JPanel pnl = new JPanel();
    private boolean disposeOnMouseExit;

    private ThumbnailWindow() {
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        content.add(pnl, BorderLayout.CENTER);
        setContentPane(content);
        setAlwaysOnTop(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                if (disposeOnMouseExit && !getBounds().contains(e.getLocationOnScreen())) {
                    setVisible(false);
                }
            }
        });
    }

    /** Returns the shared window. */
    static ThumbnailWindow getInstance() {
        if (instance == null) {
            instance = new ThumbnailWindow();
        }
        return instance;
    }

    /**
     * Shows the thumbnails of images and of the images in folders, and sizes the window.
     * @param files image files and folders.
     */
    void setImageFiles(File[] files) {
        disposeOnMouseExit = false;
        List<File> images = new ArrayList<>();
        SupportedImageFileNameFilter filter = new SupportedImageFileNameFilter(false);
        for (File f : files) {
            if (f.isDirectory()) {
                File[] ff = f.listFiles(filter);
                if (ff != null) {
                    Arrays.sort(ff);
                    images.addAll(Arrays.asList(ff));
                }
            } else {
                images.add(f);
            }
        }
        int more = images.size() - MAX_IMAGES;
        if (more > 0) {
            images = images.subList(0, MAX_IMAGES);
        }
        pnl.removeAll();
        int cols = Math.min(4, Math.max(1, images.size()));
        pnl.setLayout(new GridLayout(0, cols, 4, 4));
        pnl.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        for (File f : images) {
            JLabel l = new JLabel(f.getName(), SwingConstants.CENTER);
            l.setVerticalTextPosition(SwingConstants.BOTTOM);
            l.setHorizontalTextPosition(SwingConstants.CENTER);
            try {
                BufferedImage img = ImageIO.read(f);
                if (img != null) {
                    l.setIcon(new ImageIcon(scale(img)));
                }
            } catch (Exception ex) {
                l.setText(f.getName() + " (unreadable)");
            }
            pnl.add(l);
        }
        if (images.isEmpty()) {
            pnl.add(new JLabel("No images"));
        } else if (more > 0) {
            pnl.add(new JLabel("... and " + more + " more"));
        }
        pack();
    }

    /** Scales an image down to fit {@link #MAX_SIZE}; smaller images are kept. */
    private static Image scale(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        if (w <= MAX_SIZE && h <= MAX_SIZE) {
            return img;
        }
        double r = Math.min((double) MAX_SIZE / w, (double) MAX_SIZE / h);
        return img.getScaledInstance(Math.max(1, (int) (w * r)), Math.max(1, (int) (h * r)), Image.SCALE_SMOOTH);
    }

    /**
     * Sets whether the window hides when the mouse leaves it.
     * @param dispose true to hide it on mouse exit.
     */
    void setDisposeOnMouseExit(boolean dispose) {
        this.disposeOnMouseExit = dispose;
    }
}
