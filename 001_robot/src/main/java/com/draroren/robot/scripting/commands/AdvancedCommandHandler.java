package com.draroren.robot.scripting.commands;

import com.draroren.robot.scripting.ScriptingContext;

import java.util.List;

/**
 * A command that offers completion of its arguments, parameters and values to the editor.
 */
public interface AdvancedCommandHandler {

    /**
     * Returns the suggested positional arguments, or null.
     */
    List getArguments(String command, ScriptingContext context);

    /**
     * Returns the parameter names, or null.
     */
    List getParameters(String command, ScriptingContext context);

    /**
     * Returns the suggested values of a parameter, or null.
     */
    List getParameterValues(String paramName, String command, ScriptingContext context);
}
