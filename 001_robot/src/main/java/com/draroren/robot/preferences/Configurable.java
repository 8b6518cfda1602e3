package com.draroren.robot.preferences;

import java.util.List;

/**
 * An object that has user preferences. The preferences are shown in the preference panels and
 * their values are kept in a {@link UserConfiguration}.
 */
public interface Configurable {

    /**
     * Sets the configuration the object reads its values from.
     * @param cfg the configuration.
     */
    void setConfiguration(UserConfiguration cfg);

    /**
     * Returns the preferences of the object.
     * @return the list of preferences, or null when there are none.
     */
    List<Preference> getPreferences();
}
