package com.draroren.robot.imagedoctor;

import com.draroren.robot.scripting.ExecutionListener;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Joins the Image Doctor to script runs: when a script starts, it listens to the script events
 * of its script manager and passes the failed image comparisons (events 27 and 28) to
 * {@link ImageDoctor#handleFailedComparison(ScriptEvent)}. Listed in
 * META-INF/services/com.draroren.robot.scripting.ExecutionListener.
 */
public class ImageDoctorListener implements ExecutionListener, ScriptListener {

    /** The script managers listened to. */
    private final Map<ScriptManager, Boolean> managers = Collections.synchronizedMap(new WeakHashMap<ScriptManager, Boolean>());

    @Override
    public void executionStarted(ScriptingContext context) {
        ScriptManager sm = context == null ? null : context.getScriptManager();
        // put() returns null only for a manager not seen before, so each manager gets one listener
        // however many scripts start on it.
        if (sm != null && managers.put(sm, Boolean.TRUE) == null) {
            // A WeakReference is used so the manager doesn't keep this listener alive. The manager
            // keys themselves are weak too.
            sm.addScriptListener(new WeakReference<ScriptListener>(this));
        }
    }

    @Override
    public void scriptEvent(ScriptEvent event) {
        if (event.getType() == 27 || event.getType() == 28) {
            try {
                // Errors are printed and swallowed so that an Image Doctor failure doesn't break
                // the script's event delivery.
                ImageDoctor.getInstance().handleFailedComparison(event);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
