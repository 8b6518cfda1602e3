package com.draroren.robot.remoteclient.capabilities;

import java.awt.Point;
import java.io.IOException;

/**
 * A client of a touch device: pinch and zoom gestures, and the mouse settings the device
 * prefers (null means the user's settings apply).
 */
public interface MultiPointerTransferCapable extends PointerTransferCapable {

    /**
     * Returns whether the server performs pinch and zoom gestures.
     * @param reason if not null and not empty, receives the reason at index 0 when not supported.
     * @return true if supported.
     */
    boolean isServerSideZoomSupported(String[] reason);

    /**
     * Sends a pinch (start distance higher than the end one) or a zoom gesture.
     * @param centerX the X coordinate of the gesture centre.
     * @param centerY the Y coordinate of the gesture centre.
     * @param startDistance the distance of the fingers from the centre at the start.
     * @param endDistance the distance of the fingers from the centre at the end.
     * @param durationMs the duration in milliseconds.
     * @param stepMs the delay between two frames in milliseconds.
     * @throws IOException on an I/O error.
     */
    void sendZoomEvent(int centerX, int centerY, int startDistance, int endDistance, int durationMs, int stepMs) throws IOException;

    /**
     * Fills in the default gesture centre (negative coordinates are replaced) and the start and
     * end distances (indices 0 and 1).
     * @param center the centre, changed in place.
     * @param distances the distances, changed in place.
     */
    void getDefaultParameters(Point center, int[] distances);

    /**
     * Checks that a gesture fits on the screen.
     * @param center the centre.
     * @param distances the start and end distances; may be corrected in place.
     * @param pinch true for a pinch, false for a zoom.
     * @throws IllegalArgumentException if the gesture doesn't fit.
     */
    void checkDistances(Point center, int[] distances, boolean pinch) throws IllegalArgumentException;

    /**
     * Returns the preferred distance between two drag points.
     * @return the distance in pixels, null for the user's setting.
     */
    Integer getMaximumDragDistance();

    /**
     * Returns the preferred delay between two drag points.
     * @return the delay in milliseconds, null for the user's setting.
     */
    Integer getDragDelayMs();

    /**
     * Returns whether mouse moves should be sent as a sequence of small moves.
     * @return the flag, null for the user's setting.
     */
    Boolean isSmoothMouseMoveEnabled();

    /**
     * Returns the preferred distance between two points of a smooth move.
     * @return the distance in pixels, null for the user's setting.
     */
    Integer getMaximumMoveDistance();

    /**
     * Returns the preferred delay between two points of a smooth move.
     * @return the delay in milliseconds, null for the user's setting.
     */
    Integer getMoveDelayMs();

    /**
     * Returns whether mouse moves are recorded.
     * @return the flag, null for the user's setting.
     */
    Boolean isMouseMoveRecordingEnabled();

    /**
     * Tells the client that a text is being typed.
     * @param b true while typing.
     */
    void setTextBeingTyped(boolean b);
}
