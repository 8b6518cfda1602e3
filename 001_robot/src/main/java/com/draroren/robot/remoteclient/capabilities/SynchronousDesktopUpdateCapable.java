package com.draroren.robot.remoteclient.capabilities;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A client that updates its desktop image at a fixed rate rather than on server messages.
 */
public interface SynchronousDesktopUpdateCapable {

    /**
     * Returns whether the desktop is updated synchronously.
     * @return true if so.
     */
    boolean isSynchronnousDesktop();

    /**
     * Returns the lock held while the image is updated.
     * @return the lock, null if none.
     */
    ReentrantLock getScreenUpdateLock();

    /**
     * Returns the time between two updates.
     * @return the time in milliseconds.
     */
    int getFrameRateMillis();

    /**
     * Sets the update rate.
     * @throws UnsupportedOperationException if the rate can't be set here.
     */
    void setFrameRateMillis() throws UnsupportedOperationException;
}
