package com.draroren.robot.imagecomparison;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

/**
 * A module that can repeat a search only in the parts of the desktop that changed.
 */
public interface ImageUpdateObserver {

    /**
     * Returns the areas to search again after the desktop changed.
     * @param updatedRects the changed rectangles of the desktop.
     * @param comparisonRect the area the comparison is limited to, null for the whole desktop.
     * @param templateSize the template size.
     * @return the areas to search.
     */
    List<Rectangle> processUpdate(List<Rectangle> updatedRects, Rectangle comparisonRect, Dimension templateSize);
}
