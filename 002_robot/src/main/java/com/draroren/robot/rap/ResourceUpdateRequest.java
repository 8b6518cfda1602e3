/*
 * Sends the whole resource as JSON with an HTTP PUT to the resource's own path, which is built
 * from its id.
 */
package com.draroren.robot.rap;

import java.text.MessageFormat;

/** This class updates a resource.
 */
class ResourceUpdateRequest extends AbstractRequest {
    
    private final ResourceBean resource;
    
    /** 
     * @param resource The resource to be updated.
     */
    ResourceUpdateRequest(ResourceBean resource) {
        this.resource = resource;
    }
    
    @Override
    protected void perform() throws Exception {
        
        // The id is unboxed, so a null id throws before any request is sent.
        String url = getURL(properties, MessageFormat.format("/api/v3/rap/Resources/{0}", Integer.toString(resource.id)));
        postJson(url, new StringBuilder(GSON.toJson(resource)), "PUT", null, properties);
        
    }
    
}
