package com.draroren.robot.rap;

/**
 * Retrieves the list of available providers.
 */
public class ProviderRequest extends AbstractRequest{

    ProviderResponse response;
    
    @Override
    protected void perform() throws Exception{
        // The request uses GET with no body; postJson is called with the method given explicitly.
        String url = getURL(properties, "/api/v3/rap/Providers");
        
        StringBuilder b = postJson(url, null, "GET", null, properties);
        response = fromJson(b.toString(), ProviderResponse.class);
    }

    /**
     * Returns the RAP provider ID for the Robot Remote Agent Provider.
     * 
     * @return The ID or {@code null} if not found.
     */
    Integer getAgentProviderId(){
        // Returns null until perform() has set a response.
        return response == null ? null : response.getAgentProviderId();
    }
    
}
