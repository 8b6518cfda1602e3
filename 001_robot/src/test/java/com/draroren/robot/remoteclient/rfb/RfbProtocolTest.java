package com.draroren.robot.remoteclient.rfb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The RFB 3.3 handshake without authentication, the raw, copy-rect and desktop-size updates and
 * the client messages, against a scripted server in the test.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class RfbProtocolTest {

    /** Client messages received by the server: type followed by the payload as ints. */
    private final List<String> received = new ArrayList<String>();

    /**
     * Rectangle header of a FramebufferUpdate: four unsigned 16-bit values, then a signed 32-bit
     * encoding.
     */
    private static void rect(DataOutputStream out, int x, int y, int w, int h, int enc) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(enc);
    }

    /**
     * Pixels in the format the client requests with SetPixelFormat, which this server reads and
     * ignores.
     */
    private static void raw(DataOutputStream out, int... rgb) throws IOException {
        for (int p : rgb) {
            out.writeInt(Integer.reverseBytes(p));   // 32 bpp little endian, red at bit 16
        }
    }

    private void serve(ServerSocket ss) throws Exception {
        try (Socket s = ss.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // With version 3.3 the server picks the security type and sends it as one 32-bit word,
            // not a list.
            out.writeBytes("RFB 003.003\n");
            byte[] version = new byte[12];
            in.readFully(version);
            received.add(new String(version).trim());
            out.writeInt(1);                         // security: none
            // ClientInit: the shared flag is recorded.
            received.add("shared=" + in.readUnsignedByte());
            // ServerInit: a 4x2 framebuffer, 16 zero bytes of pixel format, then the name "fake"
            // after its 4-byte length.
            out.writeShort(4);
            out.writeShort(2);
            out.write(new byte[16]);
            out.writeInt(4);
            out.writeBytes("fake");
            in.readFully(new byte[20]);              // SetPixelFormat
            in.readFully(new byte[4]);               // SetEncodings header
            // 16 bytes = 4 encodings of 4 bytes; a different count from the client would put all
            // later reads out of step.
            in.readFully(new byte[16]);              // raw, copy-rect, desktop size, cursor
            in.readFully(new byte[10]);              // update request
            // FramebufferUpdate: type 0, one padding byte, a count of one rectangle.
            out.write(new byte[] {0, 0, 0, 1});
            rect(out, 0, 0, 4, 2, 0);
            // 4 x 2 = 8 pixels row by row, so (0,1) holds 0x550000 and (1,1) 0x660000.
            raw(out, 0x110000, 0x220000, 0x330000, 0x440000, 0x550000, 0x660000, 0x770000, 0x880000);
            // The reader starts after the fixed-size setup messages, so it only sees the client
            // messages that follow.
            Thread reader = new Thread(() -> read(in));
            reader.start();
            // ServerCutText: type 3, three padding bytes, length 5.
            out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 5});
            out.writeBytes("hello");                 // ServerCutText
            out.write(new byte[] {0, 0, 0, 1});
            // Copies (0,1)-(1,1) to (2,0)-(3,0), giving 0x550000 and 0x660000 there, as the test
            // checks.
            rect(out, 2, 0, 2, 1, 1);                // copy-rect from (0,1)
            out.writeShort(0);
            out.writeShort(1);
            out.write(new byte[] {0, 0, 0, 2});
            // The 1x1 rectangle at (5,2) lies outside the old 4x2 screen, so it must come after
            // the resize.
            rect(out, 0, 0, 6, 3, -223);             // desktop size 6x3
            rect(out, 5, 2, 1, 1, 0);
            raw(out, 0x00ABCD);
            // The socket stays open until the client closes it and the reader ends.
            reader.join();
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                int type = in.readUnsignedByte();
                StringBuilder b = new StringBuilder().append(type);
                // Payload sizes after the type byte: 9 for an update request, 7 for a KeyEvent
                // (down flag, 2 padding, 4-byte keysym), 5 for a PointerEvent (mask, x, y), 7 for
                // ClientCutText (3 padding, 4-byte length).
                int n = type == 3 ? 9 : type == 4 ? 7 : type == 5 ? 5 : 7;
                byte[] d = new byte[n];
                in.readFully(d);
                if (type == 6) {
                    d = new byte[((d[3] & 0xFF) << 24) | ((d[4] & 0xFF) << 16) | ((d[5] & 0xFF) << 8) | (d[6] & 0xFF)];
                    in.readFully(d);
                    b.append(':').append(new String(d));
                } else if (type != 3) {
                    for (byte x : d) {
                        b.append(':').append(x & 0xFF);
                    }
                }
                synchronized (received) {
                    received.add(b.toString());
                }
            }
        } catch (IOException ex) {
            // the client closed the connection
        }
    }

    private boolean receivedContains(String s) throws InterruptedException {
        // Polls up to 50 x 50 ms = 2.5 s.
        for (int i = 0; i < 50; i++) {
            synchronized (received) {
                if (received.contains(s)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void decodesUpdatesAndSendsInput() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try {
                    serve(ss);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            server.start();
            RfbClientImpl c = (RfbClientImpl) RfbClientImplTest.client(ss.getLocalPort(), null);
            c.connect();
            assertEquals("RFB 003.003", received.get(0));
            assertEquals("fake", c.getDesktopName());
            for (int i = 0; i < 50 && c.getDesktopWidth() != 6; i++) {
                Thread.sleep(50);
            }
            BufferedImage img = (BufferedImage) c.getImage();
            assertEquals(6, img.getWidth());
            assertEquals(3, c.getDesktopHeight());
            assertEquals(0x110000, img.getRGB(0, 0) & 0xFFFFFF);
            assertEquals(0x550000, img.getRGB(2, 0) & 0xFFFFFF);   // copied from (0,1)
            assertEquals(0x660000, img.getRGB(3, 0) & 0xFFFFFF);
            assertEquals(0x880000, img.getRGB(3, 1) & 0xFFFFFF);
            assertEquals(0x00ABCD, img.getRGB(5, 2) & 0xFFFFFF);
            assertEquals("hello", c.getServerClipboardContent());

            JLabel src = new JLabel();
            c.sendKeyEvent(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
            c.sendKeyEvent(new KeyEvent(src, KeyEvent.KEY_RELEASED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
            c.sendKeyEvent(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            c.sendPointerEvent(new MouseEvent(src, MouseEvent.MOUSE_PRESSED, 0, 0, 300, 2, 1, false, MouseEvent.BUTTON3), false);
            c.sendClientCutText("hi");
            // The cut text is sent last, so once "6:hi" is there every earlier input message has
            // been read too.
            assertTrue(receivedContains("6:hi"), received.toString());
            // Control down, 'c' down, 'c' up, Control up, Return down, right button at (300,2)
            List<String> expected = List.of("4:1:0:0:0:0:255:227", "4:1:0:0:0:0:0:99", "4:0:0:0:0:0:0:99",
                "4:0:0:0:0:0:255:227", "4:1:0:0:0:0:255:13", "5:4:1:44:0:2");
            // In the pointer message mask 4 is the right button and x is 1 * 256 + 44 = 300; in
            // the key messages 255:227 is Control, 255:13 Return and 99 the 'c'.
            synchronized (received) {
                List<String> input = new ArrayList<String>(received);
                input.removeIf(s -> !s.startsWith("4:") && !s.startsWith("5:"));
                assertEquals(expected, input);
            }
            c.close();
            // Gives the server thread up to 5 s to end.
            server.join(5000);
        }
    }
}
