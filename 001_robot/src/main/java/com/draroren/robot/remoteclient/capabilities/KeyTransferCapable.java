package com.draroren.robot.remoteclient.capabilities;

import java.awt.event.KeyEvent;
import java.io.IOException;

/**
 * A client that sends key events to the desktop.
 */
public interface KeyTransferCapable {

    /**
     * Returns whether key events can be sent now.
     * @return true if supported.
     */
    boolean isKeyTransferSupported();

    /**
     * Sends a key event (pressed or released).
     * @param evt the event.
     * @throws IOException on an I/O error.
     */
    void sendKeyEvent(KeyEvent evt) throws IOException;

    /**
     * Returns whether a key (e.g. "Ctrl+C") can be pressed on the desktop.
     * @param key the key.
     * @param err receives the reason when not, may be null.
     * @return true if it can be pressed.
     */
    boolean canPress(String key, StringBuilder err);
}
