package com.draroren.robot.rap;

/**
 * Response to {@link WorkItemRequest}: the same list shape as {@link WorkItemsResponseBean}
 * holding the one requested work item.
 */
class WorkItemResponseBean extends WorkItemsResponseBean {

    /**
     * Returns the first work item of the list, or null when the server sent none.
     */
    WorkItemBean getWorkItem() {
        // A null or empty list both give null; items after the first are ignored.
        return data == null || data.isEmpty() ? null : data.get(0);
    }
}
