package com.draroren.robot.remoteclient.capabilities;

import com.draroren.robot.remoteclient.nativeutils.NativeWindow;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A client whose desktop is the window of a local application (e.g. a screen mirror).
 */
public interface LocalAppCapable {

    /**
     * Returns the application window.
     * @return the window, null if none.
     */
    NativeWindow getTargetApplicationWindow();

    /**
     * Returns the insets cut off the window.
     * @return the insets, null if none.
     */
    Insets getInsets();

    /**
     * Sets the insets cut off the window.
     * @param insets the insets.
     * @param blend true to show the change.
     */
    void setInsets(Insets insets, boolean blend);

    /**
     * Makes sure the window lies on the screen and returns its area.
     * @return the area, null if unknown.
     */
    Rectangle checkAppPosition();

    /**
     * Returns whether the desktop can rotate.
     * @return true if so.
     */
    boolean canRotate();

    /**
     * Converts a desktop point to the rotated window.
     * @param p the point.
     * @return the converted point.
     */
    Point rotateIfNeeded(Point p);

    /**
     * Converts a point of the rotated window back to the desktop.
     * @param p the point.
     * @return the converted point.
     */
    Point unrotateIfNeeded(Point p);

    /**
     * Returns whether the mouse is driven through the local window.
     * @return true if so.
     */
    boolean isLocalMouseIO();

    /**
     * Returns whether the keyboard is driven through the local window.
     * @return true if so.
     */
    boolean isLocalKeyboardIO();

    /**
     * Returns whether an area of the desktop is shown on the local display.
     * @param r the area.
     * @return true if so.
     */
    boolean isLocalDisplay(Rectangle r);
}
