package com.draroren.robot.remoteclient.adb;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An Android device driven by the {@link AdbClient}: its connection, screen and input.
 */
interface AdbDevice {

    /**
     * Connects the device: waits for it to be attached and online.
     * @param adb the adb executable.
     * @param timeout the timeout in milliseconds.
     * @param serial the serial number or a regular expression matching it; "default" for the
     * first device found.
     * @throws IOException if the connection fails.
     * @throws TimeoutException if no matching device comes online in time.
     */
    void connect(File adb, Long timeout, String serial) throws IOException;

    /**
     * Sets the owner of the script context the device reads script variables from.
     * @param owner the owner.
     */
    void setContextOwner(ContextOwner owner);

    /**
     * Returns the name of the device for display, e.g. "Nexus 5, Android 6.0".
     * @return the name, null before a connection.
     */
    String getDisplayName();

    /**
     * Returns the mouse event sent last.
     * @return the event or null.
     */
    MouseEvent getLastMouseEvent();

    /**
     * Reads the screen of the device.
     * @param screenImage the image to draw into when its size fits, may be null.
     * @return the screen image (the given one or a new one), null while another update runs.
     * @throws IllegalStateException if the device is not connected.
     * @throws IOException if the device failed to deliver the screen.
     */
    BufferedImage updateImage(BufferedImage screenImage) throws IllegalStateException, IOException;

    /**
     * Stops the connection and the screen updates in progress.
     */
    void stop();

    /**
     * Releases the device.
     */
    void dispose();

    /**
     * Sends a key event.
     * @param evt the event.
     * @throws IOException if it could not be sent.
     */
    void sendKeyEvent(KeyEvent evt) throws IOException;

    /**
     * Sends a mouse event as a touch or button press.
     * @param evt the event.
     * @param sendModifiers whether the modifiers are to be sent.
     * @throws IOException if it could not be sent.
     */
    void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException;

    /**
     * Returns whether a text can be typed.
     * @param text the text.
     * @param err receives the reason when not, may be null.
     * @return true if it can.
     */
    boolean canType(String text, StringBuilder err);

    /**
     * Returns whether a key can be pressed.
     * @param key the key name or character.
     * @param err receives the reason when not, may be null.
     * @return true if it can.
     */
    boolean canPress(String key, StringBuilder err);

    /**
     * Returns the lock held while the screen is updated.
     * @return the lock.
     */
    ReentrantLock getScreenUpdateLock();

    /**
     * Returns the ddmlib device.
     * @return the device or null.
     */
    Object getIDevice();

    /**
     * Returns the chimpchat device.
     * @return the device or null.
     */
    Object getIChimpDevice();

    /**
     * Returns whether the device performs pinch and zoom.
     * @param reason receives the reason at index 0 when not, may be null.
     * @return true if it does.
     */
    boolean isServerSideZoomSupported(String[] reason);

    /**
     * Performs a pinch or zoom.
     * @param centerX the X coordinate of the centre.
     * @param centerY the Y coordinate of the centre.
     * @param startDistance the start distance.
     * @param endDistance the end distance.
     * @param durationMs the duration in milliseconds.
     * @param stepMs the step in milliseconds.
     * @throws IOException if it could not be sent.
     */
    void sendZoomEvent(int centerX, int centerY, int startDistance, int endDistance, int durationMs, int stepMs) throws IOException;

    /**
     * Fills in the default pinch and zoom centre and distances.
     * @param center the centre, changed in place.
     * @param distances the distances, changed in place.
     */
    void getDefaultParameters(Point center, int[] distances);

    /**
     * Checks the pinch and zoom distances.
     * @param center the centre.
     * @param distances the distances.
     * @param pinch true for a pinch, false for a zoom.
     * @throws IllegalArgumentException if they do not fit.
     */
    void checkDistances(Point center, int[] distances, boolean pinch) throws IllegalArgumentException;
}
