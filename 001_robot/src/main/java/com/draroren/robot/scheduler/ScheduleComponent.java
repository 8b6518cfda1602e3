package com.draroren.robot.scheduler;

import java.awt.Point;
import java.io.File;

/**
 * A component that displays a {@link Schedule} and may accept script files dropped on it.
 */
public interface ScheduleComponent {

    /**
     * Returns the displayed schedule.
     * @return the schedule, possibly null.
     */
    Schedule getSchedule();

    /**
     * Sets the schedule to display.
     * @param schedule the schedule, possibly null.
     */
    void setSchedule(Schedule schedule);

    /**
     * Handles script files dropped at the given location.
     * @param location the drop location in the component's coordinates.
     * @param scripts the dropped files.
     * @return true if the drop was accepted.
     */
    boolean drop(Point location, File[] scripts);
}
