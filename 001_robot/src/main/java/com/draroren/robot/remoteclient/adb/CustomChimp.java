package com.draroren.robot.remoteclient.adb;

import com.android.chimpchat.adb.AdbChimpDevice;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;

import java.io.IOException;

/**
 * The chimp device of a connection: it is checked by {@link #connect()} before use, so that a
 * device that is gone is reported at once.
 */
class CustomChimp extends AdbChimpDevice {

    private final IDevice device;

    /**
     * Creates the chimp device.
     * @param device the ddmlib device.
     */
    CustomChimp(IDevice device) {
        super(device);
        // The same ddmlib device is kept for the checks in connect().
        this.device = device;
    }

    /**
     * Checks that the device is online and runs shell commands.
     * @throws Exception if it is not online or the shell does not answer.
     */
    void connect() throws Exception {
        // Any state other than online fails at once, naming the state, before a shell command is
        // tried.
        if (!device.isOnline()) {
            throw new IOException("The device " + device.getSerialNumber() + " is " + device.getState() + ".");
        }
        CollectingOutputReceiver r = new CollectingOutputReceiver();
        device.executeShellCommand("echo connected", r);
        // Matching by contains tolerates a trailing newline or other text around the echo; empty
        // output fails.
        if (!r.getOutput().contains("connected")) {
            throw new IOException("The shell of the device " + device.getSerialNumber() + " does not answer.");
        }
    }
}
