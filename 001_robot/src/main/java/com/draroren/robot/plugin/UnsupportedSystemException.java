package com.draroren.robot.plugin;

/**
 * Thrown when a feature or a plugin can't run on the current operating system, Java version or
 * desktop environment.
 */
public class UnsupportedSystemException extends RuntimeException {

    /**
     * Creates the exception.
     * @param message the message describing why the system is not supported.
     */
    public UnsupportedSystemException(String message) {
        // The exception is unchecked, so callers need not declare it. The message is the only
        // detail it carries.
        super(message);
    }
}
