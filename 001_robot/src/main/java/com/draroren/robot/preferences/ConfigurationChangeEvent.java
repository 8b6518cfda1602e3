package com.draroren.robot.preferences;

import java.util.EventObject;

/**
 * Event fired by a {@link UserConfiguration} when one of its values changes. The event source is
 * the configuration.
 */
public class ConfigurationChangeEvent extends EventObject {

    /** Key of the changed value. */
    private final String propertyName;

    /**
     * Creates the event.
     * @param source the configuration whose value has changed.
     * @param propertyName the key of the changed value.
     */
    public ConfigurationChangeEvent(UserConfiguration source, String propertyName) {
        // EventObject rejects a null source, so every event has a configuration.
        super(source);
        // The key is not checked and may be null.
        this.propertyName = propertyName;
    }

    /**
     * Returns the key of the changed value.
     * @return the configuration key.
     */
    public String getPropertyName() {
        return propertyName;
    }
}
