package com.draroren.robot.rap;

import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.rap.components.Stoppable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * An abstract daemon thread that reports its progress to a property change
 * listener. It may also be triggered as an action listener (for example by a
 * Swing Timer), in which case the {@link Thread#run() } method is invoked.
 */
abstract class AbstractGUIThread extends Thread implements ActionListener, Stoppable, Measurable {
    
    protected boolean stop;
    protected float progress = 0.0f;
    private WeakReference<PropertyChangeListener> listener;
    
    public AbstractGUIThread() {
        // Daemon status lets the JVM exit while this thread is still running.
        setDaemon(true);
    }
    public abstract void run();

    public static final String PROPERTY_TASK_STARTED = "taskStarted";
    public static final String PROPERTY_TASK_FINISHED = "taskFinished";
    public static final String PROPERTY_TASK_STOPPED="taskStopped";
    public static final String PROPERTY_TASK_FAILED = "taskFailed";
    
    /**
     * Returns a reference to object listening to actions in this thread or null
     * if no listener is assigned.
     */
    public PropertyChangeListener getListener() {
        // The listener is held weakly, so a listener that nothing else references may be collected
        // and events are then silently dropped; the field is copied to a local so a concurrent
        // setListener cannot swap it between the null check and get().
        WeakReference<PropertyChangeListener> l = listener;
        return l==null ? null : l.get();
    }
    
    /**
     * Sets the listener. Use the property constants to get the related events.
     * @param listener the object that wants to get notifications about progress
     * of this thread.
     */
    public void setListener(PropertyChangeListener listener) {
        // Passing null detaches the listener; otherwise only a weak reference is kept.
        this.listener = listener==null ? null : new WeakReference(listener);
    }
    
    /**
     * Fires event of a particular type to the given listener. Does nothing
     * if the listener equals to null;
     * @param event the event type, use the PROPERTY_* constants to get the
     * correct preset.
     * @param oldValue the original value
     * @param newValue the new value;
     */
    protected void fire(String event, Object oldValue, Object newValue) {
        PropertyChangeListener l = getListener();
        if (l!=null) {
            l.propertyChange(new PropertyChangeEvent(this, event, oldValue, newValue));
        }
    }

    /**
     * Fires the started event to the listener. Same as
     * fire(AbstractGUIThread.PROPERTY_TASK_STARTED, null, this).
     */
    protected  void fireStart() {
        fire(PROPERTY_TASK_STARTED, null, this);
    }
    
    /**
     * Fires the finished event to the listener. Same as
     * fire(AbstractGUIThread.PROPERTY_TASK_FINISHED, null, this).
     */
    protected  void fireFinish() {
        fire(PROPERTY_TASK_FINISHED, null, this);
    }

    /**
     * Fires the failed delivery event to the listener. Same as
     * fire(PROPERTY_TASK_FAILED, null, t) if t is not null otherwise
     * this.
     * @param t exception that caused this event or null
     */
    protected  void fireFailure(Throwable t) {
        if (RAP3Client.isDebug() && t!=null) {
            Tools.log(t.getClass().getName());
            t.printStackTrace();
        }
        // Listeners receive the throwable as the new value when one is given, otherwise this
        // thread, so they must check the type.
        fire(PROPERTY_TASK_FAILED, null, t==null ? this : t);
    }

    
    /**
     * Tells this thread to stop.
     */
    @Override
    public void setStop() {
        // The stopped event is fired at most once; repeated calls only keep the flag set.
        if (!stop) {
            fire(PROPERTY_TASK_STOPPED, null, this);
        }
        stop = true;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs the task on the calling thread, which for a Swing Timer is the event dispatch
        // thread, not as a separate thread.
        run();
    }
    
    public boolean isStopped() {
        return stop;
    }
    
    public float getProgress() {
        return progress;
    }
}
