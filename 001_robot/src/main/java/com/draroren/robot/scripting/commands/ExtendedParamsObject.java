package com.draroren.robot.scripting.commands;

import com.draroren.robot.preferences.Preference;

import java.util.List;
import java.util.Map;

/**
 * An object (e.g. a report provider) that takes its own parameters from a command line.
 */
public interface ExtendedParamsObject {

    /**
     * Returns the names of the parameters.
     */
    List<String> getParameters();

    /**
     * Returns the accepted values of a parameter, or null when any value goes.
     */
    List getParameterValues(String parameterName);

    /**
     * Sets the parameters.
     * @param paramsAndValues the values keyed by the parameter names.
     * @throws IllegalArgumentException when a value is invalid.
     */
    void setParameters(Map<String, String> paramsAndValues);

    /**
     * Returns the preferences that edit the parameters.
     */
    List<Preference> getVisualParameters();

    /**
     * Returns a short description of the object.
     */
    String getShortDescription();

    /**
     * Returns a long description of the object.
     */
    String getLongDescription();
}
