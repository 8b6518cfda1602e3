package com.draroren.robot.util;

import java.awt.Rectangle;

/**
 * One occurrence of a searched text in a recognized text. Results are ordered by their distance
 * from the searched text (best first) and then by their index.
 */
public class TextSearchResult implements Comparable<TextSearchResult> {

    private final int index;
    private final int distance;
    private final String match;
    /**
     * Not final, because the screen location is found after the match; it stays null until
     * setLocation is called.
     */
    private Rectangle location;

    /**
     * Creates a result.
     * @param index the index of the match in the recognized text.
     * @param distance the edit distance of the match from the searched text, 0 for an exact match.
     * @param match the matching part of the recognized text.
     */
    public TextSearchResult(int index, int distance, String match) {
        this.index = index;
        this.distance = distance;
        this.match = match;
    }

    /**
     * Returns the index of the match in the recognized text.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the edit distance of the match from the searched text.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * Returns the matching part of the recognized text.
     */
    public String getMatch() {
        return match;
    }

    /**
     * Returns the location of the match on the screen, or null if it is not known.
     */
    public Rectangle getLocation() {
        return location;
    }

    /**
     * Sets the location of the match on the screen.
     */
    public void setLocation(Rectangle location) {
        this.location = location;
    }

    @Override
    public int compareTo(TextSearchResult o) {
        // A smaller distance always wins. For example, distance 0 at index 12 comes before
        // distance 1 at index 3. Two results with equal distance and index compare as equal, so a
        // sorted set keeps only one of them.
        return distance != o.distance ? Integer.compare(distance, o.distance) : Integer.compare(index, o.index);
    }
}
