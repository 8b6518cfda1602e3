package com.draroren.robot.scripting;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.commands.CommandFactory;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.CommandListener;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The script manager. Listeners are called on the thread that fires the event.
 */
public class ScriptManagerImpl implements ScriptManager {

    /**
     * Shared by every manager of the process and held weakly, so registering does not keep a
     * manager alive. All access synchronizes on the list itself.
     */
    private static final List<WeakReference<ScriptManager>> MANAGERS = new ArrayList<>();

    /** Script listeners: ScriptListener objects or weak references to them. */
    private final List<Object> scriptListeners = new ArrayList<>();
    /** Command listeners: CommandListener objects or weak references to them. */
    private final List<Object> commandListeners = new ArrayList<>();
    /** The execution listener plugins, loaded at the first start of a script. */
    private static List<ExecutionListener> executionListeners;
    private final List<TestScriptInterpret> scripts = new ArrayList<>();
    private final List<ScriptedExecutable> schedules = new ArrayList<>();
    private final boolean consoleMode;
    private File scriptToRun;

    /**
     * Creates a manager and registers it among the active ones.
     * @param consoleMode true when it runs scripts from the command line without a GUI.
     */
    public ScriptManagerImpl(boolean consoleMode) {
        this.consoleMode = consoleMode;
        synchronized (MANAGERS) {
            MANAGERS.add(new WeakReference<ScriptManager>(this));
        }
    }

    /**
     * Returns the script managers of this program instance that are still in use.
     */
    public static List<ScriptManager> getActiveScriptManagers() {
        List<ScriptManager> l = new ArrayList<>();
        synchronized (MANAGERS) {
            // Cleared references are pruned on each call so the list does not grow without bound.
            // The null check below is still needed because the collector can clear a referent at
            // any time, even inside this block.
            MANAGERS.removeIf(r -> r.get() == null);
            for (WeakReference<ScriptManager> r : MANAGERS) {
                ScriptManager sm = r.get();
                if (sm != null) {
                    l.add(sm);
                }
            }
        }
        return l;
    }

    @Override
    public void addScriptListener(ScriptListener listener) {
        synchronized (scriptListeners) {
            // Direct adds are skipped when an equal listener is already present. The check does
            // not look inside weak references, so a listener added both directly and weakly gets
            // the event twice.
            if (!scriptListeners.contains(listener)) {
                scriptListeners.add(listener);
            }
        }
    }

    @Override
    public void addScriptListener(WeakReference<? extends ScriptListener> listener) {
        synchronized (scriptListeners) {
            // Weak adds are never deduplicated; adding the same listener twice weakly gives two
            // entries.
            scriptListeners.add(listener);
        }
    }

    @Override
    public void removeScriptListener(ScriptListener listener) {
        synchronized (scriptListeners) {
            // Matches by identity rather than equals. As a side effect it also drops every weak
            // reference whose listener was already collected.
            scriptListeners.removeIf(o -> o == listener || (o instanceof WeakReference
                    && (((WeakReference<?>) o).get() == listener || ((WeakReference<?>) o).get() == null)));
        }
    }

    /** Loads the execution listener plugins once. */
    private static synchronized List<ExecutionListener> getExecutionListeners() {
        if (executionListeners == null) {
            // Set before loading, so a load that fails part way is not retried. Being static, the
            // plugins are shared by all managers.
            executionListeners = new ArrayList<>();
            java.util.Iterator<ExecutionListener> it = java.util.ServiceLoader.load(ExecutionListener.class).iterator();
            // hasNext and next both sit inside the try because either can throw for a bad provider
            // entry. That entry is reported and loading goes on with the others.
            while (true) {
                try {
                    if (!it.hasNext()) {
                        break;
                    }
                    executionListeners.add(it.next());
                } catch (java.util.ServiceConfigurationError | LinkageError ex) {
                    System.err.println("An execution listener plugin is not available: " + ex.getMessage());
                }
            }
        }
        return executionListeners;
    }

    @Override
    public void addCommandListener(CommandListener listener) {
        synchronized (commandListeners) {
            if (!commandListeners.contains(listener)) {
                commandListeners.add(listener);
            }
        }
    }

    @Override
    public void addCommandListener(WeakReference<? extends CommandListener> listener) {
        synchronized (commandListeners) {
            commandListeners.add(listener);
        }
    }

    @Override
    public void removeCommandListener(CommandListener listener) {
        synchronized (commandListeners) {
            commandListeners.removeIf(o -> o == listener || (o instanceof WeakReference
                    && (((WeakReference<?>) o).get() == listener || ((WeakReference<?>) o).get() == null)));
        }
    }

    @Override
    public void fireScriptEvent(ScriptEvent event) {
        TestScriptInterpret ti = event.getInterpret();
        // Started interprets are recorded here and never removed by this class, so
        // getActiveTestScripts returns every interpret started so far.
        if (event.getType() == ScriptEvent.SCRIPT_EXECUTION_STARTED && ti != null) {
            synchronized (scripts) {
                if (!scripts.contains(ti)) {
                    scripts.add(ti);
                }
            }
        }
        // Plugins run before the script listeners, as ExecutionListener promises, and on the
        // firing thread. An exception from any of them keeps the event from reaching the script
        // listeners.
        if (event.getType() == ScriptEvent.SCRIPT_EXECUTION_STARTED) {
            for (ExecutionListener el : getExecutionListeners()) {
                el.executionStarted(event.getContext());
            }
        }
        List<Object> l;
        synchronized (scriptListeners) {
            // Listeners are called on a copy, without holding the lock. A listener can then add or
            // remove listeners while handling the event without a ConcurrentModificationException.
            l = new ArrayList<>(scriptListeners);
        }
        for (Object o : l) {
            // Collected weak listeners are skipped. Their entries stay until the next remove call.
            ScriptListener sl = o instanceof WeakReference ? (ScriptListener) ((WeakReference<?>) o).get() : (ScriptListener) o;
            if (sl != null) {
                sl.scriptEvent(event);
            }
        }
    }

    @Override
    public void fireCommandEvent(CommandEvent event) {
        List<Object> l;
        synchronized (commandListeners) {
            l = new ArrayList<>(commandListeners);
        }
        for (Object o : l) {
            CommandListener cl = o instanceof WeakReference ? (CommandListener) ((WeakReference<?>) o).get() : (CommandListener) o;
            if (cl != null) {
                cl.commandEvent(event);
            }
        }
    }

    @Override
    public String assembleFileName(String name, ScriptingContext ctx, String dirVariable) {
        // A null name fails here with a NullPointerException from File. An absolute name is
        // returned unchanged.
        File f = new File(name);
        if (!f.isAbsolute()) {
            String dir = ctx == null ? null : ctx.getVariableAsString(dirVariable);
            // Example: name "out/r.html" with the directory variable set to "/tmp/rep" gives
            // "/tmp/rep/out/r.html". With a null ctx the name is resolved against user.dir.
            f = new File(dir == null ? System.getProperty("user.dir") : dir, name);
        }
        return f.getAbsolutePath();
    }

    /**
     * Returns the value of a script variable as text.
     * @param name the variable name.
     * @param ctx the context of the script.
     * @return the value, null when the variable is not set.
     */
    public String getVariableValue(String name, ScriptingContext ctx) {
        return ctx == null ? null : ctx.getVariableAsString(name);
    }

    @Override
    public List<TestScriptInterpret> getActiveTestScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    @Override
    public List<TestScriptInterpret> getExecutingTestScripts() {
        List<TestScriptInterpret> l = new ArrayList<>();
        for (TestScriptInterpret ti : getActiveTestScripts()) {
            if (ti.isExecuting()) {
                l.add(ti);
            }
        }
        return l;
    }

    @Override
    public ScriptedExecutable getExecutingObject() {
        // A running schedule takes priority over running interprets. Among several, the earliest
        // added wins.
        List<ScriptedExecutable> ls = getExecutingSchedules();
        if (!ls.isEmpty()) {
            return ls.get(0);
        }
        List<TestScriptInterpret> l = getExecutingTestScripts();
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public List getActiveSchedules() {
        synchronized (schedules) {
            return new ArrayList<>(schedules);
        }
    }

    @Override
    public List<ScriptedExecutable> getExecutingSchedules() {
        List<ScriptedExecutable> l = new ArrayList<>();
        synchronized (schedules) {
            for (ScriptedExecutable s : schedules) {
                if (s.isExecuting()) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    @Override
    public void addActiveSchedule(ScriptedExecutable schedule) {
        synchronized (schedules) {
            // Null is ignored and an equal schedule is not added twice.
            if (schedule != null && !schedules.contains(schedule)) {
                schedules.add(schedule);
            }
        }
    }

    @Override
    public void removeActiveSchedule(ScriptedExecutable schedule) {
        synchronized (schedules) {
            schedules.remove(schedule);
        }
    }

    @Override
    public File getScriptToRun() {
        return scriptToRun;
    }

    /**
     * Sets the script given to the program to run (-r).
     */
    public void setScriptToRun(File scriptToRun) {
        this.scriptToRun = scriptToRun;
    }

    @Override
    public boolean isConsoleMode() {
        return consoleMode;
    }

    /**
     * Creates a context holding this manager, the interpret and the variables _FILE, _FILENAME,
     * _REPORT_DIR and _TEMPLATE_DIR (the configured default paths or the script folder; the
     * default template folder of a script of a project, or of a new script, is the project's) and
     * _THREAD_NAME. For a script in a project it also holds the project and the variables
     * _PROJECT_REPORT_DIR, _PROJECT_TEMPLATE_DIR and _PROJECT_REPORT_UNIQUE_DIR (a new folder
     * of the report folder for each run, named &lt;script file&gt;_&lt;time&gt;.&lt;hex&gt;). The report
     * folder of a script in a project defaults to the latter.
     */
    @Override
    public ScriptingContext createDefaultContext(TestScriptInterpret interpret) {
        ScriptingContext ctx = new ScriptingContextImpl();
        ctx.put(ScriptingContext.CONTEXT_SCRIPT_MANAGER, this);
        File dir = new File(System.getProperty("user.dir"));
        // Without an interpret or a URI, the current project supplies the template folder. For a
        // script with a file URI it is replaced below by the script's own project, which may be
        // null. A non-file URI leaves it null, so templates fall back to the working directory.
        ProjectBean templateProject = interpret == null || interpret.getURI() == null ? ProjectBean.getCurrentProject() : null;
        if (interpret != null) {
            ctx.put(ScriptingContext.CONTEXT_INTERPRET, interpret);
            ctx.put(ScriptingContext.CONTEXT_MASTER_INTERPRET, interpret);
            URI uri = interpret.getURI();
            // Only file URIs set _FILE, _FILENAME and the script-relative folder. Other schemes
            // keep the working directory.
            if (uri != null && "file".equals(uri.getScheme())) {
                File f = new File(uri);
                ctx.setVariable("_FILE", f.getAbsolutePath());
                ctx.setVariable("_FILENAME", f.getName());
                dir = f.getAbsoluteFile().getParentFile();
                ProjectBean pb = ScriptingContextImpl.getProject(f);
                templateProject = pb;
                if (pb != null) {
                    String name = f.getName();
                    ctx.put(ScriptingContext.CONTEXT_PROJECT_BEAN, pb);
                    ctx.setVariable("_PROJECT_REPORT_DIR", pb.getReportPath().getAbsolutePath());
                    ctx.setVariable("_PROJECT_TEMPLATE_DIR", pb.getTemplatePath().getAbsolutePath());
                    // Only the path is made; the folder is not created here. Example: script
                    // "login.tpr", clock 1234567 and identity hash 0x1f give
                    // "<report>/login.tpr_1234567.1f". The hash tells apart contexts created in
                    // the same millisecond, though it does not guarantee uniqueness.
                    ctx.setVariable("_PROJECT_REPORT_UNIQUE_DIR", new File(pb.getReportPath(), name + "_" + System.currentTimeMillis()
                            + "." + Integer.toHexString(System.identityHashCode(ctx))).getAbsolutePath());
                }
            }
        }
        UserConfiguration cfg = UserConfiguration.getInstance();
        String out = cfg.getString("scripting.defaultOutputPath");
        String templates = cfg.getString("scripting.defaultTemplatePath");
        // A configured relative path is resolved against the working directory because no context
        // is passed.
        ctx.setVariable("_REPORT_DIR", out == null || out.isEmpty() ? dir.getAbsolutePath() : assembleFileName(out, null, null));
        File tdir = templateProject == null ? dir : templateProject.getTemplatePath();
        ctx.setVariable("_TEMPLATE_DIR", templates == null || templates.isEmpty() ? tdir.getAbsolutePath() : assembleFileName(templates, null, null));
        // This names the thread creating the context, which need not be the one that later runs
        // the script.
        ctx.setVariable("_THREAD_NAME", Thread.currentThread().getName());
        // This must come after _REPORT_DIR is first set. The project's unique folder replaces it
        // only when no default output path is configured, so a configured path always wins.
        if ((out == null || out.isEmpty()) && ctx.getVariable("_PROJECT_REPORT_UNIQUE_DIR") != null) {
            ctx.setVariable("_REPORT_DIR", ctx.getVariable("_PROJECT_REPORT_UNIQUE_DIR"));
        }
        return ctx;
    }

    @Override
    public Map<String, CommandHandler> getCommandHandlers() {
        return CommandFactory.getInstance().getCommandHandlerMap(true);
    }
}
