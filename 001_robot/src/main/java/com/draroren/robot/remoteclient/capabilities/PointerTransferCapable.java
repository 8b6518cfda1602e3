package com.draroren.robot.remoteclient.capabilities;

import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * A client that sends mouse (pointer) events to the desktop.
 */
public interface PointerTransferCapable {

    /**
     * Returns whether pointer events can be sent now.
     * @return true if supported.
     */
    boolean isPointerTransferSupported();

    /**
     * Sends a mouse event: moved, pressed, released, dragged or a wheel event, in desktop
     * coordinates.
     * @param evt the event.
     * @param sendModifiers true to press the modifier keys of the event around it.
     * @throws IOException on an I/O error.
     */
    void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException;
}
