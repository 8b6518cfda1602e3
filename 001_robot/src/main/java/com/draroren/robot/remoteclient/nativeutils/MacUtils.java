package com.draroren.robot.remoteclient.nativeutils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

import java.util.Map;

/**
 * A dynamic adapter interface for the Mac libraries.
 *
 */
public interface MacUtils {

    /**
     * Quality levels passed to setVideoQuality; the stored configuration default is LOW.
     */
    public static final int VIDEO_QUALITY_LOW = 0;
    public static final int VIDEO_QUALITY_MEDIUM = 1;
    public static final int VIDEO_QUALITY_HIGH = 2;
    public static final String CFG_VIDEO_QUALITY = "ios.local.videoQuality";
    
    /**
     * Returns a map of different key properties for multiple media devices of any sort.
     * @return the map of devices mapped by their names
     */
    Map<String,Map<String,String>> getMediaDeviceNames();
    
    /**
     * Opens a session for the device with specific device ID or name.
     * @param listener the callback receiving the session data
     * @param deviceId the device ID or name
     * @return the session ID
     */
    long startQTSession(Callback listener, String deviceId);

    /**
     * Closes the session.
     * @param id the session ID
     */
    void killQTSession(long id);

    /**
     * Version string of the native layer.
     */
    public String getVersion();

    /**
     * Releases a native buffer that was handed to a session callback.
     */
    public void freeData(Pointer data);

    void setVerbose(boolean verbose);

    void enableIOSDevices(boolean enable);
    
    public void setVideoQuality(int quality);

    public void setFrameRate(int min, int max);

}
