package com.draroren.robot.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list of {@link ChangeListener}s and a method that notifies them.
 */
public class ChangeListenerSupport {

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener.
     * @param listener the listener.
     */
    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Notifies every listener of the event, in the order they were added.
     * @param event the event.
     */
    public void fireStateChanged(ChangeEvent event) {
        for (ChangeListener l : listeners) {
            l.stateChanged(event);
        }
    }
}
