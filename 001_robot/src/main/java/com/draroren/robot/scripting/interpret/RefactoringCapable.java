package com.draroren.robot.scripting.interpret;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A script or schedule that can follow files it refers to when they are moved or copied.
 */
public interface RefactoringCapable {

    /**
     * Returns the changes that follow moved or copied files.
     * @param changes the new files mapped to the old ones.
     * @return the tasks, or null when nothing refers to the files.
     */
    List<RefactoringTask> getFileMoveOrCopyRefactoringTasks(Map<File, File> changes);

    /**
     * Returns the temporary files kept for a script file, or null.
     */
    List<File> getTemporaryFiles(File scriptFile);

    /**
     * Called when all tasks were executed.
     */
    void refactoringCompleted();
}
