package com.draroren.robot.scripting.commands;

import com.draroren.robot.scripting.ScriptingContext;

import java.util.EventObject;

/**
 * An event of a command. The action code says what happened, e.g.
 * <code>"OUTPUT_CHANGED_EVENT"</code> when an output object was added.
 */
public class CommandEvent extends EventObject {

    /**
     * Transient, so the context is not serialized with the event and getContext returns null after
     * deserialization.
     */
    private final transient ScriptingContext context;
    private final String actionCode;
    private final Object customObject;

    /**
     * Creates the event.
     * @param source the source.
     * @param context the scripting context.
     * @param actionCode the action code.
     * @param customObject an object specific to the action, such as the new output object.
     */
    public CommandEvent(Object source, ScriptingContext context, String actionCode, Object customObject) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.context = context;
        this.actionCode = actionCode;
        this.customObject = customObject;
    }

    /**
     * Returns the action code.
     */
    public String getActionCode() {
        return actionCode;
    }

    /**
     * Returns the scripting context.
     */
    public ScriptingContext getContext() {
        return context;
    }

    /**
     * Returns the object specific to the action.
     */
    public Object getCustomObject() {
        return customObject;
    }
}
