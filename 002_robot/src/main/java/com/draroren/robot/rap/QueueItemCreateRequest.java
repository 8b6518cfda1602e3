package com.draroren.robot.rap;

/**
 * A request that creates a Job Queue item.
 */
class QueueItemCreateRequest extends AbstractRequest {
    
    QueueItemBean queueItem;
    private WorkItemBean workItem;
    
    @Override
    protected void perform() throws Exception {
        
        QueueItemBean data = createPayload();
        String url = getURL(properties,"/api/v3/rap/JobQueue");
        StringBuilder b = postJson(url, new StringBuilder(GSON.toJson(data)), "POST", null, properties);
        QueueResponse r = GSON.fromJson(b.toString(), QueueResponse.class);
        queueItem = r.data.get(0);
    }

    /**
     * This method returns the data of the main request (the queue item).
     * @return the data of the main request (the queue item).
     */
    QueueItemBean createPayload() {
        QueueItemBean data = new QueueItemBean();
        data.workitemId = workItem.id;
        data.providerId = workItem.providerId;
        Integer resourceId = (Integer)getProperties().get("resid");
        if (resourceId == null) {
            throw new IllegalStateException("The Resource ID is not available!");
        }
        data.resourceId = resourceId;
        return data;
    }
    
    /**
     * Returns the queue item returned in the response.
     * @return the queue item returned in the response.
     */
    public QueueItemBean getQueueItem() {
        return queueItem;
    }
    
    public WorkItemBean getWorkItem() {
        return workItem;
    }

    public void setWorkItem(WorkItemBean workItem) {
        this.workItem = workItem;
    }
}
