package com.draroren.robot.imagecomparison.search;

/**
 * A template that can be compared with a screen edge map.
 */
interface EdgeComparator {

    /**
     * Compares the template with the screen at a location.
     * @param screen the screen edge map.
     * @param x0 the x coordinate of the location.
     * @param y0 the y coordinate of the location.
     * @param passRate the pass rate, 0 to 1.
     * @return 0 when the location does not match, otherwise its similarity (0 to 1).
     */
    float matches(EdgeMap screen, int x0, int y0, float passRate);

    /**
     * Returns the template width.
     * @return the width.
     */
    int getWidth();

    /**
     * Returns the template height.
     * @return the height.
     */
    int getHeight();
}
