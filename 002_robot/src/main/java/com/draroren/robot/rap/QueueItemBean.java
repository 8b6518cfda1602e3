/*
 * Holds one job-queue item as exchanged in JSON with the server, through the shared Gson instance
 * of `AbstractRequest`. `params` keeps the item's parameters as a nested JSON string, which
 * `getParameters` and `setParameters` convert to and from a `ParamsBean`. `update` copies the
 * server-side fields from a freshly fetched copy.
 */
package com.draroren.robot.rap;

/**
 * The queue item bean for object mapping used by the JSON request/response.
 */
class QueueItemBean {
    
    Integer id;
    Integer runId;
    String sourceProvider;
    Integer sourceProviderId;
    String destProvider;
    Integer destProviderId;
    String workitem;
    Integer workitemId;
    String itemText;
    String date;
    String status;
    String lastUpdated;
    String resource;
    Integer resourceId;
    String resourceStatus;
    Integer priority;
    String statusHTML;
    Integer providerId;
    String params;
    /**
     * Gson skips transient fields by default, so this local state is never sent to the server and
     * is not overwritten when JSON is parsed.
     */
    transient boolean executedByThisAgent = false;
    transient Job.Phase phase;
    transient boolean pendingRestart;

    /**
     * Each call parses `params` again and returns a new bean, or null when no parameters are set.
     */
    ParamsBean getParameters() {
        ParamsBean r = null;
        if (params != null) {
            r = AbstractRequest.GSON.fromJson(params, ParamsBean.class);
        }
        return r;
    }
    
    void setParameters(ParamsBean params) {
        this.params = params == null ? null : AbstractRequest.GSON.toJson(params);
    }

    /**
     * An incoming item with a null id is ignored. Otherwise every field in the list is copied,
     * including nulls. `providerId` and the transient fields are not copied, so the local
     * execution state survives a refresh.
     */
    void update(QueueItemBean item) {
        if (item.id == null) {
            return;
        }
        this.id = item.id;
        this.runId = item.runId;
        this.sourceProvider = item.sourceProvider;
        this.sourceProviderId = item.sourceProviderId;
        this.destProvider = item.destProvider;
        this.destProviderId = item.destProviderId;
        this.workitem = item.workitem;
        this.workitemId = item.workitemId;
        this.itemText = item.itemText;
        this.date = item.date;
        this.status = item.status;
        this.lastUpdated = item.lastUpdated;
        this.resource = item.resource;
        this.resourceId = item.resourceId;
        this.resourceStatus = item.resourceStatus;
        this.priority = item.priority;
        this.statusHTML = item.statusHTML;
        this.params = item.params;
    }    
}
