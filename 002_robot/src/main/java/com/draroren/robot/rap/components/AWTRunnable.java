package com.draroren.robot.rap.components;

import com.draroren.robot.rap.Tools;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.Icon;
import javax.swing.JFrame;

/**
 * An universal AWT-safe invoker. When the maximum allowed
 * delay set via {@link #setMaxAWTDelayMs(int)} is exceeded it displays a {@link ProgressDialog}
 */
class AWTRunnable implements Runnable, Measurable, DescriptionProvider {
    
    /**
     * Held weakly so a pending task does not keep the listener alive; once it is collected, PHASE
     * 2 calls nothing.
     */
    private final WeakReference<ActionListener> actionListener;
    private int maxAWTDelayMs = 50;
    /**
     * Marks that the background thread was started; a second run on the event thread then executes
     * the listener directly.
     */
    private boolean stageTwo = false;
    private float progress = -1;
    private final String description;
    private final String actionCommand;
    private boolean stayOnTop = true;
    private String stopButtonText;
    private Icon stopButtonIcon;
    
    public AWTRunnable(ActionListener actionListener, String actionCommand, String description, String stopButtonText, Icon stopButtonIcon) {
        this.actionListener = new WeakReference<>(actionListener);
        this.description = description;
        this.actionCommand = actionCommand;
        this.stopButtonText = stopButtonText;
        this.stopButtonIcon = stopButtonIcon;
    }
    
    /**
     * Executes the custom runnable in a second thread.
     * <br>PHASE 1: This is the first call from a Swing thread. Postpones the run
     * in a second thread in background and waits for up to {@link #maxAWTDelayMs}
     * milliseconds. When the background thread is too slow a {@link ProgressDialog}
     * is displayed.
     * <br>PHASE 2: This is either the second call from a Swing thread or a call
     * from a non-Swing thread. Invokes the delegate method.
     */
    public void run() {
        if (!stageTwo && EventQueue.isDispatchThread()) {
            // PHASE 1 -> PHASE 2
            stageTwo = true;
            // Re-running this same instance on a new thread; stageTwo is already true there, so
            // that call takes the PHASE 2 branch and invokes the listener.
            Thread t = new Thread(this);
            t.start();
            
            // With a delay of 0 or less the join is skipped, so the dialog appears whenever the
            // background thread has not finished by the isAlive check.
            if (maxAWTDelayMs > 0) {
                try {
                    t.join(maxAWTDelayMs);
                } catch (InterruptedException ex) {
                    // Join cancelled, do nothing, ignore, skip
                    return;
                }
            }
            
            // The dialog is shown only if the task outlived the wait; a task that finishes within
            // the delay, e.g. 30 ms against the default 50, shows no dialog.
            if (t.isAlive()) {
                ActionListener l = actionListener == null ? null : actionListener.get();
                Window owner = getTopmostWindow();
                ProgressDialog dlg = new ProgressDialog(owner, Tools.getInstance().getString("awtRunnable.windowTitle"), description);
                // A listener that is itself Measurable reports real progress; otherwise this
                // runnable reports only -1 or 1, which the panel can use to detect completion.
                dlg.setMeasurable(l instanceof Measurable ? (Measurable)l : this);
                if (stopButtonText != null) {
                    dlg.setStopButtonText(stopButtonText);
                }
                if (stopButtonIcon != null) {
                    dlg.setStopButtonIcon(stopButtonIcon);
                }
                // Raising the owner is skipped for JFrames and for windows excluded from
                // application modality.
                if (stayOnTop && owner != null && !(owner instanceof JFrame) && !owner.getModalExclusionType().equals(Dialog.ModalExclusionType.APPLICATION_EXCLUDE))
                    owner.setAlwaysOnTop(true);
                // The dialog is application modal, so this call blocks the event thread until the
                // dialog is disposed on finish or stop.
                dlg.setVisible(true);
            }
        } else {
            // PHASE 2
            try {
                ActionListener l = actionListener == null ? null : actionListener.get();
                if (l != null) {
                    Window owner = getTopmostWindow();
                    // The event source is the active window when there is one, otherwise this
                    // runnable, so it is never null.
                    l.actionPerformed(new ActionEvent(owner == null ? this : (Object)owner, ActionEvent.ACTION_FIRST, actionCommand));
                }
            } finally {
                // Set in finally so progress reaches 1 even when the listener throws or has been
                // garbage collected.
                progress = 1;
            }
        }
    }

    /**
     * Returns the maximum allowed time for the target handler to perform its task
     * before a progress dialog is shown. A value of 0 or less means no delay is
     * permitted - the progress dialog will be displayed as long as the task
     * is still running.
     * @return the maximum allowed time, measured in milliseconds
     */
    int getMaxAWTDelayMs() {
        return maxAWTDelayMs;
    }

    /**
     * Sets the maximum allowed time for the target handler to perform its task
     * before a progress dialog is shown. A value of 0 or less means no delay is
     * permitted - the progress dialog will be displayed as long as the task
     * is still running.
     * @param maxAWTDelayMs the maximum allowed time, measured in milliseconds
     */
    void setMaxAWTDelayMs(int maxAWTDelayMs) {
        this.maxAWTDelayMs = maxAWTDelayMs;
    }
    
    /**
     * As this inner progress is not tracked in any way it returns only 1 if the
     * action listener call finished or -1 if not.
     */
    public float getProgress() {
        return progress;
    }
    
    /**
     * Returns a progress description as it was set in the constructor.
     */
    public String getProgressDescription() {
        return description;
    }

    /**
     * Specifies whether the owner window should be made always on top if it
     * is not a JFrame.
     */
    public void setStayOnTop(boolean stayOnTop) {
        this.stayOnTop = stayOnTop;
    }

    /**
     * Returns the currently active window
     */
    public static Window getTopmostWindow() {
        // May return null when no window of this application is active; callers handle a null
        // owner.
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager. getCurrentKeyboardFocusManager();
        return keyboardFocusManager.getActiveWindow();
    }
    
}
