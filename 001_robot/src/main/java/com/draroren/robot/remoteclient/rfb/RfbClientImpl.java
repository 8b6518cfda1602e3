package com.draroren.robot.remoteclient.rfb;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.AbstractRemoteDesktopClient;
import com.draroren.robot.remoteclient.ConnectionTimeout;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.capabilities.ImageFreezeCapable;
import com.draroren.robot.remoteclient.capabilities.KeyTransferCapable;
import com.draroren.robot.remoteclient.capabilities.PointerTransferCapable;
import com.draroren.robot.util.FileLockFactory;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The VNC client: the RFB protocol 3.3, 3.7 and 3.8 with no authentication or VNC password
 * authentication, 32-bit true colour framebuffer updates in the raw and copy-rect encodings,
 * server side desktop resizing (DesktopSize), pointer and key events and cut text both ways. The
 * Cursor pseudo-encoding is asked for, so the desktop image holds no mouse pointer (the cursor
 * shapes are skipped).
 * <p>Connect strings: "rfb://host[:port]"; a port below 100 is a display number (port 5900 + n),
 * no port means 5900.</p>
 * <p>Log levels (configuration key "rfb.logLevel"): 1 connection, 2 messages sent, 3 messages
 * received.</p>
 */
public class RfbClientImpl extends AbstractRemoteDesktopClient implements Runnable,
        ConfigurationChangeListener, Configurable, PointerTransferCapable, KeyTransferCapable,
        ImageFreezeCapable {

    /** The default VNC port. */
    private static final int DEFAULT_PORT = 5900;

    /** The time limit of the connection set up, in milliseconds. */
    private static final int CONNECT_TIMEOUT_MS = 20000;

    /**
     * RFB encoding numbers. The negative ones are pseudo-encodings that carry no desktop pixels: a
     * new desktop size and the cursor shape.
     */
    private static final int ENCODING_RAW = 0;
    private static final int ENCODING_COPY_RECT = 1;
    private static final int ENCODING_DESKTOP_SIZE = -223;
    private static final int ENCODING_CURSOR = -239;

    /** Key codes of the keys that are not characters, mapped to X11 key symbols. */
    private static final Map<Integer, Integer> KEYSYMS = new HashMap<Integer, Integer>();

    /** Modifier masks and the key symbols pressed for them. */
    private static final int[][] MODIFIERS = {
        {InputEvent.SHIFT_DOWN_MASK, 0xFFE1}, {InputEvent.CTRL_DOWN_MASK, 0xFFE3},
        {InputEvent.ALT_DOWN_MASK, 0xFFE9}, {InputEvent.META_DOWN_MASK, 0xFFE7},
        {InputEvent.ALT_GRAPH_DOWN_MASK, 0xFE03}
    };

    static {
        // Java key codes paired with X11 key symbols. Keys missing here fall back in toKeysym to
        // the key character or to key codes that equal ASCII characters.
        int[][] m = {
            {KeyEvent.VK_BACK_SPACE, 0xFF08}, {KeyEvent.VK_TAB, 0xFF09}, {KeyEvent.VK_CLEAR, 0xFF0B},
            {KeyEvent.VK_ENTER, 0xFF0D}, {KeyEvent.VK_PAUSE, 0xFF13}, {KeyEvent.VK_SCROLL_LOCK, 0xFF14},
            {KeyEvent.VK_ESCAPE, 0xFF1B}, {KeyEvent.VK_DELETE, 0xFFFF}, {KeyEvent.VK_HOME, 0xFF50},
            {KeyEvent.VK_LEFT, 0xFF51}, {KeyEvent.VK_UP, 0xFF52}, {KeyEvent.VK_RIGHT, 0xFF53},
            {KeyEvent.VK_DOWN, 0xFF54}, {KeyEvent.VK_PAGE_UP, 0xFF55}, {KeyEvent.VK_PAGE_DOWN, 0xFF56},
            {KeyEvent.VK_END, 0xFF57}, {KeyEvent.VK_PRINTSCREEN, 0xFF61}, {KeyEvent.VK_INSERT, 0xFF63},
            {KeyEvent.VK_CONTEXT_MENU, 0xFF67}, {KeyEvent.VK_NUM_LOCK, 0xFF7F},
            {KeyEvent.VK_KP_LEFT, 0xFF96}, {KeyEvent.VK_KP_UP, 0xFF97}, {KeyEvent.VK_KP_RIGHT, 0xFF98},
            {KeyEvent.VK_KP_DOWN, 0xFF99}, {KeyEvent.VK_MULTIPLY, 0xFFAA}, {KeyEvent.VK_ADD, 0xFFAB},
            {KeyEvent.VK_SEPARATOR, 0xFFAC}, {KeyEvent.VK_SUBTRACT, 0xFFAD}, {KeyEvent.VK_DECIMAL, 0xFFAE},
            {KeyEvent.VK_DIVIDE, 0xFFAF}, {KeyEvent.VK_SHIFT, 0xFFE1}, {KeyEvent.VK_CONTROL, 0xFFE3},
            {KeyEvent.VK_CAPS_LOCK, 0xFFE5}, {KeyEvent.VK_META, 0xFFE7}, {KeyEvent.VK_ALT, 0xFFE9},
            {KeyEvent.VK_WINDOWS, 0xFFEB}, {KeyEvent.VK_ALT_GRAPH, 0xFE03}
        };
        for (int[] e : m) {
            KEYSYMS.put(e[0], e[1]);
        }
        // Numpad 0 to 9 and F1 to F24 are consecutive in both code sets; e.g. VK_F13 maps to
        // 0xFFCA and VK_F24 to 0xFFD5.
        for (int i = 0; i < 10; i++) {
            KEYSYMS.put(KeyEvent.VK_NUMPAD0 + i, 0xFFB0 + i);
        }
        for (int i = 0; i < 12; i++) {
            KEYSYMS.put(KeyEvent.VK_F1 + i, 0xFFBE + i);
        }
        for (int i = 0; i < 12; i++) {
            KEYSYMS.put(KeyEvent.VK_F13 + i, 0xFFCA + i);
        }
    }

    /** The thread reading the server messages. */
    protected Thread rfbThread;

    /** True while the connection is being set up. */
    protected volatile boolean connecting;

    /** The socket of the connection, null when not connected. */
    protected volatile Socket socket;

    /** Whether the connected events (102 and a full update) are fired when the session is up. */
    protected boolean fireConnectedEvent = true;

    /** Whether the connecting event (101) is fired. */
    protected boolean fireConnectingEvent = true;

    /** Whether the desktop image is kept up to date from the framebuffer updates. */
    protected boolean maintainImage = true;

    /** Whether {@link #connect()} limits the set up time with a {@link ConnectionTimeout}. */
    protected boolean enableTimeout = true;

    /** The connection timeout of the last connection. */
    protected ConnectionTimeout timeout;

    /** The desktop size. */
    protected Dimension screenSize;

    /** The desktop name reported by the server. */
    protected String desktopName;

    /** The desktop image. */
    protected BufferedImage image;

    /** The stream of the server messages. */
    protected DataInputStream inStream;

    /** The stream of the client messages; writers synchronize on it. */
    protected OutputStream outStream;

    /** The protocol version of the server. */
    protected int majorVersion, minorVersion;

    /** The error that ended the last connection, null if none. */
    protected Throwable connectionError;

    private String host;
    /**
     * 5900 until setLoginParams sets a server.
     */
    private int port = DEFAULT_PORT;
    private String password;
    /**
     * null leaves the choice to the configuration key rfb.sharedDesktop.
     */
    private Boolean sharedDesktop;
    /**
     * Set from other threads and read once per update by the reader thread.
     */
    private volatile boolean freeze;
    private volatile String serverClipboard;
    /**
     * Cached log level. null means it is read again from the configuration on the next canLog
     * call.
     */
    private volatile Integer logLevel;
    private boolean listening;

    /** The mouse buttons held down. */
    private int buttonMask;

    /** The modifier key symbols held down through key events. */
    private final Set<Integer> pressedModifiers = new LinkedHashSet<Integer>();

    /** The modifier key symbols pressed by this client for the modifiers of an event. */
    private final List<Integer> autoModifiers = new ArrayList<Integer>();

    // ------------------------------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------------------------------

    /**
     * Connects to the server and returns once the session is up and the first full desktop
     * image has been read.
     * @return the thread reading the server messages.
     * @throws PasswordRequiredException if the server asks for a password and none was given.
     * @throws Exception if the connection fails, e.g. java.net.ConnectException when no server
     * listens, an IOException when the authentication fails or the time limit runs out.
     */
    @Override
    public Thread connect() throws Exception, PasswordRequiredException {
        if (getHost() == null) {
            throw new IllegalStateException("No VNC server to connect to.");
        }
        listenToConfiguration();
        connectionError = null;
        // Set for the whole set up. isConnected() stays false until the handshake ends.
        connecting = true;
        ConnectionTimeout t = null;
        try {
            if (fireConnectingEvent) {
                RemoteDesktopServerEvent e = new RemoteDesktopServerEvent(this, 101);
                fireRemoteServerEvent(e);
                // Listeners may hold up the connection through this event. A close() meanwhile
                // clears connecting and ends the wait before any socket is opened.
                while (!e.canContinue()) {
                    if (!connecting) {
                        return null;
                    }
                    Thread.sleep(100);
                }
            }
            // Started after the wait, so time spent in listeners doesn't count against the limit.
            if (enableTimeout) {
                t = new ConnectionTimeout(this, CONNECT_TIMEOUT_MS);
                timeout = t;
                t.start();
            }
            if (canLog(1)) {
                System.out.println("RFB: Connecting to " + getHost() + ":" + getPortToConnectTo());
            }
            Socket s = new Socket();
            // Published before connecting, so close() can close the socket and end a connect or
            // handshake that hangs.
            socket = s;
            s.connect(new InetSocketAddress(getHost(), getPortToConnectTo()), CONNECT_TIMEOUT_MS);
            // Input messages are small; with Nagle's algorithm off they leave at once instead of
            // being held back.
            s.setTcpNoDelay(true);
            inStream = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            outStream = s.getOutputStream();
            // The server greeting is exactly 12 bytes, e.g. RFB 003.008 followed by a new line.
            byte[] b = new byte[12];
            inStream.readFully(b);
            return startSession(new String(b, StandardCharsets.US_ASCII));
        } catch (Exception ex) {
            // The socket is cleared before it is closed, so close() and the reader thread see no
            // connection.
            connectionError = ex;
            Socket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            // When the timeout has a message, the failure is rethrown as an IOException with that
            // message and the original as its cause.
            String msg = t == null ? null : t.getMessage();
            if (msg != null) {
                throw new IOException(msg, ex);
            }
            // A refused connection keeps the ConnectException type but gets a message naming the
            // host and port.
            if (ex instanceof ConnectException) {
                ConnectException ce = new ConnectException("No VNC server at " + getHost() + ":" + getPortToConnectTo() + " (" + ex.getMessage() + ").");
                ce.initCause(ex);
                throw ce;
            }
            if (ex instanceof EOFException) {
                throw new IOException("The server at " + getHost() + ":" + getPortToConnectTo() + " closed the connection.", ex);
            }
            throw ex;
        } finally {
            // Runs on success and on failure: clears connecting and interrupts the timer thread.
            connecting = false;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    /**
     * Performs the RFB handshake after the server greeting: version, security, init, pixel
     * format and encodings, reads the first full update and starts the reader thread.
     * @param serverVersion the 12 character greeting, e.g. "RFB 003.008\n".
     * @return the reader thread.
     * @throws Exception if the handshake fails.
     */
    protected Thread startSession(String serverVersion) throws Exception {
        // Anything other than RFB, two three-digit numbers and a new line means the peer is not a
        // VNC server.
        if (!serverVersion.matches("RFB \\d{3}\\.\\d{3}\n")) {
            throw new IOException("The server at " + getHost() + ":" + getPortToConnectTo() + " is not a VNC server (greeting \""
                + serverVersion.trim() + "\").");
        }
        majorVersion = Integer.parseInt(serverVersion.substring(4, 7));
        minorVersion = Integer.parseInt(serverVersion.substring(8, 11));
        if (majorVersion < 3) {
            throw new IOException("Unsupported RFB protocol version " + majorVersion + "." + minorVersion + ".");
        }
        // The highest version both sides speak. A 3.8 or later server, or any major version above
        // 3, gets 3.8, a 3.7 server gets 3.7, and every other 3.x server gets 3.3. For example, a
        // 3.5 greeting is answered with RFB 003.003.
        int minor = majorVersion > 3 || minorVersion >= 8 ? 8 : minorVersion == 7 ? 7 : 3;
        write(("RFB 003.00" + minor + "\n").getBytes(StandardCharsets.US_ASCII));
        if (canLog(1)) {
            System.out.println("RFB: Server version " + majorVersion + "." + minorVersion + ", using 3." + minor);
        }
        // Security must finish before ClientInit; the protocol fixes the order of these steps.
        authenticate(minor);

        // ClientInit
        Boolean shared = sharedDesktop;
        if (shared == null) {
            shared = UserConfiguration.getInstance().getBoolean("rfb.sharedDesktop");
        }
        // ClientInit: 1 leaves other clients of the server connected. When neither the parameter
        // nor the configuration decides, the desktop is shared.
        write(new byte[] {(byte) (shared == null || shared ? 1 : 0)});
        readServerInit();

        // The image takes the ServerInit size before any update arrives. Without maintainImage no
        // image is kept and the first update is not awaited.
        if (maintainImage) {
            image = new BufferedImage(screenSize.width, screenSize.height, BufferedImage.TYPE_INT_RGB);
        }
        // Sent before any update request, so every update comes in the 32-bit format the decoder
        // expects.
        sendPixelFormat();
        sendEncodings();
        if (maintainImage) {
            sendUpdateRequest(false);
            // Reads until the first FramebufferUpdate (type 0). That update also sends the next
            // incremental request, so the reader thread continues from there.
            while (handleS2cMessage() != 0) {
                // Messages before the first update (bell, cut text) are handled on the way
            }
        }
        // Cleared before the events, so listeners of the connected event see isConnected() true.
        connecting = false;
        if (fireConnectedEvent) {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(screenSize), true));
        }
        // A daemon thread, so the reader doesn't keep the JVM alive.
        Thread t = new Thread(this, desktopName + " connection");
        t.setDaemon(true);
        rfbThread = t;
        t.start();
        return t;
    }

    private void authenticate(int minor) throws IOException, PasswordRequiredException {
        int type;
        // In 3.3 the server picks the type and sends it as 4 bytes; 0 means refused and is
        // followed by a reason.
        if (minor == 3) {
            type = inStream.readInt();
            if (type == 0) {
                throw new IOException("The server refused the connection: " + readReason());
            }
        } else {
            // From 3.7 on the server lists its types; an empty list means refused and is followed
            // by a reason.
            int n = inStream.readUnsignedByte();
            if (n == 0) {
                throw new IOException("The server refused the connection: " + readReason());
            }
            byte[] types = new byte[n];
            inStream.readFully(types);
            type = -1;
            // None (1) wins over VNC password (2), whatever their order in the list.
            for (byte b : types) {
                if (b == 1) {
                    type = 1;
                } else if (b == 2 && type < 0) {
                    type = 2;
                }
            }
            if (type < 0) {
                throw new IOException("The server offers no supported security type (offered: " + Utils.toString(types, 0, n)
                    + "; supported: 1 None, 2 VNC password).");
            }
            write(new byte[] {(byte) type});
        }
        // Reached only in 3.3, where the server may pick a type this client doesn't support.
        if (type != 1 && type != 2) {
            throw new IOException("Unsupported security type " + type + ".");
        }
        if (canLog(1)) {
            System.out.println("RFB: Security type " + (type == 1 ? "None" : "VNC password"));
        }
        if (type == 2) {
            String pwd = password;
            // Checked before the challenge is read, so the caller can retry with a password.
            if (pwd == null || pwd.isEmpty()) {
                throw new PasswordRequiredException("The VNC server at " + getHost() + ":" + getPortToConnectTo() + " requires a password.");
            }
            byte[] challenge = new byte[16];
            inStream.readFully(challenge);
            write(encryptChallenge(challenge, pwd));
        }
        // In 3.8 the security result always comes; in 3.3 and 3.7 only after VNC password
        // authentication. Only 3.8 adds a failure reason.
        if (type == 2 || minor == 8) {
            int result = inStream.readInt();
            if (result != 0) {
                String reason = minor == 8 ? readReason() : null;
                throw new IOException("Authentication failed" + (reason == null || reason.isEmpty() ? "." : ": " + reason));
            }
        }
    }

    /**
     * Encrypts the VNC authentication challenge with DES, the key being the first 8 password
     * characters with the bits of every byte reversed, as the RFB protocol defines.
     */
    private static byte[] encryptChallenge(byte[] challenge, String pwd) throws IOException {
        // Zero-padded: a shorter password leaves trailing zero bytes, and characters after the 8th
        // are ignored.
        byte[] key = new byte[8];
        // Characters outside Latin-1 become '?'.
        byte[] p = pwd.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < p.length; i++) {
            // Integer.reverse puts the reversed low byte at the top, and >>> 24 brings it back.
            // For example, 'a' 0x61 (01100001) gives 0x86 (10000110).
            key[i] = (byte) (Integer.reverse(p[i] & 0xFF) >>> 24);
        }
        try {
            // No padding: the 16-byte challenge is two DES blocks and yields 16 bytes.
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return des.doFinal(challenge);
        } catch (Exception ex) {
            throw new IOException("DES encryption is not available: " + ex, ex);
        }
    }

    private String readReason() throws IOException {
        // The reason is a 4-byte length followed by the text.
        int len = inStream.readInt();
        byte[] b = new byte[len];
        inStream.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private void readServerInit() throws IOException {
        // ServerInit: width, height, a 16-byte pixel format, then the name length and the name.
        // The server's format is not used because sendPixelFormat sets the client's own.
        int w = inStream.readUnsignedShort();
        int h = inStream.readUnsignedShort();
        byte[] pixelFormat = new byte[16];
        inStream.readFully(pixelFormat);
        int len = inStream.readInt();
        byte[] name = new byte[len];
        inStream.readFully(name);
        screenSize = new Dimension(w, h);
        desktopName = new String(name, StandardCharsets.UTF_8);
        if (canLog(1)) {
            System.out.println("S2C/ServerInit: Connected to '" + desktopName + "' (" + w + "x" + h + ")");
        }
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 103));
    }

    /** Asks for 32 bits per pixel, depth 24, little endian, true colour, red at bit 16. */
    private void sendPixelFormat() throws IOException {
        // Byte 0 is the SetPixelFormat type and bytes 1 to 3 are padding. Bytes 8 to 13 are the
        // 16-bit red, green and blue maxima (255 each, high bytes 0), and bytes 14 to 16 their
        // shifts. A pixel is thus 0x00RRGGBB, the layout of TYPE_INT_RGB, sent low byte first.
        byte[] b = new byte[20];
        b[0] = 0;
        b[4] = 32;
        b[5] = 24;
        b[6] = 0;
        b[7] = 1;
        b[9] = (byte) 255;
        b[11] = (byte) 255;
        b[13] = (byte) 255;
        b[14] = 16;
        b[15] = 8;
        b[16] = 0;
        write(b);
    }

    private void sendEncodings() throws IOException {
        // Listed by preference, CopyRect before Raw. DesktopSize and Cursor tell the server that
        // this client handles those pseudo-encodings.
        int[] enc = {ENCODING_COPY_RECT, ENCODING_RAW, ENCODING_DESKTOP_SIZE, ENCODING_CURSOR};
        byte[] b = new byte[4 + 4 * enc.length];
        // SetEncodings: type 2, a padding byte and a 16-bit count, of which only the low byte is
        // written (enough for 4).
        b[0] = 2;
        b[3] = (byte) enc.length;
        for (int i = 0; i < enc.length; i++) {
            putInt(b, 4 + 4 * i, enc[i]);
        }
        write(b);
    }

    /**
     * Asks the server for an update of the whole desktop.
     * @param incremental true for the changes only, false for all of it.
     */
    private void sendUpdateRequest(boolean incremental) throws IOException {
        // Read once, so a resize on the reader thread can't mix an old width with a new height.
        Dimension d = screenSize;
        byte[] b = new byte[10];
        // FramebufferUpdateRequest: type 3, the incremental flag, x and y left at 0, then the
        // width and height, all 16-bit.
        b[0] = 3;
        b[1] = (byte) (incremental ? 1 : 0);
        putShort(b, 6, d.width);
        putShort(b, 8, d.height);
        write(b);
    }

    /**
     * Returns the port to open the socket to.
     * @return the port.
     */
    protected int getPortToConnectTo() {
        return getPort();
    }

    // ------------------------------------------------------------------------------------------
    // Server messages
    // ------------------------------------------------------------------------------------------

    /**
     * Reads and handles the server messages until the connection ends.
     * @throws IOException when the connection fails or ends.
     */
    protected void handleS2cMessages() throws IOException {
        // Ends when the thread is interrupted or close() clears the socket. A blocked read then
        // fails on the closed socket.
        while (!Thread.currentThread().isInterrupted() && socket != null) {
            handleS2cMessage();
        }
    }

    /** Reads and handles one server message and returns its type. */
    private int handleS2cMessage() throws IOException {
        int type = inStream.readUnsignedByte();
        switch (type) {
            case 0:
                readFramebufferUpdate();
                break;
            case 1:
                // SetColourMapEntries: not used with a true colour pixel format
                inStream.readUnsignedByte();
                inStream.readUnsignedShort();
                int n = inStream.readUnsignedShort();
                inStream.readFully(new byte[6 * n]);
                break;
            case 2:
                if (canLog(3)) {
                    System.out.println("S2C/Bell");
                }
                break;
            case 3:
                // Three padding bytes, then the length and the Latin-1 text.
                inStream.readFully(new byte[3]);
                int len = inStream.readInt();
                byte[] text = new byte[len];
                inStream.readFully(text);
                serverClipboard = new String(text, StandardCharsets.ISO_8859_1);
                if (canLog(3)) {
                    System.out.println("S2C/ServerCutText: \"" + serverClipboard + "\"");
                }
                break;
            default:
                // An unknown type can't be skipped because its length is unknown, so the
                // connection ends.
                throw new IOException("Unknown server message type " + type + " received.");
        }
        return type;
    }

    private void readFramebufferUpdate() throws IOException {
        inStream.readUnsignedByte();
        int count = inStream.readUnsignedShort();
        Rectangle updated = null;
        boolean full = false;
        // Read once per update, so an update is applied whole or skipped whole even if freeze
        // changes meanwhile.
        boolean frozen = freeze;
        for (int i = 0; i < count; i++) {
            int x = inStream.readUnsignedShort();
            int y = inStream.readUnsignedShort();
            int w = inStream.readUnsignedShort();
            int h = inStream.readUnsignedShort();
            int encoding = inStream.readInt();
            if (canLog(3)) {
                System.out.println("S2C/FramebufferUpdate: [" + x + "," + y + "," + w + "," + h + "] encoding " + encoding);
            }
            BufferedImage img = image;
            if (encoding == ENCODING_DESKTOP_SIZE) {
                if (maintainImage) {
                    // The old image is copied to the top left. The rest stays black until the full
                    // update requested below arrives.
                    BufferedImage ni = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    if (img != null) {
                        ni.getGraphics().drawImage(img, 0, 0, null);
                    }
                    image = ni;
                }
                // Set after the image, so a caller seeing the new size gets the new image
                screenSize = new Dimension(w, h);
                // A resize makes the update full: the event covers the whole new desktop and the
                // next request is not incremental.
                full = true;
                if (canLog(1)) {
                    System.out.println("S2C: Desktop resized to " + w + "x" + h);
                }
                continue;
            }
            if (encoding == ENCODING_CURSOR) {
                // The cursor shape (pixels and a bit mask) is not shown
                inStream.readFully(new byte[w * h * 4 + (w + 7) / 8 * h]);
                continue;
            }
            // x, y, w and h are unsigned, so only the right and bottom edges need checking.
            if (img == null || x + w > img.getWidth() || y + h > img.getHeight()) {
                throw new IOException("Invalid update rectangle [" + x + "," + y + "," + w + "," + h + "] for a desktop of " + screenSize.width + "x" + screenSize.height + ".");
            }
            WritableRaster r = img.getRaster();
            if (encoding == ENCODING_RAW) {
                byte[] b = new byte[w * 4];
                int[] row = new int[w];
                for (int j = 0; j < h; j++) {
                    // Pixels are read even while frozen, to keep the stream in step; only the
                    // raster write is skipped.
                    inStream.readFully(b);
                    for (int k = 0, o = 0; k < w; k++, o += 4) {
                        // Pixels are little endian: byte 0 is blue, 1 green, 2 red, 3 unused. For
                        // example, bytes 0x10 0x20 0x30 0x00 give 0x302010.
                        row[k] = (b[o + 2] & 0xFF) << 16 | (b[o + 1] & 0xFF) << 8 | (b[o] & 0xFF);
                    }
                    if (!frozen && w > 0) {
                        r.setDataElements(x, y + j, w, 1, row);
                    }
                }
            } else if (encoding == ENCODING_COPY_RECT) {
                // CopyRect carries only the source position.
                int sx = inStream.readUnsignedShort();
                int sy = inStream.readUnsignedShort();
                if (!frozen && w > 0 && h > 0) {
                    // getDataElements with null returns a new array, so the source and destination
                    // may overlap.
                    r.setDataElements(x, y, w, h, r.getDataElements(sx, sy, w, h, null));
                }
            } else {
                throw new IOException("Unsupported encoding " + encoding + " received.");
            }
            Rectangle rect = new Rectangle(x, y, w, h);
            updated = updated == null ? rect : updated.union(rect);
        }
        if (full) {
            updated = new Rectangle(screenSize);
        }
        // No request is sent after close(), which clears the socket.
        if (socket != null) {
            // Each update asks for the next one, which keeps updates coming. After a resize the
            // whole desktop is requested.
            sendUpdateRequest(!full);
        }
        // No event is fired while frozen. setFreeze(false) requests a full update later.
        if (updated != null && !frozen) {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, updated, full));
        }
    }

    /**
     * Reads the server messages until the connection ends; an error that was not caused by
     * {@link #close()} is reported as an event (type 106) and, in console mode, printed.
     */
    @Override
    public void run() {
        // The socket at start identifies this connection. After close() or a new connect it
        // differs, and then the error is neither reported nor followed by another close.
        Socket s = socket;
        try {
            handleS2cMessages();
        } catch (Throwable ex) {
            if (s != null && s == socket) {
                connectionError = ex;
                if (canLog(1)) {
                    ex.printStackTrace();
                }
                String key;
                String msg = ex.getMessage();
                if (ex instanceof EOFException) {
                    key = "com.draroren.robot.rfb.RfbModule.cli.exceptionMsg";
                    msg = "The server closed the connection.";
                } else if (ex instanceof IOException) {
                    key = "com.draroren.robot.rfb.RfbModule.cli.IOexceptionMsg";
                } else {
                    key = "com.draroren.robot.rfb.RfbModule.cli.unknownExceptionMsg";
                }
                if (isConsoleMode()) {
                    System.out.println(MessageFormat.format(ApplicationSupport.getString(key), msg));
                }
                fireRemoteServerEvent(new RemoteDesktopServerEvent(this, ex));
            }
        } finally {
            if (s != null && s == socket) {
                try {
                    // The reader closes the connection itself and is not interrupted.
                    close(false);
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Closes the connection.
     * @return the thread that read the server messages, null if none.
     * @throws IOException on an I/O error.
     */
    @Override
    public Thread close() throws IOException {
        close(true);
        return rfbThread;
    }

    /**
     * Closes the connection and fires the closing (104) and disconnected (105) events. Does
     * nothing when there is no connection.
     * @param stopThread true to interrupt the reader thread as well.
     * @throws IOException on an I/O error.
     */
    public void close(boolean stopThread) throws IOException {
        // Cleared first, so a connect() waiting on listeners stops even when no socket exists yet.
        connecting = false;
        Socket s = socket;
        if (s == null) {
            return;
        }
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 104));
        // Cleared before closing, so the reader that fails on the closed socket sees a different
        // socket and reports nothing.
        socket = null;
        try {
            s.close();
        } finally {
            // The state is reset and the disconnected event fired even if closing the socket
            // throws; the IOException still propagates.
            freeze = false;
            buttonMask = 0;
            pressedModifiers.clear();
            autoModifiers.clear();
            Thread t = rfbThread;
            if (stopThread && t != null && t != Thread.currentThread()) {
                t.interrupt();
            }
            if (canLog(1)) {
                System.out.println("RFB: Connection to " + getHost() + ":" + getPortToConnectTo() + " closed");
            }
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 105));
        }
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        // A socket that is still being set up does not count as connected.
        return s != null && !connecting && !s.isClosed();
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    // ------------------------------------------------------------------------------------------
    // Client messages
    // ------------------------------------------------------------------------------------------

    /** Returns the stream of the client messages. */
    private OutputStream out() throws IOException {
        OutputStream out = outStream;
        // Both fields are checked, because outStream keeps the last connection's stream after
        // close().
        if (socket == null || out == null) {
            throw new IOException("Not connected to a VNC server.");
        }
        return out;
    }

    private void write(byte[] b) throws IOException {
        OutputStream out = out();
        // Each message is written whole under the stream's monitor. Callers that hold the monitor
        // over several messages keep them together.
        synchronized (out) {
            out.write(b);
            out.flush();
        }
        // Handshake bytes, including the password response, are not logged, and at most the first
        // 32 bytes of a message are.
        if (canLog(2) && !connecting) {
            System.out.println("C2S: " + Utils.toString(b, 0, Math.min(b.length, 32)));
        }
    }

    private static void putShort(byte[] b, int off, int v) {
        // Big endian, like all RFB numbers.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    private boolean isReadOnly() {
        // Read on every call, so a change applies at once. Unset means not read only.
        Boolean b = UserConfiguration.getInstance().getBoolean("rfb.readOnly");
        return b != null && b;
    }

    /**
     * Returns whether input events are sent: the client is connected and the configuration key
     * "rfb.readOnly" is not set.
     */
    @Override
    public boolean isPointerTransferSupported() {
        return isConnected() && !isReadOnly();
    }

    /**
     * Sends a mouse event. Pressed and released events press and release their button,
     * moved and dragged events move the pointer with the buttons held down, a wheel event
     * clicks button 4 (up) or 5 (down) once per wheel step. Nothing is sent while the image is
     * frozen or in the read only mode.
     */
    @Override
    public void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException {
        if (isFreeze() || isReadOnly()) {
            return;
        }
        int id = evt.getID();
        if (id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_RELEASED && id != MouseEvent.MOUSE_MOVED
                && id != MouseEvent.MOUSE_DRAGGED && id != MouseEvent.MOUSE_WHEEL) {
            return;
        }
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt, true));
        // RFB coordinates are unsigned 16-bit, so negative ones are clamped to 0.
        int x = Math.max(0, evt.getX());
        int y = Math.max(0, evt.getY());
        // Holding the stream's monitor keeps one event's modifier presses, pointer messages and
        // releases together and guards buttonMask and the modifier lists. write() locks the same
        // monitor again.
        synchronized (out()) {
            if (sendModifiers && (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_WHEEL)) {
                pressModifiers(evt.getModifiersEx());
            }
            // RFB button bits are 1 left, 2 middle and 4 right; other buttons set none.
            int bit = evt.getButton() == MouseEvent.BUTTON1 ? 1 : evt.getButton() == MouseEvent.BUTTON2 ? 2
                : evt.getButton() == MouseEvent.BUTTON3 ? 4 : 0;
            if (evt instanceof MouseWheelEvent) {
                int steps = ((MouseWheelEvent) evt).getWheelRotation();
                // A wheel step is a press and release of bit 8 (up) or 16 (down) with the held
                // buttons kept. A rotation of -3 sends three pairs, pressing with buttonMask | 8.
                int wheel = steps < 0 ? 8 : 16;
                for (int i = 0; i < Math.abs(steps); i++) {
                    writePointer(buttonMask | wheel, x, y);
                    writePointer(buttonMask, x, y);
                }
            } else {
                if (id == MouseEvent.MOUSE_PRESSED) {
                    buttonMask |= bit;
                } else if (id == MouseEvent.MOUSE_RELEASED) {
                    buttonMask &= ~bit;
                } else if (id == MouseEvent.MOUSE_DRAGGED) {
                    int m = evt.getModifiersEx();
                    // A drag adds the buttons its modifiers hold, so it still holds a button whose
                    // press wasn't sent. It never clears bits.
                    buttonMask |= ((m & InputEvent.BUTTON1_DOWN_MASK) != 0 ? 1 : 0)
                        | ((m & InputEvent.BUTTON2_DOWN_MASK) != 0 ? 2 : 0)
                        | ((m & InputEvent.BUTTON3_DOWN_MASK) != 0 ? 4 : 0);
                }
                // Moves send the current mask, so a move while a button is held is a drag on the
                // server.
                writePointer(buttonMask, x, y);
            }
            if (sendModifiers && (id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_WHEEL)) {
                releaseModifiers();
            }
        }
        recordClientEvent(evt);
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt));
    }

    private void writePointer(int mask, int x, int y) throws IOException {
        byte[] b = new byte[6];
        b[0] = 5;
        b[1] = (byte) mask;
        putShort(b, 2, x);
        putShort(b, 4, y);
        write(b);
    }

    /**
     * Returns whether key events are sent: the client is connected and the configuration key
     * "rfb.readOnly" is not set.
     */
    @Override
    public boolean isKeyTransferSupported() {
        return isConnected() && !isReadOnly();
    }

    /**
     * Sends a pressed or released key event as an X11 key symbol: the key character if the
     * event has a printable one, otherwise the symbol of the key code (or of the control
     * character new line, tab, backspace or escape when the key code is undefined). The modifiers of a
     * pressed event that are not held down yet are pressed before it and released after the
     * key is released. Typed events, and all events while the image is frozen or in the read
     * only mode, are not sent.
     */
    @Override
    public void sendKeyEvent(KeyEvent evt) throws IOException {
        if (isFreeze() || isReadOnly() || evt.getID() == KeyEvent.KEY_TYPED) {
            return;
        }
        int keysym = toKeysym(evt);
        if (keysym < 0) {
            throw new IOException("The key " + KeyEvent.getKeyText(evt.getKeyCode()) + " can't be sent to a VNC server.");
        }
        boolean down = evt.getID() == KeyEvent.KEY_PRESSED;
        boolean modifier = false;
        for (int[] m : MODIFIERS) {
            modifier |= m[1] == keysym;
        }
        // Right Shift, Control and Alt, as returned by toKeysym, are modifiers too.
        modifier |= keysym == 0xFFE2 || keysym == 0xFFE4 || keysym == 0xFFEA;
        synchronized (out()) {
            if (down && !modifier) {
                pressModifiers(evt.getModifiersEx());
            }
            writeKey(down, keysym);
            if (modifier) {
                if (down) {
                    pressedModifiers.add(keysym);
                } else {
                    pressedModifiers.remove(keysym);
                }
            } else if (!down) {
                releaseModifiers();
            }
        }
        recordClientEvent(evt);
        fireRemoteClientEvent(new RemoteDesktopClientEvent(this, evt));
    }

    /** Returns the X11 key symbol of a key event, -1 if there is none. */
    private static int toKeysym(KeyEvent evt) {
        int code = evt.getKeyCode();
        int location = evt.getKeyLocation();
        // Right-hand modifiers get their own symbols; other locations fall through to the table.
        if (location == KeyEvent.KEY_LOCATION_RIGHT) {
            if (code == KeyEvent.VK_SHIFT) {
                return 0xFFE2;
            } else if (code == KeyEvent.VK_CONTROL) {
                return 0xFFE4;
            } else if (code == KeyEvent.VK_ALT) {
                return 0xFFEA;
            }
        }
        // The table is checked before the character, so Enter, Tab, Backspace and Escape are sent
        // by key even when the event has a character.
        Integer k = KEYSYMS.get(code);
        if (k != null) {
            return k;
        }
        char c = evt.getKeyChar();
        if (c != KeyEvent.CHAR_UNDEFINED && c >= 0x20 && c != 0x7F) {
            // Latin-1 characters are their own symbols; others get 0x01000000 plus the code point,
            // e.g. U+20AC gives 0x010020AC.
            return c < 0x100 ? c : 0x01000000 | c;
        }
        if (code == KeyEvent.VK_UNDEFINED) {
            // A control character typed as text
            return c == '\n' || c == '\r' ? 0xFF0D : c == '\t' ? 0xFF09 : c == '\b' ? 0xFF08 : c == 0x1B ? 0xFF1B : -1;
        }
        // VK_A to VK_Z equal 'A' to 'Z'; the lowercase symbol is sent, e.g. VK_C gives 'c'.
        if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
            return 'a' + code - KeyEvent.VK_A;
        }
        if ((code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) || code == KeyEvent.VK_SPACE || code == KeyEvent.VK_COMMA
                || code == KeyEvent.VK_MINUS || code == KeyEvent.VK_PERIOD || code == KeyEvent.VK_SLASH
                || code == KeyEvent.VK_SEMICOLON || code == KeyEvent.VK_EQUALS || code == KeyEvent.VK_OPEN_BRACKET
                || code == KeyEvent.VK_BACK_SLASH || code == KeyEvent.VK_CLOSE_BRACKET) {
            // These key codes equal their ASCII characters, which are their symbols, e.g. VK_COMMA
            // is ','.
            return code;
        }
        // VK_QUOTE and VK_BACK_QUOTE don't equal their characters, so they are mapped explicitly.
        return code == KeyEvent.VK_QUOTE ? '\'' : code == KeyEvent.VK_BACK_QUOTE ? '`' : -1;
    }

    private void writeKey(boolean down, int keysym) throws IOException {
        byte[] b = new byte[8];
        // KeyEvent: type 4, the down flag, two padding bytes and the 32-bit symbol.
        b[0] = 4;
        b[1] = (byte) (down ? 1 : 0);
        putInt(b, 4, keysym);
        write(b);
    }

    /** Presses the modifier keys of a modifier mask that are not held down yet. */
    private void pressModifiers(int modifiersEx) throws IOException {
        for (int[] m : MODIFIERS) {
            // A modifier already held, through a key event or an earlier press here, is not
            // pressed again.
            if ((modifiersEx & m[0]) != 0 && !pressedModifiers.contains(m[1]) && !autoModifiers.contains(m[1])) {
                writeKey(true, m[1]);
                autoModifiers.add(m[1]);
            }
        }
    }

    /** Releases the modifier keys pressed by {@link #pressModifiers(int)}. */
    private void releaseModifiers() throws IOException {
        // Released in reverse order of pressing.
        for (int i = autoModifiers.size() - 1; i >= 0; i--) {
            writeKey(false, autoModifiers.get(i));
        }
        autoModifiers.clear();
    }

    /**
     * Returns true: every key that has an X11 key symbol can be pressed.
     */
    @Override
    public boolean canPress(String key, StringBuilder err) {
        return true;
    }

    /**
     * Logs a mouse or key event sent to the server (log level 2).
     * @param evt the event.
     */
    protected void recordClientEvent(InputEvent evt) {
        if (canLog(2)) {
            System.out.println("C2S: Sent " + evt.paramString());
        }
    }

    /**
     * Puts a text to the server's clipboard (ClientCutText). Characters outside Latin-1 are
     * sent as '?'.
     */
    @Override
    public void sendClientCutText(String text) throws IOException {
        // ClientCutText: type 6, three padding bytes, a 32-bit length and the Latin-1 text.
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[8 + t.length];
        b[0] = 6;
        putInt(b, 4, t.length);
        System.arraycopy(t, 0, b, 8, t.length);
        write(b);
    }

    /**
     * Returns the text the server last put to the clipboard (ServerCutText).
     * @return the text, null if the server has sent none in this connection or before.
     */
    public String getServerClipboardContent() {
        return serverClipboard;
    }

    // ------------------------------------------------------------------------------------------
    // Freeze
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean canFreeze() {
        return isConnected() && maintainImage;
    }

    @Override
    public boolean isFreeze() {
        return freeze;
    }

    /**
     * Freezes the image or releases it; releasing asks the server for the whole desktop so the
     * image catches up with the changes made while frozen.
     */
    @Override
    public void setFreeze(boolean freeze) {
        boolean was = this.freeze;
        this.freeze = freeze;
        // Only the change from frozen to live requests the whole desktop, because the updates
        // received while frozen fired no events.
        if (was && !freeze && isConnected() && maintainImage) {
            try {
                sendUpdateRequest(false);
            } catch (IOException ex) {
                if (canLog(1)) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Parameters and properties
    // ------------------------------------------------------------------------------------------

    /**
     * Sets the connection parameters: "URI" (rfb://host[:port]; the protocol may be left out),
     * "PASSWORD" and "SHARED_DESKTOP" (Boolean; when not given, the configuration key
     * "rfb.sharedDesktop" decides, shared by default).
     * @throws IllegalArgumentException if the URI is invalid.
     */
    @Override
    public void setLoginParams(Map<String, Object> params) {
        if (params.containsKey("URI")) {
            String s = String.valueOf(params.get("URI")).trim();
            int i = s.indexOf("://");
            if (i >= 0) {
                s = s.substring(i + 3);
            }
            try {
                URI uri = new URI("rfb://" + s);
                if (uri.getHost() == null) {
                    throw new URISyntaxException(s, "no host");
                }
                host = uri.getHost();
                int p = uri.getPort();
                // A port below 100 is a display number: no port gives 5900, 1 gives 5901, 0 gives
                // 5900, and 5901 stays 5901.
                port = p < 0 ? DEFAULT_PORT : p < 100 ? DEFAULT_PORT + p : p;
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException("Invalid VNC server address \"" + params.get("URI") + "\": " + ex.getMessage());
            }
        }
        if (params.containsKey("PASSWORD")) {
            Object o = params.get("PASSWORD");
            // A char[] password becomes a String; any other object is converted with toString().
            password = o == null ? null : o instanceof char[] ? new String((char[]) o) : o.toString();
        }
        if (params.containsKey("SHARED_DESKTOP")) {
            Object o = params.get("SHARED_DESKTOP");
            // Boolean.valueOf counts only "true", in any case, as true. null leaves the choice to
            // the configuration.
            sharedDesktop = o == null ? null : Boolean.valueOf(o.toString());
        }
    }

    @Override
    public boolean hasSufficientConnectInfo() {
        return host != null;
    }

    @Override
    public List<Preference> getLoginParamsSpecification() {
        List<Preference> l = new ArrayList<Preference>();
        Preference p = new Preference("URI", 0, ApplicationSupport.getString("com.draroren.robot.gui.LoginDlg.labelServer"), null);
        p.setRemoveProtocol(true);
        List<String> recent = Utils.getRecentServersByProtocol(getProtocol());
        if (!recent.isEmpty()) {
            p.setDisplayValues(recent);
            p.setValues(recent);
            p.setSelectOnly(false);
        }
        p.setHint("Server And Port", "<html><body>The VNC server as <i>host:port</i>, for example <i>127.0.0.1:5901</i>. "
            + "A port below 100 is a display number (port 5900 + display), no port means 5900.</body></html>");
        l.add(p);
        p = new Preference(10, "PASSWORD", "com.draroren.robot.gui.LoginDlg.labelPassword", null);
        p.setHint("Password", "<html><body>The password is needed only if the server asks for one.</body></html>");
        l.add(p);
        p = new Preference("SHARED_DESKTOP", 3, "Shared access to the desktop", null);
        p.setDefaultValue(UserConfiguration.getInstance().getBoolean("rfb.sharedDesktop"));
        p.setHint("Connection Mode", "<html><body>The <b>shared mode</b> leaves other clients of the server connected, "
            + "the <b>exclusive mode</b> makes the server disconnect them.</body></html>");
        l.add(p);
        return l;
    }

    /**
     * Returns "rfb://host:port", null if no server is set.
     */
    @Override
    public String getConnectString() {
        String h = getHost();
        if (h == null) {
            return null;
        }
        return "rfb://" + (h.indexOf(':') >= 0 ? "[" + h + "]" : h) + ":" + getPort();
    }

    @Override
    public String getProtocol() {
        return "RFB";
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUser() {
        return null;
    }

    @Override
    public String getDesktopName() {
        return desktopName;
    }

    @Override
    public int getDesktopWidth() {
        Dimension d = screenSize;
        return d == null ? 0 : d.width;
    }

    @Override
    public int getDesktopHeight() {
        Dimension d = screenSize;
        return d == null ? 0 : d.height;
    }

    @Override
    public Image getImage() {
        return image;
    }

    /**
     * Returns whether the desktop is the display of this machine: the server runs on this
     * machine and serves the display of this process: on X11 the display of DISPLAY (port
     * 5900 + display number), elsewhere the console.
     */
    @Override
    public boolean isLocalDisplay() {
        String h = getHost();
        try {
            if (h == null || !isPossiblyLocal(h)) {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        String d = System.getenv("DISPLAY");
        // DISPLAY without a colon counts as no X11 display.
        if (d == null || d.indexOf(':') < 0) {
            // Without X11 (Windows, Mac OS) a local server shares the console display
            return Utils.isWindows() || Utils.isMac();
        }
        // The display number follows the last colon, with the screen part cut off: ":1.0" gives 1,
        // port 5901.
        String n = d.substring(d.lastIndexOf(':') + 1);
        int dot = n.indexOf('.');
        try {
            return DEFAULT_PORT + Integer.parseInt(dot >= 0 ? n.substring(0, dot) : n) == getPort();
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Returns whether a host is this machine.
     * @param host the host name or address.
     * @return true for a loopback or an own address.
     * @throws UnknownHostException if the host is unknown.
     * @throws SocketException if the interfaces can't be read.
     */
    protected boolean isPossiblyLocal(String host) throws UnknownHostException, SocketException {
        InetAddress a = InetAddress.getByName(host);
        // NetworkInterface.getByInetAddress finds an interface only for an address of this
        // machine.
        return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
    }

    /**
     * Returns true: the server sends the mouse pointer apart (the cursor pseudo-encoding), so
     * the desktop image holds no pointer.
     * @return true.
     */
    public boolean isPseudoCursorEnabled() {
        return true;
    }

    /**
     * Returns the cross-process lock of the local desktop, held while it is captured or
     * brought to the front.
     * @param timeout the longest wait in milliseconds as a Number, null for 30 seconds.
     * @return the lock, null if it wasn't obtained in time.
     */
    protected FileLock getLocalDesktopLock(Object timeout) {
        // Numbers other than Integer are truncated by intValue(); anything that is not a Number
        // means 30 seconds.
        int ms = timeout instanceof Number ? ((Number) timeout).intValue() : 30000;
        return FileLockFactory.getInstance().getLock("robot-local-desktop", ms);
    }

    // ------------------------------------------------------------------------------------------
    // Configuration and logging
    // ------------------------------------------------------------------------------------------

    private void listenToConfiguration() {
        if (!listening) {
            listening = true;
            // Registered once per client, through a weak reference that doesn't keep the client
            // reachable.
            UserConfiguration.getInstance().addConfigurationListener(new WeakReference<ConfigurationChangeListener>(this));
        }
    }

    /**
     * Returns whether messages of a log level are printed (configuration key "rfb.logLevel").
     * @param level the level, 1 to 3.
     * @return true if printed.
     */
    public boolean canLog(int level) {
        Integer l = logLevel;
        if (l == null) {
            l = UserConfiguration.getInstance().getInteger("rfb.logLevel");
            // An unset level is cached as 0, so the configuration isn't read on every call.
            logLevel = l == null ? 0 : l;
        }
        return l != null && level <= l;
    }

    /**
     * Re-reads the log level when it changes (or on null).
     */
    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        if (evt == null || "rfb.logLevel".equals(evt.getPropertyName())) {
            // A null event resets the level too, forcing a re-read.
            logLevel = null;
        }
    }

    @Override
    public void setConfiguration(UserConfiguration cfg) {
    }

    @Override
    public List<Preference> getPreferences() {
        List<Preference> l = new ArrayList<Preference>();
        String container = "VNC Client Preferences";
        Preference p = new Preference("rfb.sharedDesktop", 3, "Shared access to the desktop (leave other clients connected)", null);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference("rfb.readOnly", 3, "Read only (send no mouse and key events)", null);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference("rfb.logLevel", 1, "Console log level (0 off, 1 connection, 2 sent, 3 received)", null);
        p.setPreferredContainerName(container);
        p.setMinValue(0);
        p.setMaxValue(3);
        l.add(p);
        return l;
    }

    // ------------------------------------------------------------------------------------------
    // Plugin
    // ------------------------------------------------------------------------------------------

    @Override
    public String getCode() {
        return "RFB";
    }

    @Override
    public String getDisplayName() {
        return ApplicationSupport.getString("com.draroren.robot.rfb.RfbModule.pluginName");
    }

    @Override
    public String getDescription() {
        return "Connects to VNC servers (RFB protocol 3.3, 3.7 and 3.8).";
    }

    @Override
    public String getUniqueId() {
        return ApplicationSupport.APPLICATION_NAME + "_native_RFB_client";
    }
}
