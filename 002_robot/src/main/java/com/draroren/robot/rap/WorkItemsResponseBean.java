/*
 * Gson target for work item list responses; getWorkItems returns the data list, null when absent.
 */
package com.draroren.robot.rap;

import java.util.List;

/**
 * Response to {@link WorkItemsRequest }.
 */
class WorkItemsResponseBean {
    String response;
    List<WorkItemBean> data;
    
    List<WorkItemBean> getWorkItems() {
        return data;
    }
}
