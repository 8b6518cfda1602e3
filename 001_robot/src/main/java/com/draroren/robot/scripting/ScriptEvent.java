package com.draroren.robot.scripting;

import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.EventObject;

/**
 * An event of script execution, fired by a script manager to its {@link ScriptListener}s.
 */
public class ScriptEvent extends EventObject {

    /** The execution of a script started. */
    public static final int SCRIPT_EXECUTION_STARTED = 2;
    /** The execution was stopped; the custom object is the reason. */
    public static final int SCRIPT_EXECUTION_STOPPED = 9;
    /** The execution of a script finished. */
    public static final int SCRIPT_EXECUTION_FINISHED = 10;
    /** A status message; the custom object is the message text (empty clears it). */
    public static final int SCRIPT_MESSAGE = 11;
    /** The execution was paused; the custom object is the reason. */
    public static final int SCRIPT_EXECUTION_PAUSED = 13;
    /** The execution was resumed; the custom object is the reason. */
    public static final int SCRIPT_EXECUTION_RESUMED = 14;
    /** The executed line changed; listeners may check the stop and pause state. */
    public static final int SCRIPT_EXECUTED_LINE_CHANGED = 16;
    /** The execution thread finished, after the results were written. */
    public static final int SCRIPT_THREAD_FINISHED = 25;

    private final int type;
    private final TestScriptInterpret interpret;
    /**
     * Transient, so a serialized event leaves the context behind; after deserialization getContext
     * and getScriptManager return null and getInterpret returns only the interpret given here.
     */
    private final transient ScriptingContext context;
    private final Object customObject;

    /**
     * Creates a status message event.
     * @param source the event source.
     * @param interpret the interpret, may be null.
     * @param context the scripting context.
     * @param message the message, an empty one clears the status.
     */
    public ScriptEvent(Object source, TestScriptInterpret interpret, ScriptingContext context, String message) {
        // Shorthand for the SCRIPT_MESSAGE type with the message as the custom object.
        this(source, interpret, context, SCRIPT_MESSAGE, message);
    }

    /**
     * Creates an event.
     * @param source the event source.
     * @param interpret the interpret, may be null.
     * @param context the scripting context.
     * @param type the event type, one of the constants of this class.
     * @param customObject an object specific to the type, may be null.
     */
    public ScriptEvent(Object source, TestScriptInterpret interpret, ScriptingContext context, int type, Object customObject) {
        // EventObject rejects a null source with an IllegalArgumentException, so every event needs
        // a source.
        super(source);
        this.interpret = interpret;
        this.context = context;
        // The type is not checked, so any int is accepted and listeners must ignore types they do
        // not know.
        this.type = type;
        this.customObject = customObject;
    }

    /**
     * Returns the event type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the scripting context of the execution.
     */
    public ScriptingContext getContext() {
        return context;
    }

    /**
     * Returns the interpret of the execution, or the one of the context when none was given.
     */
    public TestScriptInterpret getInterpret() {
        // A null interpret falls back to the context's current one, so callers may pass null when
        // the context already holds it.
        return interpret == null && context != null ? context.getInterpret() : interpret;
    }

    /**
     * Returns the script manager of the context, or null.
     */
    public ScriptManager getScriptManager() {
        // Null whenever there is no context, including after deserialization.
        return context == null ? null : context.getScriptManager();
    }

    /**
     * Returns the object specific to the event type, such as a reason or a message.
     */
    public Object getCustomObject() {
        return customObject;
    }
}
