package com.draroren.robot.plugin;

/**
 * Thrown by {@link Plugin#checkDependencies(PluginManager)} when a plugin can't be installed
 * because something it requires is missing.
 */
public class DependencyMissingException extends Exception {

    /** The plugin whose dependency is missing. */
    private final Plugin plugin;

    /**
     * Creates the exception.
     * @param message the message describing the missing dependency.
     * @param plugin the plugin whose dependency is missing, or null.
     * @param cause the cause, or null.
     */
    public DependencyMissingException(String message, Plugin plugin, Throwable cause) {
        // The message and the cause, which may be null, go to Exception. The plugin is kept as
        // given.
        super(message, cause);
        this.plugin = plugin;
    }
}
