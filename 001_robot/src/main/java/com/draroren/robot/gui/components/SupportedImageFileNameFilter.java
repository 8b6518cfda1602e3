package com.draroren.robot.gui.components;

import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * A file filter that accepts the image files the Robot can read and write (judged by the
 * extension, compared without case) and, optionally, folders.
 */
public class SupportedImageFileNameFilter implements FileFilter {

    /**
     * Read once, when the class loads. Extensions are compared in lower case, so only lower-case
     * entries in this list can match.
     */
    private static final List<String> EXTENSIONS = Utils.getSupportedImageExtensions();

    private final boolean acceptDirectories;

    /**
     * Creates the filter.
     * @param acceptDirectories true to accept folders as well, e.g. image collections.
     */
    public SupportedImageFileNameFilter(boolean acceptDirectories) {
        this.acceptDirectories = acceptDirectories;
    }

    @Override
    public boolean accept(File f) {
        // Folders are decided before the extension check, so a folder named like "x.png" follows
        // acceptDirectories.
        if (f.isDirectory()) {
            return acceptDirectories;
        }
        String ext = Utils.getExtension(f);
        // A file without an extension is rejected.
        return ext != null && EXTENSIONS.contains(ext.toLowerCase());
    }
}
