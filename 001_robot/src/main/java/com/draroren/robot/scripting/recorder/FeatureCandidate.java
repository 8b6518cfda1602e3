package com.draroren.robot.scripting.recorder;

import java.awt.Rectangle;

/**
 * A screen area found around a click point that may serve as the template image of the
 * recorded action. Candidates with a lower score are better; equality is that of the
 * rectangle bounds.
 */
class FeatureCandidate extends Rectangle {

    /** The number of times the area was found on the screen. */
    int count;

    /** The rating of the candidate: the distance from the click point less a bonus for size. */
    double score;

    private boolean defaultCropArea;

    /**
     * Copies a rectangle; a FeatureCandidate is copied with its count, score and flag.
     * @param r the rectangle.
     */
    FeatureCandidate(Rectangle r) {
        super(r);
        // A copy of a candidate keeps its rating; other rectangles start with count 0, score 0 and
        // no flag.
        if (r instanceof FeatureCandidate) {
            FeatureCandidate f = (FeatureCandidate) r;
            count = f.count;
            score = f.score;
            defaultCropArea = f.defaultCropArea;
        }
    }

    /**
     * Creates a candidate rated by its distance from the click point.
     * @param r the bounds.
     * @param distance the distance from the click point, 0 when the point is inside.
     * @param defaultCropArea true when the area is the default crop around the click point.
     */
    FeatureCandidate(Rectangle r, double distance, boolean defaultCropArea) {
        // For example, a 50x50 area at distance 3 scores 3 - 0.25 = 2.75, and a 10x10 one at the
        // same distance scores 2.99, so the larger ranks better.
        super(r);
        // A larger area is more distinctive: up to 0.25 off for the largest (50x50) feature.
        score = distance - (r.width * (double) r.height) / 10000d;
        this.defaultCropArea = defaultCropArea;
    }

    /**
     * Creates a candidate rated by its distance from the click point.
     * @param r the bounds.
     * @param distance the distance from the click point.
     */
    FeatureCandidate(Rectangle r, double distance) {
        // This candidate is never the default crop area.
        this(r, distance, false);
    }

    boolean isDefaultCropArea() {
        return defaultCropArea;
    }

    void setDefaultCropArea(boolean defaultCropArea) {
        this.defaultCropArea = defaultCropArea;
    }
}
