package com.draroren.robot.rap;

/**
 * The user an authorization session belongs to, as sent by RAP in <code>data.session.user</code>.
 */
class AuthUserBean {
    /** The licence type the user logged in with, for example "agent". */
    String lictype;

    String getLictype() {
        return lictype;
    }
}
