package com.draroren.robot.rap.components;

/**
 * This interface is implemented by components that can be programmatically
 * stopped upon user's command.
 */
public interface Stoppable {
    
    /**
     * Sets flag to stop any processing in this instance.
     */
    public void setStop();
    
    /**
     * Returns whether this instance is in stopped state. In stopped state this
     * instance should not do any processing on behalf of the user and ignore
     * any action.
     */
    public boolean isStopped();
    
}
