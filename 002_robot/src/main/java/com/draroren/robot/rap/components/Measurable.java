package com.draroren.robot.rap.components;

/**
 * This interface is marking a GUI component whose progress can be measured.
 */
public interface Measurable {
    
    /**
     * Returns the algorithm progress as a fraction between 0 and 1.
     * A negative value means the progress is unknown.
     */
    public float getProgress();
    
}
