package com.draroren.robot.scripting.commands.impl;

import java.util.LinkedHashMap;

/**
 * The action of a command's own property dialog, which the editor gives the parameters of the
 * edited command line.
 */
public interface CommandEditAction {

    /**
     * Sets the parameters of the edited command line.
     * @param parameters the parameters; "argument" holds the positional one.
     */
    void setParameters(LinkedHashMap<String, Object> parameters);
}
