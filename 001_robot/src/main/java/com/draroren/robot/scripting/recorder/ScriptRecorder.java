package com.draroren.robot.scripting.recorder;

import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;

import javax.swing.event.MouseInputListener;

/**
 * Implementations of this class are used to record the interaction of the end user
 * with the DesktopViewer.<P/>
 * Recording is enabled (true) or disabled (false) through {@code setEnabled()}.
 */
public interface ScriptRecorder extends MouseInputListener,MouseWheelListener,KeyListener {

    /**
     * Passing true starts recording and false stops it; input arrives through the inherited mouse,
     * wheel and key listener methods.
     */
    public void setEnabled(boolean recording);
    public boolean isEnabled();
    public void resetTime();

}
