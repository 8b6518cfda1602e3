package com.draroren.robot.imagecomparison;

import java.util.Map;

/**
 * A module that offers named pass rates.
 */
public interface ConstantSupportingModule {

    /**
     * Returns the named pass rates.
     * @return a map of names to pass rates in percent.
     */
    Map<String, Number> getPredefinedPassRateConstants();

    /**
     * Returns the descriptions of the named pass rates.
     * @return a map of names to descriptions.
     */
    Map<String, String> getPredefinedPassRateConstantDescriptions();

    /**
     * Returns the pass rate of a name.
     * @param name the name.
     * @return the pass rate from 0 to 1, or -1 for an unknown name.
     */
    float getPassRateForConstant(String name);
}
