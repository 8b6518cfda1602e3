package com.draroren.robot.imagecomparison;

import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

/**
 * A module that reports where the last comparison found something.
 */
public interface ExtendedSearchCapabilities {

    /**
     * Returns the locations found by the last comparison.
     * @return the hit rectangles in desktop coordinates, or null.
     */
    List<Rectangle> getHits();

    /**
     * Returns the template rectangle (the template size at 0,0).
     * @return the rectangle, or null.
     */
    Rectangle getRectangle();

    /**
     * Returns whether the module can record the pixels that did not match.
     * @return true when failed pixels can be tracked.
     */
    boolean isTrackingOfFailedPixelsSupported();

    /**
     * Switches the recording of failed pixels on or off.
     * @param enabled true to record failed pixels in the next comparisons.
     */
    void setTrackingOfFailedPixelsEnabled(boolean enabled);

    /**
     * Returns the failed pixels of the last comparison.
     * @return a map of hit rectangles to the indices of the template pixels that differ, or null
     * when tracking is off.
     */
    Map<Rectangle, int[]> getAllFailedPixels();
}
