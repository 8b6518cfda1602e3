package com.draroren.robot.scripting.interpret;

/**
 * Tells the script type a component works for, e.g. the type chosen in the New Test Script
 * dialog.
 */
public interface ScriptTypeProvider {

    /** @return the script type, 1 (.tpr) or 2 (Java). */
    int getType();
}
