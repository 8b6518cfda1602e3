/*
 * Stand-in for com.android.chimpchat.adb.AdbChimpDevice of the Android SDK "chimpchat" library,
 * which is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice and CustomChimp); it is not the SDK's code. Screenshots come from
 * ddmlib's IDevice.getScreenshot(), input goes through "input" shell commands (ChimpManager).
 */
package com.android.chimpchat.adb;

import com.android.chimpchat.ChimpManager;
import com.android.chimpchat.core.IChimpDevice;
import com.android.chimpchat.core.IChimpImage;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.RawImage;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A device reached through the ADB server.
 */
public class AdbChimpDevice implements IChimpDevice {

    private static final Logger LOG = Logger.getLogger(AdbChimpDevice.class.getCanonicalName());

    private final IDevice device;
    private final ChimpManager manager;

    /**
     * Creates the device; it is ready for use at once.
     * @param device the ddmlib device.
     */
    public AdbChimpDevice(IDevice device) {
        this.device = device;
        // Unlike the SDK's AdbChimpDevice, this starts no monkey process on the device, so
        // dispose() has none to stop.
        this.manager = new ChimpManager(device);
    }

    @Override
    public ChimpManager getManager() {
        return manager;
    }

    /**
     * Does nothing: every command is a shell command of its own, no connection stays open.
     */
    @Override
    public void dispose() {
    }

    /**
     * Reads the frame buffer of the device through ddmlib. A failure is logged and gives null.
     */
    @Override
    public IChimpImage takeSnapshot() {
        try {
            RawImage raw = device.getScreenshot();
            if (raw == null) {
                return null;
            }
            int w = raw.width, h = raw.height, step = raw.bpp >> 3;
            int[] px = new int[w * h];
            for (int i = 0, off = 0; i < px.length; i++, off += step) {
                px[i] = raw.getARGB(off);
            }
            final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            return () -> img;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Unable to take a snapshot of " + device.getSerialNumber(), ex);
            return null;
        }
    }
}
