package com.draroren.robot.gui;

import com.draroren.robot.remoteclient.RemoteDesktopClient;

import java.awt.event.WindowListener;

/** A window owning the {@code TopLayer} whose translucency can be switched on.
 */
interface TranslucentWindow {
    /**
     * Switches the owner to translucent mode; TopLayer calls it with true when it starts following
     * a new owner.
     */
    void setTranslucent(boolean b);
    /**
     * Sets the window title from the client whose target window is being moved.
     */
    void setTitle(RemoteDesktopClient c);
    void toFront();
    public boolean isVisible(); 
    public void setAlwaysOnTop(boolean b);
    public void addWindowListener(WindowListener l);
    public void removeWindowListener(WindowListener l);
    
}
