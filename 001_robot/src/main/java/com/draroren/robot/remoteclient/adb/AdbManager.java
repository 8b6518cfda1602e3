package com.draroren.robot.remoteclient.adb;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates and connects the devices of the ADB clients, and finds the adb executable.
 */
final class AdbManager {

    /** The adb executable of each device created by {@link #getDevice(File, AdbClient)}. */
    private static final Map<AdbDevice, File> adbFiles =
        Collections.synchronizedMap(new WeakHashMap<AdbDevice, File>());

    private AdbManager() {
    }

    /**
     * Creates a device for a client. The client becomes the owner of the script context the
     * device reads script variables from.
     * @param sdkPath the Android SDK folder (or the adb executable) given by the client, null
     * for the "adb.path" setting or, without one, the adb on the system path.
     * @param client the client.
     * @return the device, not yet connected.
     */
    static AdbDevice getDevice(File sdkPath, AdbClient client) {
        ChimpDevice d = new ChimpDevice();
        d.setContextOwner(client);
        // The executable is resolved now, so a later change of the "adb.path" setting does not
        // affect this device. The map holds the device weakly, so the entry goes once the device
        // is no longer referenced.
        adbFiles.put(d, getAdbExecutable(sdkPath));
        return d;
    }

    /**
     * Connects a device created by {@link #getDevice(File, AdbClient)}.
     * @param device the device.
     * @param timeout the timeout in milliseconds.
     * @param serial the serial number, a regular expression or "default".
     * @throws IOException if the connection fails.
     * @throws TimeoutException if no matching device comes online in time.
     */
    static void connectDevice(AdbDevice device, long timeout, String serial) throws IOException {
        // A device not created by getDevice finds no entry here and passes null as the executable.
        device.connect(adbFiles.get(device), timeout, serial);
    }

    /**
     * Returns whether the system path holds the adb executable, as the instructions for
     * Windows and Mac OS ask.
     * @return true if it does.
     */
    static boolean checkWinPath() {
        return findOnPath() != null;
    }

    /**
     * Returns the adb executable: "platform-tools/adb" of the SDK folder (or "adb" in it, or the
     * file itself). Without a folder, the "adb.path" setting is used and, without one, the adb
     * on the system path.
     * @param sdkPath the SDK folder, the executable or null.
     * @return the executable; it may not exist, which the ADB library then reports.
     */
    static File getAdbExecutable(File sdkPath) {
        String exe = Utils.isWindows() ? "adb.exe" : "adb";
        if (sdkPath == null) {
            String s = UserConfiguration.getInstance().getString("adb.path");
            // A blank or whitespace-only setting counts as unset and falls through to the system
            // path.
            if (s != null && !s.trim().isEmpty()) {
                sdkPath = new File(s.trim());
            }
        }
        if (sdkPath == null) {
            File f = findOnPath();
            // With nothing found, a bare relative name is returned, which File resolves against
            // the working directory.
            return f == null ? new File(exe) : f;
        }
        // An existing file is taken as the executable itself, whatever its name.
        if (sdkPath.isFile()) {
            return sdkPath;
        }
        File f = new File(sdkPath, exe);
        // E.g. "C:\sdk" gives "C:\sdk\adb.exe" if present, else "C:\sdk\platform-tools\adb.exe"
        // even if that is missing.
        return f.isFile() ? f : new File(new File(sdkPath, "platform-tools"), exe);
    }

    /** Returns the adb executable found on the system path, or null. */
    private static File findOnPath() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        String exe = Utils.isWindows() ? "adb.exe" : "adb";
        // The first match in PATH order wins.
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, exe);
            // Empty entries, as from a doubled separator, are skipped.
            if (!dir.isEmpty() && f.isFile()) {
                return f;
            }
        }
        return null;
    }
}
