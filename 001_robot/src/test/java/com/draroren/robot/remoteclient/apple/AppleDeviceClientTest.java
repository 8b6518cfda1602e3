package com.draroren.robot.remoteclient.apple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.draroren.robot.plugin.UnsupportedSystemException;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;
import com.draroren.robot.remoteclient.nativeutils.NativeUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The iOS client: its connect strings, the native utilities on Linux and, when Xvnc is
 * installed, its RFB session with a loopback VNC server standing in for the device's screen.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class AppleDeviceClientTest {

    @Test
    void connectStrings() throws Exception {
        RemoteDesktopClient c = RemoteDesktopClientFactory.getInstance().getClientForURI("apple://10.0.0.7:5909?device=iPad");
        assertTrue(c instanceof AppleDeviceClient);
        c.setLoginParams(Map.of("URI", "apple://10.0.0.7:5909?device=iPad"));
        assertEquals("10.0.0.7", c.getHost());
        assertEquals(5909, c.getPort());
        // The plain connect string drops the query; the extended one keeps it and comes back with
        // the scheme in upper case.
        assertEquals("apple://10.0.0.7:5909", c.getConnectString());
        assertEquals("APPLE://10.0.0.7:5909?device=iPad", c.getExtendedConnectString().toString());
        c.setLoginParams(Map.of("URI", "apple://phone:3"));
        // Port 3 comes back as 5903, that is 5900 + 3.
        assertEquals(5903, c.getPort());
        // Lower-cased because the extended string upper-cases the scheme.
        assertEquals("apple://phone:5903", c.getExtendedConnectString().toString().toLowerCase());
    }

    @Test
    void nativeUtilitiesOnLinux() throws Exception {
        assumeTrue(System.getProperty("os.name").contains("Linux"));
        // Both platform classes are loaded on purpose; even then NativeUtils gives no instance on
        // Linux, and connect must fail with UnsupportedSystemException.
        Class.forName("com.draroren.robot.remoteclient.nativeutils.Win32NativeUtils");
        Class.forName("com.draroren.robot.remoteclient.nativeutils.MacOSNativeUtils");
        assertNull(NativeUtils.getInstance());
        RemoteDesktopClient c = RemoteDesktopClientFactory.getInstance().getClientForURI("apple://10.0.0.7");
        c.setLoginParams(Map.of("URI", "apple://10.0.0.7"));
        UnsupportedSystemException ex = assertThrows(UnsupportedSystemException.class, c::connect);
        assertTrue(ex.getMessage().contains("not supported on Linux"), ex.getMessage());
    }

    @Test
    void vncScreen() throws Exception {
        boolean xvnc = false;
        for (String d : System.getenv("PATH").split(File.pathSeparator)) {
            xvnc |= new File(d, "Xvnc").canExecute();
        }
        assumeTrue(xvnc, "Xvnc not installed");
        int port;
        // The port is only held while this socket is open; Xvnc binds it after the socket is
        // closed.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Displays from 70 up are skipped while an X lock file or socket exists for them.
        int display = 70;
        while (new File("/tmp/.X" + display + "-lock").exists() || new File("/tmp/.X11-unix/X" + display).exists()) {
            display++;
        }
        Process p = new ProcessBuilder("Xvnc", ":" + display, "-rfbport", "" + port, "-interface", "127.0.0.1",
            "-geometry", "375x667", "-depth", "24", "-SecurityTypes", "None", "-nolisten", "tcp")
            .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        try {
            // Waits up to 100 x 100 ms = 10 s for Xvnc to accept; if it never does, connect below
            // fails.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException ex) {
                    Thread.sleep(100);
                }
            }
            AppleTPRClient c = new AppleTPRClient();
            c.setLoginParams(Map.of("URI", "apple://127.0.0.1:" + port));
            c.connect();
            assertTrue(c.isConnected());
            assertTrue(c.actAsRFB);
            assertEquals(375, c.getDesktopWidth());
            assertEquals(667, ((BufferedImage) c.getImage()).getHeight());
            // The client turns disconnected when the server drops the connection
            p.destroy();
            // Up to 100 x 50 ms = 5 s for the client to notice the closed socket.
            for (int i = 0; i < 100 && c.isConnected(); i++) {
                Thread.sleep(50);
            }
            assertFalse(c.isConnected());
            c.close();
        } finally {
            // Runs again after the destroy above; destroying an ended process has no effect.
            p.destroy();
        }
    }
}
