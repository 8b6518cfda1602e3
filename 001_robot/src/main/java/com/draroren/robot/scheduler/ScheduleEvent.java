package com.draroren.robot.scheduler;

import com.draroren.robot.scripting.ScriptingContext;

import java.util.EventObject;

/**
 * An event fired by a {@link Schedule}. The type is a numeric code: 2 changed, 3 saved, 10 run
 * started, 11 paused, 12 resumed, 13 stopped, 14 finished, 15 exception (the user object is the
 * Throwable), 16 task started, 17 task finished, 18 task report written, 19 task paused, 20 task
 * resumed, 21 crash (the user object is the reason).
 */
public class ScheduleEvent extends EventObject {

    /**
     * One of the codes listed in the class comment.
     */
    private final int type;
    private final Object userObject;
    private final Task task;
    private final ScriptingContext context;

    /**
     * Creates an event.
     * @param source the schedule that fires the event.
     * @param type the event code.
     */
    public ScheduleEvent(Schedule source, int type) {
        // A schedule-level event with no user object, task or context.
        this(source, type, null);
    }

    /**
     * Creates an event with a custom object.
     * @param source the schedule that fires the event.
     * @param type the event code.
     * @param userObject the custom object, may be null.
     */
    public ScheduleEvent(Schedule source, int type, Object userObject) {
        super(source);
        this.type = type;
        this.userObject = userObject;
        // The constructors set either the user object or the task and context, never both.
        this.task = null;
        this.context = null;
    }

    /**
     * Creates an event about a task run.
     * @param source the schedule that fires the event.
     * @param type the event code.
     * @param task the task.
     * @param context the context of the task's script run.
     */
    public ScheduleEvent(Schedule source, int type, Task task, ScriptingContext context) {
        super(source);
        this.type = type;
        // Task events carry no user object; their result is in the context.
        this.userObject = null;
        this.task = task;
        this.context = context;
    }

    /**
     * Returns the event code.
     * @return the event code.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the custom object.
     * @return the custom object, or null.
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * Returns the task of a task event.
     * @return the task, or null.
     */
    public Task getTask() {
        // Null for events made by the schedule-level constructors.
        return task;
    }

    /**
     * Returns the context of the task's script run.
     * @return the context, or null.
     */
    public ScriptingContext getContext() {
        // For code 17 listeners read the task's exit code from it, so it must be set on task
        // events.
        return context;
    }
}
