package com.draroren.robot.util;

import java.io.IOException;
import java.util.List;

/**
 * A thread that runs a system process in the current directory and collects its standard and
 * error output. The process starts in the constructor; the thread waits for it and copies the
 * output to the buffers. The work is done by the agent's
 * {@link com.draroren.robot.rap.OSProcessThread}; interrupting the thread destroys the process.
 */
public class OSProcessThread extends com.draroren.robot.rap.OSProcessThread {

    /**
     * Starts the process.
     * @param cmd the command and its arguments.
     * @param stdOut receives the standard output once the process has ended.
     * @param errOut receives the error output once the process has ended.
     * @throws IOException if the process cannot be started.
     */
    public OSProcessThread(List<String> cmd, StringBuilder stdOut, StringBuilder errOut) throws IOException {
        // The superclass constructor starts the process, which is why this constructor declares
        // IOException.
        super(cmd, stdOut, errOut, null);
    }
}
