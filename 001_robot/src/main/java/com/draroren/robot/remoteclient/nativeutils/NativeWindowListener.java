package com.draroren.robot.remoteclient.nativeutils;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * Listener of a {@link NativeWindow}.
 */
public interface NativeWindowListener extends EventListener {

    /**
     * Called when the window has been closed (disposed of).
     * @param e the event; its source is the window.
     */
    void windowDisposed(ChangeEvent e);
}
