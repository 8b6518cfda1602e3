package com.draroren.robot.plugin;

import java.util.Date;

/**
 * A plugin: a class that extends the Robot through one of its plugin interfaces (an image
 * comparison module, a desktop client, a report provider, a GUI component, ...). The plugin
 * describes itself through this interface and tells which interface it implements.
 */
public interface Plugin {

    /**
     * Returns the plugin code, the name it is referred to by (e.g. an image comparison method
     * name or a connection protocol).
     * @return the plugin code.
     */
    String getCode();

    /**
     * Returns the plugin name to display.
     * @return the display name.
     */
    String getDisplayName();

    /**
     * Returns the plugin description.
     * @return the description.
     */
    String getDescription();

    /**
     * Returns the name of the plugin vendor.
     * @return the vendor name.
     */
    String getVendorName();

    /**
     * Returns the support contact of the vendor (an e-mail address or a web page).
     * @return the support contact.
     */
    String getSupportContact();

    /**
     * Returns the plugin version, e.g. <code>{2, 3, 1}</code> for 2.3.1.
     * @return the version numbers, most significant first.
     */
    int[] getVersion();

    /**
     * Returns the plugin interface implemented by this plugin, i.e. the kind of plugin.
     * @return the implemented interface (or class).
     */
    Class getImplementedInterface();

    /**
     * Returns whether the Robot must be restarted for the plugin to take effect after
     * installation.
     * @return true if a restart is needed.
     */
    boolean requiresRestart();

    /**
     * Returns the home page of the plugin vendor.
     * @return the vendor home page.
     */
    String getVendorHomePage();

    /**
     * Returns the release date of the plugin.
     * @return the release date.
     */
    Date getDate();

    /**
     * Returns the unique ID of the plugin. Two plugins with the same ID are two versions of one
     * plugin.
     * @return the unique ID.
     */
    String getUniqueId();

    /**
     * Returns the lowest Robot version the plugin works with.
     * @return the version numbers, most significant first.
     */
    int[] getLowestSupportedVersion();

    /**
     * Returns a message to show to the user before the plugin is installed.
     * @return the message, or null for none.
     */
    String getMessageBeforeInstall();

    /**
     * Returns a message to show to the user after the plugin is installed.
     * @return the message, or null for none.
     */
    String getMessageAfterInstall();

    /**
     * Checks that everything the plugin requires is present.
     * @param manager the plugin manager.
     * @throws DependencyMissingException when a dependency is missing; the plugin is then not
     * installed.
     */
    void checkDependencies(PluginManager manager) throws DependencyMissingException;
}
