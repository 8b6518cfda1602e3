package com.draroren.robot.scripting;

/**
 * Something that executes and can be paused and stopped: a test script interpret or a schedule.
 */
public interface ScriptedExecutable {

    /**
     * Returns whether the object is executing now.
     * @return true while executing.
     */
    boolean isExecuting();

    /**
     * Returns whether the execution is paused.
     * @return true when paused.
     */
    boolean isPause();

    /**
     * Pauses or resumes the execution.
     * @param source the object asking for it.
     * @param pause true to pause, false to resume.
     * @param reason the reason shown to the user, may be null.
     */
    void setPause(Object source, boolean pause, String reason);

    /**
     * Stops the execution.
     * @param source the object asking for it.
     * @param stop true to stop.
     * @param isManual whether the user asked for the stop.
     * @param reason the reason shown to the user, may be null.
     */
    void setStop(Object source, boolean stop, boolean isManual, String reason);

    /**
     * Returns whether a stop was asked for.
     * @return true when stopped.
     */
    boolean isStop();
}
