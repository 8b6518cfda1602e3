package com.draroren.robot.rap;

/**
 * CI/RAP work item's metadata - see {@link WorkItemBean}.
 */
class WorkItemMetadataBean {
}
