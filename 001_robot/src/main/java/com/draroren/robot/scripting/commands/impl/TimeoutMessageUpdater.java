package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import javax.swing.Timer;

/**
 * This class updates a GUI to show an amount of time until the timeout
 * applies. It fires a script event with the remaining time every second.
 * This class does not have any GUI element by itself.
 */
class TimeoutMessageUpdater implements ActionListener {

    private long endTime;
    private WeakReference<ScriptingContext> ctx;
    private String msg;
    private Timer timer;

    /**
     * Fields stay unset and no timer starts when the countdown is off, so stop() must tolerate a
     * null timer.
     */
    TimeoutMessageUpdater(long endTime, ScriptingContext ctx) {
        Boolean show = UserConfiguration.getInstance().getBoolean("WaitUntilCommand.showCountDown");
        // Start the count down unless the user has switched it off
        if (show == null || show.booleanValue()) {
            this.endTime = endTime;
            // A weak reference keeps this updater from holding a finished script context in
            // memory.
            this.ctx = new WeakReference(ctx);
            this.msg = ApplicationSupport.getString("command.WaitCommand.continueLabel");
            timer = new Timer(1000, this);
            timer.setRepeats(true);
            timer.start();
        }
    }

    /**
     * Synchronized so overlapping calls stop the timer and send the clearing event once; the empty
     * message clears the status text.
     */
    public synchronized void stop() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
            timer.removeActionListener(this);
            ScriptingContext context = ctx.get();
            ScriptManager sm = context == null ? null : context.getScriptManager();
            if (sm != null) {
                sm.fireScriptEvent(new ScriptEvent(this, null, context, ""));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ScriptingContext context = ctx.get();
        ScriptManager sm = context == null ? null : context.getScriptManager();
        if (sm != null && endTime >= System.currentTimeMillis()) {
            // One second is added so the display rounds up, e.g. 2400 ms left shows as 3.4 s
            // rather than 2.4 s.
            Object[] params = new Object[]{Utils.getTimePeriodForDisplay((endTime - System.currentTimeMillis())
                        + 1000, false), msg};
            sm.fireScriptEvent(new ScriptEvent(this, null,
                    context, MessageFormat.format(
                    ApplicationSupport.getString("command.WaitCommand.waitStatusBarMsg"), params)));
        } else {
            // The end time has passed or the context is gone
            stop();
        }
    }
}
