package com.draroren.robot.imagecomparison;

import java.util.List;
import java.util.Map;

/**
 * A module whose parameters can ask for several comparisons, one per configuration, e.g. one per
 * scale of a list of scales.
 */
public interface MultiPassModule {

    /**
     * Returns the parameter sets of the comparisons to make.
     * @return a list of parameter maps, or null for a single comparison with the current
     * parameters.
     */
    List<Map<String, String>> getConfigurations();

    /**
     * Returns the index of the configuration that matched.
     * @return the index.
     */
    int getMatchingConfigurationIndex();

    /**
     * Sets the index of the configuration that matched.
     * @param index the index.
     */
    void setMatchingConfigurationIndex(int index);
}
