package com.draroren.robot.rap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A thread that reads a process stream to its end and keeps what it read, so that a full pipe
 * buffer cannot block the process.
 */
class InputStreamDrain extends Thread {

    private final InputStream in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    InputStreamDrain(InputStream in) {
        this.in = in;
        // A daemon thread, so a stream that never ends cannot keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        int len;
        try {
            // read returns -1 only at the end of the stream; a read of 0 bytes writes nothing.
            while ((len = in.read(buf)) >= 0) {
                // Shared with getOutput, which may run on another thread while reading continues.
                synchronized (out) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException ex) {
            // The stream closes when the process ends
        }
    }

    /**
     * Returns the text read so far.
     */
    String getOutput() {
        synchronized (out) {
            // Bytes are decoded with the platform default charset.
            return out.toString();
        }
    }
}
