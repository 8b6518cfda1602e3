package com.draroren.robot.rap;

/** This class retrieves Resource by GUID from the server.
 */
public class ResourceRequest extends AbstractRequest {
    
    protected ResourceResponseBean response;
    
    private static final String PARAM_INCLUDE_ARCHIVED = "includeArchived";
    
    private boolean includeArchived = true;
    
    @Override
    protected void perform() throws Exception {
        
        String url = getURL(properties, "/api/v3/rap/Resources");
        
        // Archived resources are requested by default, so a reused GUID is still found.
        if (includeArchived) {
            url += "?" + PARAM_INCLUDE_ARCHIVED + "=true";
        }
        StringBuilder b = postJson(url, null, "GET", null, properties);
        response = fromJson(b.toString(), ResourceResponseBean.class);
        
        // Update the resid and resname property
        ResourceBean resource = getResource();
        if (resource != null) {
            // The resource id and name are saved in the shared properties for later requests.
            properties.put("resid", resource.id);
            properties.put("resname", resource.name);
        }
    }
    
    ResourceResponseBean getResponse() {
        return response;
    }
    
    ResourceBean getResource() {
        // The lookup includes no archived resources, even though the request may have fetched
        // them. A null GUID falls back to matching by MAC prefix.
        return response == null ? null : response.getResourceForGUID((String)properties.get("rap.agent.guid"), false);
    }
    
    /** Returns true if also archived items should be returned.
     * @return True if also archived items should be returned, false if not (true by default).
     */
    boolean isIncludeArchived() {
        return includeArchived;
    }

    /** Defines if also archived resources (ie. for a particular GUID) can be returned with this request.
     * @param includeArchived Determines if also archived resources can be returned with this request.
     */
    void setIncludeArchived(boolean includeArchived) {
        this.includeArchived = includeArchived;
    }
    
}
