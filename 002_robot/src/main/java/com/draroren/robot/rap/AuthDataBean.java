/*
 * Groups the server version details, session and RAP configuration of an authorization reply.
 */
package com.draroren.robot.rap;

class AuthDataBean {
    String serverVersion;
    String serverVersionInfo;
    AuthSessionBean session;
    RAPConfigBean rapConfig;
}
