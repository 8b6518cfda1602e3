package com.draroren.robot.remoteclient.capabilities;

/**
 * Marks a client of the local display, whose actions are recorded from this machine's own
 * screen and input.
 */
public interface LocalRecordingCapable {
}
