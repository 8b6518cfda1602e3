package com.draroren.robot.util;

import java.util.EventObject;

/**
 * Delivers an event to a listener of type T. The object that fires the events through
 * {@link GenericListenerSupport} implements it and calls the right method of the listener.
 * @param <T> the listener type.
 */
public interface GenericListener<T> {

    /**
     * Delivers the event to one listener.
     * @param listener the listener.
     * @param event the event.
     * @param customObject the custom object passed to
     * {@link GenericListenerSupport#fireEvent(GenericListener, EventObject, Object)}.
     */
    void genericEvent(T listener, EventObject event, Object customObject);
}
