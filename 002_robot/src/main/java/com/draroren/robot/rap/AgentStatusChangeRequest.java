/*
 * Builds the agent-status change call: perform() takes the resource ID from the request properties
 * and sends a PUT with a JSON body holding the status name and that ID to the agent's URL, failing
 * with IOException when "resid" is absent. setStatus must be called before the request runs.
 */
package com.draroren.robot.rap;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets the agent status.
 * 
 */
class AgentStatusChangeRequest extends AbstractRequest {

    private RAP3Constants.AgentStatus status;

    @Override
    protected void perform() throws Exception {
        Integer resourceId = (Integer) properties.get("resid");
        if (resourceId == null) {
            throw new IOException("The Resource ID is missing in the properties!");
        }
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("status", status.name());
        m.put("id", resourceId);
        // Integer.toString keeps the ID free of MessageFormat's locale grouping, so ID 1234 gives
        // ".../agents/1234" rather than ".../agents/1,234".
        String url = getURL(properties, MessageFormat.format("/api/v3/rap/agents/{0}", Integer.toString(resourceId)));
        postJson(url, new StringBuilder(GSON.toJson(m)), "PUT", null, properties);
    }
    
    public void setStatus(RAP3Constants.AgentStatus status) {
        this.status = status;
    }
}
