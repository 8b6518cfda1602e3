package com.draroren.robot.gui.components;

import com.draroren.robot.preferences.PreferenceContainer;

import java.util.Map;

/**
 * A configuration held in memory that a preference panel saves its values to, so that the
 * caller can read them as a plain map, e.g. the parameters of a command edited in a dialog.
 */
public class SimplePreferenceContainer extends PreferenceContainer {

    /** Creates an empty container. */
    public SimplePreferenceContainer() {
        super();
    }

    /**
     * Returns the values of the container. Changes to the map change the container.
     * @return the values keyed by their configuration keys.
     */
    public Map<Object, Object> getMap() {
        // Returns the inherited map itself rather than a snapshot, so the map and the container
        // stay the same data.
        return values;
    }
}
