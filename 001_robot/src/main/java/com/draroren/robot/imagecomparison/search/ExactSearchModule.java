package com.draroren.robot.imagecomparison.search;

import com.draroren.robot.imagecomparison.histogram.ImageHistogram;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of searches that anchor on one template pixel (the heuristic pixel), chosen from the
 * colour histogram of the template so that few desktop pixels share its colour. It also records
 * the template pixels that differ at each hit when that is switched on.
 */
public abstract class ExactSearchModule extends SearchImageComparisonModule {

    /** The number of locations tested so far (a progress counter). */
    protected int pxcnt;
    /** The index of the heuristic pixel in the template. */
    protected int heurPixelIndex;
    /** The colour of the heuristic pixel. */
    protected int heurPixelColor;
    /** The x coordinate of the heuristic pixel in the template. */
    protected int heurX;
    /** The y coordinate of the heuristic pixel in the template. */
    protected int heurY;
    /** Whether the heuristics fit the current template. */
    protected boolean heuristicsDefined;
    /** Whether the template has pixels that are not fully opaque. */
    protected boolean hasTransparency;
    /** The failed pixels of the last search, null when they are not tracked. */
    protected Map<Rectangle, int[]> failedPixels;
    /** Times (System.nanoTime) of the search phases: start, heuristics, histogram and end. */
    protected long startTime, heurTime, histTime, endTime;

    /**
     * Chooses the heuristic pixel (and what else the search needs) for the current template.
     * @param passRate the pass rate of the search, 0 to 1.
     */
    public abstract void rebuildHeuristics(float passRate);

    /**
     * Marks the heuristics as not fitting the template, e.g. after the template changed.
     */
    protected void resetHeuristics() {
        // The next search must call rebuildHeuristics before it relies on heurPixelIndex.
        heuristicsDefined = false;
    }

    /**
     * Returns whether the heuristics fit the current template.
     * @return true when they were built for it.
     */
    protected boolean isHeuristicsDefined() {
        return heuristicsDefined;
    }

    /**
     * Creates the colour histogram of the template.
     * @return the histogram.
     */
    protected ImageHistogram createHistogram() {
        // This counts the current template pixels, so it is only meaningful after a template is
        // loaded.
        return new ImageHistogram(pixels);
    }

    /**
     * Makes a template pixel the heuristic pixel.
     * @param index the index of the pixel in the template.
     */
    protected void setHeurIndex(int index) {
        heurPixelIndex = index;
        // The index runs row by row over the template. With width 20, index 45 is x 5, y 2. r must
        // be set first.
        heurX = index % r.width;
        heurY = index / r.width;
        heurPixelColor = pixels[index];
    }

    /**
     * Returns the point of a pixel index.
     * @param index the index of a pixel in a rectangle, row by row.
     * @param width the rectangle width.
     * @param origin the rectangle location.
     * @return the point in the coordinates of the origin.
     */
    protected Point getPointFromPixelIndex(int index, int width, Point origin) {
        // For example, index 45, width 20 and origin (100, 50) give (105, 52).
        return new Point(origin.x + index % width, origin.y + index / width);
    }

    /**
     * Finds the fully opaque template pixels that differ from the desktop at each hit.
     * @param hits the hits in desktop coordinates.
     * @param desktop the desktop pixels, row by row.
     * @param desktopRect the desktop rectangle.
     * @param template the template pixels, row by row, of the size of the hits.
     * @return a map of hits to the indices of the differing template pixels.
     */
    protected Map<Rectangle, int[]> createFailedPixelMap(List<Rectangle> hits, int[] desktop, Rectangle desktopRect, int[] template) {
        Map<Rectangle, int[]> m = new LinkedHashMap<>();
        for (Rectangle h : hits) {
            // This is sized for the worst case, where every pixel differs; the copy below trims
            // it.
            int[] failed = new int[template.length];
            int n = 0;
            for (int i = 0; i < template.length; i++) {
                // The hit width is used as the template row length, so each hit must have the
                // template's size.
                int x = h.x + i % h.width, y = h.y + i / h.width;
                // Only opaque pixels count, as in the search. Template pixels that fall outside
                // the desktop are skipped, so they are neither failures nor out-of-range reads.
                if (template[i] >>> 24 == 255 && desktopRect.contains(x, y)
                        && desktop[(y - desktopRect.y) * desktopRect.width + x - desktopRect.x] != template[i]) {
                    failed[n++] = i;
                }
            }
            // A hit with no differing pixels maps to an empty array. Rectangle compares by value,
            // so identical hits share one entry.
            m.put(h, Arrays.copyOf(failed, n));
        }
        return m;
    }

    /**
     * Returns the failed pixels of the last search.
     * @return a map of hits to the indices of the differing template pixels, null when they are
     * not tracked.
     */
    public Map<Rectangle, int[]> getAllFailedPixels() {
        return failedPixels;
    }

    /**
     * Switches the tracking of failed pixels on or off.
     * @param enabled true to record the failed pixels of the next searches.
     */
    public void setTrackingOfFailedPixelsEnabled(boolean enabled) {
        // Enabling keeps an existing map; disabling drops it, so getAllFailedPixels returns null.
        failedPixels = enabled ? (failedPixels == null ? new LinkedHashMap<>() : failedPixels) : null;
    }

    /**
     * Returns the template rectangle.
     * @return the template size at 0,0, or null before a template is set.
     */
    public Rectangle getRectangle() {
        // A copy is returned so callers cannot resize the template rectangle.
        return r == null ? null : new Rectangle(r);
    }
}
