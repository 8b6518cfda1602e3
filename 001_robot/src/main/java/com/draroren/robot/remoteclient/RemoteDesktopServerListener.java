package com.draroren.robot.remoteclient;

import java.util.EventListener;

/**
 * Listener of the messages of a desktop client: connection state changes, desktop updates,
 * status texts and errors.
 */
public interface RemoteDesktopServerListener extends EventListener {

    /**
     * Called when a desktop client reports a message.
     * @param evt the event.
     */
    void serverMessageReceived(RemoteDesktopServerEvent evt);
}
