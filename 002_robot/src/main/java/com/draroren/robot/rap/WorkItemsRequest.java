package com.draroren.robot.rap;

/**
 * A request for retrieving a list of all CI work items (schedules) in the
 * workspace.
 */
class WorkItemsRequest extends AbstractRequest {
    private static final String PARAM_INCLUDE_ARCHIVED = "includeArchived";
    private static final String PARAM_LATEST = "latest";
    private Boolean includeArchived;
    private Boolean latest;
    WorkItemsResponseBean response;
    
    @Override
    protected void perform() throws Exception {
        String url = getURL(properties, "/api/v3/rap/Workitems");
        // Builds the query string: the first parameter present is prefixed by "?" and the second
        // by "&", and null parameters are left out. E.g. only latest=true gives "?latest=true".
        if (includeArchived != null) {
            url += "?" + PARAM_INCLUDE_ARCHIVED + "=" + Boolean.toString(includeArchived);
            if (latest != null) {
                url += "&" + PARAM_LATEST + "=" + Boolean.toString(latest);
            }
        } else if (latest != null) {
            url += "?" + PARAM_LATEST + "=" + Boolean.toString(latest);
        }
        StringBuilder b = postJson(url, null, "GET", null, properties);
        // Holds the parsed list, read by the caller after run.
        response = GSON.fromJson(b.toString(), WorkItemsResponseBean.class);
    }

    public Boolean getIncludeArchived() {
        return includeArchived;
    }

    /**
     * If set to null, the "includeArchived" parameter will be omitted.
     * @param includeArchived 
     */
    public void setIncludeArchived(Boolean includeArchived) {
        this.includeArchived = includeArchived;
    }

    public Boolean getLatest() {
        return latest;
    }

    /**
     * By default (null), the "latest" parameter will be omitted.
     * @param latest 
     */
    public void setLatest(Boolean latest) {
        this.latest = latest;
    }
    
}
