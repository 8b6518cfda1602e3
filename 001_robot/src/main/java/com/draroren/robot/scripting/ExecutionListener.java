package com.draroren.robot.scripting;

/**
 * A plugin told when a script execution starts. The implementations are listed in
 * META-INF/services/com.draroren.robot.scripting.ExecutionListener and are created once by the
 * script manager.
 */
public interface ExecutionListener {

    /**
     * Called when a script starts, before the script listeners get the start event.
     * @param context the context of the execution.
     */
    void executionStarted(ScriptingContext context);
}
