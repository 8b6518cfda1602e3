package com.draroren.robot.gui.components;

import java.awt.image.BufferedImage;

/**
 * Scales images with one of the methods of {@link ImageScalingUtility}.
 */
public interface ImageScaler {

    /**
     * Scales an image.
     * @param img the image.
     * @param method the method index of {@link ImageScalingUtility#SCALE_METHODS}.
     * @param width the target width.
     * @param height the target height.
     * @return the scaled image.
     */
    BufferedImage scale(BufferedImage img, int method, int width, int height);
}
