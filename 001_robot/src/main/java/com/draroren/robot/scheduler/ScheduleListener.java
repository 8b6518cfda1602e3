package com.draroren.robot.scheduler;

import java.util.EventListener;

/**
 * Listener of events fired by a {@link Schedule}.
 */
public interface ScheduleListener extends EventListener {

    /**
     * Called when the schedule fires an event.
     * @param e the event; {@link ScheduleEvent#getType()} gives its code.
     */
    void scheduleEvent(ScheduleEvent e);
}
