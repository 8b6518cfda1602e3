package com.draroren.robot.scheduler;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptedExecutable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * This class is used to execute an instance of a {@linkplain Schedule}
 * in a dedicated thread. 
 */
class ScheduleExecutor extends Thread implements ScriptedExecutable {
    /** The schedule that this executor is executing. */  
    private final Schedule schedule;
    
    /** The map of executing suites. The map is synchronized and each time a suite
     * is started by this scheduler, it is added to this map. The map is cleared when
     * the execution ends. There are number of methods that can stop, pause, resume
     * and check status of an executing suite in this thread.*/
    private final Map<TestSuite, TestSuiteStartUp> executingSuites;
    
    /** Indication that the scheduler is executing suites. Lasts from the start
     * until all threads that execute particular suites die.
     */
    private boolean executing = false;
    
    /** Stop flag. */
    private boolean stop = false;
    
    
    /**
     * Create a new instance.
     * @param schedule the schedule to execute.
     */
    public ScheduleExecutor(Schedule schedule) {
        executingSuites = Collections.synchronizedMap(new HashMap<TestSuite, TestSuiteStartUp>());
        this.schedule = schedule;
    }
    
    /**
     * This method does all the job. It starts all the test suites that the
     * associated schedule consists of and then it waits until all the started threads
     * stop.
     */
    @Override
    public void run() {
        // executing is set before event 10 so that listeners reacting to it see the schedule as
        // running.
        executing = true;
        schedule.fireScheduleEvent(10);
        boolean done;
        try {
            executingSuites.clear();
            // A snapshot is taken under the list's own lock, so suites added or removed during the
            // run do not change what is started.
            List<TestSuite> suites = new ArrayList<>(schedule.getSuites());
            for (TestSuite suite : suites) {
                // All suites start at once, each in its own thread. The flag tells each one
                // whether a GUI exists.
                TestSuiteStartUp kicker = new TestSuiteStartUp(
                    suite, MainFrame.getInstance() != null);
                executingSuites.put(suite, kicker);
                kicker.start();
            }
    
            // Polls every 25 ms until all suite threads have died or the stop flag is set. An
            // interrupt is ignored and polling goes on.
            do {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ex) {
                }
                done = true;
                if (!stop) {
                    synchronized (executingSuites) {
                        for (Iterator<TestSuiteStartUp> it = executingSuites.values().iterator();
                                it.hasNext();) {
                            TestSuiteStartUp t = it.next();
                            if (t.isAlive()) {
                                done = false;
                            }
                        }
                    }
                }
            } while (!done && !stop);
        } finally {
            // On stop, each suite is told to stop but not waited for, so suite threads may still
            // run when event 14 fires. Event 13 comes first, and the common end path below still
            // fires 14.
            if (stop) {
                synchronized (executingSuites) {
                    for (Iterator<TestSuiteStartUp> it = executingSuites.values().iterator();
                            it.hasNext();) {
                        TestSuiteStartUp t = it.next();
                        t.setStop(this, true, true, "Stopped by the user");
                    }
                }
                executing = false;
                schedule.fireScheduleEvent(13);
            }
            executing = false;
            // When several suites crashed, only one reason is reported: the last in the map's
            // iteration order, which a HashMap does not define.
            String crash = null;
            synchronized (executingSuites) {
                for (Iterator<TestSuiteStartUp> it = executingSuites.values().iterator();
                        it.hasNext();) {
                    TestSuiteStartUp t = it.next();
                    if (t.getCrashReason() != null) {
                        crash = t.getCrashReason();
                    }
                }
            }
            if (crash != null) {
                schedule.fireScheduleEvent(21, crash);
            }
            // Cleared before event 14, so isExecuting(Task) and getStatus(Task) already report
            // false and null to its listeners.
            executingSuites.clear();
            schedule.fireScheduleEvent(14);
        }
    }
    
    @Override
    public boolean isExecuting() {
        return executing;
    }

    @Override
    public boolean isStop() {
        return stop;
    }

    /**
     * The run() loop notices the flag within one 25 ms polling step.
     */
    @Override
    public void setStop(Object source, boolean stop, boolean isManual, String manualStopJustification) {
        // Only the stop flag is used, the other arguments are ignored
        this.stop = stop;
    }
    
    @Override
    public boolean isPause() {
        synchronized (executingSuites) {
            for (Iterator<TestSuiteStartUp> it = executingSuites.values().iterator();
                    it.hasNext();) {
                TestSuiteStartUp t = it.next();
                // True when any live suite is paused.
                if (t.isAlive() && t.isPause()) {
                    return true;
                }
            }
            return false;
        }
    }
    
    @Override
    public void setPause(Object source, boolean pause, String reason) {
        synchronized (executingSuites) {
            for (Iterator<TestSuiteStartUp> it = executingSuites.values().iterator();
                    it.hasNext();) {
                TestSuiteStartUp t = it.next();
                // Only live suites whose state differs are switched, and the reason is passed on
                // as null.
                if (t.isAlive() && t.isPause() != pause) {
                    t.setPause(this, pause, null);
                }
            }
        }
    }
    
    /**
     * Return true if the task is currently being executed.
     * @param task the task to check.
     * @return true if the task is currently being executed.
     */
    boolean isExecuting(Task task) {
        // Tasks whose suite is not part of this run report false.
        TestSuiteStartUp ts = executingSuites.get(task.getOwner());
        return ts == null ? false : ts.isExecuting(task);
    }
    
    /**
     * Return the status of the specified {@linkplain Task} as reported by the thread
     * executing the task's suite.
     * 
     * @param t the task for which the status is needed.
     * @return the status of the specified task or null if its suite is not executing.
     */
    ScriptResult getStatus(Task t) {
        TestSuiteStartUp ts = executingSuites.get(t.getOwner());
        if (ts != null) {
            return ts.getStatus(t);
        }
        return null;
    }
}
