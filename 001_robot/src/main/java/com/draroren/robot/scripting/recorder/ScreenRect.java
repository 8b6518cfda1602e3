package com.draroren.robot.scripting.recorder;

import com.draroren.robot.remoteclient.RemoteDesktopClient;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A part of the desktop image copied at one moment. The copy is taken by a background thread
 * right after creation; {@link #img} stays null until it is done (see {@link #isLoaded()}).
 */
class ScreenRect extends Rectangle {

    /** The time of the capture request in milliseconds. */
    final long time;

    /** The captured image, or null while it is loading or when the capture failed. */
    volatile BufferedImage img;

    private final boolean fullScreen;
    private final Thread loader;

    /**
     * Starts the capture of a desktop area. The area is clipped to the desktop.
     * @param x the left edge.
     * @param y the top edge.
     * @param w the width; 0 together with a zero height captures the full screen.
     * @param h the height.
     * @param mouse the mouse position at the time of the request (the capture does not depend on it).
     * @param client the client whose desktop image is copied.
     */
    ScreenRect(int x, int y, int w, int h, Point mouse, final RemoteDesktopClient client) {
        // The time of the request; the copy itself happens later, on the loader thread.
        time = System.currentTimeMillis();
        // Example: on a 1024x768 desktop, x=-10, y=0, w=50, h=20 gives 0,0,40x20. An area wholly
        // outside gives an empty rectangle, and capture returns null.
        fullScreen = w == 0 && h == 0;
        Rectangle screen = new Rectangle(client.getDesktopWidth(), client.getDesktopHeight());
        setBounds(fullScreen ? screen : screen.intersection(new Rectangle(x, y, w, h)));
        loader = new Thread("Recorder screen capture") {
            @Override
            public void run() {
                img = capture(client);
            }
        };
        // A daemon, so a capture still running does not keep the JVM alive.
        loader.setDaemon(true);
        // Started last, after the bounds are set; the thread reads x, y, width and height.
        loader.start();
    }

    private BufferedImage capture(RemoteDesktopClient client) {
        Image src = client.isConnected() ? client.getImage() : null;
        if (src == null || isEmpty()) {
            return null;
        }
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        // Drawing at -x,-y puts desktop pixel (x,y) at 0,0 of the copy.
        g.drawImage(src, -x, -y, null);
        g.dispose();
        return bi;
    }

    /** Returns whether the rectangle covers the full desktop. */
    boolean isFullScreen() {
        return fullScreen;
    }

    /** Returns whether the capture thread has finished. */
    boolean isLoaded() {
        // Also true when the capture failed; img is null then.
        return !loader.isAlive();
    }

    /**
     * Waits for the capture thread.
     * @param millis the longest wait, 0 to wait until it ends.
     */
    void joinLoadingThread(long millis) {
        try {
            loader.join(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies a part of the image.
     * @param r the part in desktop coordinates; it must lie within this rectangle.
     * @return the copy.
     */
    BufferedImage crop(Rectangle r) {
        BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        // Example: with this at 100,50 and r at 120,60, the image is drawn at -20,-10, so r's
        // corner lands at 0,0.
        g.drawImage(img, x - r.x, y - r.y, null);
        g.dispose();
        return bi;
    }

    /** Returns a copy of the whole image. */
    BufferedImage getImageCopy() {
        // A new image on every call; changes to it leave img as it was.
        return crop(this);
    }

    /**
     * Writes the image to a PNG file, printing the error when it fails.
     * @param path the file path.
     */
    void save(String path) {
        try {
            // Nothing is written while loading or after a failed capture.
            if (img != null) {
                ImageIO.write(img, "png", new File(path));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
