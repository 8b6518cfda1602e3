package com.draroren.robot.scripting;

import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * The metadata of a template image, kept in the properties file beside the image
 * ("&lt;image file name&gt;.properties", e.g. "button.png.properties"): the size of the screen
 * the image was captured from, the rectangle it was cut from, its size and its click point
 * (relative to the image). The values are plain properties, so the file can be edited as such.
 */
public class TemplateImageBean extends Properties {

    /**
     * These keys are the names in the properties file. Renaming one makes existing files read as
     * if the value were missing.
     */
    private static final String SCREEN_WIDTH = "screenWidth";
    private static final String SCREEN_HEIGHT = "screenHeight";
    private static final String SOURCE_X = "sourceX";
    private static final String SOURCE_Y = "sourceY";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String CLICK_X = "clickX";
    private static final String CLICK_Y = "clickY";

    /** The properties file, set by {@link #loadImageProperties(File)}. */
    private File file;

    /** Creates empty metadata. */
    public TemplateImageBean() {
        super();
    }

    /** Returns the properties file of an image, "&lt;image file name&gt;.properties" beside it. */
    private static File getPropertyFile(File image) {
        // E.g. "/t/button.png" gives "/t/button.png.properties". A bare name with no parent folder
        // resolves against the working directory.
        return new File(image.getParentFile(), image.getName() + ".properties");
    }

    /**
     * Loads the metadata of an image. Later {@link #save()} calls write to the image's
     * properties file even when it does not exist yet.
     * @param image the image file.
     * @return true if the properties file exists and was read, false if there is none.
     * @throws IOException if the file can not be read.
     */
    public boolean loadImageProperties(File image) throws IOException {
        // The file is set before the existence check, so save() writes to this image even when
        // false is returned. clear() drops the values of an image loaded before.
        file = getPropertyFile(image);
        clear();
        if (!file.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
        return true;
    }

    /**
     * Writes the metadata to the properties file of the image it was loaded for.
     * @throws IOException if the file can not be written, or no image was loaded.
     */
    public void save() throws IOException {
        if (file == null) {
            throw new IOException("The metadata belongs to no image.");
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store rewrites the whole file with a header and a date line, so comments
            // and order from hand edits are lost.
            store(out, "Template image metadata");
        }
    }

    /** Returns the screen rectangle the image was cut from, or null if it is not known. */
    public Rectangle getSourceRectangle() {
        Integer x = getInt(SOURCE_X), y = getInt(SOURCE_Y), w = getInt(WIDTH), h = getInt(HEIGHT);
        // All four values are needed, and a missing or non-integer one gives null. Width and
        // height are the image size, which setSize changes after a crop.
        return x == null || y == null || w == null || h == null ? null : new Rectangle(x, y, w, h);
    }

    /** Returns the click point relative to the image, or null if there is none. */
    public Point getClickPoint() {
        Integer x = getInt(CLICK_X), y = getInt(CLICK_Y);
        return x == null || y == null ? null : new Point(x, y);
    }

    /**
     * Sets the click point.
     * @param p the point relative to the image, or null to remove it.
     */
    public void setClickPoint(Point p) {
        if (p == null) {
            remove(CLICK_X);
            remove(CLICK_Y);
        } else {
            setProperty(CLICK_X, Integer.toString(p.x));
            setProperty(CLICK_Y, Integer.toString(p.y));
        }
    }

    /**
     * Sets the size of the image, e.g. after it was cropped.
     * @param width the width.
     * @param height the height.
     */
    public void setSize(int width, int height) {
        setProperty(WIDTH, Integer.toString(width));
        setProperty(HEIGHT, Integer.toString(height));
    }

    /**
     * Returns the size of the screen the image was captured from.
     * @return the size, or null if it is not known.
     */
    public Dimension getScreenSize() {
        Integer w = getInt(SCREEN_WIDTH), h = getInt(SCREEN_HEIGHT);
        return w == null || h == null ? null : new Dimension(w, h);
    }

    /**
     * Sets the size of the screen the image was captured from.
     * @param screen the size.
     */
    public void setScreenSize(Dimension screen) {
        setProperty(SCREEN_WIDTH, Integer.toString(screen.width));
        setProperty(SCREEN_HEIGHT, Integer.toString(screen.height));
    }

    private Integer getInt(String key) {
        String s = getProperty(key);
        try {
            // Spaces around a value are tolerated. A malformed value reads as missing instead of
            // throwing.
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Writes a template image and its metadata. The image format follows the file extension
     * (PNG if there is none).
     * @param image the image file.
     * @param screen the size of the screen the image was captured from, may be null.
     * @param img the image.
     * @param source the screen rectangle the image was cut from, may be null.
     * @param clickPoint the click point in screen coordinates (stored relative to the image), may be null.
     * @throws IOException if a file can not be written.
     */
    public static void saveImage(File image, Dimension screen, BufferedImage img, Rectangle source, Point clickPoint)
            throws IOException {
        File dir = image.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        String ext = Utils.getExtension(image);
        // ImageIO.write reports a format without a writer, e.g. "shot.xyz", by returning false,
        // which is turned into an exception here.
        if (!ImageIO.write(img, ext == null ? "png" : ext.toLowerCase(), image)) {
            throw new IOException("Unsupported image format: " + image.getName());
        }
        // The metadata starts empty, so an existing properties file is replaced and none of its
        // old values are carried over.
        TemplateImageBean bean = new TemplateImageBean();
        bean.file = getPropertyFile(image);
        if (screen != null) {
            bean.setScreenSize(screen);
        }
        if (source != null) {
            bean.setProperty(SOURCE_X, Integer.toString(source.x));
            bean.setProperty(SOURCE_Y, Integer.toString(source.y));
        }
        bean.setSize(img.getWidth(), img.getHeight());
        // Example: a click at (120,45) in a source at (100,40) is stored as (20,5). Without a
        // source, the point is stored as given.
        bean.setClickPoint(clickPoint == null || source == null ? clickPoint
                : new Point(clickPoint.x - source.x, clickPoint.y - source.y));
        // The image is written first, so if this write fails the image stays without metadata.
        bean.save();
    }
}
