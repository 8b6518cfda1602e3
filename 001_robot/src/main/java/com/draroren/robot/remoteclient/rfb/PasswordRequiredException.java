package com.draroren.robot.remoteclient.rfb;

/**
 * Thrown by {@code connect()} when the server requires a password and the client has none.
 */
public class PasswordRequiredException extends Exception {

    /**
     * Fixed serialization version, so compatible changes keep serialized instances readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message the message.
     */
    public PasswordRequiredException(String message) {
        super(message);
    }
}
