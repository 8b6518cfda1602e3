package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The executor thread coordinating execution of test scripts of that belong
 * to the single test suite.
 */
class TestSuiteExecutor implements Runnable, ScriptedExecutable, ScriptListener {

    /**
     * The test suite to be executed.
     */
    private final TestSuite suite;

    /**
     * If true, scripts will be executed one after another by the suite
     * coordinator instead of executing all scripts independent of number
     * of active ScheduleRunnables at the time.
     */
    private final boolean executeSequentially;

    /**
     * Indicates whether the suite execution should be stopped.
     */
    private boolean stop = false;

    /**
     * Indicates whether the suite execution should be paused.
     */
    private boolean pause = false;

    /**
     * Indicates whether the run() method is currently running.
     */
    private boolean executing = false;

    /**
     * Map of created threads and their associated tasks.
     */
    private final Map<Thread, Task> threads = Collections.synchronizedMap(new HashMap<Thread, Task>());

    /**
     * Map the associated context to each thread.
     */
    private final Map<Thread, ScriptingContext> contexts = Collections.synchronizedMap(new HashMap<Thread, ScriptingContext>());

    /**
     * Map of existing tasks and their exit codes.
     */
    private final Map<Task, Integer> results = Collections.synchronizedMap(new HashMap<Task, Integer>());

    /**
     * Temporarily keeps unique task names of the running threads.
     */
    private static final Map<String, Task> names = Collections.synchronizedMap(new HashMap<String, Task>());

    /**
     * Indicates whether an alive thread has stopped and new one can be started.
     */
    private boolean canProceed = false;

    /**
     * How long the suite coordinator sleeps before new iteration.
     */
    private static final int SLEEP_TIME_MS = 50;

    /**
     * Lock for synchronization of Threads map, threads names and results
     */
    private final Object lock = new Object();

    /**
     * If crashed due to child thread crash, there will be the crash reason
     * stored here.
     */
    private String crashReason = null;

    public TestSuiteExecutor(TestSuite suite, ReportGenerator report, boolean executeSequentially) {
        this.suite = suite;
        this.executeSequentially = executeSequentially;
        report.setExecutor(this);
    }

    @Override
    public void run() {
        executing = true;
        try {
            List<Task> tasks = new ArrayList<Task>();
            boolean done = false;
            // Starts at 2, so the first name clash gets " #2", for example "Login" then "Login
            // #2". The counter is shared by all names in one run, so a later clash on another name
            // may get " #3".
            int counter = 2;
            // True, so the first pass schedules tasks at once instead of waiting.
            canProceed = true;

            while (!stop) { // Suite coordinator loop

                // Wait in 50ms steps until a running task finishes
                if (!canProceed) {
                    try {
                        Thread.sleep(SLEEP_TIME_MS);

                        // Check the threads for uncaught exceptions in case one
                        // of the threads had crashed.
                        synchronized (lock) {
                            for (Thread t : threads.keySet()) {
                                if (t instanceof ExecOrCompileThread) {
                                    Exception e = ((ExecOrCompileThread)t).getException();
                                    if (e != null) {
                                        Task ts = threads.get(t);
                                        crashReason = "Task \"" + ts.getDisplayName() + "\" was terminated: " + 
                                                      e.getMessage();
                                        stop = true;
                                        PrintStream logStream = suite.getSchedule().getLogStream();
                                        if (logStream != null) {
                                            File f = new File(ts.getScript());
                                            Utils.writeLog(logStream, MessageFormat.format(
                                                ApplicationSupport.getString("cli.scheduleFailed"),
                                                suite.getDisplayName(), ts.getDisplayName(), f.getName(), e.getMessage()));
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        continue;
                    } catch (InterruptedException ex) {
                        // An interrupt ends run without setting stop, so the finally block leaves
                        // running scripts alone.
                        return;
                    }
                }

                // Reset before scheduling, so the next pass waits for another task to finish.
                canProceed = false;
                // isDone only appends, so the list must be emptied first.
                tasks.clear();
                if (stop || isDone(tasks, suite)) {
                    break;
                }

                // Start execution of all pending tasks (all dependencies have
                // already been met with PASS/FAIL result) in separated threads
                for (Task task : tasks) {
                    
                    // If we had to stop or we had executed a task in sequential
                    // order and it is still running, we cannot proceed.
                    if (stop || (executeSequentially && !threads.isEmpty())) {
                        break;
                    }
                    
                    // Create a runnable for the Task
                    Thread t = task.createRunnable(this, null);
                    String name, uniqueName;
                    name = uniqueName = task.getDisplayName();

                    // Find a unique thread name
                    synchronized (lock) {
                        while (names.containsKey(uniqueName)) {
                            uniqueName = name + " #" + counter;
                            counter++;
                        }

                        // Register the name and the newly created thread 
                        t.setName(uniqueName);
                        names.put(uniqueName, task);
                        // Registered before start, so identifyTask can resolve the new thread's
                        // first events, and isDone does not schedule the task a second time.
                        threads.put(t, task);
                    }

                    // Write log before thread start
                    PrintStream logStream = suite.getSchedule().getLogStream();
                    if (logStream != null) {
                        File f = new File(task.getScript());
                        Utils.writeLog(logStream, MessageFormat.format(
                            ApplicationSupport.getString("cli.taskStarting"),
                            suite.getDisplayName(), uniqueName, f.getName()));
                    }
                    t.start();
                    if (executeSequentially) {
                        break;
                    }
                }

                // If all tasks where executed, the done variable indicates we
                // have executed all and we should quit the suite
                if (done) {
                    break;
                }
            }

        } finally {

            // If the test suite was stopped by the user, we should stop all
            // threads that are still alive.
            executing = false;
            if (stop) {
                // The contexts are copied under the lock, and the interpreters are stopped outside
                // it.
                List<ScriptingContext> ls = new ArrayList<ScriptingContext>();
                synchronized (lock) {
                    ls.addAll(contexts.values());
                }
                for (ScriptingContext ctx : ls) {
                    TestScriptInterpret ti = ctx.getInterpret();
                    if (ti != null) {
                        ti.setStop(this, true, true, "Stopped by the user");
                    }
                }
            }
        }
    }

    /**
     * Tests whether all tasks have already been executed and where put to the
     * results map. This method is invoked from within the run() method.
     *
     * @param t the test suite to get tasks from
     * @param l the list that will be filled with tasks that can be executed
     *          in the current suite 
     * 
     * @return true if all tasks have been executed already
     *
     * @see #checkIfCanBeExecuted(com.draroren.robot.scheduler.Task)
     */
    private boolean isDone(List<Task> l, TestSuite t) {
        boolean done = true;
        boolean add = true;
        for (Task task : t.getTasks()) {
            // Tasks that already have a result or a registered thread are neither ready nor
            // pending.
            if (!results.containsKey(task) && !threads.containsValue(task)) {
                List<Dependency> deps = task.getDependencies();
                // A task without dependencies is ready as soon as it is neither finished nor
                // running.
                if (deps.isEmpty()) {
                    l.add(task);
                    done = false;
                    continue;
                }
                add = true;
                for (Dependency dep : deps) {
                    Task dt = (Task)t.getElementByUID(dep.getDependencyUID());
                    // A dependency whose UID is not in the suite is ignored. A task whose
                    // dependencies are all unknown is ready.
                    if (dt == null) {
                        continue;
                    }
                    Integer result = results.get(dt);
                    if (result == null) {
                        // An unfinished parent keeps the task waiting. It still counts as pending
                        // only while its whole parent chain can run, so a task that can never run
                        // does not stop the suite from finishing.
                        if (checkIfCanBeExecuted(task)) {
                            done = false;
                        }
                        add = false;
                        break;
                    } else if (dep.getType() == Dependency.DependencyType.PASS) {
                        if (result.intValue() != 0) {
                            add = false;
                            break;
                        }
                    } else if (dep.getType() == Dependency.DependencyType.FAIL &&
                               result.intValue() == 0) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    l.add(task);
                    done = false;
                }
            }
        }
        // Even with nothing left to schedule, a live task thread keeps the suite running.
        if (done) {
            synchronized (lock) {
                for (Thread tt : threads.keySet()) {
                    if (tt.isAlive()) {
                        done = false;
                        break;
                    }
                }
            }
        }
        return done;
    }

    /**
     * Checks if all parent tasks of the task are resolvable.
     *
     * @return true if all tasks upwards are valid (if even no parent exists)
     *              or any parent task has been completed.
     */
    private boolean checkIfCanBeExecuted(Task t) {
        return checkIfCanBeExecuted(t, new HashSet<Task>());
    }

    /**
     * Checks if all parent tasks of the task are resolvable, as {@link #checkIfCanBeExecuted(Task)}.
     *
     * @param chain the tasks met on the way up to t; a task met again is in a dependency cycle
     * and can never be executed.
     */
    private boolean checkIfCanBeExecuted(Task t, Set<Task> chain) {
        if (!chain.add(t)) {
            return false;
        }
        for (Dependency d : t.getDependencies()) {
            // Tasks are looked up through the task's own owner rather than through suite.
            Task parent = (Task)t.getOwner().getElementByUID(d.getDependencyUID());
            if (parent != null) {
                // A finished parent whose result contradicts the dependency type, or an unfinished
                // parent whose own chain cannot run, makes this task unreachable.
                Integer result = results.get(parent);
                if (result == null) {
                    if (!checkIfCanBeExecuted(parent, new HashSet<Task>(chain))) {
                        return false;
                    }
                } else {
                    Dependency.DependencyType dt = d.getType();
                    if (dt == Dependency.DependencyType.FAIL && result.intValue() == 0) {
                        return false;
                    } else if (dt == Dependency.DependencyType.PASS && result.intValue() != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean isExecuting() {
        return executing;
    }

    boolean isExecuting(Task task) {
        return threads.containsValue(task);
    }

    @Override
    public boolean isStop() {
        return stop;
    }

    @Override
    public void setStop(Object source, boolean stop, boolean isManual, String manualStopJustification) {
        // Only the flag changes here. The loop in run sees it, and the finally block stops the
        // interpreters. Scripts that start later are stopped in scriptEvent.
        if (stop != this.stop) {
            this.stop = stop;
        }
    }

    @Override
    public boolean isPause() {
        return pause;
    }

    @Override
    public void setPause(Object source, boolean pause, String reason) {
        // The flag is set first, so scripts that start afterwards take on this state in
        // scriptEvent. Only interpreters in a different state are changed.
        this.pause = pause;
        List<ScriptingContext> ls = new ArrayList<ScriptingContext>();
        synchronized (lock) {
            ls.addAll(contexts.values());
        }
        for (ScriptingContext ctx : ls) {
            TestScriptInterpret ti = ctx.getInterpret();
            if (ti != null && ti.isPause() != pause) {
                ti.setPause(this, pause, reason);
            }
        }
    }

    /**
     * Returns the Task that is currently in process by the thread.
     * @param ct  the thread whose related task to return
     * @return the Task belonging to the thread or null if it cannot be found
     */
    Task identifyTask(Thread ct) {
        Task t = threads.get(ct);
        if (t == null) {
            // Falls back to the thread name through the static names map once the thread entry has
            // been removed.
            t = names.get(ct.getName());
        }
        return t;
    }

    @Override
    public void scriptEvent(ScriptEvent event) {

        int type = event.getType();
        switch (type) {
            // These types must come from a thread registered by this executor. Otherwise an
            // IllegalStateException is thrown. Type 10 only goes through this check.
            case ScriptEvent.SCRIPT_EXECUTION_STARTED:
            case ScriptEvent.SCRIPT_EXECUTION_FINISHED:
            case 20:
            case ScriptEvent.SCRIPT_THREAD_FINISHED:
                Thread ct = Thread.currentThread();
                Task t = identifyTask(ct);
                if (t == null) {
                    throw new IllegalStateException("Failed to identify task for thread called '" + ct.getName() + "'!");
                }
                if (type == 20) {
                    
                    suite.getSchedule().fireScheduleEvent(new ScheduleEvent
                       (suite.getSchedule(), 18, t, event.getContext()));

                } else if (type == ScriptEvent.SCRIPT_EXECUTION_STARTED) {

                    // Adjust the current state of the interpret so that it matches the state of this suite
                    // executor.
                    TestScriptInterpret ti = event.getInterpret();
                    // A script that starts after a stop is stopped at once, and its context is
                    // never recorded.
                    if (stop) {
                        ti.setStop(this, true, true, "Stopped by the user");
                        break;
                    }

                    // Remember the context so that we can modify the runtime
                    synchronized (lock) {
                        // The context is kept so that setPause and the stop handling in run can
                        // reach this interpreter.
                        contexts.put(ct, event.getContext());
                    }
                    suite.getSchedule().fireScheduleEvent
                        (new ScheduleEvent(suite.getSchedule(), 16, t, event.getContext()));
                    // Brings a newly started script into the suite's current pause state.
                    if (pause != ti.isPause()) {
                        ti.setPause(this, pause, null);
                    }

                } else if (type == ScriptEvent.SCRIPT_THREAD_FINISHED) {
                    // The result is recorded before the thread is removed (below, after event 17
                    // and the log), so isDone never sees the task as neither running nor
                    // finished and the suite does not end before its listeners had event 17.
                    synchronized (lock) {
                        contexts.remove(ct);
                        results.put(t, event.getContext().getExitCode());
                        // Frees the unique name for later threads.
                        names.remove(ct.getName());
                    }
                    // Let the script manager know we are no more listening to
                    // its script events.
                    event.getContext().getScriptManager().removeScriptListener(this);
                    suite.getSchedule().fireScheduleEvent(
                        new ScheduleEvent(suite.getSchedule(), 17, t, event.getContext()));

                    PrintStream logStream = suite.getSchedule().getLogStream();
                    if (logStream != null) {
                        File f = new File(t.getScript());
                        int exitCode = event.getContext().getExitCode();
                        String result = exitCode == 0 ? 
                                ApplicationSupport.getString("cli.execResultPass") : 
                                ApplicationSupport.getString("cli.execResultFail");
                        String str = ApplicationSupport.getString("cli.taskFinished");
                        Object[] arg = new Object[] {
                            suite.getDisplayName(), t.getDisplayName(), result, exitCode};
                        Utils.writeLog(logStream, MessageFormat.format(str, arg));
                    }
                    synchronized (lock) {
                        for (Thread tt : threads.keySet()) {
                            if (t.equals(threads.get(tt))) {
                                threads.remove(tt);
                                break;
                            }
                        }
                    }
                    // Set last, so the coordinator wakes only after the result has been recorded.
                    canProceed = true;
                }
                break;

            // Pausing the only running task pauses the whole suite.
            case ScriptEvent.SCRIPT_EXECUTION_PAUSED:
                if (!pause) {
                    // Only when this script is the sole one with a recorded context does its pause
                    // pause the whole suite. Otherwise only the task-level event fires.
                    if (contexts.size() <= 1) {
                        setPause(this, true, null);
                        suite.getSchedule().fireScheduleEvent(11);
                    }
                }
                // Inform listeners about the task pause
                suite.getSchedule().fireScheduleEvent(19);

                break;

            // Resuming the only running task resumes the whole suite.
            case ScriptEvent.SCRIPT_EXECUTION_RESUMED:
                if (pause) {
                    // Only when this script is the sole one with a recorded context does its
                    // resume resume the whole suite.
                    if (contexts.size() <= 1) {
                        setPause(this, false, null);
                        suite.getSchedule().fireScheduleEvent(12);
                    }
                }
                suite.getSchedule().fireScheduleEvent(20);
                break;

        }
    }

    private void debug(Task t, String label) {
        System.err.println("=========\n" + label + ": " + t.getName());
        System.err.println("  Threads: " + threads);
        System.err.println("  Contexts: " + contexts);
        System.err.println("  Results: " + results);
        System.err.println("  Names: " + names);
    }

    /**
     * Returns the reason why the suite executor crashed or null if it did not 
     * crash.
     * 
     * @return the crash reason or null if the executor did not crash
     */
    String getCrashReason() {
        return crashReason;
    }
}
