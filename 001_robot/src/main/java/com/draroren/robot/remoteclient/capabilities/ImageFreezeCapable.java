package com.draroren.robot.remoteclient.capabilities;

/**
 * A client whose desktop image can be frozen: while frozen the image stays as it is and no
 * input is sent to the desktop (used when capturing).
 */
public interface ImageFreezeCapable {

    /**
     * Returns whether the client can freeze now.
     * @return true if {@link #setFreeze(boolean)} works.
     */
    boolean canFreeze();

    /**
     * Returns whether the image is frozen.
     * @return true if frozen.
     */
    boolean isFreeze();

    /**
     * Freezes or releases the image. Releasing brings the image up to date.
     * @param freeze true to freeze.
     */
    void setFreeze(boolean freeze);
}
