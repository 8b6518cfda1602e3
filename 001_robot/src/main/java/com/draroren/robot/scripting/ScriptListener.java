package com.draroren.robot.scripting;

import java.util.EventListener;

/**
 * Listens to the progress of script execution.
 */
public interface ScriptListener extends EventListener {

    /**
     * Called when a script event is fired by a script manager.
     * @param event the event.
     */
    void scriptEvent(ScriptEvent event);
}
