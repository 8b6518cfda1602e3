/*
 * Asks the server for a work item's payload download URL with a GET on
 * WorkitemPayloads/{payloadId} and stores the response's data field as payloadURL. setWorkItem
 * must be called first. When data is null, payloadURL keeps its previous value, which is null on a
 * new request.
 */
package com.draroren.robot.rap;

import java.text.MessageFormat;

/**
 * Retrieves the download URL of the workitem payload (schedule ZIP package).
 */
class WorkItemPayloadURLRequest extends AbstractRequest {
    protected WorkItemBean workItem;
    private String payloadURL;
    
    private boolean getURLOnly = false;

    @Override
    protected void perform() throws Exception {
        String url = getURL(properties, MessageFormat.format("/api/v3/rap/WorkitemPayloads/{0}", workItem.workitemPayloadId)); 
        StringBuilder s = postJson(url, null, "GET", null, properties);
        WorkItemPayloadResponseBean b = fromJson(s.toString(), WorkItemPayloadResponseBean.class);
        if (b.data != null) {
            this.payloadURL = b.data;
        }
    }

    public WorkItemBean getWorkItem() {
        return workItem;
    }

    public void setWorkItem(WorkItemBean workItem) {
        this.workItem = workItem;
    }

    public String getPayloadURL() {
        return payloadURL;
    }
}
