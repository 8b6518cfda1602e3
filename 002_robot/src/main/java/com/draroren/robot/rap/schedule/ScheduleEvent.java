package com.draroren.robot.rap.schedule;

import java.util.EventObject;

/**
 * An event fired by a {@link Schedule}. The type is a numeric code, for example
 * 2 when the schedule was changed or its file was set.
 */
public class ScheduleEvent extends EventObject {
    
    /**
     * Any int is accepted as is, so listeners can tell events apart only by comparing this code
     * with the values the schedule fires.
     */
    private final int type;
    
    /**
     * Creates an event.
     * @param source the schedule that fires the event.
     * @param type the event code.
     */
    public ScheduleEvent(Schedule source, int type) {
        super(source);
        this.type = type;
    }
    
    /**
     * Returns the event code.
     * @return the event code.
     */
    public int getType() {
        return type;
    }
}
