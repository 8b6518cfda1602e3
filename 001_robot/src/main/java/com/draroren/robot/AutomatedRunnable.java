package com.draroren.robot;

import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptManagerImpl;

import java.io.PrintStream;

/**
 * Runs a script from command-line options without the GUI, with a script manager of its own.
 * Create it through {@link ApplicationSupport#createAutomatedRunnable}.
 */
public class AutomatedRunnable implements Runnable {

    private final String name;
    private final String[] args;
    private final PrintStream out;
    private final boolean exitOnFinish;
    /**
     * Each run has a script manager of its own, separate from that of the GUI.
     */
    private final ScriptManager scriptManager = new ScriptManagerImpl(true);
    /**
     * Volatile, because other threads poll getExitCode while or after run executes.
     */
    private volatile Integer exitCode;

    AutomatedRunnable(String name, String[] args, PrintStream out, boolean exitOnFinish) {
        this.name = name;
        this.args = args;
        this.out = out;
        this.exitOnFinish = exitOnFinish;
    }

    /**
     * Returns the script manager of the run.
     */
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    /**
     * Returns the exit code, or null before the script finished.
     */
    public Integer getExitCode() {
        return exitCode;
    }

    /**
     * Runs the script on the calling thread, which is named after this runnable meanwhile. With
     * exit on finish, the program then ends with the script's exit code.
     */
    @Override
    public void run() {
        Thread t = Thread.currentThread();
        String oldName = t.getName();
        t.setName(name);
        try {
            ExecOrCompileThread r = new ExecOrCompileThread(args, null, scriptManager, null, out);
            r.run();
            exitCode = r.getExitCode();
        } finally {
            // The thread's name is restored even when the script throws. A throw also skips the
            // exit below.
            t.setName(oldName);
        }
        if (exitOnFinish) {
            // A run that reports no exit code ends the program with the error code, not 0.
            System.exit(exitCode == null ? ExecOrCompileThread.EXIT_CODE_ERROR : exitCode);
        }
    }
}
