package com.draroren.robot.remoteclient.capabilities;

/**
 * A client that prefers its own keyboard and mouse timing (null means the user's settings apply).
 */
public interface IOConfigurationCapable {

    /**
     * Returns the preferred delay between a key press and its release.
     * @return the delay in milliseconds, or null.
     */
    Integer getKeyPressReleaseDelayMs();

    /**
     * Returns the preferred delay between two keys.
     * @return the delay in milliseconds, or null.
     */
    Integer getMultiKeyDelayMs();

    /**
     * Returns the preferred delay between a mouse press and its release.
     * @return the delay in milliseconds, or null.
     */
    Integer getClickPressReleaseDelayMs();

    /**
     * Returns the preferred delay between two clicks.
     * @return the delay in milliseconds, or null.
     */
    Integer getMultiClickDelayMs();

    /**
     * Returns whether a mouse move is sent before a press.
     * @return the flag, or null.
     */
    Boolean isGenerateMoveBeforePressEnabled();
}
