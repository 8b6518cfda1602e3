package com.draroren.robot.gui.preferences;

import javax.swing.event.ChangeListener;

/**
 * A panel that edits a set of preferences (user configuration or command parameters).
 */
public interface PreferencePanel {

    /**
     * Returns whether the values entered in the panel are valid.
     */
    boolean isContentValid();

    /**
     * Returns whether the user changed any value.
     */
    boolean isChanged();

    /**
     * Adds a listener notified when a value changes.
     * @param l the listener.
     */
    void addChangeListener(ChangeListener l);

    /**
     * Loads the values from a configuration.
     * @param configuration the configuration object.
     */
    void loadPreferences(Object configuration);

    /**
     * Saves the values to a configuration.
     * @param configuration the configuration object.
     */
    void savePreferences(Object configuration);

    /**
     * Resets the values to their defaults.
     * @param configuration the configuration object.
     */
    void resetToDefaults(Object configuration);

    /**
     * Releases the resources of the panel.
     */
    void destroy();
}
