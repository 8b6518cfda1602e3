package com.draroren.robot.gui.components;

import javax.swing.JFileChooser;

/**
 * Sets up the file chooser of a file or folder preference (filters, selection mode, start
 * folder) before the chooser is shown.
 */
public interface FileChooserManager {

    /**
     * Configures the chooser.
     * @param chooser the chooser about to be shown.
     */
    void setFileChooser(JFileChooser chooser);
}
