/*
 * Lets a schedule task take part in a file refactoring. getQuestion asks whether to update the
 * reference to the source file in the task's owning schedule. execute points the task at the
 * target file.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.scripting.interpret.RefactoringTask;
import com.draroren.robot.scripting.interpret.ScriptReferenceLocation;

import java.io.File;

/**
 * This class represents the schedule editor refactoring tasks executed when a file used
 * by the edited schedule is changed.
 */

class ScheduleRefactoringTask implements RefactoringTask {
    
    private final File source;
    private final File target;
    private final Task task;
    
    ScheduleRefactoringTask(File source, File target, Task task) {
        this.source = source;
        this.target = target;
        this.task = task;
    }

    @Override
    public boolean execute() {
        // The task now holds the target's absolute path, not the path form the source had. The
        // method always returns true.
        task.setScript(target.getAbsolutePath());
        return true;
    }    

    @Override
    public ScriptReferenceLocation getLocation() {
        return null;
    }

    @Override
    public String getQuestion() {
        // Shows <unknown> when the source is null. The task's owner is read without a null check.
        return "Update reference to "
                + (getSource() == null? "<unknown>" : getSource().getName())
                + " in the \"" + task.getOwner().getDisplayName() + "\" schedule?";
    }
    
    @Override
    public void setReplaceWithParent(boolean replaceWithParent) {
        // Nothing to do
    }

    @Override
    public File getSource() {
        return source;
    }

    @Override
    public File getTarget() {
        return target;
    }

    @Override
    public int compareTo(Object o) {
        // Every instance compares equal to any object, so a stable sort keeps these tasks in their
        // existing order.
        return 0;
    }
}
