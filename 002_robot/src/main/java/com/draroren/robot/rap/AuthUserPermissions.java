/*
 * Declares no fields or methods.
 */
package com.draroren.robot.rap;

class AuthUserPermissions {
}
