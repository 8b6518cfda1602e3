package com.draroren.robot.remoteclient.adb;

import com.draroren.robot.scripting.ScriptingContext;

/**
 * Owner of the context of the script that drives a device, e.g. the ADB client while a script
 * runs. The device reads script variables from it (such as _UIACLICK).
 */
public interface ContextOwner {

    /**
     * Returns the context of the running script.
     * @return the context, null when no script runs.
     */
    ScriptingContext getContext();
}
