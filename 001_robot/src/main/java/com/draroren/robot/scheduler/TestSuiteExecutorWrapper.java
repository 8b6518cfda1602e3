/*
 * Runs one execution of a test suite each time the cron scheduler fires, and skips a firing while
 * the previous execution is still running. run() creates a TestSuiteExecutor under the lock only
 * when none exists and no stop was requested. It runs the executor outside the lock, then clears
 * the reference so the next firing can start. stop() and setPause() record their flag locally and
 * forward it to the current executor when there is one, so a pause set between runs is applied to
 * the next executor when it is created.
 */
package com.draroren.robot.scheduler;

/**
 * Input argument of the cron scheduling mechanism.
 */
class TestSuiteExecutorWrapper implements Runnable {
    
    private final TestSuite suite;
    private final boolean executeSequentially;
    private TestSuiteExecutor executor;
    private final Object lock = new Object();
    /**
     * stop is sticky: once it is set, no later firing creates an executor.
     */
    private boolean executing = false, stop = false, pause = false;
    private ReportGenerator report;
    
    public TestSuiteExecutorWrapper(TestSuite suite, ReportGenerator report, boolean executeSequentially) {
        this.suite = suite;
        this.executeSequentially = executeSequentially;
        this.report = report;
    }
    
    public void run() {
        boolean start = false;
        
        try {
            
            synchronized (lock) {
                // Checking executor == null under the lock allows at most one executor per
                // wrapper. An overlapping firing sees a non-null reference and goes to the skip
                // branch.
                if (!stop && executor == null) {
                    TestSuiteExecutor ex = new TestSuiteExecutor(suite, report, executeSequentially);
                    // Carries the pause state recorded before this firing into the new executor.
                    ex.setPause(this, pause, null);
                    executor = ex;
                    start = true;
                    executing = true;
                }
            }
            
            if (!stop && start) { // Check the flag again after a possible delay
                try {
                    executor.run();
                } finally {
                    // Clear the reference
                    synchronized (lock) {
                        // Clearing the reference under the lock lets the next firing create a
                        // fresh executor, and a later stop() finds nothing to forward to.
                        executor = null;
                    }
                }
                
            } else {
                // TODO: This should be logged properly
                System.out.println("Skipped execution of " + suite.getDisplayName() + " because the previous one hasn't finished yet");
            }
        } finally {
            // Only the firing that set executing resets it, so a skipped overlapping firing cannot
            // mark a running execution as finished.
            if (start) {
                executing = false;
            }
        }
    }
    
    public void stop() {
        // The flag is set before taking the lock, so a firing that checks it inside the lock
        // afterwards does not start.
        stop = true;
        
        synchronized (lock) {
            TestSuiteExecutor ex = executor;
            if (ex != null) {
                ex.setStop(this, true, true, "Stopped by the user");
            }
        }
    }
    
    public boolean isExecuting() {
        return executing;
    }
    
    boolean isExecuting(Task task) {
        TestSuiteExecutor ex = executor;
        return ex == null ? false : ex.isExecuting(task);
    }
    
    /**
     * Reports the live executor's state while one exists, otherwise the last value given to
     * setPause.
     */
    public boolean isPause() {
        TestSuiteExecutor ex = executor;
        if (ex != null) {
            return ex.isPause();
        }
        return pause;
    }
    
    public void setPause(boolean pause) {
        this.pause = pause;
        TestSuiteExecutor ex = executor;
        if (ex != null) {
            ex.setPause(this, pause, null);
        }
    }
    
}
