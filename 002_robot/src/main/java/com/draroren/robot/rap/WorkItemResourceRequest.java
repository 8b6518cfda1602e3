/*
 * Links a work item to a resource by POSTing workItemId, resourceId and enable as JSON to
 * WorkitemResources; WorkItemImportRequest runs it for each matched imported item. Both IDs are
 * fixed at construction, and enable stays true because nothing here changes it.
 */
package com.draroren.robot.rap;

import java.util.HashMap;
import java.util.Map;

/**
 * Assigns resources to the given work item.
 */
class WorkItemResourceRequest extends AbstractRequest {
    private final int workItemId;
    private final int resourceId;
    private boolean enable = true;
    
    public WorkItemResourceRequest(int workItemId, int resourceId) {
        this.workItemId = workItemId;
        this.resourceId = resourceId;
    }

    @Override
    protected void perform() throws Exception {
        String url = getURL(properties, "/api/v3/rap/WorkitemResources");
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("workItemId", workItemId);
        json.put("resourceId", resourceId);
        json.put("enable", enable);
        
        postJson(url, new StringBuilder(GSON.toJson(json)), "POST", null, properties);
    }


}
