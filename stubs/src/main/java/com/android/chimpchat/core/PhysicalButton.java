/*
 * Stand-in for com.android.chimpchat.core.PhysicalButton of the Android SDK "chimpchat" library,
 * which is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice); it is not the SDK's code.
 */
package com.android.chimpchat.core;

/**
 * The hardware buttons of an Android device, each with the Android key code name that presses
 * it. The Robot maps its keys to key code names itself and only reads the name of a button, so
 * no button is listed here.
 */
public enum PhysicalButton {
    /**
     * Empty here; the SDK enum lists buttons such as HOME.
     */
    ;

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
