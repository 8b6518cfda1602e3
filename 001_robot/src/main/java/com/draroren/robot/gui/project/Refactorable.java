package com.draroren.robot.gui.project;

import java.awt.Component;
import java.io.File;
import java.util.Map;

/**
 * A project tree file node that is told about moved, renamed or copied files so that it can
 * follow them with its own files, e.g. an image with its metadata file. See
 * {@link RefactoringManager}.
 */
interface Refactorable extends FileOwner {

    /**
     * Called when the node's file was moved, renamed or copied.
     * @param newToOldMap the new files mapped to the old ones.
     * @param parent the owner of any dialogs.
     * @param mode the refactoring mode (0 applies all changes).
     * @param copy true if the old file still exists, i.e. it was copied.
     */
    void fileMovedOrCopied(Map<File, File> newToOldMap, Component parent, int mode, boolean copy);
}
