/*
 * Creates jobs. Every queue item becomes a RobotJob that receives its queue item before any other
 * call.
 */
package com.draroren.robot.rap;

/**
 * A singleton factory creating Job instances.
 */
public class JobFactory {
    
    private static JobFactory instance;
    
    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized JobFactory getInstance() {
        if (instance == null) {
            instance = new JobFactory();
        }
        return instance;
    }
    
    Job createJob(QueueItemBean queueItem) {
        Job job = new RobotJob();
        job.setQueueItem(queueItem);
        return job; 
    } 
    
    private JobFactory() {
    }
}
