package com.draroren.robot;

import java.awt.Window;
import java.awt.event.WindowListener;

/**
 * This class' only functionality is to trigger application shutdown after
 * a specified delay. 
 */
class ScheduledShutdown extends Thread {
    
    /** 
     * The delay in milliseconds after which this class performs shutdown.
     */
    private final long timeout;
    
    /**
     * Creates a new instance of ScheduledShutdown and triggers shutdown in 
     * the specified number of milliseconds.
     * @param timeout The delay in milliseconds.
     */
    static void scheduleShutDown(final long timeout) {
        new ScheduledShutdown(timeout).start();
    }
    
    /**
     * Creates a new instance of ScheduledShutdown and triggers shutdown in the
     * specified number of milliseconds.
     * @param timeout The delay in milliseconds.
     */
    private ScheduledShutdown(final long timeout) {
        this.timeout = timeout;
        setDaemon(true);
    }
    
    /**
     * The main method of this thread.
     */
    public void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ex) {
            return;
        }
        
        StringBuilder s = new StringBuilder("Triggering scheduled shut down after " + timeout + " ms.\n  Existing windows: ");
        // Give the visible main frame a chance to close gracefully before exiting
        Window[] ws = Window.getWindows();
        if (ws != null && ws.length > 0) {
            for (Window w:ws) {
                s.append(w.getClass().getSimpleName()).append(", ");
            }
            System.out.println(s);
            
            for (Window w:ws) {
                if (w.getClass().getName().equals("com.draroren.robot.gui.MainFrame") && w.isVisible()) {
                    try {
                        ((WindowListener)w).windowClosing(null);
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                    break;
                }
            }
        } else {
            s.append("none");
            System.out.println(s);
        }
        System.exit(0);
    }
    
}
