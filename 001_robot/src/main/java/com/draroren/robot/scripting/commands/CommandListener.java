package com.draroren.robot.scripting.commands;

import java.util.EventListener;

/**
 * Listens to events of commands, such as a new output object.
 */
public interface CommandListener extends EventListener {

    /**
     * Called when a command fires an event.
     * @param e the event.
     */
    void commandEvent(CommandEvent e);
}
