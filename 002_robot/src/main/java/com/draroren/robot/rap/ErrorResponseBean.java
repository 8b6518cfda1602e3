package com.draroren.robot.rap;

/**
 * An error response from RAP, <code>{"message": "..."}</code>.
 */
class ErrorResponseBean {
    String message;

    String getMessage() {
        return message;
    }
}
