package com.draroren.robot.rap.schedule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of schedule elements. Property change listeners are held through references,
 * so a listener that is only weakly referenced does not stay reachable.
 */
abstract class AbstractScheduleElement {
    /**
     * Guarded by its own lock in both add and fire.
     */
    private final List<Reference<PropertyChangeListener>> listeners = new ArrayList<>();
    
    /**
     * Weak, so an element alone does not keep its schedule reachable.
     */
    protected WeakReference<Schedule> schedule;
    
    AbstractScheduleElement(Schedule owner) {
        // Only a weak reference is kept, so a schedule can be collected while its elements still
        // exist.
        this.schedule = new WeakReference<Schedule>(owner);
    }
    
    Schedule getSchedule() {
        // Returns null once the schedule has been collected.
        return schedule.get();
    }
    
    /**
     * The caller chooses the kind of reference; with a WeakReference the listener is dropped once
     * it is collected.
     */
    void addPropertyChangeListener(Reference<PropertyChangeListener> l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }
    
    void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        // Listeners are copied under the lock and called outside it, so a listener can add
        // listeners without a deadlock or a concurrent modification.
        List<PropertyChangeListener> l = new ArrayList<>();
        synchronized (listeners) {
            // References whose listener has been collected are dropped here.
            listeners.removeIf(r -> r.get() == null);
            for (Reference<PropertyChangeListener> r : listeners) {
                PropertyChangeListener pl = r.get();
                // A listener can still be collected between removeIf and get, hence the null
                // check.
                if (pl != null)
                    l.add(pl);
            }
        }
        for (PropertyChangeListener listener : l) {
            try {
                // An exception thrown by a listener is discarded and never reaches the code that
                // fired the event.
                listener.propertyChange(event);
            } catch (Throwable t) {}
        }
    }
    
    /**
     * Marks the owning schedule as changed. Does nothing if the schedule is no longer reachable.
     */
    public void setChanged() {
        // The field is protected and could be set to null by a subclass, so both it and its target
        // are checked.
        Schedule schedule = this.schedule == null ? null : this.schedule.get();
        if (schedule != null)
            schedule.setChanged();
    }
}
