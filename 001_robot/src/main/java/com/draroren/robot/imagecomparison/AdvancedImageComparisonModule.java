package com.draroren.robot.imagecomparison;

/**
 * A module that tells how it uses the pass rate.
 */
public interface AdvancedImageComparisonModule {

    /**
     * Returns whether the module uses the pass rate.
     * @return true when the pass rate influences the result.
     */
    boolean usesPassRate();

    /**
     * Returns the pass rate used when the command gives none.
     * @return the pass rate from 0 to 1.
     */
    float getDefaultPassRate();

    /**
     * Returns the name the module gives to the pass rate.
     * @return the name, or null for the usual "pass rate".
     */
    String getPassRateName();
}
