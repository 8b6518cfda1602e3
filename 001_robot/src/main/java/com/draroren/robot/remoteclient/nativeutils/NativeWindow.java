package com.draroren.robot.remoteclient.nativeutils;

import java.awt.Rectangle;
import java.nio.channels.FileLock;

/**
 * An abstraction for an unspecified native window, including its title, position,
 * dimensions and other properties.
 *
 */
public interface NativeWindow {
    
    /**
     * Base name for the lock associated with a locked window.
     */
    public static final String BASE_WINDOW_LOCK_NAME = "tprmirrlck16fad239ba821ffa0";

    /**
     * Returns an ID object of the component, typically an {@code Integer} or {@code Long}
     * representing the handle of the window.
     * @return the window ID
     */
    Object getId();

    /**
     * Returns an ID of the related process for this window, if available.
     * @return the process ID
     */
    Object getProcessID();

    /**
     * Returns the title of the window.
     * @return the text on the title bar or an empty string if no title is set
     */
    String getTitle();

    /**
     * Returns a rectangle representing the position and dimensions of the window.
     * @param outClientRect a rectangle instance that can be optionally be filled with the
     * dimensions of the client area of the window (its content without title bar, border
     * borders, menu etc.). If null is provided, no client area info will be delivered.
     * @return the rectangle representing its position and dimensions, equals to {@link #getRect() }
     */
    Rectangle getRect(Rectangle outClientRect);

    /**
     * Returns the rectangle for the extended bounds of the component.
     * @return the extended bounds or an empty rectangle if the component is not visible anymore.
     */
    Rectangle getRect();

    /**
     * Moves the component to the position [x,y].
     * @param x the new x coordinate
     * @param y the new y coordinate
     * @return true of the operation was successful, false otherwise
     */
    boolean move(int x, int y);

    /**
     * Moves the component so that its new bounds equal to [x,y,w,h].
     * @param x the new x coordinate
     * @param y the new y coordinate
     * @param w the width of the window after the move, ignored if needed on a particular platform
     * @param h the height of the window after the move, ignored if needed on a particular platform
     * @return true of the operation was successful, false otherwise
     */
    boolean move(int x, int y, int w, int h);

    /**
     * Tries to compute and restore the window position so the it is placed just below
     * the window identified by the given ID.
     * @param handle the ID of the window to place the current window right behind
     * @return true if the operation was successful, false otherwise.
     */
    boolean bringToBack(Object handle);

    /**
     * Tries to bring the window to front.
     * @return true if the operation was successful, false otherwise.
     */
    boolean bringToFront();
    
    /**
     * Returns the rectangle for the client area of the component - the bounds without
     * the title bar, menu bar, borders etc.
     * @return the client area of the component
     */
    Rectangle getClientRect();
    
    /**
     * Returns the visibility of the window or component.
     * @return true if the window is visible, false otherwise
     */
    boolean isVisible();

    /**
     * Adds a listener for various events.
     * @param l the listener
     */
    void addNativeWindowListener(NativeWindowListener l);

    /**
     * Removes a listener for various events.
     * @param l the listener
     */
    void removeNativeWindowListener(NativeWindowListener l);

    /**
     * Locks the window so that no other window is in the foreground while this window
     * is kept active. The point is to keep an area of interest on the screen
     * so that the area of interest remains on the screen at the given position.
     * <p><b>Note:</b> An exception is thrown if the window is already locked
     * and the owner is different than the object used to lock it before.
     * @param owner an arbitrary object that is used as an owner of the lock.
     */
    void lock(Object owner);

    /**
     * Releases the lock so that other windows can be brought to front.
     * If the window is not locked, this method does nothing. If the given
     * object is not the owner who locked the window, an exception is thrown.
     * @param owner an arbitrary object that is used as an owner of the lock.
     */
    void release(Object owner);
    
    /**
     * If the window is locked, the implementation should return the file lock, 
     * null otherwise.
     * @return the file lock or null
     */
    FileLock getWindowLock();
    
    /**
     * Tries to activate the window and set it as a top most window.
     */
    void setTopMost();
    
    /**
     * Tries to close the related window.
     */
    void close();

    /**
     * Tries to resize the window. If some of the dimensions are not set (null values), 
     * the method tries to keep it the same.
     * 
     * @param w the width or null if the value should be kept
     * @param h the height or null if the value should be kept
     */
    void setSize(Integer w, Integer h);
}
