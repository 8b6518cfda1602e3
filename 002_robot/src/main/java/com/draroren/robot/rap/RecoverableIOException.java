package com.draroren.robot.rap;

import java.io.IOException;

/** A class extending <code>IOException</code> which indicates that the failed operation may be retried.
 */
class RecoverableIOException extends IOException {

    /**
     * Creates a new instance of <code>RecoverableIOException</code> without detail message.
     */
    RecoverableIOException() {
    }

    /**
     * Constructs an instance of <code>RecoverableIOException</code> with the specified detail message.
     * @param msg the detail message.
     */
    RecoverableIOException(String msg) {
        // Used when a failure is transient and the operation may be tried again.
        super(msg);
    }
    
    /** Constructs an instance of <code>RecoverableIOException</code> with the specified caused by exception.
     * @param cause The caused by exception 
     */
    RecoverableIOException(Throwable cause) {
        super(cause);
    }
    
    /** Constructs an instance of <code>RecoverableIOException</code> with the specified detail message and caused by exception.
     * @param msg the detail message.
     * @param cause The caused by exception 
     */
    RecoverableIOException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
}
