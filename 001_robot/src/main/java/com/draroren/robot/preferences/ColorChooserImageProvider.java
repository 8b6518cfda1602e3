package com.draroren.robot.preferences;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;

/**
 * Provider of images to pick a color from. The color editor of a color preference (see
 * {@link Preference#setImageProvider(java.lang.ref.WeakReference)}) uses it to let the user
 * choose a color from an image, e.g. from the desktop.
 */
public interface ColorChooserImageProvider {

    /**
     * Returns the images to pick a color from.
     * @param source the button that requested the images.
     * @param descriptions a list to add one description of each returned image to.
     * @return the images, or null when there are none.
     */
    BufferedImage[] getImages(JButton source, List<String> descriptions);

    /**
     * Returns whether the standard color chooser is offered too.
     * @return true if the color chooser is supported.
     */
    boolean supportColorChooser();
}
