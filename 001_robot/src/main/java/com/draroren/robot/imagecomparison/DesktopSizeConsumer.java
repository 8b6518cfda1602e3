package com.draroren.robot.imagecomparison;

import java.awt.Dimension;

/**
 * A module that needs the desktop size the template was taken on and the current one, e.g. to
 * scale the template.
 */
public interface DesktopSizeConsumer {

    /**
     * Returns whether the next comparison needs the desktop sizes.
     * @return true when {@link #setDesktopSize} must be called before it.
     */
    boolean needsDesktopSize();

    /**
     * Sets the desktop sizes.
     * @param original the size of the desktop the template was taken on.
     * @param current the size of the current desktop.
     */
    void setDesktopSize(Dimension original, Dimension current);
}
