package com.draroren.robot.imagecomparison;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

/**
 * A module whose templates are files (e.g. folders of character images) rather than images.
 */
public interface MultiFileBasedImageModule {

    /**
     * Sets one template file.
     * @param file the file.
     */
    void setBaseImageFile(File file);

    /**
     * Sets the template files.
     * @param files the files.
     */
    void setBaseImageFiles(List<File> files);

    /**
     * Returns the size of what the last comparison found.
     * @return the size, or null.
     */
    Dimension getImageSize();

    /**
     * Returns whether the module also accepts a template image through
     * {@link ImageComparisonModule#setBaseImage}.
     * @return true when images are accepted.
     */
    boolean isBaseImageAsImageSupported();
}
