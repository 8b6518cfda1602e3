package com.draroren.robot.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link ArrayList} that tells its property change listeners whenever its content changes.
 * The event has the property name "content" and the list as the new value. Listeners are called
 * on the thread that changed the list.
 * @param <E> the element type.
 */
public class ListenerArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the listeners are not serialized with the elements.
     */
    private final transient PropertyChangeSupport support = new PropertyChangeSupport(this);

    /**
     * Adds a listener that is called whenever the content of the list changes.
     * @param listener the listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    private void fireChanged() {
        // The old value is null, so PropertyChangeSupport always fires; it skips an event only
        // when the old and new values are equal and not null.
        support.firePropertyChange(new PropertyChangeEvent(this, "content", null, this));
    }

    @Override
    public boolean add(E e) {
        // ArrayList.add always returns true, so every add fires.
        boolean b = super.add(e);
        fireChanged();
        return b;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        fireChanged();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean b = super.addAll(c);
        // Only a change fires, so adding an empty collection sends no event.
        if (b) {
            fireChanged();
        }
        return b;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean b = super.addAll(index, c);
        if (b) {
            fireChanged();
        }
        return b;
    }

    @Override
    public E set(int index, E element) {
        E old = super.set(index, element);
        // Set fires even when the new element equals the old one.
        fireChanged();
        return old;
    }

    @Override
    public E remove(int index) {
        E old = super.remove(index);
        fireChanged();
        return old;
    }

    @Override
    public boolean remove(Object o) {
        boolean b = super.remove(o);
        if (b) {
            fireChanged();
        }
        return b;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean b = super.removeAll(c);
        if (b) {
            fireChanged();
        }
        return b;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean b = super.retainAll(c);
        if (b) {
            fireChanged();
        }
        return b;
    }

    @Override
    public void clear() {
        // Read before clearing, so clearing an empty list sends no event.
        boolean changed = !isEmpty();
        super.clear();
        if (changed) {
            fireChanged();
        }
    }
}
