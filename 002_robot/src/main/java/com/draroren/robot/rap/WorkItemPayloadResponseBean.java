package com.draroren.robot.rap;

/**
 * Response to {@link WorkItemPayloadRequest}.
 */
class WorkItemPayloadResponseBean {
    /**
     * Response status text.
     */
    String status;
    /**
     * The payload download URL; may be null.
     */
    String data;
}
