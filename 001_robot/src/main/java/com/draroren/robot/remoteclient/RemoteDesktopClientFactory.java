package com.draroren.robot.remoteclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates the desktop clients from connect strings such as "rfb://host:5901" and hands the
 * listeners registered here to every client it creates.
 * <p>Protocols: "rfb" (VNC, also used when the string has no protocol), "file" (a static image,
 * "file://" followed by the image path), "local" (the display of this machine), "adb" (Android)
 * and "apple" (iOS).</p>
 */
public class RemoteDesktopClientFactory {

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static RemoteDesktopClientFactory instance;

    /** Client class names by protocol code. */
    private final Map<String, String> clients = new LinkedHashMap<String, String>();

    /**
     * Guarded by its own monitor. That lock also covers registering new clients, so a client
     * created while a listener is added still gets it, from one loop or the other.
     */
    private final List<RemoteDesktopServerListener> listeners = new ArrayList<RemoteDesktopServerListener>();

    /** The clients created so far, held weakly. */
    private final Map<RemoteDesktopClient, Boolean> created =
        Collections.synchronizedMap(new WeakHashMap<RemoteDesktopClient, Boolean>());

    private RemoteDesktopClientFactory() {
        clients.put("RFB", "com.draroren.robot.remoteclient.rfb.RfbClientImpl");
        clients.put("FILE", "com.draroren.robot.remoteclient.staticimage.StaticImageClient");
        clients.put("LOCAL", "com.draroren.robot.remoteclient.local.LocalDisplayClient");
        clients.put("ADB", "com.draroren.robot.remoteclient.adb.AdbClient");
        clients.put("APPLE", "com.draroren.robot.remoteclient.apple.AppleDeviceClient");
    }

    /**
     * Returns the shared factory.
     * @return the factory.
     */
    public static synchronized RemoteDesktopClientFactory getInstance() {
        if (instance == null) {
            instance = new RemoteDesktopClientFactory();
        }
        return instance;
    }

    /**
     * Creates a new, not yet connected client for the protocol of a connect string. The
     * connection parameters (including the connect string itself, key "URI") are then set
     * through {@link RemoteDesktopClient#setLoginParams(Map)}.
     * @param uri the connect string, e.g. "rfb://127.0.0.1:5901".
     * @return the new client.
     * @throws IllegalArgumentException if the protocol is not supported.
     */
    public RemoteDesktopClient getClientForURI(String uri) {
        int i = uri == null ? -1 : uri.indexOf("://");
        String protocol = i > 0 ? uri.substring(0, i).toUpperCase() : "RFB";
        String name = clients.get(protocol);
        if (name == null) {
            throw new IllegalArgumentException("Unsupported connection protocol \"" + protocol.toLowerCase() + "\"!");
        }
        RemoteDesktopClient client;
        try {
            // Classes are loaded by name, so a client whose classes or libraries are missing fails
            // only when its protocol is asked for. Both reflective failures and LinkageError, such
            // as NoClassDefFoundError, become IllegalArgumentException with the cause kept.
            client = (RemoteDesktopClient) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IllegalArgumentException("The \"" + protocol.toLowerCase() + "\" connection is not available: " + ex, ex);
        }
        synchronized (listeners) {
            for (RemoteDesktopServerListener l : listeners) {
                client.addServerListener(l);
            }
            // Held weakly, so the factory never keeps a client alive once no one else refers to
            // it.
            created.put(client, Boolean.TRUE);
        }
        return client;
    }

    /**
     * Adds a listener to every client created by this factory, now and later.
     * @param listener the listener.
     */
    public void addRemoteDesktopServerListener(RemoteDesktopServerListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                // The key set is copied in one synchronized step. The loop then neither holds the
                // map lock while calling clients nor breaks when weak entries are cleared.
                for (RemoteDesktopClient c : new ArrayList<RemoteDesktopClient>(created.keySet())) {
                    c.addServerListener(listener);
                }
            }
        }
    }

    /**
     * Removes a listener from the factory and from the clients it created.
     * @param listener the listener.
     */
    public void removeRemoteDesktopServerListener(RemoteDesktopServerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            // The listener is removed from every created client even if it was never in the
            // factory list. This also drops it where it was added to a client directly.
            for (RemoteDesktopClient c : new ArrayList<RemoteDesktopClient>(created.keySet())) {
                c.removeServerListener(listener);
            }
        }
    }
}
