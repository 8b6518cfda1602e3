package com.draroren.robot.rap.components;

/**
 * Lets a measured task supply the text shown beside its progress.
 */
public interface DescriptionProvider {
    
    /**
     * Returns a description of the current progress.
     */
    public String getProgressDescription();
    
}
