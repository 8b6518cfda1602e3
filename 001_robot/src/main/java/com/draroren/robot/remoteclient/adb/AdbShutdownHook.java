package com.draroren.robot.remoteclient.adb;

import com.android.ddmlib.AndroidDebugBridge;

/**
 * Run when the program exits: stops the ADB library (its bridge to the ADB server and the
 * device monitor). The ADB server itself keeps running.
 */
class AdbShutdownHook implements Runnable {

    @Override
    public void run() {
        // Only the library's connections end here; the server process stays up.
        AndroidDebugBridge.terminate();
    }
}
