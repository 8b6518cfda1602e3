package com.draroren.robot.gui.components;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories only.
 */
public class DirectoryFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        // Plain files are hidden. Every directory passes, so the user can still move through
        // folders.
        return f.isDirectory();
    }

    @Override
    public String getDescription() {
        return "Folders";
    }
}
