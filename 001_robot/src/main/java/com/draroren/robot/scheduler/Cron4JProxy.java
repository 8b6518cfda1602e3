package com.draroren.robot.scheduler;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;

/**
 * The {@link CronProxy} on the cron4j library; {@link CronFacade} loads it by name. One cron4j
 * scheduler serves all schedules.
 */
public class Cron4JProxy implements CronProxy {

    /**
     * One scheduler for all schedules. The IDs it returns are only valid for it.
     */
    private final Scheduler scheduler = new Scheduler();

    /** Creates the proxy with a stopped scheduler. */
    public Cron4JProxy() {
    }

    @Override
    public void compile(String cronPattern) throws IllegalArgumentException {
        // A null pattern is rejected as invalid rather than passed to cron4j.
        if (cronPattern == null || !SchedulingPattern.validate(cronPattern)) {
            throw new IllegalArgumentException("Invalid cron pattern: \"" + cronPattern + "\"");
        }
    }

    /**
     * Synchronized so the check and the start are one step and two callers can't both start it.
     */
    @Override
    public synchronized void start() {
        if (!scheduler.isStarted()) {
            scheduler.start();
        }
    }

    @Override
    public synchronized void stop() {
        if (scheduler.isStarted()) {
            scheduler.stop();
        }
    }

    @Override
    public String schedule(String schedulingPattern, Runnable task) throws IllegalArgumentException {
        // The pattern is checked first so an invalid one gives an IllegalArgumentException that
        // names it.
        compile(schedulingPattern);
        return scheduler.schedule(schedulingPattern, task);
    }

    @Override
    public void deschedule(String id) {
        scheduler.deschedule(id);
    }

    @Override
    public synchronized void setDaemon(boolean on) {
        // The flag is only changed while stopped; while running the call is ignored.
        if (!scheduler.isStarted()) {
            scheduler.setDaemon(on);
        }
    }

    @Override
    public boolean isRunning() {
        return scheduler.isStarted();
    }
}
