/*
 * Stand-in for com.android.chimpchat.core.TouchPressType of the Android SDK "chimpchat" library,
 * which is not served by the Maven repositories used here. Written from its callers in the Robot
 * (remoteclient.adb.ChimpDevice); it is not the SDK's code.
 */
package com.android.chimpchat.core;

/**
 * The kind of a touch or key press.
 */
public enum TouchPressType {
    /** The finger or key goes down. */
    DOWN,
    /** The finger or key goes up. */
    UP,
    /** Down and up: a tap or a full key press. */
    DOWN_AND_UP
}
