package com.draroren.robot.remoteclient.capabilities;

import com.draroren.robot.scripting.ScriptingContext;

/**
 * A client that wants to know when a script using it starts, stops, pauses or resumes.
 */
public interface ScriptStatusListener {

    /**
     * Called when a script starts.
     * @param context the script context.
     */
    void scriptStarted(ScriptingContext context);

    /**
     * Called when a script finishes.
     * @param context the script context.
     */
    void scriptFinished(ScriptingContext context);

    /**
     * Called when a script pauses.
     * @param context the script context.
     */
    void scriptPaused(ScriptingContext context);

    /**
     * Called when a script resumes.
     * @param context the script context.
     */
    void scriptResumed(ScriptingContext context);
}
