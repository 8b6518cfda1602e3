package com.draroren.robot.remoteclient.local;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.AbstractRemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.capabilities.CharacterTransferCapable;
import com.draroren.robot.remoteclient.capabilities.KeyTransferCapable;
import com.draroren.robot.remoteclient.capabilities.LocalRecordingCapable;
import com.draroren.robot.remoteclient.capabilities.PointerTransferCapable;
import com.draroren.robot.remoteclient.rfb.PasswordRequiredException;
import com.draroren.robot.util.ScreenUtils;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The client of this machine's display ("local://localhost"): the image is captured from the
 * screen and the mouse and keys are driven through java.awt.Robot. Desktop coordinates start at
 * the top left corner of the whole (multi-monitor) screen. Characters are typed with the keys of
 * a US keyboard layout.
 */
public class LocalDisplayClient extends AbstractRemoteDesktopClient implements PointerTransferCapable,
        KeyTransferCapable, CharacterTransferCapable, LocalRecordingCapable {

    /** Characters typed with Shift and the characters of the same keys without it. */
    private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
    /**
     * UNSHIFTED, SHIFTED and SYMBOL_KEYS line up by index, 21 entries each. '!' is at index 1 of
     * SHIFTED and '1' is at index 1 of UNSHIFTED, so both use SYMBOL_KEYS[1], VK_1, and '!' adds
     * Shift. A new symbol must go into all three at the same index.
     */
    private static final String UNSHIFTED = "`1234567890-=[]\\;',./";
    private static final int[] SYMBOL_KEYS = {
        KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5,
        KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0, KeyEvent.VK_MINUS,
        KeyEvent.VK_EQUALS, KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_BACK_SLASH,
        KeyEvent.VK_SEMICOLON, KeyEvent.VK_QUOTE, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH
    };
    /**
     * Pairs of extended modifier mask and key code. Missing modifiers are pressed in this order
     * and released in reverse.
     */
    private static final int[][] MODIFIERS = {
        {InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT}, {InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL},
        {InputEvent.ALT_DOWN_MASK, KeyEvent.VK_ALT}, {InputEvent.META_DOWN_MASK, KeyEvent.VK_META},
        {InputEvent.ALT_GRAPH_DOWN_MASK, KeyEvent.VK_ALT_GRAPH}
    };

    /**
     * Written by connect() and close() and read by input and capture calls on other threads.
     */
    private volatile boolean connected;
    private volatile Robot robot;
    /**
     * Modifier key codes held down by explicit key events, so they are not pressed again for an
     * event's modifiers.
     */
    private final List<Integer> pressedModifiers = new ArrayList<Integer>();
    /**
     * Modifier key codes this client pressed for an event's modifiers, to be released after it.
     * The input methods change both lists only while holding this object's monitor.
     */
    private final List<Integer> autoModifiers = new ArrayList<Integer>();

    /**
     * Opens the local display.
     * @return null, there is no connection thread.
     * @throws IllegalStateException if the Java runtime has no display (headless).
     */
    @Override
    public Thread connect() throws Exception, PasswordRequiredException {
        // Checked before the connecting event, so a headless runtime fails without firing it.
        if (GraphicsEnvironment.isHeadless()) {
            throw new IllegalStateException("There is no local display: the Java runtime is headless.");
        }
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 101));
        Robot r = ScreenUtils.getDefaultRobot();
        if (r == null) {
            throw new IllegalStateException("The local display can't be controlled (java.awt.Robot is not available).");
        }
        // The robot is set before the flag, so input calls that see connected also find a robot.
        robot = r;
        connected = true;
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
        // Fired after connected is set. The desktop size reads 0 x 0 while not connected, so an
        // earlier event would announce an empty rectangle.
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(getDesktopWidth(), getDesktopHeight()), true));
        return null;
    }

    @Override
    public Thread close() throws IOException {
        // A second close fires no further closing or disconnected events.
        if (connected) {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 104));
            connected = false;
            robot = null;
            pressedModifiers.clear();
            autoModifiers.clear();
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 105));
        }
        return null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    /**
     * Captures the whole screen.
     * @return the screen image, null if not connected.
     */
    @Override
    public Image getImage() {
        return connected ? ScreenUtils.getScreenImage() : null;
    }

    /**
     * Returns false: the screen is captured on demand, no update events come.
     */
    @Override
    public boolean shouldWaitForImageEvent() {
        return false;
    }

    @Override
    public int getDesktopWidth() {
        // 0 while not connected, like the height.
        return connected ? ScreenUtils.getScreenRect().width : 0;
    }

    @Override
    public int getDesktopHeight() {
        return connected ? ScreenUtils.getScreenRect().height : 0;
    }

    private Robot getRobot() throws IOException {
        // The field is read once, so a concurrent close() can't null it between the check and the
        // use.
        Robot r = robot;
        if (r == null) {
            throw new IOException("The local display is not connected.");
        }
        return r;
    }

    @Override
    public boolean isPointerTransferSupported() {
        return connected;
    }

    /**
     * Moves the pointer, presses or releases a button or turns the wheel on the screen.
     */
    @Override
    public void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException {
        Robot r = getRobot();
        int id = evt.getID();
        if (id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_RELEASED && id != MouseEvent.MOUSE_MOVED
                && id != MouseEvent.MOUSE_DRAGGED && id != MouseEvent.MOUSE_WHEEL) {
            return;
        }
        // An event with the flag true is fired before the action is carried out, and a second
        // event after it.
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt, true));
        // The lock keeps one event's modifier presses, pointer action and releases together and
        // orders them against key events from other threads.
        synchronized (this) {
            // Modifiers are pressed only on presses and wheel turns and released on releases and
            // wheel turns, so they stay held from press to release during a drag. Moves never
            // change them.
            if (sendModifiers && (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_WHEEL)) {
                pressModifiers(r, evt.getModifiersEx());
            }
            // The pointer is moved first, even for a press or a wheel turn, so the action happens
            // at the event's position.
            r.mouseMove(ScreenUtils.toScreenX(evt.getX()), ScreenUtils.toScreenY(evt.getY()));
            if (evt instanceof MouseWheelEvent) {
                r.mouseWheel(((MouseWheelEvent) evt).getWheelRotation());
            } else if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED) {
                // An event without a button (NOBUTTON) presses or releases button 1.
                int mask = InputEvent.getMaskForButton(evt.getButton() == MouseEvent.NOBUTTON ? MouseEvent.BUTTON1 : evt.getButton());
                if (id == MouseEvent.MOUSE_PRESSED) {
                    r.mousePress(mask);
                } else {
                    r.mouseRelease(mask);
                }
            }
            if (sendModifiers && (id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_WHEEL)) {
                releaseModifiers(r);
            }
        }
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt));
    }

    @Override
    public boolean isKeyTransferSupported() {
        return connected;
    }

    /**
     * Presses or releases a key. An event with a printable key character types that character
     * (with Shift where the US layout needs it); other events press their key code, or the key
     * of the control character new line, tab, backspace or escape when the code is undefined. The
     * modifiers of a pressed event that are not held down yet are pressed before it and released
     * after the key is released. Typed events are not sent.
     */
    @Override
    public void sendKeyEvent(KeyEvent evt) throws IOException {
        if (evt.getID() == KeyEvent.KEY_TYPED) {
            return;
        }
        Robot r = getRobot();
        boolean down = evt.getID() == KeyEvent.KEY_PRESSED;
        int code = evt.getKeyCode();
        int mods = evt.getModifiersEx();
        char c = evt.getKeyChar();
        // A printable character decides the key; control characters below 0x20 and DEL (0x7F) take
        // the key code path. The character's key code replaces the event's own.
        if (c != KeyEvent.CHAR_UNDEFINED && c >= 0x20 && c != 0x7F) {
            int[] k = keyForChar(c);
            if (k == null) {
                throw new IOException("The character '" + c + "' can't be typed on the local display.");
            }
            code = k[0];
            // For 'A', keyForChar returns {VK_A, 1}, so Shift is added to the event's modifiers.
            if (k[1] != 0) {
                mods |= InputEvent.SHIFT_DOWN_MASK;
            }
        } else if (code == KeyEvent.VK_UNDEFINED) {
            // A control character typed as text
            code = c == '\n' || c == '\r' ? KeyEvent.VK_ENTER : c == '\t' ? KeyEvent.VK_TAB : c == '\b' ? KeyEvent.VK_BACK_SPACE
                : c == 0x1B ? KeyEvent.VK_ESCAPE : KeyEvent.VK_UNDEFINED;
        }
        // A modifier key itself is not combined with the event's modifiers. It is tracked in
        // pressedModifiers instead.
        boolean modifier = false;
        for (int[] m : MODIFIERS) {
            modifier |= m[1] == code;
        }
        synchronized (this) {
            if (down && !modifier) {
                pressModifiers(r, mods);
            }
            try {
                if (down) {
                    r.keyPress(code);
                } else {
                    r.keyRelease(code);
                }
            } catch (IllegalArgumentException ex) {
                throw new IOException("The key " + KeyEvent.getKeyText(code) + " can't be pressed on the local display.", ex);
            }
            if (modifier) {
                if (down) {
                    pressedModifiers.add(code);
                } else {
                    // The cast removes the Integer value; remove(int) would remove by index.
                    pressedModifiers.remove((Integer) code);
                }
            } else if (!down) {
                // Releasing a non-modifier key also releases the modifiers pressed for it.
                releaseModifiers(r);
            }
        }
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt));
    }

    /** Returns the key code of a character and 1 if Shift is needed (0 if not), null if none. */
    private static int[] keyForChar(char c) {
        // VK_A to VK_Z are consecutive: 'c' gives VK_A + 2, which is VK_C, and 'C' gives the same
        // key with Shift.
        if (c >= 'a' && c <= 'z') {
            return new int[] {KeyEvent.VK_A + c - 'a', 0};
        } else if (c >= 'A' && c <= 'Z') {
            return new int[] {KeyEvent.VK_A + c - 'A', 1};
        } else if (c == ' ') {
            return new int[] {KeyEvent.VK_SPACE, 0};
        }
        int i = UNSHIFTED.indexOf(c);
        if (i >= 0) {
            return new int[] {SYMBOL_KEYS[i], 0};
        }
        i = SHIFTED.indexOf(c);
        if (i >= 0) {
            return new int[] {SYMBOL_KEYS[i], 1};
        }
        // Other characters use the extended key code without Shift. null when there is none, which
        // makes sendKeyEvent and canType fail.
        int code = KeyEvent.getExtendedKeyCodeForChar(c);
        return code == KeyEvent.VK_UNDEFINED ? null : new int[] {code, 0};
    }

    private void pressModifiers(Robot r, int modifiersEx) {
        for (int[] m : MODIFIERS) {
            // A modifier already held, by a key event or by an earlier press here, is not pressed
            // again.
            if ((modifiersEx & m[0]) != 0 && !pressedModifiers.contains(m[1]) && !autoModifiers.contains(m[1])) {
                r.keyPress(m[1]);
                autoModifiers.add(m[1]);
            }
        }
    }

    private void releaseModifiers(Robot r) {
        // Released in reverse order: Shift, pressed before Control, is released after it.
        for (int i = autoModifiers.size() - 1; i >= 0; i--) {
            r.keyRelease(autoModifiers.get(i));
        }
        autoModifiers.clear();
    }

    /**
     * Returns true when every character can be typed: letters, digits, space, new line, tab and
     * the symbols of a US keyboard.
     */
    @Override
    public boolean canType(String text, StringBuilder err) {
        for (char c : text.toCharArray()) {
            // New line, carriage return, tab and backspace have no key in keyForChar but are typed
            // through the control character branch of sendKeyEvent.
            if ("\n\r\t\b".indexOf(c) < 0 && keyForChar(c) == null) {
                // err may be null; then only the result is returned.
                if (err != null) {
                    err.append("The character '").append(c).append("' can't be typed on the local display.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true: any key code of java.awt.event.KeyEvent can be pressed.
     */
    @Override
    public boolean canPress(String key, StringBuilder err) {
        return true;
    }

    /**
     * Puts the text to the system clipboard.
     */
    @Override
    public void sendClientCutText(String text) throws IOException {
        try {
            // The clipboard throws IllegalStateException while it is unavailable. This is reported
            // as an I/O error.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (IllegalStateException ex) {
            throw new IOException("The clipboard is not available: " + ex.getMessage(), ex);
        }
    }

    /**
     * Takes no parameters: the local display is the only one.
     */
    @Override
    public void setLoginParams(Map<String, Object> params) {
    }

    @Override
    public boolean hasSufficientConnectInfo() {
        return true;
    }

    @Override
    public List<Preference> getLoginParamsSpecification() {
        return new ArrayList<Preference>();
    }

    @Override
    public String getConnectString() {
        return "local://localhost";
    }

    @Override
    public String getDesktopName() {
        return "Local display";
    }

    @Override
    public boolean isLocalDisplay() {
        return true;
    }

    @Override
    public String getProtocol() {
        return "LOCAL";
    }

    @Override
    public String getHost() {
        return "localhost";
    }

    @Override
    public int getPort() {
        return -1;
    }

    @Override
    public int getDefaultPort() {
        return -1;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getUser() {
        return null;
    }

    @Override
    public String getCode() {
        return getProtocol();
    }

    @Override
    public String getDisplayName() {
        return "Local Desktop";
    }

    @Override
    public String getDescription() {
        return "Automates the display of this machine.";
    }

    @Override
    public String getUniqueId() {
        return ApplicationSupport.APPLICATION_NAME + "_native_local_display_client";
    }
}
