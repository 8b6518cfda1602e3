package com.draroren.robot.rap;

import java.text.MessageFormat;

/**
 * Allows to update the work item (schedule). This should be used carefully as 
 * the whole {@link #workItem} bean is sent to the server. To be 
 * safe, it is better to make the request re-use the original 
 * {@link WorkItemBean} instance retrieved with the {@link WorkItemRequest}
 * and just update the fields that should be updated.
 */
class WorkItemUpdateRequest extends AbstractRequest {
    private WorkItemBean workItem;

    @Override
    protected void perform() throws Exception {
        // The id taken from the bean decides the target; the server receives every field of the
        // bean, including null ones if GSON is set to write them.
        String url = getURL(properties, MessageFormat.format("/api/v3/rap/Workitems/{0}", Integer.toString(workItem.id)));
        postJson(url, new StringBuilder(GSON.toJson(workItem)), "PUT", null, properties);
    }

    public WorkItemBean getWorkItem() {
        return workItem;
    }

    /**
     * Set the work item details to be sent to the server.
     * @param workItem the work item.
     */
    public void setWorkItem(WorkItemBean workItem) {
        this.workItem = workItem;
    }
    
}
