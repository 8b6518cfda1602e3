package com.draroren.robot.rap;

/**
 * A listener to be associated with the {@link Job job objects}. The implementation must
 * be registered in Job.addJobListener(). The Job fires events to its listeners whenever it 
 * changes its phase.
 * 
 * @see Job
 */
interface JobListener {
    
    /**
     * This method is called to notify the listener of the job phase change.
     * @param job the job notifying about its phase change.
     * @param oldPhase the old phase of the job.
     * @param newPhase the new phase of the job.
     */
    void jobPhaseChanged(Job job, Job.Phase oldPhase, Job.Phase newPhase);
    
    /**
     * This method is called to notify the listener of the job's new message (typically
     * to be appended to the console or displayed in the GUI).
     * 
     * @param job the job
     * @param message the new message to be appended to the end of the current content 
     * reported by the job.
     */
    void jobMessage(Job job, String message);
    
    /**
     * This method is called to notify the listener that the job was stopped.
     * @param job the job notifying about it being stopped.
     */
    void jobStopped(Job job);
}
