/*
 * Stand-in for com.android.chimpchat.core.PhysicalButton of the Android SDK "chimpchat" library,
 * which is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice); it is not the SDK's code.
 */
package com.android.chimpchat.core;

/**
 * The hardware buttons of an Android device, each with the Android key code name that presses
 * it.
 */
public enum PhysicalButton {
    /** The Home button. */
    HOME("KEYCODE_HOME"),
    /** The Search button. */
    SEARCH("KEYCODE_SEARCH"),
    /** The Menu button. */
    MENU("KEYCODE_MENU"),
    /** The Back button. */
    BACK("KEYCODE_BACK"),
    /** The D-pad up key. */
    DPAD_UP("KEYCODE_DPAD_UP"),
    /** The D-pad down key. */
    DPAD_DOWN("KEYCODE_DPAD_DOWN"),
    /** The D-pad left key. */
    DPAD_LEFT("KEYCODE_DPAD_LEFT"),
    /** The D-pad right key. */
    DPAD_RIGHT("KEYCODE_DPAD_RIGHT"),
    /** The D-pad centre key. */
    DPAD_CENTER("KEYCODE_DPAD_CENTER"),
    /** The Enter key. */
    ENTER("KEYCODE_ENTER");

    private final String keyName;

    PhysicalButton(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Returns the Android key code name of the button, e.g. "KEYCODE_HOME".
     * @return the key name.
     */
    public String getKeyName() {
        return keyName;
    }
}
