package com.draroren.robot.scripting;

import java.io.File;

/**
 * A wrapper of a script or of a part of it (a procedure, a nested block) during compilation and
 * execution.
 */
public interface DocumentWrapper {

    /**
     * Returns the script file, or null for an unsaved script.
     */
    File getScriptFile();

    /**
     * Returns whether the wrapped code is to be executed (rather than only validated).
     */
    boolean isExecutionAllowed();
}
