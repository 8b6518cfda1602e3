/*
 * Shared constants for the TPR protocol: the default port, the version strings, message type
 * codes, key and status codes, orientation codes and touch phases. The classes in this package
 * implement it to use these names without a prefix.
 */
package com.draroren.robot.remoteclient.apple;

/**
 * Constants of the TPR communication protocol.
 */
interface TPRProtocolConstants {
    
    /**
     * The default TPR port.
     */
    public static final int TPR_PORT = 5909;
    /**
     * Each version string is "TPR", a space, a padded major.minor number and a newline, twelve
     * characters in all.
     */
    public static final String TPR_PROTOCOL_VERSION_1_0 = "TPR 001.000\n";
    public static final String TPR_PROTOCOL_VERSION_3_0 = "TPR 003.000\n";
    public static final String TPR_PROTOCOL_VERSION_4_0 = "TPR 004.000\n";
    public static final String TPR_PROTOCOL_VERSION_5_0 = "TPR 005.000\n";
    public static final String TPR_PROTOCOL_VERSION_6_0 = "TPR 006.000\n";
    public static final String DEFAULT_TPR_PROTOCOL_VERSION = TPR_PROTOCOL_VERSION_6_0;
    
    public static final int TPR_MSG_TYPE_EVENT_RESULT = 16;
    public static final int TPR_MSG_TYPE_STATUS_CHANGE = 17;
    public static final int TPR_MSG_TYPE_KEY_EVENT = 3;
    public static final int TPR_MSG_TYPE_TOUCH_EVENT = 4;
    public static final int TPR_MSG_TYPE_CONFIGURE_EVENT = 5;
    public static final int TPR_MSG_TYPE_MANAGE_MIRROR = 6;
    public static final int TPR_MSG_TYPE_GENERIC_TOUCH_EVENT = 7;
    
    /**
     * Home button key code. Use this key code to simulate pressing the Home key.
     */
    public static final int TPR_KEY_CODE_HOME = 65360;
    
    /**
     * These orientation values match the codes of the ScreenOrientation enum below.
     */
    public static final int TPR_STATUS_PARAM_ORIENTATION = 0;
    public static final int TPR_ORIENTATION_PORTRAIT = 1;
    public static final int TPR_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int TPR_ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int TPR_ORIENTATION_LANDSCAPE_RIGHT = 4;
    
    /**
     * An enumeration of possible user interface orientation codes. 
     */
    public enum ScreenOrientation {
        OrientationUnknown          (0),
        OrientationPortrait         (1),
        OrientationPortraitUpsideDown (2),
        OrientationLandscapeLeft    (3),
        OrientationLandscapeRight   (4);

        int code;
        ScreenOrientation(int c) {
            code = c;
        }
        public int getCode() {
            return code;
        }
        /**
         * Prints, for example, "OrientationPortrait (code 1)".
         */
        public String toString() {
            return this.name()+" (code "+code+")";
        }
        /**
         * Scans the values linearly. Any code outside 0 to 4, for example 9, falls back to
         * OrientationUnknown, never null.
         */
        static ScreenOrientation getOrientation(int code) {
            for (ScreenOrientation s:ScreenOrientation.values()) {
                if (s.getCode() == code) {
                    return s;
                }
            }
            return ScreenOrientation.OrientationUnknown;
        }
    }
    
    /**
     * Touch event phase.
     */
    public static final int TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_BEGAN = 0;
    public static final int TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_ENDED = 1;
    public static final int TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_MOVED = 2;
    public static final int TPR_MSG_TYPE_TOUCH_EVENT_TOUCHES_ZOOM = 3;
}
