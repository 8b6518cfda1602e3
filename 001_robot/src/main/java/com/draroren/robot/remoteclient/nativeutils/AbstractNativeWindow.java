package com.draroren.robot.remoteclient.nativeutils;

import com.draroren.robot.util.FileLockFactory;
import com.draroren.robot.util.GenericListener;
import com.draroren.robot.util.GenericListenerSupport;

import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.EventObject;

import javax.swing.event.ChangeEvent;

/**
 * Base of the native windows: the listeners and the window lock. The lock is a file lock named
 * after {@link NativeWindow#BASE_WINDOW_LOCK_NAME} and the window ID, so it works across the
 * processes of the machine.
 */
public abstract class AbstractNativeWindow implements NativeWindow, GenericListener<NativeWindowListener> {

    private final GenericListenerSupport<NativeWindowListener> support = new GenericListenerSupport<NativeWindowListener>();
    private FileLock lock;
    /**
     * Compared by identity, not equals(). Only the very object that locked the window can lock it
     * again or release it.
     */
    private Object lockOwner;

    /**
     * Returns the listener support; subclasses fire the window events through it with this
     * window as the dispatcher.
     * @return the listener support.
     */
    protected GenericListenerSupport<NativeWindowListener> getSupport() {
        return support;
    }

    /**
     * Delivers a window event: a change event tells the listener that the window was disposed
     * of.
     */
    @Override
    public void genericEvent(NativeWindowListener listener, EventObject event, Object customObject) {
        // Only ChangeEvent instances are expected here. Any other event type fails with
        // ClassCastException.
        listener.windowDisposed((ChangeEvent) event);
    }

    @Override
    public void addNativeWindowListener(NativeWindowListener l) {
        support.addListener(l);
    }

    @Override
    public void removeNativeWindowListener(NativeWindowListener l) {
        support.removeListener(l);
    }

    private String getLockName() {
        return BASE_WINDOW_LOCK_NAME + getId();
    }

    /**
     * Locks the window for an owner. Locking it again for the same owner does nothing.
     * @throws IllegalStateException if another owner or another process holds the lock.
     */
    @Override
    public synchronized void lock(Object owner) {
        if (lock != null) {
            if (owner != lockOwner) {
                throw new IllegalStateException("The window " + getId() + " is locked by another owner.");
            }
            return;
        }
        // A wait of 0 tries once without waiting. null means another connection or process holds
        // the lock.
        FileLock l = FileLockFactory.getInstance().getLock(getLockName(), 0);
        if (l == null) {
            throw new IllegalStateException("The window " + getId() + " is locked by another connection.");
        }
        lock = l;
        lockOwner = owner;
    }

    /**
     * Releases the lock of an owner; does nothing if the window is not locked here.
     * @throws IllegalStateException if the owner is not the one that locked the window.
     */
    @Override
    public synchronized void release(Object owner) {
        if (lock == null) {
            return;
        }
        if (owner != lockOwner) {
            throw new IllegalStateException("The window " + getId() + " is locked by another owner.");
        }
        try {
            // The channel is closed as well. An I/O error is ignored, and the window is marked
            // unlocked anyway.
            lock.release();
            lock.channel().close();
        } catch (IOException ex) {
        }
        lock = null;
        lockOwner = null;
    }

    /**
     * Tries to take the window lock without waiting. The lock is free, and so the window not
     * locked by any connection, when a lock is returned; the caller releases it.
     * @return the lock, null if the window is locked (here or by another process).
     */
    @Override
    public FileLock getWindowLock() {
        // Independent of lock(): this takes a separate lock, records no owner and doesn't touch
        // the lock field.
        return FileLockFactory.getInstance().getLock(getLockName(), 0);
    }
}
