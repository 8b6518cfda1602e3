/*
 * Runs authentication using the request's inherited properties.
 */
package com.draroren.robot.rap;

class AuthorizationRequest extends AbstractRequest {    
    protected void perform() throws Exception {
        authenticate(properties);
    }
}
