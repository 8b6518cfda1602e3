package com.draroren.robot.remoteclient.adb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.chimpchat.adb.AdbChimpDevice;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.RawImage;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ADB client's connect strings, and the mapping of key and mouse events into chimpchat calls
 * and the device's "input" commands (a device that records its shell commands).
 */
class ChimpDeviceTest {

    private final List<String> commands = new ArrayList<String>();
    private final JLabel src = new JLabel();
    private final RawImage screen = new RawImage();
    private ChimpDevice device;
    private IDevice dev;

    @BeforeEach
    void setUp() throws Exception {
        // The fake device returns the raw screen for screenshots and answers dumpsys with
        // orientation 0. It records every other shell command and returns null for all other
        // calls.
        dev = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] {IDevice.class},
            (proxy, m, args) -> {
                if (m.getName().equals("getScreenshot")) {
                    return screen;
                } else if (m.getName().equals("executeShellCommand") && args[0].toString().startsWith("dumpsys")) {
                    byte[] b = "orientation=0\n".getBytes();
                    ((IShellOutputReceiver) args[1]).addOutput(b, 0, b.length);
                    ((IShellOutputReceiver) args[1]).flush();
                } else if (m.getName().equals("executeShellCommand")) {
                    commands.add((String) args[0]);
                }
                return null;
            });
        // The chimp field is set by reflection so that all chimpchat calls reach the fake device.
        device = new ChimpDevice();
        set("chimp", new AdbChimpDevice(dev));
    }

    private void set(String field, Object value) throws Exception {
        Field f = ChimpDevice.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(device, value);
    }

    private void key(int id, int code, char c, int modifiers) throws Exception {
        // AWT rejects a KEY_TYPED event whose key code is not VK_UNDEFINED.
        device.sendKeyEvent(new KeyEvent(src, id, 0, modifiers, id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : code, c));
    }

    private void mouse(int id, int x, int y, int button) throws Exception {
        // Click count 1, not a popup trigger.
        device.sendPointerEvent(new MouseEvent(src, id, 0, 0, x, y, 1, false, button), false);
    }

    @Test
    void touches() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 10, 20, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 15, 40, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, 15, 40, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3);
        mouse(MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON3);
        device.sendPointerEvent(new MouseWheelEvent(src, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false,
            MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2), false);
        // Button 1 maps to touch DOWN, MOVE and UP. A press and release of button 3 sends a single
        // BACK. A wheel rotation of -2 gives two DPAD_UP.
        assertEquals(List.of("input motionevent DOWN 10 20", "input motionevent MOVE 15 40", "input motionevent UP 15 40",
            "input keyevent KEYCODE_BACK", "input keyevent KEYCODE_DPAD_UP", "input keyevent KEYCODE_DPAD_UP"), commands);
    }

    @Test
    void keys() throws Exception {
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 'a', 0);
        key(KeyEvent.KEY_TYPED, 0, 'a', 0);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 'a', 0);
        key(KeyEvent.KEY_TYPED, 0, ' ', 0);
        key(KeyEvent.KEY_TYPED, 0, '\'', 0);
        // Enter goes out once, on the typed event
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n', 0);
        key(KeyEvent.KEY_TYPED, 0, '\n', 0);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n', 0);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_DOWN_MASK);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_DOWN_MASK);
        // F4 rotates the screen and is not sent
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED, 0);
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED, 0);
        // Press, type and release of 'a' send one text command. The single quote is closed,
        // escaped and reopened for the shell. Shift+Delete becomes one key combination, and F4
        // sends nothing.
        assertEquals(List.of("input text 'a'", "input keyevent KEYCODE_SPACE", "input text ''\\'''",
            "input keyevent KEYCODE_ENTER", "input keyevent KEYCODE_HOME",
            "input keycombination KEYCODE_SHIFT_LEFT KEYCODE_FORWARD_DEL"), commands);
        assertTrue(device.canType("Hello, world!", null));
        StringBuilder err = new StringBuilder();
        // The double quote cannot be typed, and the reason is appended to err.
        assertFalse(device.canType("say \"hi\"", err));
        assertTrue(err.length() > 0);
        assertFalse(device.canPress("CIRCUMFLEX", null));
    }

    @Test
    void screenshot() throws Exception {
        set("device", dev);
        // The screenshot comes from the fake device set as device above. With red at offset 0, the
        // bytes 11 22 33 FF read as RGB 0x112233; -1 is the byte FF. Only the low 24 bits are
        // compared.
        screen.bpp = 32;
        screen.width = 2;
        screen.height = 1;
        screen.green_offset = 8;
        screen.blue_offset = 16;
        screen.alpha_offset = 24;
        screen.red_length = screen.green_length = screen.blue_length = screen.alpha_length = 8;
        screen.data = new byte[] {0x11, 0x22, 0x33, -1, 0x44, 0x55, 0x66, -1};
        BufferedImage img = device.updateImage(null);
        assertEquals(2, img.getWidth());
        assertEquals(0x112233, img.getRGB(0, 0) & 0xffffff);
        assertEquals(0x445566, img.getRGB(1, 0) & 0xffffff);
    }

    @Test
    void connectStrings() throws Exception {
        RemoteDesktopClient c = RemoteDesktopClientFactory.getInstance().getClientForURI("adb://emulator-5554");
        assertTrue(c instanceof AdbClient);
        assertEquals("ADB://default", c.getConnectString());
        c.setLoginParams(Map.of("URI", "ADB://emulator-5554"));
        assertEquals("ADB://emulator-5554", c.getConnectString());
        c.setLoginParams(Map.of("URI", "R58M"));
        assertEquals("ADB://R58M", c.getConnectString());
        assertThrows(IllegalArgumentException.class, () -> c.setLoginParams(Map.of("URI", "rfb://host:5901")));
        assertEquals("ADB", c.getProtocol());
        assertFalse(c.isConnected());
    }

    /** A client that is not connected has no screen: getImage() returns null instead of waiting. */
    @Test
    void imageWithoutConnection() {
        AdbClient c = new AdbClient();
        // Runs on another thread and fails after 5 seconds, so a getImage() that waits fails
        // instead of hanging the run.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), c::getImage));
    }

    @Test
    void adbExecutable() throws Exception {
        // An SDK folder without adb yields platform-tools/adb, whether it exists or not. An adb
        // file directly in the folder wins, and an adb file given directly is returned as it is.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        tmp.mkdirs();
        File sdk = Files.createTempDirectory(tmp.toPath(), "sdk").toFile();
        assertEquals(new File(sdk, "platform-tools/adb"), AdbManager.getAdbExecutable(sdk));
        File adb = new File(sdk, "adb");
        assertTrue(adb.createNewFile());
        assertEquals(adb, AdbManager.getAdbExecutable(sdk));
        assertEquals(adb, AdbManager.getAdbExecutable(adb));
    }
}
