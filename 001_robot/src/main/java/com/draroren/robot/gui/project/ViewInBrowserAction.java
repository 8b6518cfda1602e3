package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

/**
 * Opens a folder, or the folder of a file, in the file browser of the desktop.
 */
class ViewInBrowserAction extends AbstractAction {

    private final File file;

    /**
     * Creates the action.
     * @param file the folder, or a file whose folder is opened; the action is disabled for null.
     */
    ViewInBrowserAction(File file) {
        super("Open in file browser", ApplicationSupport.getImageIcon("folder_open16.png"));
        this.file = file;
        putValue(SHORT_DESCRIPTION, file == null ? null : "Open " + getFolder().getAbsolutePath() + " in the file browser");
        setEnabled(file != null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
    }

    private File getFolder() {
        return file.isDirectory() ? file : file.getParentFile();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        File dir = getFolder();
        try {
            Desktop.getDesktop().open(dir);
        } catch (Exception ex) {
            Utils.showErrorDialog(MainFrame.getInstance(), "Failed to Open Folder", "The folder " + dir.getAbsolutePath()
                    + "\ncould not be opened in the file browser:\n" + ex.getMessage(), ex, true);
        }
    }
}
