/*
 * Base for schedule elements that hold their owning Schedule only through a weak reference and
 * broadcast property changes to registered listeners. firePropertyChangeEvent hands a
 * PropertyChangeEvent to the listener support and passes this element as the GenericListener,
 * whose genericEvent delivers the event to a listener. setChanged forwards the dirty mark to the
 * owning schedule while it is still reachable. A stop flag is kept for callers to set and read.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.util.GenericListener;
import com.draroren.robot.util.GenericListenerSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.EventObject;

abstract class AbstractScheduleElement implements GenericListener<PropertyChangeListener> {
    private GenericListenerSupport<PropertyChangeListener> listeners = new GenericListenerSupport<>();
    private boolean stop = false;
    
    /**
     * Weak, so an element does not keep its schedule reachable; getSchedule returns null once the
     * schedule has been collected.
     */
    protected WeakReference<Schedule> schedule;
    
    AbstractScheduleElement(Schedule owner) {
        this.schedule = new WeakReference<Schedule>(owner);
    }
    
    Schedule getSchedule() {
        return schedule.get();
    }
    
    /**
     * Takes a reference, so the caller decides whether the listener is held weakly; AddTaskAction
     * registers the owning suite through a WeakReference.
     */
    void addPropertyChangeListener(Reference<PropertyChangeListener> l) {
        listeners.addListener(l);
    }
    
    void removePropertyChangeListener(PropertyChangeListener l) {
        listeners.removeListener(l);
    }
    
    void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
        listeners.fireEvent(this, new PropertyChangeEvent(this, propertyName, oldValue, newValue), null);
    }

    /**
     * Casts the event back to PropertyChangeEvent, which is what firePropertyChangeEvent supplies;
     * any throwable raised by the listener is caught and dropped here.
     */
    public void genericEvent(PropertyChangeListener listener, EventObject event, Object customObject) {
        try {
            listener.propertyChange((PropertyChangeEvent)event);
        } catch (Throwable t) {}
    }
    
    public void setChanged() {
        // Checks the field as well as its referent for null, so the call does nothing when no
        // schedule is reachable.
        Schedule schedule = this.schedule == null ? null : this.schedule.get();
        if (schedule != null)
            schedule.setChanged();
    }
    
    boolean isStop() {
        return this.stop;
    }
    
    void setStop(boolean stop) {
        this.stop = stop;
    }
}
