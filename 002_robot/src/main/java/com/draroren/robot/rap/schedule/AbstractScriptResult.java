package com.draroren.robot.rap.schedule;

import java.io.Serializable;

/**
 * Base type of the result of a task's script execution.
 */
public abstract class AbstractScriptResult implements Serializable {
}
