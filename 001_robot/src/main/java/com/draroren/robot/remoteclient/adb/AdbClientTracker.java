package com.draroren.robot.remoteclient.adb;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ADB clients that use the ADB server, from the start of their connection until they
 * close.
 */
final class AdbClientTracker {

    /**
     * Guarded by the class monitor through the static synchronized methods. A client is held at
     * most once, as equals decides, so a single remove clears it.
     */
    private static final List<AdbClient> users = new ArrayList<AdbClient>();

    private AdbClientTracker() {
    }

    /**
     * Adds a client that starts using the ADB server.
     * @param client the client.
     */
    static synchronized void addADBUser(AdbClient client) {
        if (!users.contains(client)) {
            users.add(client);
        }
    }

    /**
     * Removes a client that no longer uses the ADB server; a client not added is ignored.
     * @param client the client.
     */
    static synchronized void removeADBUser(AdbClient client) {
        users.remove(client);
    }
}
