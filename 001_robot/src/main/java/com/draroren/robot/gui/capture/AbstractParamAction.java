package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;

import java.util.List;

/**
 * A capture action with no options of its own unless a subclass defines them.
 */
abstract class AbstractParamAction implements CaptureAction {

    /** @return null: no options. */
    @Override
    public List<Preference> getVisualParameters() {
        // Subclasses without options inherit this null, which the interface defines as "no
        // options".
        return null;
    }

    /** Ignores the values. */
    @Override
    public void setParameters(ParamMap paramsAndValues) {
    }

    /** @return null. */
    @Override
    public String[] getCommandNames() {
        // Null tells callers that this action's code calls no commands.
        return null;
    }
}
