package com.draroren.robot.scripting;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;
import com.draroren.robot.scheduler.Schedule;
import com.draroren.robot.scheduler.TestSuite;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles a script and, unless asked to compile only, executes it. The script comes either as
 * an interpret or as command-line options: <code>-r &lt;file&gt;</code> the script,
 * <code>-v name=value</code> a variable, <code>-c &lt;url&gt;</code> and <code>-p
 * &lt;password&gt;</code> the desktop to connect to, <code>-o name=value</code> a configuration
 * override; other options of the program are skipped. Syntax errors are printed with their
 * lines and give the exit code 1. An interpret may be asked to execute only the part selected
 * through {@link TestScriptInterpret#setSelection(int, int)}. With the main window, a script
 * that connects to no desktop of its own uses the desktop of the window, and a script file open
 * in an editor runs in the editor's interpret.
 * <p>
 * A file ending with ".xml" is run as a {@link Schedule}: the thread waits until the schedule
 * ends (a schedule with a cron start runs until it is stopped). The exit code is 0 when every
 * task passed, 1 when a task failed or the schedule was stopped or crashed, 501
 * ({@link #EXIT_CODE_EMPTY_SCHEDULE}) for a schedule without tasks and 502
 * ({@link #EXIT_CODE_MISSING_SCRIPT}) when a task's script can not be read; with
 * <code>--package-report &lt;file&gt;</code> the schedule report is written to that file.
 */
public class ExecOrCompileThread extends Thread {

    /** The exit code of a script that can not be compiled or started. */
    public static final int EXIT_CODE_ERROR = 1;

    /** The exit code of a schedule without tasks. */
    public static final int EXIT_CODE_EMPTY_SCHEDULE = 501;

    /** The exit code of a schedule with a task whose script can not be read. */
    public static final int EXIT_CODE_MISSING_SCRIPT = 502;

    /**
     * Null when the thread was built from an interpret.
     */
    private final String[] args;
    private final ScriptListener listener;
    private final ScriptManager manager;
    private final PrintStream log;
    private final MainFrame frame;
    private final boolean selectionOnly;
    /**
     * Either given to the constructor or created from the -r file in run().
     */
    private TestScriptInterpret interpret;
    /**
     * The per-run wrapper of listener; it is removed in the finally block.
     */
    private ScriptListener runListener;
    /**
     * Volatile as other threads poll it while the script runs. It stays null until the run ends.
     */
    private volatile Integer exitCode;
    private volatile Exception exception;

    /**
     * Creates a thread that runs the script given by command-line options.
     * @param args the options.
     * @param listener a script listener told of the events of this run's interpret, may be null.
     * @param manager the script manager.
     * @param frame the main window, or null without the GUI.
     * @param log the stream for messages, or null for the standard error stream.
     */
    public ExecOrCompileThread(String[] args, ScriptListener listener, ScriptManager manager, MainFrame frame, PrintStream log) {
        this.frame = frame;
        this.args = args;
        this.listener = listener;
        this.manager = manager;
        this.log = log == null ? System.err : log;
        this.selectionOnly = false;
    }

    /**
     * Creates a thread that compiles and executes an interpret.
     * @param interpret the interpret, with its script manager set.
     * @param selectionOnly true to execute only the part set through
     * {@link TestScriptInterpret#setSelection(int, int)}, false for the whole script.
     * @param frame the main window, or null without the GUI.
     */
    public ExecOrCompileThread(TestScriptInterpret interpret, boolean selectionOnly, MainFrame frame) {
        this.frame = frame;
        this.args = null;
        this.listener = null;
        this.interpret = interpret;
        // The interpret must already have its script manager.
        this.manager = interpret.getScriptManager();
        this.log = System.err;
        this.selectionOnly = selectionOnly;
    }

    /**
     * Returns the exit code, or null while the script has not finished.
     */
    public Integer getExitCode() {
        return exitCode;
    }

    /**
     * Returns the exception that ended the thread abnormally, or null.
     */
    public Exception getException() {
        return exception;
    }

    @Override
    public void run() {
        // Keeps the order of the -v options. A repeated name keeps its last value.
        Map<String, String> vars = new LinkedHashMap<>();
        String connect = null, password = null, packageReport = null;
        RemoteDesktopClient client = null;
        try {
            if (args != null) {
                String file = null;
                for (int i = 0; i < args.length; i++) {
                    String a = args[i];
                    if (a.equals("-r") || a.equals("--run")) {
                        // ++i consumes the value, and value() throws when it is missing. With
                        // several -r options the last one wins.
                        file = value(++i, a);
                    } else if (a.equals("-v") || a.equals("--variable") || a.equals("-o") || a.equals("--option")) {
                        String s = value(++i, a);
                        int eq = s.indexOf('=');
                        // Rejects values without '=' and empty names. "a=" gives an empty value
                        // and "a=b=c" gives name a with value "b=c".
                        if (eq <= 0) {
                            throw new IllegalArgumentException("Option " + a + " requires name=value: " + s);
                        }
                        if (a.startsWith("-v") || a.equals("--variable")) {
                            vars.put(s.substring(0, eq), s.substring(eq + 1));
                        } else {
                            // Goes to the shared configuration's override table, so it outlasts
                            // this run.
                            UserConfiguration.getInstance().getOverrideTable().put(s.substring(0, eq), s.substring(eq + 1));
                        }
                    } else if (a.equals("-c") || a.equals("--connect")) {
                        connect = value(++i, a);
                    } else if (a.equals("-p") || a.equals("--password")) {
                        password = value(++i, a);
                    } else if (a.equals("--package-report")) {
                        packageReport = value(++i, a);
                    } else if (a.equals("-e") || a.equals("--edit") || a.equals("--licenseserver")) {
                        // Program options that take a value are skipped with it so the value is
                        // not read as an option.
                        i++;
                    } else if (a.equals("--remotecontrol") && i + 1 < args.length && !args[i + 1].startsWith("-")) {
                        // The port of --remotecontrol is optional. "--remotecontrol 4444 -r a"
                        // skips 4444, while "--remotecontrol -r a" skips nothing. Unknown options
                        // are ignored.
                        i++;
                    }
                }
                if (file == null) {
                    throw new IllegalArgumentException("No script to run; give one with -r <file>.");
                }
                File f = new File(file).getAbsoluteFile();
                if (!f.isFile() || !f.canRead()) {
                    throw new IllegalArgumentException("The script file " + f + " does not exist or can not be read.");
                }
                // Matched ignoring case, so "Plan.XML" is a schedule too. A schedule neither
                // compiles nor registers the listener here.
                if (f.getName().toLowerCase().endsWith(".xml")) {
                    exitCode = runSchedule(f, packageReport, vars);
                    return;
                }
                // The editor of the file shows the executed line
                EditorPnl ed = frame == null ? null : frame.getDocumentTabbedPane().getEditorForFile(f, false, false);
                // The editor's interpret is reused with its own manager and URI; only a new one
                // gets them set below.
                interpret = ed != null ? ed.getTestScript() : TestScriptInterpretFactory.getInstance().createByExtension(f.toURI());
                if (interpret == null) {
                    throw new IllegalArgumentException("Unsupported script type: " + f.getName());
                }
                if (ed == null) {
                    interpret.setScriptManager(manager);
                    interpret.setURI(f.toURI(), true);
                }
            }
            if (listener != null) {
                // A listener of this run only, so that runs sharing a listener (the tasks of a
                // schedule) neither get each other's events nor remove each other's registration
                final TestScriptInterpret ti = interpret;
                runListener = e -> {
                    if (e.getInterpret() == ti) {
                        listener.scriptEvent(e);
                    }
                };
                manager.addScriptListener(runListener);
            }
            ScriptingContext cc = manager.createDefaultContext(interpret);
            // Compilation gets its own context. Execution gets a fresh one, so nothing compilation
            // stored carries over and the variables are set again.
            cc.put(ScriptingContext.CONTEXT_COMPILATION_FLAG, Boolean.TRUE);
            setVariables(cc, vars);
            if (!interpret.compile(cc)) {
                // The errors end the thread as an exception does (a task so ends its schedule)
                exception = printErrors(cc);
                exitCode = EXIT_CODE_ERROR;
                return;
            }
            if (!selectionOnly) {
                // (-1, -1) clears any selection so the whole script runs.
                interpret.setSelection(-1, -1);
            }
            ScriptingContext ctx = manager.createDefaultContext(interpret);
            setVariables(ctx, vars);
            // A desktop given with -c belongs to this run and is closed in finally. The window's
            // desktop is only borrowed and not closed.
            if (connect != null) {
                client = connect(connect, password);
                ctx.put(ScriptingContext.CONTEXT_CLIENT, client);
            } else if (frame != null && frame.getClient() != null) {
                ctx.put(ScriptingContext.CONTEXT_CLIENT, frame.getClient());
            }
            exitCode = interpret.execute(ctx);
            // Fired only after a normal execution, not after a compile failure or an exception.
            manager.fireScriptEvent(new ScriptEvent(this, interpret, ctx, ScriptEvent.SCRIPT_THREAD_FINISHED, null));
        } catch (Exception ex) {
            exception = ex;
            exitCode = EXIT_CODE_ERROR;
            // IllegalArgumentException messages are written for the user, such as option errors.
            // Other exceptions are printed with their class.
            log.println(ex instanceof IllegalArgumentException ? ex.getMessage() : ex.toString());
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception ex) {
                    log.println("Failed to disconnect: " + ex.getMessage());
                }
            }
            if (runListener != null) {
                manager.removeScriptListener(runListener);
            }
        }
    }

    /**
     * Runs a schedule file and waits until it ends.
     * @return the exit code.
     */
    private int runSchedule(File f, String packageReport, Map<String, String> vars) throws Exception {
        Schedule s = new Schedule();
        s.read(f);
        s.setScriptManager(manager);
        s.setLogStream(log);
        TestSuite ts = s.getTestSuite();
        if (ts.getTasks().isEmpty()) {
            log.println("The schedule " + f + " contains no task.");
            return EXIT_CODE_EMPTY_SCHEDULE;
        }
        for (com.draroren.robot.scheduler.Task t : ts.getTasks()) {
            // Every script is checked before anything runs, so a missing one fails before the
            // first task.
            if (!new File(t.getFullScriptPath()).canRead()) {
                log.println("The script " + t.getFullScriptPath() + " of the task \"" + t.getDisplayName() + "\" can not be read.");
                return EXIT_CODE_MISSING_SCRIPT;
            }
            // The variables of this run (-v) go to every task after the task's own arguments
            for (Map.Entry<String, String> v : vars.entrySet()) {
                // Appended on each call. For example, vars {a=1} adds "-v", "a=1" to every task.
                t.getArguments().addAll(List.of("-v", v.getKey() + "=" + v.getValue()));
            }
        }
        if (packageReport != null) {
            ts.setReportEnabled(true);
            ts.setReportLocationType(TestSuite.ReportLocType.CUSTOM, new File(packageReport).getAbsolutePath());
        }
        // An array so the listener lambda can set it. Any single failing event marks the whole run
        // failed.
        final boolean[] failed = {false};
        s.addScheduleListener(e -> {
            int type = e.getType();
            // 13 stopped, 15 exception, 21 crash, or 17 a task finished with a non-zero exit code;
            // task events carry the context.
            if (type == 13 || type == 15 || type == 21 || (type == 17 && e.getContext().getExitCode() != 0)) {
                failed[0] = true;
            }
            if (type == 15) {
                log.println("The schedule " + f.getName() + " failed: " + e.getUserObject());
            }
        });
        // Registered as active only while it runs, and removed even when execute throws.
        manager.addActiveSchedule(s);
        try {
            s.execute();
            // Blocks until the execution thread ends; with a cron start that is when the schedule
            // is stopped.
            s.getExecThread().join();
        } finally {
            manager.removeActiveSchedule(s);
        }
        return failed[0] ? EXIT_CODE_ERROR : 0;
    }

    private String value(int i, String option) {
        // The caller has already advanced i past the option.
        if (i >= args.length) {
            throw new IllegalArgumentException("Option " + option + " requires a value.");
        }
        return args[i];
    }

    private static void setVariables(ScriptingContext ctx, Map<String, String> vars) {
        // The map is stored whole as the command-line variables and each entry is also set as a
        // script variable.
        ctx.put(ScriptingContext.CONTEXT_CLI_VARIABLES, vars);
        for (Map.Entry<String, String> e : vars.entrySet()) {
            ctx.setVariable(e.getKey(), e.getValue());
        }
    }

    /**
     * Connects to a desktop through the client of the URL's protocol.
     */
    private RemoteDesktopClient connect(String url, String password) throws Exception {
        RemoteDesktopClient client = RemoteDesktopClientFactory.getInstance().getClientForURI(url);
        Map<String, Object> params = new HashMap<>();
        params.put("URI", url);
        if (password != null) {
            // Only given when -p was used.
            params.put("PASSWORD", password);
        }
        client.setLoginParams(params);
        client.setConsoleMode(manager.isConsoleMode());
        client.connect();
        return client;
    }

    /** Prints the syntax errors and returns the first one. */
    @SuppressWarnings("unchecked")
    private SyntaxErrorException printErrors(ScriptingContext cc) {
        List<SyntaxErrorException> errors = (List<SyntaxErrorException>) cc.get(ScriptingContext.CONTEXT_COMPILATION_ERRORS);
        for (SyntaxErrorException e : errors) {
            // The error's own file comes first, then the interpret's URI; with neither the script
            // is shown as "[Unnamed Script]".
            File f = e.getScriptFile() != null ? e.getScriptFile() : interpret.getURI() == null ? null : new File(interpret.getURI());
            log.println("Syntax error in " + (f == null ? "[Unnamed Script]" : f.getPath())
                    + (e.getLineIndex() >= 0 ? " at line " + (e.getLineIndex() + 1) : "") + ": " + e.getMessage());
        }
        // An empty list still gives an exception, so the run counts as failed.
        return errors.isEmpty() ? new SyntaxErrorException("The script can not be compiled.") : errors.get(0);
    }
}
