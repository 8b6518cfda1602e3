package com.draroren.robot.rap;

import java.util.HashMap;

/**
 * A helper class that holds configuration values for the RAP integration. The
 * name defined constants identify individual configuration items.
 */
class RAPConfig extends HashMap<String, String> implements RAP3Constants {

	/**
	 * Returns the configured execution log mode, or the default value 
	 * <code>Full</code>.
	 * 
	 * @return one of the supported modes.
	 */
	RAPConfigLogLevel getLogLevel() {
		RAPConfigLogLevel out = RAPConfigLogLevel.Full;
		String value = get(RAP_CONFIG_LOG_LEVEL);
		if (value != null) {
			try {
				// Both a value that is not a number and an out-of-range index ("7", for example)
				// are logged, and Full is returned.
				out = RAPConfigLogLevel.values()[Integer.parseInt(value)];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	/**
	 * Returns the configured result upload mode, or the default value 
	 * <code>Always</code>.
	 * 
	 * @return one of the supported modes.
	 */
	RAPConfigUploadResults getResultMode() {
		RAPConfigUploadResults out = RAPConfigUploadResults.Always;
		String value = get(RAP_CONFIG_UPLOAD_MODE);
		if (value != null) {
			try {
				// "1" selects OnFail. A bad value is logged and Always is kept.
				out = RAPConfigUploadResults.values()[Integer.parseInt(value)];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}

}
