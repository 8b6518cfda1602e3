package com.draroren.robot.scripting;

import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.CommandListener;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Runs scripts of one program instance: it owns the script and command listeners, creates the
 * contexts of the runs and resolves file names.
 */
public interface ScriptManager {

    /**
     * Name of the system property that turns off the report and log output when set to "true".
     */
    String OUTPUT_DISABLED_FLAG = "robot.outputDisabled";

    /**
     * Adds a script listener.
     * @param listener the listener.
     */
    void addScriptListener(ScriptListener listener);

    /**
     * Adds a script listener held through a weak reference, so that it does not keep the
     * listener alive. {@link #removeScriptListener(ScriptListener)} removes it as well.
     * @param listener the reference to the listener.
     */
    void addScriptListener(WeakReference<? extends ScriptListener> listener);

    /**
     * Removes a script listener, whether it was added directly or through a weak reference.
     * @param listener the listener.
     */
    void removeScriptListener(ScriptListener listener);

    /**
     * Adds a command listener.
     * @param listener the listener.
     */
    void addCommandListener(CommandListener listener);

    /**
     * Adds a command listener held weakly, so that the manager does not keep it alive.
     * {@link #removeCommandListener(CommandListener)} removes it as well.
     * @param listener the reference to the listener.
     */
    void addCommandListener(WeakReference<? extends CommandListener> listener);

    /**
     * Removes a command listener.
     * @param listener the listener.
     */
    void removeCommandListener(CommandListener listener);

    /**
     * Sends a script event to the script listeners.
     * @param event the event.
     */
    void fireScriptEvent(ScriptEvent event);

    /**
     * Sends a command event to the command listeners.
     * @param event the event.
     */
    void fireCommandEvent(CommandEvent event);

    /**
     * Resolves a file name: a relative name is resolved against the directory held by a
     * variable of the context, or against the working directory when it is not set.
     * @param name the file name.
     * @param ctx the context, may be null.
     * @param dirVariable the name of the directory variable, such as "_REPORT_DIR".
     * @return the absolute path.
     */
    String assembleFileName(String name, ScriptingContext ctx, String dirVariable);

    /**
     * Returns the interprets run by this manager.
     */
    List<TestScriptInterpret> getActiveTestScripts();

    /**
     * Returns the interprets executing now.
     */
    List<TestScriptInterpret> getExecutingTestScripts();

    /**
     * Returns the schedule executing now or else the interpret executing now, or null when none
     * is.
     */
    ScriptedExecutable getExecutingObject();

    /**
     * Returns the schedules run or edited through this manager (scheduler.Schedule objects), see
     * {@link #addActiveSchedule(ScriptedExecutable)}.
     */
    List getActiveSchedules();

    /**
     * Returns the active schedules that are executing now (scheduler.Schedule objects).
     */
    List getExecutingSchedules();

    /**
     * Adds a schedule to the active ones; a schedule already there is not added twice.
     * @param schedule the schedule (a scheduler.Schedule) run or edited through this manager.
     */
    void addActiveSchedule(ScriptedExecutable schedule);

    /**
     * Removes a schedule from the active ones.
     * @param schedule the schedule.
     */
    void removeActiveSchedule(ScriptedExecutable schedule);

    /**
     * Returns the script given to the program to run (-r), or null.
     */
    File getScriptToRun();

    /**
     * Returns whether the manager runs in the command-line (console) mode without a GUI.
     */
    boolean isConsoleMode();

    /**
     * Creates a context for a run of an interpret, with the default variables.
     * @param interpret the interpret, may be null.
     * @return the new context.
     */
    ScriptingContext createDefaultContext(TestScriptInterpret interpret);

    /**
     * Creates a context with the default variables for no interpret.
     * @return the new context.
     */
    default ScriptingContext createDefaultContext() {
        // Passes a null interpret. In ScriptManagerImpl that means no _FILE or _FILENAME
        // variables, the working directory as the report folder unless a default output path is
        // configured, and the current project's template folder when a project is open.
        return createDefaultContext(null);
    }

    /**
     * Returns the command handlers keyed by the upper-case command names.
     */
    Map<String, CommandHandler> getCommandHandlers();
}
