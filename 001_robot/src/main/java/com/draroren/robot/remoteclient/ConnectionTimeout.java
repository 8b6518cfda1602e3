package com.draroren.robot.remoteclient;

import java.io.IOException;

/**
 * A thread that limits how long a connection may take to set up. Started when the connection
 * starts and interrupted when it is up; if it runs out first, it sets its message and, unless
 * told otherwise, closes the client, which makes the pending connect fail.
 */
public class ConnectionTimeout extends Thread {

    private final RemoteDesktopClient client;
    private final int timeout;
    private volatile String message;
    private volatile boolean closeConnection = true;

    /**
     * Creates the timeout; {@link #start()} starts it.
     * @param client the client connecting.
     * @param timeout the time limit in milliseconds.
     */
    public ConnectionTimeout(RemoteDesktopClient client, int timeout) {
        super("Connection timeout");
        // A daemon thread, so a timeout still sleeping never keeps the JVM running.
        setDaemon(true);
        this.client = client;
        this.timeout = timeout;
    }

    /**
     * Waits for the time limit and then reports the timeout unless interrupted before.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ex) {
            // An interrupt during the sleep means the connection finished in time. Nothing is
            // reported and getMessage stays null.
            return;
        }
        // The message is set before the client is closed, so code whose connect fails because of
        // the close can already read it.
        message = "Failed to connect to " + client.getConnectString() + " within " + timeout + " ms.";
        if (closeConnection) {
            try {
                // A failure to close is dropped; the timeout is still reported through the
                // message.
                client.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Returns the timeout message.
     * @return the message, null while the time limit has not run out.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets whether the client is closed when the time runs out (true by default).
     * @param close true to close the client.
     */
    public void setCloseConnectionOnTimeout(boolean close) {
        this.closeConnection = close;
    }
}
