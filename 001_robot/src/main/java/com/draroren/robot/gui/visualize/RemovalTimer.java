package com.draroren.robot.gui.visualize;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.Timer;

/**
 * A timer that removes a visual object from the visualizer after a time.
 */
class RemovalTimer implements ActionListener {

    private final VisualObject object;
    /**
     * A weak reference, so a pending timer does not keep a closed visualizer alive.
     */
    private final WeakReference<DesktopVisualizer> owner;

    private RemovalTimer(VisualObject object, DesktopVisualizer owner) {
        this.object = object;
        this.owner = new WeakReference<DesktopVisualizer>(owner);
    }

    /**
     * Starts a timer removing a visual object.
     * @param object the object.
     * @param owner the visualizer painting it.
     * @param ms the time in milliseconds.
     * @return the started timer.
     */
    static Timer createAndStartTimer(VisualObject object, DesktopVisualizer owner, int ms) {
        // A negative time is clamped to 0, so the object is removed on the next timer event.
        Timer t = new Timer(Math.max(ms, 0), new RemovalTimer(object, owner));
        // One-shot: the object is removed once.
        t.setRepeats(false);
        t.start();
        return t;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DesktopVisualizer v = owner.get();
        // If the visualizer has been collected, there is nothing to remove.
        if (v != null) {
            v.removeVisualObject(object);
        }
    }
}
