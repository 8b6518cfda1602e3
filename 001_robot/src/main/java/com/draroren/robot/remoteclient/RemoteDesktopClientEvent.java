package com.draroren.robot.remoteclient;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * An input event a desktop client sends to the desktop. A pre-event is fired before the event
 * is sent, a plain one after.
 */
public class RemoteDesktopClientEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final InputEvent inputEvent;
    private final boolean preEvent;

    /**
     * Creates an event of a mouse event.
     * @param client the client.
     * @param evt the mouse event.
     * @param preEvent true if the mouse event is about to be sent, false if it was sent.
     */
    public RemoteDesktopClientEvent(RemoteDesktopClient client, MouseEvent evt, boolean preEvent) {
        super(client);
        // Only mouse events can be pre-events. AbstractRemoteDesktopClient relies on this flag to
        // keep pre-events out of the last mouse event.
        this.inputEvent = evt;
        this.preEvent = preEvent;
    }

    /**
     * Creates an event of a sent mouse event.
     * @param client the client.
     * @param evt the mouse event.
     */
    public RemoteDesktopClientEvent(RemoteDesktopClient client, MouseEvent evt) {
        this(client, evt, false);
    }

    /**
     * Creates an event of a sent key event.
     * @param client the client.
     * @param evt the key event.
     */
    public RemoteDesktopClientEvent(RemoteDesktopClient client, KeyEvent evt) {
        // Key events have no pre-event form; isPreEvent is always false for them.
        super(client);
        this.inputEvent = evt;
        this.preEvent = false;
    }

    /**
     * Returns the mouse or key event.
     * @return the input event.
     */
    public InputEvent getInputEvent() {
        return inputEvent;
    }

    /**
     * Returns whether the input event is about to be sent rather than sent.
     * @return true for a pre-event.
     */
    public boolean isPreEvent() {
        return preEvent;
    }
}
