package com.draroren.robot.scripting.recorder;

import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.text.Element;

/**
 * One entry of the recorder history: the screenshot a template image was cut from, the crop
 * rectangle and click point, the template file and, once the command is in the script, the
 * command and its line. Two entries are equal when they describe the same template file.
 */
class RecorderHistoryImageBean {

    private final File imageFile;
    private final File templateFile;
    private final boolean collectionCreated;
    /**
     * Volatile, so a screenshot set or cleared on one thread is seen by readers on another; null
     * means saved or never given.
     */
    private volatile BufferedImage screenImageData;
    private Rectangle cropRectangle;
    private Point clickPoint;
    private boolean deleted;
    private String command;
    private Element element;
    private TestScriptInterpret interpret;

    /**
     * Instances come only from create, which makes the template path canonical.
     */
    private RecorderHistoryImageBean(File imageFile, File templateFile, boolean collectionCreated) {
        this.imageFile = imageFile;
        this.templateFile = templateFile;
        this.collectionCreated = collectionCreated;
    }

    /**
     * Creates an entry.
     * @param cmd the recorded command the template belongs to (not used for the entry itself).
     * @param imageFile the file the screenshot is to be saved to.
     * @param screenImage the screenshot, kept until it is saved.
     * @param templateFile the template image file.
     * @param cropRectangle the part of the screenshot the template was cut from.
     * @param clickPoint the click point in screen coordinates.
     * @param collectionCreated true when the recording created the collection folder.
     * @return the entry.
     * @throws IOException when the path of the template file can not be resolved.
     */
    static RecorderHistoryImageBean create(PendingCommand cmd, File imageFile, BufferedImage screenImage, File templateFile,
            Rectangle cropRectangle, Point clickPoint, boolean collectionCreated) throws IOException {
        // The canonical path lets equals and hashCode treat two spellings of one file, e.g.
        // "x/../t.png" and "t.png" in the same folder, as one entry. Resolving it is what may
        // throw IOException.
        RecorderHistoryImageBean b = new RecorderHistoryImageBean(imageFile, templateFile.getCanonicalFile(), collectionCreated);
        b.screenImageData = screenImage;
        // Copies, so later changes to the caller's rectangle or point do not move this entry.
        b.cropRectangle = cropRectangle == null ? null : new Rectangle(cropRectangle);
        b.clickPoint = clickPoint == null ? null : new Point(clickPoint);
        return b;
    }

    /**
     * Links the entry to its command in the script.
     * @param command the command name.
     * @param element the line of the command.
     * @param params the parameters of the command (the line holds them).
     * @param interpret the script.
     * @throws IOException when the template file no longer exists.
     */
    void initLocation(String command, Element element, Map<String, Object> params, TestScriptInterpret interpret) throws IOException {
        // Checked first: when it throws, the command, line and script stay as they were, so the
        // entry is still unlinked.
        if (!templateFile.exists()) {
            throw new IOException("The template image " + templateFile + " does not exist.");
        }
        this.command = command;
        this.element = element;
        this.interpret = interpret;
    }

    /** Returns the screenshot not saved yet, or null. */
    BufferedImage getScreenImageData() {
        return screenImageData;
    }

    /** Sets the screenshot to save; null once it is saved. */
    void setScreenImageData(BufferedImage img) {
        screenImageData = img;
    }

    /** Returns the file of the screenshot. */
    File getImageFile() {
        return imageFile;
    }

    /** Returns the template image file. */
    File getTemplateFile() {
        return templateFile;
    }

    /** Returns whether the recording created the collection of the template. */
    boolean isCollectionCreated() {
        return collectionCreated;
    }

    Rectangle getCropRectangle() {
        return cropRectangle;
    }

    void setCropRectangle(Rectangle r) {
        cropRectangle = r;
    }

    Point getClickPoint() {
        return clickPoint;
    }

    void setClickPoint(Point p) {
        clickPoint = p;
    }

    boolean isDeleted() {
        return deleted;
    }

    void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** Returns the command name, or null before the command is in the script. */
    String getCommand() {
        return command;
    }

    /** Returns the line of the command in the script, or null. */
    Element getElement() {
        return element;
    }

    /** Returns the script holding the command, or null. */
    TestScriptInterpret getInterpret() {
        return interpret;
    }

    @Override
    public boolean equals(Object o) {
        // Only the canonical template file counts. A lookup finds the entry whatever its crop,
        // click point, command or deleted flag.
        return o instanceof RecorderHistoryImageBean && templateFile.equals(((RecorderHistoryImageBean) o).templateFile);
    }

    @Override
    public int hashCode() {
        return templateFile.hashCode();
    }
}
