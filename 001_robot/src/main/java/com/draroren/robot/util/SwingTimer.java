package com.draroren.robot.util;

import java.awt.event.ActionListener;

/**
 * A {@link Timer} that calls its listener on the event dispatch thread. It is a
 * {@link javax.swing.Timer}, which already has all the methods of the interface.
 */
public class SwingTimer extends javax.swing.Timer implements Timer {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a repeating timer.
     * @param delay the delay between the calls in milliseconds, also used as the initial delay.
     * @param listener the listener to call.
     */
    public SwingTimer(int delay, ActionListener listener) {
        // javax.swing.Timer uses the delay as the initial delay as well, and it repeats until
        // setRepeats(false) is called.
        super(delay, listener);
    }
}
