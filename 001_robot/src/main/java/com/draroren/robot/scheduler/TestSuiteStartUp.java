/*
 * Starts a test suite according to its start type. For DELAYED and DATE it polls until the target
 * time and then runs a TestSuiteExecutor once on this thread. For CRON it hands a
 * TestSuiteExecutorWrapper to CronFacade and stays alive while the cron runner is running. Stop
 * and pause requests from other threads arrive through the ScriptedExecutable methods; they are
 * forwarded to whichever of executor or wrapper currently exists, and are also kept in fields for
 * later. The report generator is created on the first run if none was set, and is passed to the
 * executors and wrapper created here so getStatus can read task results. Any throwable ends the
 * run and is passed to the suite's schedule as an event.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.util.Utils;

import java.util.Date;

/**
 * Thread that waits until time T that is given either as a specific time or
 * delay. Once time T is reached, the TestSuite execution is started.
 */
class TestSuiteStartUp extends Thread implements ScriptedExecutable {
    
    private TestSuite suite;
    private boolean stop = false, pause = false;
    /**
     * Holds a pause change not yet announced. sleep() fires a schedule event for it and clears it,
     * so only the waiting loops report pause changes.
     */
    private Boolean pendingPause;
    private TestSuiteExecutor executor;
    private TestSuiteExecutorWrapper wrapper;
    private String cronTaskName;
    /**
     * SLEEP_TIME_MS is the polling interval of the wait loops. CRON_STARTUP_TIMEOUT_MS bounds how
     * long the cron runner may take to report that it is running.
     */
    private static final int SLEEP_TIME_MS = 50, CRON_STARTUP_TIMEOUT_MS = 3000;
    private final boolean executeSequentially;
    private ReportGenerator report;
    private String crashReason = null;
    
    /**
     * Create a new TestSuiteStartUp instance.
     *
     * @param suite The TestSuite to execute.
     * @see TestSuite
     */
    public TestSuiteStartUp(TestSuite suite, boolean executeSequentially) {
        this.suite = suite;
        this.executeSequentially = executeSequentially;
    }
    
    @Override
    public void run() {
        
        if (report == null) {
            report = new ReportGenerator(suite);
        }
        
        report.start();
        cronTaskName = null;
        
        TestSuite.StartType type = suite.getStartType();
        
        try {
            switch (type) {
                
                case DELAYED:
                case DATE:
                    
                    long startTime;
                    
                    // DATE uses an absolute timestamp, while DELAYED adds the configured
                    // milliseconds to now. For example, a delay of 5000 started at time 1000 waits
                    // until 6000.
                    if (type == TestSuite.StartType.DATE) {
                        Date d = suite.getStartDataAsDate();
                        startTime = d.getTime();
                    } else {
                        startTime = System.currentTimeMillis() + suite.getStartDataAsMillis();
                    }
                    
                    // Polling in short steps instead of one long sleep lets a stop request end the
                    // wait within about one interval.
                    while (!stop && System.currentTimeMillis() < startTime) {
                        sleep();
                    }
                    
                    // After the break, control falls to the shared execution block below; the CRON
                    // case instead returns from inside itself.
                    break;

                case CRON:
                    
                    wrapper = new TestSuiteExecutorWrapper(suite, report, executeSequentially);
                    // Carries a pause requested before scheduling into the wrapper, so the first
                    // cron firing starts paused.
                    wrapper.setPause(pause);
                    cronTaskName = CronFacade.schedule(suite.getStartData(), wrapper);
                    try {
                        CronFacade.setDaemon(true);
                        CronFacade.start();
                        // If isRunning is still false past this deadline, for example at start +
                        // 3001 ms, the IllegalStateException reaches the outer catch and is fired
                        // as a schedule event.
                        long endTime = System.currentTimeMillis() + CRON_STARTUP_TIMEOUT_MS;
                        
                        while (!stop) {
                            boolean started = CronFacade.isRunning();
                            if (started) {
                                break;
                            }
                            
                            if (System.currentTimeMillis() > endTime) {
                                throw new IllegalStateException("Cron failed to start withing the given timeout of " + Utils.getTimePeriodForDisplay(CRON_STARTUP_TIMEOUT_MS, true, false));
                            }
                            
                            Thread.sleep(SLEEP_TIME_MS);
                        }
                        
                        // This thread stays alive while cron runs, so isExecuting() keeps
                        // returning true until a stop or until the cron runner stops.
                        while (!stop && CronFacade.isRunning()) {
                            sleep();
                        }
                        // The return skips the single-run block below; the finally still runs.
                        return;
                        
                    } finally {
                        // On stop, waits for any firing in progress to finish, so this thread ends
                        // only after that execution ends.
                        if (stop) {
                            wrapper.stop();
                            
                            while (wrapper.isExecuting()) {
                                Thread.sleep(SLEEP_TIME_MS);
                            }
                        }
                        // Removes the scheduled task by the name that schedule returned, in every
                        // outcome, including a startup timeout.
                        CronFacade.deschedule(cronTaskName);
                    }
            }
            
            // A stop during the wait skips execution entirely.
            if (!stop) {
                TestSuiteExecutor ex = new TestSuiteExecutor(suite, report, executeSequentially);
                // A pause requested during the wait is carried into the executor before the
                // reference is published.
                ex.setPause(this, pause, null);
                executor = ex;
                executor.run();
                crashReason = executor.getCrashReason();
            }
            
        } catch (Throwable t) {
            suite.getSchedule().fireScheduleEvent(t);
        } finally {
            // Clearing both references makes later pause, stop and isExecuting(Task) calls fall
            // back to the local fields.
            executor = null;
            wrapper = null;
        }
    }
    
    private void sleep() throws InterruptedException {
        
        Thread.sleep(SLEEP_TIME_MS);
        
        if (pendingPause != null) {
            // The event code depends only on whether the pending change was a pause or a resume.
            suite.getSchedule().fireScheduleEvent(pendingPause ? 11 : 12);
            pendingPause = null;
        }
    }

    @Override
    public boolean isExecuting() {
        // Tied to the thread being alive, so it stays true through the wait, the execution and the
        // whole cron phase.
        return isAlive();
    }

    @Override
    public boolean isStop() {
        return stop;
    }

    @Override
    public void setStop(Object source, boolean stop, boolean isManual, String manualStopJustification) {
        // Forwards to a live executor first, then sets the flag that the wait loops poll. With no
        // executor, the flag alone ends the wait.
        TestSuiteExecutor executor = this.executor;
        if (executor != null) {
            executor.setStop(source, stop, isManual, manualStopJustification);
        }
        this.stop = stop;
    }

    @Override
    public boolean isPause() {
        TestSuiteExecutor ex = executor;
        TestSuiteExecutorWrapper wr = wrapper;
        
        if (ex != null) {
            return ex.isPause();
        } else if (wr != null) {
            return wr.isPause();
        }
        return pause;
    }

    @Override
    public void setPause(Object source, boolean pause, String reason) {
        this.pause = pause;
        // Only sleep() consumes pendingPause, so the change is announced on the next wait tick.
        this.pendingPause = pause;
        
        // The executor takes precedence over the wrapper, in the same order as isPause.
        TestSuiteExecutor e = executor;
        if (e != null) {
            e.setPause(source, pause, reason);
        } else {
            TestSuiteExecutorWrapper w = wrapper;
            if (w != null) {
                w.setPause(pause);
            }
        }
    }

    boolean isExecuting(Task task) {
        TestSuiteExecutor e = executor;
        if (e != null) {
            return e.isExecuting(task);
        }
        
        TestSuiteExecutorWrapper w = wrapper;
        if (w != null) {
            return w.isExecuting(task);
        }

        return false;
    }
    
    /**
     * Returns null before run() has created the report. After that, results come from the report
     * even once execution has ended.
     */
    ScriptResult getStatus(Task t) {
        ReportGenerator g = report;
        
        if (g != null) {
            return g.getResult(t);
        }
        return null;
    }
    
    /**
     * Set only on the non-cron path, from the executor after it finishes; stays null for cron
     * runs.
     */
    String getCrashReason() {
        return crashReason;
    }
}
