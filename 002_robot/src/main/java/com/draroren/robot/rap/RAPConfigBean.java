package com.draroren.robot.rap;

/**
 * Holds RAP configuration values.
 */
class RAPConfigBean {
	
	String defaultRobotLicense;
	Number defaultMaxUploadSize;
	
}
