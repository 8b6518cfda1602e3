package com.draroren.robot.remoteclient.capabilities;

/**
 * A client whose desktop size can change.
 */
public interface DesktopResizingCapable {

    /**
     * Returns whether the desktop can be resized.
     * @return true if so.
     */
    boolean canResize();

    /**
     * Resizes the desktop.
     * @param width the new width.
     * @param height the new height.
     */
    void resize(int width, int height);
}
