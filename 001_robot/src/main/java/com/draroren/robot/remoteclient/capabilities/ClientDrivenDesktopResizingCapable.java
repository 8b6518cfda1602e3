package com.draroren.robot.remoteclient.capabilities;

import java.io.IOException;

/**
 * A client that can change the size of the desktop it shows.
 */
public interface ClientDrivenDesktopResizingCapable {

    /**
     * Returns whether the desktop can be resized now.
     * @return true if so.
     */
    boolean canPerformClientDrivenResize();

    /**
     * Resizes the desktop.
     * @param width the new width.
     * @param height the new height.
     * @throws IOException on an I/O error.
     */
    void performClientDrivenResize(int width, int height) throws IOException;
}
