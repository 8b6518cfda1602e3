package com.draroren.robot.rap;

import java.text.MessageFormat;

/**
 * Returns a WorkItemBean instance that contains data about the specified
 * CI work item (schedule).
 */
class WorkItemRequest extends AbstractRequest {
    protected QueueItemBean queueItem;
    protected Integer workItemId;
    protected WorkItemResponseBean response;
    
    @Override
    protected void perform() throws Exception {
        Integer wid = getWorkItemId();
        String url = getURL(properties, MessageFormat.format("/api/v3/rap/Workitems/{0}", Integer.toString(wid)));
        StringBuilder b = postJson(url, null, "GET", null, properties);
        // Stays null if perform() fails, so getWorkItem() then returns null.
        response = GSON.fromJson(b.toString(), WorkItemResponseBean.class);
    }
    
    WorkItemBean getWorkItem() {
        if (response != null) {
            return response.getWorkItem();
        }
        return null;
    }

    public void setQueueItem(QueueItemBean queueItem) {
        this.queueItem = queueItem;
    }

    /**
     * The work item ID is taken from {@link #queueItem} if available, otherwise
     * {@link #workItemId} is used directly.
     * @return the work item ID.
     */
    public Integer getWorkItemId() {
        // A set queue item overrides any explicit id, even one set later.
        return queueItem != null ? queueItem.workitemId : workItemId;
    }

    public void setWorkItemId(Integer workItemId) {
        this.workItemId = workItemId;
    }

    public QueueItemBean getQueueItem() {
        return queueItem;
    }
    
}
