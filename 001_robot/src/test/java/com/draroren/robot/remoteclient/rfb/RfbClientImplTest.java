package com.draroren.robot.remoteclient.rfb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The VNC client against a TigerVNC server (Xvnc, package tigervnc-standalone-server) started
 * on the loopback interface; skipped when Xvnc or vncpasswd is missing. Uses xsetroot and
 * xrandr (x11-xserver-utils), xdotool and xclip to change and read the server's display when
 * present.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class RfbClientImplTest {

    /**
     * One Xvnc process per security type; all are destroyed after the last test.
     */
    private static final List<Process> servers = new ArrayList<Process>();
    private static int display, authPort, nonePort;

    @BeforeAll
    static void startServers() throws Exception {
        // A failed assumption here skips every test in the class.
        assumeTrue(onPath("Xvnc") && onPath("vncpasswd"), "Xvnc/vncpasswd not installed");
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        tmp.mkdirs();
        File dir = Files.createTempDirectory(tmp.toPath(), "xvnc").toFile();
        File pwd = new File(dir, "passwd");
        // vncpasswd -f reads the password on stdin and writes the password file to stdout, here
        // into pwd.
        Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(pwd).start();
        p.getOutputStream().write("secret\n".getBytes(StandardCharsets.US_ASCII));
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        // The password server gets the first free display from 60; x() talks to this display.
        display = freeDisplay(60);
        authPort = freePort();
        start(display, authPort, "-SecurityTypes", "VncAuth", "-rfbauth", pwd.getPath());
        nonePort = freePort();
        // Searching from display + 1 keeps the two servers apart even before the first server's
        // lock file shows up.
        start(freeDisplay(display + 1), nonePort, "-SecurityTypes", "None");
    }

    @AfterAll
    static void stopServers() {
        for (Process p : servers) {
            p.destroy();
        }
    }

    private static void start(int d, int port, String... security) throws Exception {
        // A blacklist threshold of 1000 keeps Xvnc from refusing the loopback host after the
        // failed logins in reportsAuthenticationAndConnectionErrors.
        List<String> cmd = new ArrayList<String>(List.of("Xvnc", ":" + d, "-rfbport", "" + port, "-interface", "127.0.0.1",
            "-geometry", "320x240", "-depth", "24", "-nolisten", "tcp", "-BlacklistThreshold", "1000"));
        cmd.addAll(List.of(security));
        servers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start());
        // Returns once the port accepts, within 100 x 100 ms = 10 s.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IOException("Xvnc did not start on port " + port);
    }

    private static boolean onPath(String cmd) {
        for (String d : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(d, cmd).canExecute()) {
                return true;
            }
        }
        return false;
    }

    private static int freeDisplay(int from) {
        int d = from;
        while (new File("/tmp/.X" + d + "-lock").exists() || new File("/tmp/.X11-unix/X" + d).exists()) {
            d++;
        }
        return d;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String x(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // X tools always run against the password server's display.
        pb.environment().put("DISPLAY", ":" + display);
        Process p = pb.start();
        // Output is read to the end before waitFor, so a tool that writes much cannot block on a
        // full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static RemoteDesktopClient client(int port, String password) {
        // A HashMap, as Map.of rejects the null password that connectsWithoutAuthentication and
        // the error tests pass.
        RemoteDesktopClient c = RemoteDesktopClientFactory.getInstance().getClientForURI("rfb://127.0.0.1:" + port);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("URI", "rfb://127.0.0.1:" + port);
        m.put("PASSWORD", password);
        c.setLoginParams(m);
        return c;
    }

    @Test
    void connectsWithAPasswordAndDecodesUpdates() throws Exception {
        RfbClientImpl c = (RfbClientImpl) client(authPort, "secret");
        c.connect();
        try {
            assertTrue(c.isConnected());
            assertEquals(320, c.getDesktopWidth());
            assertEquals(240, c.getDesktopHeight());
            assertEquals("rfb://127.0.0.1:" + authPort, c.getConnectString());
            assertEquals(3, c.majorVersion);
            assumeTrue(onPath("xsetroot"), "xsetroot not installed");
            // Two colours in turn, so the second check proves an update arrived and not just the
            // first frame.
            for (int rgb : new int[] {0xFF8000, 0x00A0FF}) {
                x("xsetroot", "-solid", String.format("#%06x", rgb));
                BufferedImage img = (BufferedImage) c.getImage();
                // Polls up to 50 x 100 ms = 5 s; the mask drops the alpha byte.
                for (int i = 0; i < 50 && (img.getRGB(5, 5) & 0xFFFFFF) != rgb; i++) {
                    Thread.sleep(100);
                }
                assertEquals(rgb, img.getRGB(5, 5) & 0xFFFFFF);
                // (319, 239) is the last pixel of the 320x240 screen, so the colour reached the
                // opposite corner too.
                assertEquals(rgb, img.getRGB(319, 239) & 0xFFFFFF);
            }
            if (onPath("xdotool")) {
                // The pointer goes to (123, 45) on the server; xdotool reads it back from the X
                // display.
                c.sendPointerEvent(new MouseEvent(new JLabel(), MouseEvent.MOUSE_MOVED, 0, 0, 123, 45, 0, false), false);
                Thread.sleep(300);
                assertTrue(x("xdotool", "getmouselocation").startsWith("x:123 y:45"));
                assertEquals(123, c.getLastMouseEvent().getX());
            }
            if (onPath("xclip")) {
                c.sendClientCutText("from client");
                Thread.sleep(300);
                assertEquals("from client", x("xclip", "-o", "-selection", "clipboard"));
                // printf adds no newline, so the clipboard holds exactly "from server". xclip
                // stays in the background to own the selection, so its output is discarded rather
                // than piped to this process.
                ProcessBuilder pb = new ProcessBuilder("sh", "-c", "printf 'from server' | xclip -selection clipboard -d :" + display);
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
                for (int i = 0; i < 50 && !"from server".equals(c.getServerClipboardContent()); i++) {
                    Thread.sleep(100);
                }
                assertEquals("from server", c.getServerClipboardContent());
            }
            if (onPath("xrandr")) {
                x("xrandr", "--fb", "400x300");             // the server resizes the desktop
                // Waits for the width, then checks the height and that the image followed the new
                // size.
                for (int i = 0; i < 50 && c.getDesktopWidth() != 400; i++) {
                    Thread.sleep(100);
                }
                assertEquals(300, c.getDesktopHeight());
                assertEquals(400, c.getImage().getWidth(null));
            }
        } finally {
            c.close();
        }
        // close leaves the client disconnected.
        assertFalse(c.isConnected());
    }

    @Test
    void connectsWithoutAuthentication() throws Exception {
        RemoteDesktopClient c = client(nonePort, null);
        c.connect();
        assertTrue(c.isConnected());
        assertEquals(320, c.getImage().getWidth(null));
        c.close();
    }

    @Test
    void reportsAuthenticationAndConnectionErrors() throws Exception {
        IOException e = assertThrows(IOException.class, () -> client(authPort, "wrong").connect());
        assertTrue(e.getMessage().startsWith("Authentication failed"), e.getMessage());
        // With no password for a password-protected server the client raises
        // PasswordRequiredException, not a plain IOException.
        assertThrows(PasswordRequiredException.class, () -> client(authPort, null).connect());
        // A port that was free a moment ago has no listener, so the connect is refused.
        assertThrows(ConnectException.class, () -> client(freePort(), "secret").connect());
        try (ServerSocket silent = new ServerSocket(0)) {
            // A server that sends something else than an RFB greeting
            Thread t = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    // The non-RFB line is followed by 2 s of silence, so the client fails on the
                    // greeting and not on a closed socket.
                    s.getOutputStream().write("HTTP/1.0 200\n".getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(2000);
                } catch (Exception ex) {
                }
            });
            t.start();
            e = assertThrows(IOException.class, () -> client(silent.getLocalPort(), null).connect());
            assertTrue(e.getMessage().contains("not a VNC server"), e.getMessage());
        }
    }
}
