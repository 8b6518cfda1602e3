package com.draroren.robot.util;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * A list of listeners of type T. A listener is held either directly or through a
 * {@link Reference}; a reference whose listener has been collected is dropped.
 * @param <T> the listener type.
 */
public class GenericListenerSupport<T> {

    /**
     * Holds listeners (T) and references to listeners (Reference&lt;T&gt;).
     */
    private final List<Object> listeners = new ArrayList<>();

    /**
     * Adds a listener. A listener already in the list is not added again.
     * @param listener the listener.
     */
    public synchronized void addListener(T listener) {
        // The check uses indexOf, which also looks through references, so a listener already held
        // through a reference is not added again directly. A null listener is ignored.
        if (listener != null && indexOf(listener) < 0) {
            listeners.add(listener);
        }
    }

    /**
     * Adds a listener held through a reference, for example a weak one, so that the list does not
     * keep the listener alive.
     * @param listener the reference to the listener.
     */
    public synchronized void addListener(Reference<T> listener) {
        if (listener != null) {
            // The referent is read once here; a reference that is already cleared is never stored.
            T l = listener.get();
            if (l != null && indexOf(l) < 0) {
                // The reference itself is stored, not its referent, so the list does not keep the
                // listener reachable.
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a listener, whether it was added directly or through a reference.
     * @param listener the listener.
     * @return the removed listener, or null if it was not in the list.
     */
    public synchronized T removeListener(T listener) {
        // Matching uses equals against each live referent, so one call removes the entry whether
        // it holds the listener directly or through a reference.
        int i = indexOf(listener);
        if (i >= 0) {
            listeners.remove(i);
            return listener;
        }
        return null;
    }

    /**
     * Delivers an event to every listener through the dispatcher. The listeners are those in the
     * list when the call starts.
     * @param dispatcher calls the listener method, see {@link GenericListener#genericEvent}.
     * @param event the event.
     * @param customObject an object passed on to the dispatcher.
     */
    public void fireEvent(GenericListener<T> dispatcher, EventObject event, Object customObject) {
        // The copy is taken under the lock, but the listeners are called outside it. A listener
        // may add or remove listeners while it is called; that changes only the next event.
        for (T l : getListeners()) {
            dispatcher.genericEvent(l, event, customObject);
        }
    }

    /**
     * Returns a copy of the live listeners and drops the collected ones.
     */
    @SuppressWarnings("unchecked")
    private synchronized List<T> getListeners() {
        List<T> l = new ArrayList<>(listeners.size());
        for (Iterator<Object> it = listeners.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Reference) {
                T t = ((Reference<T>) o).get();
                if (t == null) {
                    // Collected entries are dropped only here, while an event is fired. Until then
                    // indexOf passes over them because their referent is null.
                    it.remove();
                } else {
                    l.add(t);
                }
            } else {
                l.add((T) o);
            }
        }
        return l;
    }

    /**
     * Returns the index of the entry holding the listener, or -1.
     */
    private int indexOf(Object listener) {
        for (int i = 0; i < listeners.size(); i++) {
            Object o = listeners.get(i);
            if (o instanceof Reference) {
                o = ((Reference<?>) o).get();
            }
            // A cleared reference gives null and matches nothing, not even a null argument.
            if (o != null && o.equals(listener)) {
                return i;
            }
        }
        return -1;
    }
}
