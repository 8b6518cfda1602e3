package com.draroren.robot.remoteclient.capabilities;

import com.draroren.robot.preferences.Preference;

import java.util.List;

/**
 * A client with a short form of its login parameters.
 */
public interface SimplifiedLoginParamsCapable {

    /**
     * Returns the short form of the login parameters.
     * @return the parameters.
     */
    List<Preference> getSimplifiedLoginParams();
}
