package com.draroren.robot.rap;

/**
 * The bean describing a crashed work item.
 * 
 */
class CrashWorkitemMLBean {
    String process;
    String type;
    String id;
    
    void init(QueueItemBean b) {
        // Only process and type are set here; id is left unchanged.
        process = b.workitem;
        type = "workitem";
    }
}
