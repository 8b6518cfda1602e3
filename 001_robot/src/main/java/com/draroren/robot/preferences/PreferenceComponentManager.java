package com.draroren.robot.preferences;

/**
 * Manager of the GUI component created for a {@link Preference}. The preference panel calls it
 * when the component is created, before a value is loaded into it and after the value has been
 * saved, so that the manager can customize the component.
 */
public interface PreferenceComponentManager {

    /**
     * Called after the component of a preference has been created.
     * @param p the preference.
     * @param component the component created for the preference.
     * @param container the container (panel) of the component.
     */
    void componentCreated(Preference p, Object component, Object container);

    /**
     * Called before the value of a preference is loaded from the configuration into its
     * component.
     * @param p the preference.
     * @param component the component of the preference.
     * @param container the container (panel) of the component.
     * @param configuration the configuration the value is loaded from.
     */
    void goingToLoad(Preference p, Object component, Object container, Object configuration);

    /**
     * Called after the value of a preference has been saved from its component into the
     * configuration.
     * @param p the preference.
     * @param component the component of the preference.
     * @param container the container (panel) of the component.
     * @param configuration the configuration the value was saved to.
     */
    void savePerformed(Preference p, Object component, Object container, Object configuration);
}
