package com.draroren.robot.preferences;

import java.util.EventListener;

/**
 * Listener of changes of the {@link UserConfiguration}.
 */
public interface ConfigurationChangeListener extends EventListener {

    /**
     * Called when a configuration value has changed. Implementations also call it themselves with
     * null to (re)apply all the values they use.
     * @param evt the event, or null for "everything".
     */
    void configurationChanged(ConfigurationChangeEvent evt);
}
