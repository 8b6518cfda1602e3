package com.draroren.robot.rap;

/**
 * Common interface of all job types. This Job interface must be implemented and instantiated by the 
 * JobFactory only.
 */
interface Job extends Runnable {     
    
    /**
     * Phases are declared in lifecycle order, from creation to completion;
     * JobListener.jobPhaseChanged reports moves between them.
     */
    enum Phase {
        Created,
        Initializing,
        Downloading,
        Preparing,
        Executing,
        Finishing,
        Completed
    }

    /**
     * Adds a job listener that listens for various job activities.
     * @param listener the listener to be added.
     */
    void addJobListener(JobListener listener);
    
    /**
     * Removes a job listener from listening for various job activities.
     * @param listener the listener to be removed.
     */
    boolean removeJobListener(JobListener listener);
    Phase getPhase();
    /**
     * Sets the queue item from which this job will be created. This method must be called first by the 
     * JobFactory before another job operation.
     * @param queueItem the queue item to be executed when run() will be called.
     */
    void setQueueItem(QueueItemBean queueItem);
    
    /**
     * Returns the queue item from which this job was created, if created via the JobFactory. Otherwise 
     * returns null.
     * @return the queue item from which this job was created, if created via the JobFactory, otherwise 
     * null.
     * @see JobFactory
     */
    QueueItemBean getQueueItem();
    
    /**
     * Sets the work item related to the job.
     * @param workItem the work item.
     */
    void setWorkItem(WorkItemBean workItem);
    
    /**
     * Returns the work item related to the job.
     * @return the work item related to the job.
     */
    WorkItemBean getWorkItem();
    
    /**
     * Sets the properties used as parameters for this job.
     * @param properties the properties used in this job.
     */
    void setProperties(ParameterMap properties);
    
    /**
     * Returns the properties set by the {@link #setProperties(com.draroren.robot.rap.ParameterMap) } method
     * or derived automatically from the plan.
     * @return the properties set by the setProperties() method or derived automatically from the plan.
     */
    ParameterMap getProperties();    
    
    /**
     * Returns the error that occurred during this job, or null if no error occurred.
     * @return the error that occurred during this job, or null if no error occurred.
     */
    Exception getError();
    
    /**
     * Whether this job is running.
     * @return whether this job is running.
     */
    boolean isRunning();
    
    /**
     * Whether the job has been completed (and executed if it was requested).
     * @return whether the job has been completed.
     */
    boolean isCompleted();
    
    /**
     * Whether the job can be resumed if it stops.
     * @return whether the job can be resumed.
     */
    boolean canResume();
    
    /**
     * Starts the job in a new thread, requires the properties and the work item or queue item to be set
     * before calling this method.
     * @return the thread to which this job was assigned.
     */
    Thread start();
    
    /**
     * Stops the automation this job creates.
     */
    void stopAutomation();
    
    /**
     * Whether the automation has been cancelled and is about to stop.
     * @return whether the automation has been cancelled and is about to stop.
     */
    boolean isCancelled();
    
    /**
     * Sets the job state to cancelled.
     */
    void setCancelled();
    
    /**
     * Returns the job ID.
     * @return the job ID.
     */
    int getId();
    
    /**
     * Applies to the RobotJob only. Defines whether this job should only upload previously executed
     * results to the repository. 
     * @param executedItem the ExecutedItem the results to be updated
     */
    void setUploadResultsOnly(ExecutedItem executedItem);
}
