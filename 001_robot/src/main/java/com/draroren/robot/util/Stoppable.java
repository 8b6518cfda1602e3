package com.draroren.robot.util;

/**
 * A task that the user can stop while it runs.
 */
public interface Stoppable {

    /**
     * Asks the task to stop. The task stops as soon as it can.
     */
    void stop();

    /**
     * Returns whether the task was asked to stop.
     */
    boolean isStopped();
}
