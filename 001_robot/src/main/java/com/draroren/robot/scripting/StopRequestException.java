package com.draroren.robot.scripting;

/**
 * Thrown inside a Java test script to end it when the script was stopped or reached the Exit
 * command. The Java interpret takes it as the normal end of the script; code that catches
 * exceptions in a test script must throw it on.
 */
public class StopRequestException extends RuntimeException {

    /**
     * Creates the exception.
     * @param message the reason.
     */
    public StopRequestException(String message) {
        // Unchecked, so it passes through script methods that declare no exceptions.
        super(message);
    }
}
