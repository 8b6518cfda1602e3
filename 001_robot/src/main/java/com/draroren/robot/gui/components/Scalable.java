package com.draroren.robot.gui.components;

/**
 * A view that may show the desktop scaled.
 */
public interface Scalable {

    /**
     * Returns the scale in per cent.
     * @return 100 for an unscaled view.
     */
    int getScaleFactor();

    /**
     * Converts a desktop coordinate to the view coordinate.
     * @param coordinate the desktop coordinate.
     * @return the scaled coordinate.
     */
    int getScaledCoordinate(int coordinate);
}
