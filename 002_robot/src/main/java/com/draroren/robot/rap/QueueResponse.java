package com.draroren.robot.rap;

import java.util.List;

/**
 * Holds the data read from the job queue endpoint.
 */
class QueueResponse {

	/**
	 * Parsed from JSON by field name.
	 */
	String status;
	List<QueueItemBean> data;
	
}
