package com.draroren.robot.imagecomparison;

import java.util.List;

/**
 * A module that measures how similar each hit is to the template.
 */
public interface SimilarityDrivenModule {

    /**
     * Returns the similarities of the hits of the last comparison, in the order of the hits.
     * @return the similarities, or null when the module measured none.
     */
    List<Float> getHitSimilarities();
}
