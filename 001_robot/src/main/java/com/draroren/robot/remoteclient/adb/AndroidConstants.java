package com.draroren.robot.remoteclient.adb;

import java.awt.event.KeyEvent;

/**
 * Constants of the Android devices.
 */
public interface AndroidConstants {

    /**
     * The Java keys and the Android keys they press. Each row is {Java key code
     * ({@link KeyEvent}), Android key code, Android key code name}. Letters and digits are not
     * listed: they are pressed by their character (e.g. 'a' as "KEYCODE_A").
     * <p>The PC Home key presses the device's Home button and the context menu key its Menu
     * button.</p>
     */
    Object[][] ANDROID_KEY_CODES = {
        {KeyEvent.VK_HOME, 3, "KEYCODE_HOME"},
        {KeyEvent.VK_UP, 19, "KEYCODE_DPAD_UP"},
        {KeyEvent.VK_DOWN, 20, "KEYCODE_DPAD_DOWN"},
        {KeyEvent.VK_LEFT, 21, "KEYCODE_DPAD_LEFT"},
        {KeyEvent.VK_RIGHT, 22, "KEYCODE_DPAD_RIGHT"},
        {KeyEvent.VK_ASTERISK, 17, "KEYCODE_STAR"},
        {KeyEvent.VK_NUMBER_SIGN, 18, "KEYCODE_POUND"},
        {KeyEvent.VK_COMMA, 55, "KEYCODE_COMMA"},
        {KeyEvent.VK_PERIOD, 56, "KEYCODE_PERIOD"},
        {KeyEvent.VK_ALT, 57, "KEYCODE_ALT_LEFT"},
        {KeyEvent.VK_ALT_GRAPH, 58, "KEYCODE_ALT_RIGHT"},
        {KeyEvent.VK_SHIFT, 59, "KEYCODE_SHIFT_LEFT"},
        {KeyEvent.VK_TAB, 61, "KEYCODE_TAB"},
        {KeyEvent.VK_SPACE, 62, "KEYCODE_SPACE"},
        {KeyEvent.VK_ENTER, 66, "KEYCODE_ENTER"},
        {KeyEvent.VK_BACK_SPACE, 67, "KEYCODE_DEL"},
        {KeyEvent.VK_BACK_QUOTE, 68, "KEYCODE_GRAVE"},
        {KeyEvent.VK_MINUS, 69, "KEYCODE_MINUS"},
        {KeyEvent.VK_EQUALS, 70, "KEYCODE_EQUALS"},
        {KeyEvent.VK_OPEN_BRACKET, 71, "KEYCODE_LEFT_BRACKET"},
        {KeyEvent.VK_CLOSE_BRACKET, 72, "KEYCODE_RIGHT_BRACKET"},
        {KeyEvent.VK_BACK_SLASH, 73, "KEYCODE_BACKSLASH"},
        {KeyEvent.VK_SEMICOLON, 74, "KEYCODE_SEMICOLON"},
        {KeyEvent.VK_QUOTE, 75, "KEYCODE_APOSTROPHE"},
        {KeyEvent.VK_SLASH, 76, "KEYCODE_SLASH"},
        {KeyEvent.VK_AT, 77, "KEYCODE_AT"},
        {KeyEvent.VK_PLUS, 81, "KEYCODE_PLUS"},
        {KeyEvent.VK_CONTEXT_MENU, 82, "KEYCODE_MENU"},
        {KeyEvent.VK_PAGE_UP, 92, "KEYCODE_PAGE_UP"},
        {KeyEvent.VK_PAGE_DOWN, 93, "KEYCODE_PAGE_DOWN"},
        {KeyEvent.VK_ESCAPE, 111, "KEYCODE_ESCAPE"},
        {KeyEvent.VK_DELETE, 112, "KEYCODE_FORWARD_DEL"},
        {KeyEvent.VK_CONTROL, 113, "KEYCODE_CTRL_LEFT"},
        {KeyEvent.VK_CAPS_LOCK, 115, "KEYCODE_CAPS_LOCK"},
        {KeyEvent.VK_SCROLL_LOCK, 116, "KEYCODE_SCROLL_LOCK"},
        {KeyEvent.VK_WINDOWS, 117, "KEYCODE_META_LEFT"},
        {KeyEvent.VK_PRINTSCREEN, 120, "KEYCODE_SYSRQ"},
        {KeyEvent.VK_PAUSE, 121, "KEYCODE_BREAK"},
        {KeyEvent.VK_END, 123, "KEYCODE_MOVE_END"},
        {KeyEvent.VK_INSERT, 124, "KEYCODE_INSERT"},
        {KeyEvent.VK_F1, 131, "KEYCODE_F1"},
        {KeyEvent.VK_F2, 132, "KEYCODE_F2"},
        {KeyEvent.VK_F3, 133, "KEYCODE_F3"},
        {KeyEvent.VK_F4, 134, "KEYCODE_F4"},
        {KeyEvent.VK_F5, 135, "KEYCODE_F5"},
        {KeyEvent.VK_F6, 136, "KEYCODE_F6"},
        {KeyEvent.VK_F7, 137, "KEYCODE_F7"},
        {KeyEvent.VK_F8, 138, "KEYCODE_F8"},
        {KeyEvent.VK_F9, 139, "KEYCODE_F9"},
        {KeyEvent.VK_F10, 140, "KEYCODE_F10"},
        {KeyEvent.VK_F11, 141, "KEYCODE_F11"},
        {KeyEvent.VK_F12, 142, "KEYCODE_F12"},
        {KeyEvent.VK_NUM_LOCK, 143, "KEYCODE_NUM_LOCK"},
        {KeyEvent.VK_NUMPAD0, 144, "KEYCODE_NUMPAD_0"},
        {KeyEvent.VK_NUMPAD1, 145, "KEYCODE_NUMPAD_1"},
        {KeyEvent.VK_NUMPAD2, 146, "KEYCODE_NUMPAD_2"},
        {KeyEvent.VK_NUMPAD3, 147, "KEYCODE_NUMPAD_3"},
        {KeyEvent.VK_NUMPAD4, 148, "KEYCODE_NUMPAD_4"},
        {KeyEvent.VK_NUMPAD5, 149, "KEYCODE_NUMPAD_5"},
        {KeyEvent.VK_NUMPAD6, 150, "KEYCODE_NUMPAD_6"},
        {KeyEvent.VK_NUMPAD7, 151, "KEYCODE_NUMPAD_7"},
        {KeyEvent.VK_NUMPAD8, 152, "KEYCODE_NUMPAD_8"},
        {KeyEvent.VK_NUMPAD9, 153, "KEYCODE_NUMPAD_9"},
        {KeyEvent.VK_DIVIDE, 154, "KEYCODE_NUMPAD_DIVIDE"},
        {KeyEvent.VK_MULTIPLY, 155, "KEYCODE_NUMPAD_MULTIPLY"},
        {KeyEvent.VK_SUBTRACT, 156, "KEYCODE_NUMPAD_SUBTRACT"},
        {KeyEvent.VK_ADD, 157, "KEYCODE_NUMPAD_ADD"},
        {KeyEvent.VK_DECIMAL, 158, "KEYCODE_NUMPAD_DOT"},
        {KeyEvent.VK_SEPARATOR, 159, "KEYCODE_NUMPAD_COMMA"}
    };
}
