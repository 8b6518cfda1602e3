package com.draroren.robot.scheduler;

/**
 * The cron scheduler behind {@link CronFacade}. The implementation is loaded by name so that
 * the Robot also runs without the cron library.
 */
public interface CronProxy {

    /**
     * Checks a cron pattern such as "0 22 * * 1-5".
     * @param cronPattern the pattern.
     * @throws IllegalArgumentException when the pattern is not valid.
     */
    void compile(String cronPattern) throws IllegalArgumentException;

    /** Starts the scheduler; it does nothing when the scheduler already runs. */
    void start();

    /** Stops the scheduler. */
    void stop();

    /**
     * Schedules a task.
     * @param schedulingPattern the cron pattern.
     * @param task the task run on each firing.
     * @return the ID of the scheduled task.
     * @throws IllegalArgumentException when the pattern is not valid.
     */
    String schedule(String schedulingPattern, Runnable task) throws IllegalArgumentException;

    /**
     * Removes a scheduled task.
     * @param id the ID returned by {@link #schedule(String, Runnable)}.
     */
    void deschedule(String id);

    /**
     * Sets whether the scheduler threads are daemons; it has no effect while the scheduler runs.
     * @param on true for daemon threads.
     */
    void setDaemon(boolean on);

    /**
     * Returns whether the scheduler runs.
     * @return true when it runs.
     */
    boolean isRunning();
}
