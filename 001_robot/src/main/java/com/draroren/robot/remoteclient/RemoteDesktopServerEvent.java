package com.draroren.robot.remoteclient;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * A message of a desktop client. The message type tells what happened:
 * 100 the desktop image was updated ({@link #getUpdateRect()}), 101 a connection is about to be
 * set up (the client goes on once {@link #canContinue()} is true), 102 connected, 103 the server
 * init was read, 104 the connection is closing, 105 disconnected, 106 an error (its message in
 * {@link #getMessage()}), 107 a status text ({@link #getMessage()}).
 */
public class RemoteDesktopServerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int type;
    private String message;
    private Rectangle updateRect;
    private boolean fullUpdate;

    /**
     * Creates an event of a type without data.
     * @param client the client.
     * @param type the message type.
     */
    public RemoteDesktopServerEvent(RemoteDesktopClient client, int type) {
        super(client);
        this.type = type;
    }

    /**
     * Creates an event with a text, e.g. the status text of type 107.
     * @param client the client.
     * @param type the message type.
     * @param message the text.
     */
    public RemoteDesktopServerEvent(RemoteDesktopClient client, int type, String message) {
        // The type is not checked; any int is accepted.
        this(client, type);
        this.message = message;
    }

    /**
     * Creates a desktop update event (type 100).
     * @param client the client.
     * @param updated the updated area.
     */
    public RemoteDesktopServerEvent(RemoteDesktopClient client, Rectangle updated) {
        this(client, updated, false);
    }

    /**
     * Creates a desktop update event (type 100).
     * @param client the client.
     * @param updated the updated area.
     * @param fullUpdate true if the whole desktop changed, e.g. after a resize.
     */
    public RemoteDesktopServerEvent(RemoteDesktopClient client, Rectangle updated, boolean fullUpdate) {
        // Every update event is type 100. These constructors are the only ones that set
        // updateRect, so getUpdateRect is null for every other type.
        this(client, 100);
        this.updateRect = updated;
        this.fullUpdate = fullUpdate;
    }

    /**
     * Creates an error event (type 106).
     * @param client the client.
     * @param error the error.
     */
    public RemoteDesktopServerEvent(RemoteDesktopClient client, Throwable error) {
        // A null error, or an error without a message, still gives a type 106 event, with a null
        // message.
        this(client, 106, error == null ? null : error.getMessage());
    }

    /**
     * Returns the message type.
     * @return the type.
     */
    public int getMessageType() {
        return type;
    }

    /**
     * Returns the client that fired the event.
     * @return the client.
     */
    public RemoteDesktopClient getClient() {
        // The cast always holds: every constructor takes a RemoteDesktopClient as the source.
        return (RemoteDesktopClient) getSource();
    }

    /**
     * Returns whether a connection announced by a type 101 event may go on. No listener holds a
     * connection back, so this is always true.
     * @return true.
     */
    public boolean canContinue() {
        // A client waiting on this after a type 101 event never blocks.
        return true;
    }

    /**
     * Returns the text of the event (status text or error message).
     * @return the text, null if none.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the updated desktop area of a type 100 event.
     * @return the area, null for other types.
     */
    public Rectangle getUpdateRect() {
        return updateRect;
    }

    /**
     * Returns whether a type 100 event covers the whole desktop.
     * @return true for a full update.
     */
    public boolean isFullUpdate() {
        return fullUpdate;
    }
}
