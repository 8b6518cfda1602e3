/*
 * Holds the fields of a RAP3 execution log entry, filled by populate and sent as JSON by
 * ExecutionLogRequest.
 */
package com.draroren.robot.rap;

/**
 * A bean representing the RAP3 ExecutionLog.
 */
class ExecutionLogBean implements RAP3Constants {
    Integer jobId;
    Integer eventId;
    String raisedBy;
    String subject;
    String result;
    String resultDetails;
    String eventText;
    
    /**
     * Takes the job ID from the queue item and raisedBy from the "resname" parameter. result is
     * left unchanged when the result type is null.
     */
    void populate(QueueItemBean queueItem, ParameterMap parameters, String subject, 
            RAPEventType eventType, RAPResultType result) {
        this.jobId = queueItem.id;
        this.raisedBy = (String) parameters.get("resname");
        this.eventId = parameters.getEventType(eventType);
        this.subject = subject;
        if (result != null) {
            this.result = result.name();
        }
    }
}
