package com.draroren.robot.rap;

/**
 * An exception thrown if a required resource is locked so it can't be used
 * anymore.
 */
public class LockedException extends RuntimeException {
    
    /**
     * Used when there is no cause to pass on.
     */
    public LockedException() {
        
    }

    public LockedException(Throwable throwable) {
        super(throwable);
    }

}
