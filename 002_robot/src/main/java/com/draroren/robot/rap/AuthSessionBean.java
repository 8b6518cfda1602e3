/*
 * Session token, its expiry in milliseconds, and the signed-in user.
 */
package com.draroren.robot.rap;

class AuthSessionBean {
    String token;
    long expires;
    AuthUserBean user;
}
