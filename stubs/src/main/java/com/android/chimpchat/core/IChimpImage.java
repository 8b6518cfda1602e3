/*
 * Stand-in for com.android.chimpchat.core.IChimpImage of the Android SDK "chimpchat" library,
 * which is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice); it is not the SDK's code.
 */
package com.android.chimpchat.core;

import java.awt.image.BufferedImage;

/**
 * A screenshot of a device.
 */
public interface IChimpImage {

    /**
     * Returns the screenshot as an image, in the device's own orientation.
     * @return the image.
     */
    BufferedImage getBufferedImage();
}
