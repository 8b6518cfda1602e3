package com.draroren.robot.remoteclient.capabilities;

/**
 * A client that can tell which texts it can type.
 */
public interface CharacterTransferCapable {

    /**
     * Returns whether a text can be typed on the desktop.
     * @param text the text.
     * @param err receives the reason when not, may be null.
     * @return true if it can be typed.
     */
    boolean canType(String text, StringBuilder err);
}
