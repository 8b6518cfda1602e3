package com.draroren.robot.gui.components;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A component where the user selects an area of a screen image (the capture panel or the local
 * desktop). It is the old value of the "okPressed" / "exitPressed" / "cancelPressed" events.
 */
public interface ScreenImageEditor {

    /** Releases the images and resets the selection. */
    void cleanUp();

    /**
     * Returns the selected area cut out of the screen image.
     * @return the image, or null if nothing is selected.
     */
    BufferedImage getComponentImage();

    /**
     * Returns the selected rectangle in screen coordinates.
     * @return the rectangle, or null.
     */
    Rectangle getRectangle();

    /**
     * Returns the click point in screen coordinates.
     * @return the click point, or null.
     */
    Point getClickPoint();

    /**
     * Returns the whole screen image.
     * @return the image, or null.
     */
    BufferedImage getScreenImage();
}
