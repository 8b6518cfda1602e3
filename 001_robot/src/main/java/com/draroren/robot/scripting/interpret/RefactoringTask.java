package com.draroren.robot.scripting.interpret;

import java.io.File;

/**
 * A change of a script or schedule that follows a moved, copied or renamed file, such as an
 * updated reference to it.
 */
public interface RefactoringTask extends Comparable {

    /**
     * Makes the change.
     * @return true on success.
     */
    boolean execute();

    /**
     * Returns the place of the reference, or null.
     */
    ScriptReferenceLocation getLocation();

    /**
     * Returns the question that asks the user to confirm the change.
     */
    String getQuestion();

    /**
     * Sets whether the reference is to be replaced by one to the target's parent folder.
     */
    void setReplaceWithParent(boolean replaceWithParent);

    /**
     * Returns the file as it was.
     */
    File getSource();

    /**
     * Returns the file as it is now.
     */
    File getTarget();
}
