package com.draroren.robot.remoteclient;

import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.rfb.PasswordRequiredException;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A desktop client: a connection to a desktop (a VNC server, this machine's display, a static
 * image, a device) that provides the desktop image and, depending on its capabilities
 * ({@code remoteclient.capabilities}), accepts pointer and key events.
 * Clients are created by {@link RemoteDesktopClientFactory}.
 */
public interface RemoteDesktopClient extends Plugin {

    /**
     * Returns the protocol code, e.g. "RFB".
     * @return the protocol code.
     */
    String getProtocol();

    /**
     * Returns the host the client connects to.
     * @return the host, null if not set.
     */
    String getHost();

    /**
     * Returns the port the client connects to.
     * @return the port, or -1 if the protocol has none.
     */
    int getPort();

    /**
     * Returns the default port of the protocol.
     * @return the default port, or -1 if the protocol has none.
     */
    int getDefaultPort();

    /**
     * Returns the password used to connect.
     * @return the password, null if none.
     */
    String getPassword();

    /**
     * Returns the user name used to connect.
     * @return the user name, null if none.
     */
    String getUser();

    /**
     * Returns the name of the desktop reported by the server.
     * @return the desktop name, null if not connected.
     */
    String getDesktopName();

    /**
     * Returns the desktop width.
     * @return the width in pixels, 0 if unknown.
     */
    int getDesktopWidth();

    /**
     * Returns the desktop height.
     * @return the height in pixels, 0 if unknown.
     */
    int getDesktopHeight();

    /**
     * Returns the current desktop image.
     * @return the image (a BufferedImage), null if not connected.
     */
    Image getImage();

    /**
     * Returns a copy of the desktop image.
     * @param refresh true to get the latest image from the desktop first.
     * @return the copy, null if there is no image.
     */
    BufferedImage getImageCopy(boolean refresh);

    /**
     * Returns whether the client tells about desktop changes through update events, so callers
     * may wait for one instead of polling the image.
     * @return true if update events are fired.
     */
    boolean shouldWaitForImageEvent();

    /**
     * Returns whether the client is connected.
     * @return true if connected.
     */
    boolean isConnected();

    /**
     * Returns whether a connection is being set up.
     * @return true while connecting.
     */
    boolean isConnecting();

    /**
     * Returns whether the desktop is the display of this machine.
     * @return true for the local display.
     */
    boolean isLocalDisplay();

    /**
     * Returns whether the client runs in the console (CLI) mode, where errors are printed
     * instead of shown.
     * @return true in console mode.
     */
    boolean isConsoleMode();

    /**
     * Sets the console (CLI) mode.
     * @param consoleMode true for the console mode.
     */
    void setConsoleMode(boolean consoleMode);

    /**
     * Returns the last mouse event sent to the desktop.
     * @return the event, null if none.
     */
    MouseEvent getLastMouseEvent();

    /**
     * Connects to the desktop with the parameters set by {@link #setLoginParams(Map)}.
     * @return the thread serving the connection, or null if there is none.
     * @throws PasswordRequiredException if the server requires a password and none was given.
     * @throws Exception if the connection fails.
     */
    Thread connect() throws Exception, PasswordRequiredException;

    /**
     * Closes the connection.
     * @return the thread that served the connection, or null.
     * @throws IOException on an I/O error.
     */
    Thread close() throws IOException;

    /**
     * Returns whether the parameters set so far are enough to connect.
     * @return true if the client can connect.
     */
    boolean hasSufficientConnectInfo();

    /**
     * Sends a text to the clipboard of the desktop.
     * @param text the text.
     * @throws IOException on an I/O error.
     */
    void sendClientCutText(String text) throws IOException;

    /**
     * Returns the parameters the login dialog asks for. A parameter with the key "PASSWORD"
     * means the client takes a password.
     * @return the parameters.
     */
    List<Preference> getLoginParamsSpecification();

    /**
     * Sets the connection parameters. Keys: "URI" (the connect string), "PASSWORD", "USER"
     * and client specific ones.
     * @param params the parameters.
     * @throws IllegalArgumentException if a parameter is invalid.
     */
    void setLoginParams(Map<String, Object> params);

    /**
     * Returns the connect string, e.g. "rfb://host:5901".
     * @return the connect string.
     */
    String getConnectString();

    /**
     * Returns the connect string with the client specific parameters as a URI.
     * @return the URI, null if it can't be built.
     */
    URI getExtendedConnectString();

    /**
     * Returns whether the GUI must dispose of the client when it quits.
     * @return true if so.
     */
    boolean requiresGUIDisposal();

    /**
     * Adds a listener of the client messages.
     * @param listener the listener.
     */
    void addServerListener(RemoteDesktopServerListener listener);

    /**
     * Removes a listener of the client messages.
     * @param listener the listener.
     */
    void removeServerListener(RemoteDesktopServerListener listener);
}
