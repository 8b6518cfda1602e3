package com.draroren.robot.preferences;

/**
 * Constants interface of the {@link UserConfiguration} keys.
 */
public interface ConfigurationKeys {
}
