package com.draroren.robot.preferences;

import java.util.Map;

/**
 * A configuration held in memory only, e.g. the parameters collected by a preference dialog.
 * It has the API of the {@link UserConfiguration}, so preference panels load from and save to it
 * the same way, but it has no defaults and it is never saved.
 */
public class PreferenceContainer extends UserConfiguration {

    /**
     * Creates an empty container.
     */
    public PreferenceContainer() {
        // No defaults, so a key that was never put reads as null.
        super(null);
    }

    /**
     * Puts values as they are, without conversion to text and without change events. A null
     * value removes the key.
     * @param rawValues the keys and values.
     */
    public void putRawValues(Map<String, Object> rawValues) {
        // Writes straight into values, bypassing setValue, so no listener is notified. The getters
        // still read these objects through toString(), and the override table still takes
        // precedence.
        for (Map.Entry<String, Object> e : rawValues.entrySet()) {
            if (e.getValue() == null) {
                values.remove(e.getKey());
            } else {
                values.put(e.getKey(), e.getValue());
            }
        }
    }
}
