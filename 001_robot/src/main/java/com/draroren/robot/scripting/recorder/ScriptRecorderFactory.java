package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.util.ErrorLog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScriptRecorderFactory implements ConfigurationChangeListener,PropertyChangeListener {

    /**
     * Local copy of the singleton class.
     */
    private static ScriptRecorderFactory instance;

    /**
     * The flag determining whether debug mode is on or off.
     * This is used to avoid fetching the value from the configuration
     * every time a message is dispatched.
     */
    private static Boolean debug = null;

    /**
     * Name of the configuration entry that is used to check if debug
     * mode is enabled, and consequently debugging messages should be recorded.
     */
    public final static String CFG_RECORDER_DEBUG_MODE = "recorder.debugMode";

    /**
     * Convenience method for checking the debug mode configuration.
     *
     * @return true if debug mode is enabled, false otherwise.
     */
    public static boolean isDebugMode() {
        // The flag is read from the configuration once and cached, and a missing value counts as
        // off. Later changes arrive only through configurationChanged.
        if (debug == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean(CFG_RECORDER_DEBUG_MODE);
            debug = b != null && b.booleanValue();
        }
        return debug.booleanValue();
    }

    /**
     * Registering first and then calling configurationChanged(null) loads the flag and installs
     * the log listeners right away.
     */
    private ScriptRecorderFactory() {
        UserConfiguration.getInstance().addConfigurationListener(this);
        configurationChanged(null);
    }

    public static ScriptRecorderFactory getInstance() {
        // Created on the first call and never replaced afterwards.
        if (instance == null) {
            instance = new ScriptRecorderFactory();
        }
        return instance;
    }

    public ScriptRecorder createRecorder(DesktopViewer eventSource, ScriptManager scriptManager) {
        return new ScriptRecorderV4(eventSource, scriptManager);
    }

    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        // Remove the existing listener (if there was one installed) and add
        // the new one if the error messages should be observed.
        if (evt == null || CFG_RECORDER_DEBUG_MODE.equals(evt.getPropertyName())) {
            Boolean b = UserConfiguration.getInstance().getBoolean(CFG_RECORDER_DEBUG_MODE);
            debug = b != null && b.booleanValue();
            // Both listeners are removed before any re-adding, so repeated changes never register
            // them twice.
            ErrorLog.removeErrListener(this);
            ErrorLog.removeOutListener(this);
            if (debug) {
                ErrorLog.addErrListener(this);
                ErrorLog.addOutListener(this);
            }
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Receives ErrorLog output while debug mode is on, and prints the current thread's stack
        // for messages containing "INTERRUPTED while".
        if (evt.getNewValue().toString().contains("INTERRUPTED while")) {
            Thread.dumpStack();
        }
    }

}
