package com.draroren.robot.update;

import com.draroren.robot.preferences.UserConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Base of the update actions. An action is one step of a software update which writes
 * to a target file. Planned actions are run by the {@link UpdateHook} when the JVM exits.
 */
public abstract class AbstractUpdateAction {

    /** The file or folder the action writes to. */
    File targetFile;

    /**
     * Sets the file or folder the action writes to.
     *
     * @param targetFile The target file.
     */
    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

    /**
     * Returns the file or folder the action writes to.
     *
     * @return The target file or <code>null</code> if it is not known yet.
     */
    public File getTargetFile() {
        return targetFile;
    }

    /**
     * Performs the action.
     *
     * @param log The update log or <code>null</code>.
     * @throws IOException If the action fails.
     */
    public abstract void execute(PrintStream log) throws IOException;

    /**
     * Returns the folder for temporary update files: the configured
     * <code>update.customTempDir</code> if <code>update.useCustomTempDir</code> is on.
     *
     * @return The folder, or <code>null</code> for the system temporary folder.
     */
    static File getTempDirectory() {
        UserConfiguration cfg = UserConfiguration.getInstance();
        // An unset option reads as null and counts as off.
        Boolean b = cfg.getBoolean("update.useCustomTempDir");
        String dir = cfg.getString("update.customTempDir");
        // A blank or whitespace-only path also falls back to the system folder.
        if (b != null && b && dir != null && !dir.trim().isEmpty()) {
            File f = new File(dir);
            // The folder is created here so that temporary files and folders can be made in it.
            f.mkdirs();
            return f;
        }
        // A null folder makes File.createTempFile use the system temporary folder.
        return null;
    }
}
