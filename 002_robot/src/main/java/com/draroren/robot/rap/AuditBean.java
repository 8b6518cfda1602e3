/*
 * Holds creation and last modification users and times as plain strings.
 */
package com.draroren.robot.rap;

class AuditBean {
    String createdBy;
    String createdOn;
    String lastModifiedBy;
    String lastModifiedOn;
}
