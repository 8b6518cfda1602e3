package com.draroren.robot.rap;

import java.util.List;

/**
 * The container for the response of a {@link ProviderRequest} JSON response.
 */
class ProviderResponse implements RAP3Constants{

    String status;
    
    List<ProviderBean> data;

    /**
     * Returns the RAP provider ID for the Robot Remote Agent Provider.
     * 
     * @return The ID or {@code null} if not found.
     */
    Integer getAgentProviderId(){
        if(data != null){
            for(ProviderBean b: data){
                // The provider is found by a fixed GUID, matched without regard to case, not by
                // its name.
                if("FDF01EB3-1BA2-4146-84A4-4F2EABE2EC16".equalsIgnoreCase(b.guid)){
                    return b.id;
                }
            }
        }
        return null;
    }
}
