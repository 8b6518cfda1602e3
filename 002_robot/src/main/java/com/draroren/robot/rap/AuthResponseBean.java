/*
 * Wraps an authorization reply and exposes its session token, expiry, user and upload limit, with
 * null checks on the nested beans.
 */
package com.draroren.robot.rap;

import java.io.IOException;
import java.util.Date;

/** A response to an authorization request from the application to RAP. */
class AuthResponseBean {
    String status;
    AuthDataBean data;
    
    /**
     * A missing session throws IOException instead of returning null.
     */
    String getToken() throws IOException {
        if (data == null || data.session == null) {
            throw new IOException("Invalid authorization bean - token not found!");
        }
        return data.session.token;
    }
    
    /**
     * Returns null without a session; otherwise interprets expires as milliseconds.
     */
    Date getExpiryDate() {
        if (data == null || data.session == null) {
            return null;
        }
        return new Date(data.session.expires);
    }
    
    AuthUserBean getUser() {
        if (data == null || data.session == null) {
            return null;
        }
        return data.session.user;
    }
    
    /**
     * Falls back to 1024 * 1024 * 1024 = 1073741824 bytes when no configured limit exists.
     */
    long getMaxUploadSize() {
        if (data == null || data.rapConfig == null || data.rapConfig.defaultMaxUploadSize == null) {
            return 1024 * 1024 * 1024;
        }
        return data.rapConfig.defaultMaxUploadSize.longValue();
    }
}
