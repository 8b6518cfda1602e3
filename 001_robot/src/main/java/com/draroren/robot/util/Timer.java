package com.draroren.robot.util;

/**
 * A timer that calls its listener after a delay, once or repeatedly. Implemented by
 * {@link SimpleTimer}, which runs on its own thread, and {@link SwingTimer}, which runs on the
 * event dispatch thread.
 */
public interface Timer {

    /**
     * Starts the timer.
     */
    void start();

    /**
     * Stops the timer. The listener is not called any more.
     */
    void stop();

    /**
     * Returns whether the timer is running.
     */
    boolean isRunning();

    /**
     * Returns the delay in milliseconds before the first call of the listener.
     */
    int getInitialDelay();

    /**
     * Sets the delay in milliseconds before the first call of the listener.
     */
    void setInitialDelay(int initialDelay);

    /**
     * Sets whether the listener is called repeatedly (true) or once (false).
     */
    void setRepeats(boolean repeats);
}
