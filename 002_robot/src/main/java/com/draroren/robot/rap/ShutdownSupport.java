/*
 * When run, closes the agent window on the Swing event thread, uninstalls the tray support and
 * then stops the client's polling, waiting about one second at most for the Swing part.
 */
package com.draroren.robot.rap;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

class ShutdownSupport extends Thread {

    private static final ShutdownSupport instance= new ShutdownSupport();
    
    /** Creates a new instance of ShutdownSupport */
    private ShutdownSupport() {
    }

    static ShutdownSupport getInstance() {
        return instance;
    }
    
    /**
     * Returns the first ownerless JFrame whose content pane is an AgentPanel, or null when there
     * is none.
     */
    JFrame getGUI()  {
        Window[] ws= Window.getWindows();
        if (ws != null && ws.length > 0) {
            for (Window w: ws) {
                if (w.getOwner() == null && w instanceof JFrame && ((JFrame)w).getContentPane() instanceof AgentPanel) {
                    return (JFrame)w;
                } 
            }
        }
        return null;
    }
    
    boolean isGUIOn()  {
        JFrame gui= getGUI();
        return gui != null && gui.isVisible();
    }
    
    void closeGUI()  {
        // A one-element array lets the Runnable flag completion; it is set in finally, so a
        // failure in the Swing work also ends the wait.
        final boolean[] done= new boolean[1];
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    Window w= getGUI();
                    if (w != null) w.dispose();
                    SystemTraySupport.getInstance().uninstall();
                } finally {
                    done[0]= true;
                }
            }
        });
        
        // Polls the flag in very short sleeps until it is set or the timeout passes; an interrupt
        // ends the wait early.
        long TIMEOUT_MS= 1000;
        long maxTime= System.currentTimeMillis() + TIMEOUT_MS;
        while (!done[0] && System.currentTimeMillis() < maxTime) {
            try {
                Thread.sleep(0L, 100);
            } catch (InterruptedException ex) {
                return;
            }
        }
        
        // A timeout is logged only in debug mode.
        if (!done[0] && RAP3Client.isDebug()) {
            Tools.log("The AWT part of the unexpected shut down failed to complete within the timeout of " + TIMEOUT_MS + " ms!");
        }
    }
    
    void closeConnection()  {
        RAP3Client c= RAP3Client.getInstance();
        if (c.isRunning()) c.stopPolling();
    }

    /**
     * The GUI is closed before the connection is stopped.
     */
    public void run() {
        closeGUI();
        closeConnection();
    }
    
}
