/*
 * Sends a DELETE request with no body to the Tokens endpoint, which is the logout.
 */
package com.draroren.robot.rap;

/**
 * The logout request.
 */
class DeleteTokenRequest extends AbstractRequest {
    
    @Override
    protected void perform() throws Exception  {
        String url = getURL(properties, "/Tokens");
        int[] httpCode = new int[1];
        postJson(url, null, "DELETE", httpCode, properties);
   }
}
