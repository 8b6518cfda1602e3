/*
 * Stand-in for com.android.chimpchat.core.IChimpDevice of the Android SDK "chimpchat" library,
 * which is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice); it is not the SDK's code.
 */
package com.android.chimpchat.core;

import com.android.chimpchat.ChimpManager;

/**
 * A device driven over ADB: its input manager and its screenshots.
 */
public interface IChimpDevice {

    /**
     * Returns the manager that sends touches, keys and text to the device.
     * @return the manager.
     */
    ChimpManager getManager();

    /**
     * Releases what the device holds.
     */
    void dispose();

    /**
     * Takes a screenshot of the device.
     * @return the screenshot, or null when it failed.
     */
    IChimpImage takeSnapshot();
}
