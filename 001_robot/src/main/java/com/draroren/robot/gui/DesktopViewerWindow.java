package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A window containing the DesktopViewer component.
 *
 */
class DesktopViewerWindow extends JFrame implements WindowListener, Runnable, TranslucentWindow, MouseListener {

    // The desktop viewer contained in the window
    private DesktopViewer desktop;
    
    private static final String CFG_LAST_POSITION = "viewer.detachLocation";
    
    /** 
     * Indicates (to be used within in the EDT thread only!) whether the window has been initialized.
     * We have to be able to decide whether the window is already visible or if it is shown for the
     * first time. */
    private boolean initialized = false;
    
    /** The original background color of the window that will be restored when the window
     * is made opaque again. setTranslucent() call will replace it by a transparent 
     * background. */
    private Color origBG;
    
    // When true, the mirror widow fix will be applied.
    private static boolean mirrorFix = true;
    
    /**
     * Creates a new DesktopViewerWindow which will use the passed DesktopViewer as a content.
     * This constructor doesn't change the DesktopViewer state in any way, it just attaches itself 
     * to the DesktopViewer (as its parent window). If desired, the window needs to be initialized 
     * explicitly after contruction and the DesktopViewer's detached state must be handled separately.
     * @param desktop the DesktopViewer which will be used as a content pane of the detached window. 
     * The DesktopViewer must be still valid - this argument is not checked against null.
     */
    public DesktopViewerWindow(DesktopViewer desktop) {
        // Construct the frame (doesn't have a component so far)
        this.desktop = desktop;
        // Closing goes through windowClosing, then dispose, so the position is saved and the
        // viewer is reattached.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        origBG = getBackground(); 
        
        // Set the icons
        try {
            setIconImages(Utils.getRobotIcons());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    /**
     * Provides translucent behavior of this window. 
     */
    public void setTranslucent(final boolean transparent) {
        Runnable r = new Runnable() {
            public void run() {
                // Make the background fully transparent and keep the window on top
                if (transparent) {
                    try {
                        setBackground(new Color(origBG.getRed(), origBG.getGreen(), origBG.getBlue(), 0));
                    } catch (IllegalComponentStateException ice) {
                        // The frame refused the transparent background
                        ice.printStackTrace();
                        // On failure, origBG and the always-on-top state are left unchanged.
                        return;
                    }
                    // Alpha 254 rather than 255 is stored for the later restore, so the opaque
                    // background set when translucency is turned off still has an alpha below 255.
                    origBG = new Color(origBG.getRed(), origBG.getGreen(), origBG.getBlue(), 254);
                    setAlwaysOnTop(true);
                } else {
                    setBackground(origBG);
                    setAlwaysOnTop(false);
                }
            }
        };
        // All changes to Swing state are made on the event dispatch thread, and run immediately
        // when already on it.
        if (EventQueue.isDispatchThread())
            r.run();
        else
            EventQueue.invokeLater(r);
    }
    
    public void setVisible(boolean visible) {
        if (visible) {
            // The window is being made visible. If the main window is not visible, show this
            // one after the main window becomes visible itself. It is done in order to initialize
            // all the stuff properly.
            MainFrame mf = MainFrame.getInstance();
            // While the main frame is hidden, the window registers as its listener and returns
            // without showing itself. windowOpened later queues run(), which calls
            // setVisible(true) again.
            if (!mf.isVisible()) {
                // The main frame is not visible yet
                mf.addWindowListener(this);
                return;
            } else {
                // Content, listeners, size and position are set up only on the first real show;
                // later calls go straight to super.setVisible.
                if (!initialized) {
                    initialized = true;
                    // This is our initial call and we need to handle some specific tasks.
                    JScrollPane scroll  = RightView.createScrollPane(desktop);
                    setContentPane(scroll);
                    if (mirrorFix) {
                        addMouseListener(this);
                        scroll.addMouseListener(this);
                    }
                    pack();
                    // Get the config value
                    boolean done = false;
                    List<? extends Number> location = UserConfiguration.getInstance().getListOfNumbers(CFG_LAST_POSITION);
                    if (location != null && location.size() == 2) {
                        int x = location.get(0).intValue();
                        int y = location.get(1).intValue();
                        // Get the maximum window bounds at point X,Y
                        Rectangle r = Utils.getMaximumWindowSizeAt(x, y);
                        if (r != null) {
                            // Verify that the window will fit to the selected area
                            Dimension size = getSize();
                            // The window is not resized here; only the local size is reduced, so
                            // the clamping below still puts a window that is too large at the
                            // area's top-left.
                            if (size.width > r.getWidth() || size.height > r.getHeight()) {
                                // Need to shrink the window before moving it
                                size.width = Math.min(size.width, r.width);
                                size.height = Math.min(size.height, r.height);
                            }
                            // Align x,y to match the destination display
                            x = Math.max(r.x, Math.min(x, (r.x+r.width-size.width)));
                            y = Math.max(r.y, Math.min(y, (r.y+r.height-size.height)));
                            setLocation(x, y); 
                            done = true;
                        }
                    } 
                    
                    setTitle(desktop.getClient());
                    if (!done)
                        Utils.centerOnScreen(this);
                }
            }
        }
    
        super.setVisible(visible);
    }
    
    /**
     * Brings the window to the front and gives the focus to the top layer of the desktop viewer.
     * @param delay if greater than zero, the top layer will be brought to the front once more
     * after the delay specified in milliseconds.
     */
    private void reposition(final long delay) {
        // The layer is captured once here, so the delayed call refocuses the same layer even if
        // the viewer changes meanwhile.
        final TopLayer layer = desktop == null ? null : desktop.getTopLayer();
        if (layer != null) {
            toFront();
            final Runnable r = new Runnable() {
               public void run() {
                  if (layer != null) {
                      if (layer.isDebug())
                          System.out.println(DesktopViewerWindow.this.getClass().getSimpleName()+".reposition()");
                      layer.requestFocus();
                      layer.toFront();
                  }
               } 
            };
            SwingUtilities.invokeLater(r);
            // Delay
            if (delay > 0)
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(delay);
                            if (layer.isDebug())
                                System.out.println(DesktopViewerWindow.this.getClass().getSimpleName()+".reposition() delayed by "+delay+"ms");
                            SwingUtilities.invokeLater(r);
                        } catch (InterruptedException ex) {
                            // Sleep disturbed
                        }
                    }
                }.start();
        }
    }
    
            
    private void restore() {
        final TopLayer layer = desktop == null ? null : desktop.getTopLayer();
        if (layer != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (desktop.getTopLayer().isDebug())
                        System.out.println(DesktopViewerWindow.this.getClass().getSimpleName()+".restore()");
                    desktop.restoreTopLayer();
                }
            });
        }
        
        if (mirrorFix) {
        }
    }
    
    public void windowOpened(WindowEvent e) {       // Window has been opened
        // This listener is also registered on the main frame, so the event source tells the two
        // cases apart.
        if (equals(e.getSource())) {
            // The opened window is the desktop viewer window we are part of, handle as usual
            desktop.firePropertyChange("desktopDetached", false, true);
            restore();
        } else if (e.getSource().equals(MainFrame.getInstance())) {
            // The main window has become visible, discard the listener and init this window
            MainFrame.getInstance().removeWindowListener(this);
            SwingUtilities.invokeLater(this);
        }
    }
    
    /**
    * Disposes the widow and restores the tab on top of the right view.
    * The Desktop viewer stays connected.
    */
    public void dispose() {
        // Remember the location
        if (isShowing()) {
            Point p = getLocationOnScreen();
            // Saved as "x;y", which the next initial show reads back as a list of two numbers.
            UserConfiguration.getInstance().setString(CFG_LAST_POSITION, 
                Integer.toString(p.x)+";"+Integer.toString(p.y));
        }
            
        // Take out the desktop from the frame in order to be able to insert it back to the container
        getContentPane().removeAll();
        super.dispose();
        if (desktop.isDetached() && desktop.getClient().isConnected())
            desktop.setDetached(false, true);
        desktop.firePropertyChange("desktopDetached", true, false);
    }
    
	//------------------------------ WindowListener implementation -------------------------

    public void windowClosing(WindowEvent e) {      // Window is being closing (it will close if not vetoed)
        if (equals(e.getSource()))
            dispose();
    }
    
    
	public void windowClosed(WindowEvent e) {       // Window has been closed
    }
    
    
	public void windowIconified(WindowEvent e) {    // Window has been iconified
    }
    
    
	public void windowDeiconified(WindowEvent e) {  // Window has been deiconified
    }
    
    
	public void windowActivated(WindowEvent e) {    // Window has been activated
    }
    
    
	public void windowDeactivated(WindowEvent e) {  // Window has been deactivated
    }

      
    //------------------------------ Runnable implementation --------------------------
 
    /**
     * This method runs the frame within the EDT when the frame is constructed, but the application
     * doesn't call setVisible(true).
     */
    public void run() {
        // Run setVisible
        setVisible(true);
    }
    
     /**
      * Sets a new window title containing the connect string and desktop size of the client. 
      * @param client the RemoteDesktopClient to fetch the URL. 
      */
    public void setTitle(RemoteDesktopClient client) {
        // Window name (1st argument)
        String ver = "Desktop View";
        if (client != null && client.isConnected()) {
            // There is a permanent Remote Desktop connection. Use connected title pattern
            int w = client.getDesktopWidth();
            int h = client.getDesktopHeight(); 
            String url = client.getConnectString();
            // Lowercase the scheme part (before the ://)
            if (url != null) {
                int index = url.indexOf("://");
                // Only the scheme part before :// is lowercased, and only when it is non-empty.
                if (index > 0)
                    url = url.substring(0, index).toLowerCase()+url.substring(index);                    
            }
            String pattern = ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.connectedWindowTitle");
            Object[] params = new Object[] {
                    ver,                        // 0: ver
                    (url != null ? url : ""),   // 1: url
                    w > 0 ? String.valueOf(w) : "?",   // 2: w
                    h > 0 ? String.valueOf(h) : "?",           // 3: h
                    ""};  // 4: conn
            
            // Fill-in
            setTitle(MessageFormat.format(
                pattern, params
                ));
        } else {
            // No active Remote Desktop connection. Display the initial title.
            String pattern = ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.initialWindowTitle");
            setTitle(MessageFormat.format(pattern, 
                ver,                                   // 0: ver
                "" // 1: url
                  ));
        }
    }
     
     //--------------------- implementation of the mouse listener methods --------------------
     
     /**
      * See javadoc for reposition().
      */
    public void mouseClicked(MouseEvent e) {
    }
    
    /**
     * See javadoc for reposition().
     */
    public void mousePressed(MouseEvent e) {
    }
    
    /**
     * See javadoc for reposition().
     */
    public void mouseReleased(MouseEvent e) {
    }
    
    /**
     * See javadoc for reposition().
     */
    public void mouseEntered(MouseEvent e) {
        if (isVisible() && desktop != null) {
            reposition(0);
        }
    }
    
    /**
     * See javadoc for reposition().
     */
    public void mouseExited(MouseEvent e) {
    }

}
