package com.draroren.robot.remoteclient.adb;

/**
 * Thrown when an Android device cannot be connected: it was not found or did not come online
 * within the connection timeout, or the user lacks the rights to reach it.
 */
public class TimeoutException extends RuntimeException {

    /**
     * Creates the exception.
     * @param message the message for the user.
     */
    public TimeoutException(String message) {
        // Unchecked, so connectDevice documents it without declaring it, and callers need not
        // catch it.
        super(message);
    }
}
