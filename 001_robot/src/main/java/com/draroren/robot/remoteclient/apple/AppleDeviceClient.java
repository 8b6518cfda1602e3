/*
 * Shows an iOS device screen in the Robot desktop, either by capturing a locally displayed mirror
 * app window with the AWT Robot or by taking frames from a Lightning USB session, while pointer,
 * zoom and key input go to the device through the inherited protocol client. connect() checks
 * platform support, waits for a free license, optionally forwards a local port over USB, and runs
 * the superclass connect on a helper thread watched by a ConnectionTimeout. It then takes a
 * cross-process file lock, finds or starts the mirror app, and locks its window. The shared fields
 * window, insets and cachedMirrorRect drive image capture, the reported desktop size, and the
 * scaling of mirror-window points to device points in convert() and rotateCoords(). close()
 * releases the window, the USB callback and the configuration listener, and the remaining methods
 * build the login and preference panels and react to configuration and script events.
 */
package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.FileChooserManager;
import com.draroren.robot.plugin.UnsupportedSystemException;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.ConnectionTimeout;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.capabilities.ClientDrivenDesktopResizingCapable;
import com.draroren.robot.remoteclient.capabilities.ClientSpecificParamsCapable;
import com.draroren.robot.remoteclient.capabilities.LocalAppCapable;
import com.draroren.robot.remoteclient.capabilities.SimplifiedLoginParamsCapable;
import com.draroren.robot.remoteclient.nativeutils.MacUtils;
import com.draroren.robot.remoteclient.nativeutils.NativeUtils;
import com.draroren.robot.remoteclient.nativeutils.NativeWindow;
import com.draroren.robot.remoteclient.nativeutils.NativeWindowListener;
import com.draroren.robot.remoteclient.rfb.PasswordRequiredException;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.util.FileLockFactory;
import com.draroren.robot.util.ScreenUtils;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Apple device client working with the mirrored screen of an iOS device.
 * <p>The screen is captured either from the window of a third party mirroring application such as <a href="http://www.reflectorapp.com">Reflector</a>, <a href="http://www.airserverapp.com">AirServer</a> or X-Mirage, or over the Lightning USB cable on Mac OS X.</p> 
 */
public class AppleDeviceClient extends AppleTPRClient implements NativeWindowListener, LocalAppCapable, ChangeListener, ClientDrivenDesktopResizingCapable, ClientSpecificParamsCapable, SimplifiedLoginParamsCapable, PreferenceComponentManager, ScriptListener {
	
	/**
	 * Mirror window locked for this connection; null before it is found and after close(). In
	 * mirror mode isConnected() needs it to be non-null, and getImage, checkAppPosition and the
	 * desktop size methods read it.
	 */
	private NativeWindow window;
	/**
	 * Set by close() to end the loop in connect() that polls for the mirror window; connect()
	 * clears it just before entering that loop, so only a close() during the wait stops it.
	 */
	private boolean stop = false;
	/**
	 * Last mirror rectangle read by getCachedMirrorRect, with cacheTimeStamp holding when it was
	 * read; it is reread only when older than the caller's interval, so closely spaced width and
	 * height queries use one sample.
	 */
	private Rectangle cachedMirrorRect = null;
	private long cacheTimeStamp;
	/**
	 * Pixels cropped from the mirror window. When null, the native client rectangle is used in
	 * place of the full window rectangle. Set from the ios.local.insets preference, by setInsets,
	 * or by connect() for some Mac mirror apps.
	 */
	private Insets insets = null;
	/**
	 * Semicolon-separated window title regular expressions used by getTitleRegexps when no
	 * preference overrides them; they are split on ';' and tried in order.
	 */
	private static final String TITLES_WINDOWS = "AirServer;Mirroring .*";
	private static final String TITLES_MAC = "iPhone.*;iPad.*;iPod.*";
	/**
	 * Name of the file lock that lets only one connection set-up run at a time, across processes;
	 * held from after the protocol session opens until connect() returns or fails.
	 */
	private static final String CONNECTION_LOCK_NAME = "tprapplconnlck2903fad3b2c0x";
    private static final int CONNECTION_LOCK_TIMEOUT_SECS = 30;    
    /**
     * Preference keys: debug mode makes canLog accept every level, and the two frame rate keys
     * feed setFrameRate for the Lightning USB session.
     */
    private static final String CFG_DEBUG_MODE = "ios.local.debug";
    private static final String CFG_FPS_NORMAL = "ios.local.fpsNormal";
    private static final String CFG_FPS_LOWERED = "ios.local.fpsLowered";
    /**
     * Title of the locked mirror window, kept for the message fired by windowDisposed; cleared in
     * close().
     */
    private String windowTitle;
    /**
     * Mirror app name returned by getMirrorAppName; connect() clears it at the start and sets it
     * only after the window has been locked, so a failed attempt leaves it null.
     */
    private String appName;
    /**
     * True when connect() forced Mac title bar insets; close() then reloads the insets preference
     * so the forced values are dropped before the next connection.
     */
    private boolean resetInsetsOnClose = false;
    private boolean debugMode;
    /**
     * Lightning USB session callback, created by name on the first use and reused by later
     * connects; its connected state is what isQuickTimeSession mainly tests.
     */
    private AppleDeviceCallback quickTimeCallback;
    /**
     * Device name from the login parameters or the URI query. When non-null, connect() starts a
     * Lightning USB session and testCompatibility skips the translucency checks that only the
     * mirror window needs.
     */
    private String deviceName = null;
    
    // The param name must comply to the URI parameter naming rules in order to work in the extended connect string
    static final String PARAM_DEVICE = "device";
    /**
     * Local port forwarded over USB to the device port; while set, getPortToConnectTo returns it
     * so the superclass connects to the local end. Cleared at the start of connect() and in
     * close().
     */
    private Integer localUSBMUXDPort = null;
    
	/**
	 * Creates a new instance of the device client.
	 */
	public AppleDeviceClient () {
		// The image is not maintained from the server updates
		maintainImage = false;
		
		// The connecting events are fired by this class
		fireConnectingEvent = false;
	}

    /**
     * Throws UnsupportedSystemException on the first unmet need: a supported OS, a Java spec
     * version check, and, in mirror mode only (deviceName null), window translucency and a look
     * and feel that accepts a transparent frame background. It ends with the native window API
     * test. For the version, {1,6} fails because the second part is below 7, {1,8} passes, and a
     * one-element array such as {11} passes because only its first element is checked.
     */
    private void testCompatibility () {
        // We need a supported platform
        if (!NativeUtils.isSupportedOS()) {
            throw new UnsupportedSystemException("The \"" + getDisplayName() + "\" connection type is not supported on " + System.getProperty("os.name") + ".");
        }
        
        // We need JDK 1.7
        int[] version = Utils.getJavaSpecVersion();
        int len = version.length;
        if (len < 1 || version[0] < 1 || (len > 1 && version[1]< 7)) {
            throw new UnsupportedSystemException("The \"" + getDisplayName() + "\" connection type is supported " + 
                                                 "just on Java 1.7 and higher while this is " + System.getProperty("java.specification.version") + ".");
        }
      
        // The mirror app mode requires window translucency support
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        if (deviceName == null) {
            try {
                // The translucency enum and method are found by reflection, so this code still
                // runs where they are missing; any failure here, a missing class included, is
                // reported as no translucency support.
                Class enumClass = Class.forName("java.awt.GraphicsDevice$WindowTranslucency");
                Method m = GraphicsDevice.class.getMethod("isWindowTranslucencySupported", enumClass);
                Boolean b = (Boolean)m.invoke(gd, Enum.valueOf(enumClass, "TRANSLUCENT"));
                if (!b) {
                    throw new UnsupportedSystemException("This system doesn't support window translucency.");
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                throw new UnsupportedSystemException("This system doesn't support window translucency."); 
            }
        
            // Test whether the Look & Feel supports transparent decorated windows
            MainFrame mf = MainFrame.getInstance();
            if ( mf != null) {
                try {
                    // Giving a decorated frame a fully transparent background throws
                    // IllegalComponentStateException under look and feels that can't do it, which
                    // serves as the test; it runs only when the main GUI frame exists.
                    JFrame jf = new JFrame();
                    jf.setBackground(new Color(0, 0, 0, 0));
                } catch (IllegalComponentStateException ice) {
                    throw new UnsupportedSystemException("Your current Java Look & Feel doesn't support transparent decorated windows. "+
                            "Switch to the default Graphite one under Preferences->Appearance & Accessibility.");
                }
            }
        }

        // Test the native window API
        NativeUtils nu = NativeUtils.getInstance();
        nu.testWindowAPI();
        // The cast to MacUtils relies on the native utilities instance being that type when
        // running on Mac.
        if (Utils.isMac() && canLog(1)) {
            System.out.println("iOS Mirror: Using Mac OS X library version " + ((MacUtils)nu).getVersion());
        }
    }
    
	/**
	 * Connects to the device and locates the mirror application window, starting the mirror application if needed. While all licenses are in use the method waits for a free one.
     * <p>When the host is set to 127.0.0.1 or localhost the connection is tunnelled through USB.</p>
     * @return       the connection thread or null
	 * @throws com.draroren.robot.remoteclient.rfb.PasswordRequiredException   if the server requires a password
	 */
	@Override
	public Thread connect() throws Exception, PasswordRequiredException {
        
        // Declare the connection timeout object which waits for the connection establishment limit
        ConnectionTimeout timeout = null;
        
        // The lock serializing the connection setup
        FileLock connectionLock = null;
        // Level 1 logging is decided once here, so the debug mode loaded a few lines below by
        // configurationChanged(null) affects this attempt only through later canLog calls.
        boolean log = canLog(1);
        
        // Local app name collected during this attempt; it is copied to the field only in the
        // finally block after the window is locked.
        String appName = null;
        resetInsetsOnClose = false;
        this.appName = null;
        localUSBMUXDPort = null;
        enableTimeout = false;
        Thread connThread = null;
        
        try {
            // Determine if the client passes all pre-requisites
            testCompatibility();
            // The listener is held by weak reference, so the configuration doesn't keep this
            // client alive; the call with null then loads insets and debug mode at once, before
            // window discovery and cropping use them.
            UserConfiguration.getInstance().addConfigurationListener(new WeakReference<ConfigurationChangeListener>(this)); // updates insets and debugMode variables
            configurationChanged(null);
            connecting = true;
            // One event object is fired and then polled by the loop below: canContinue() turning
            // true means a license is free and the attempt runs, while the connecting flag turning
            // false ends the wait.
            RemoteDesktopServerEvent e = new RemoteDesktopServerEvent(this, 101); // Stores the event context
            fireRemoteServerEvent(e);
            boolean licenseMsgShown = false;
            long time = -1;
            while (true) {
                if (e.canContinue()) {
                    if (licenseMsgShown && log) {
                        System.out.println("iOS Mirror: Grabbed a free license after " + Utils.getTimePeriodForDisplay(System.currentTimeMillis() - time, true));
                    }
                    
                    // The user may choose not to limit the connection time
                    int connectionTimeout = 15000;
                    try {
                        String s = UserConfiguration.getInstance().getString("apple.connectionTimeout");
                        if (s != null) {
                            connectionTimeout = TokenParserImpl.getParser().parseTime(s, "").intValue();
                        }
                    } catch (Exception ex) { }
                    timeout = new ConnectionTimeout(this, connectionTimeout);
                    if (connectionTimeout > 0) {
                        timeout.start();
                        this.timeout = timeout;
                    }
                    try {
                        // A named device starts the Lightning USB session first; that call blocks
                        // until the first frame arrives or the callback disconnects.
                        if (deviceName != null) {
                            startQuickTimeSession();
                        }
                        
                        // Tunnel the connection through USB if the host is local
                        if ("127.0.0.1".equals(getHost()) || "localhost".equalsIgnoreCase(getHost())) {
                            int freePort = USBMuxManager.findFreePort();
                            if (freePort < 0) {
                                throw new IllegalStateException("No free local port found in the <5909,6009> range!");
                            }
                            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, "Forwarding remote port " + getPort() + " to local " + freePort + "..."));
                            Thread.sleep(1000);
                            USBMuxManager.getInstance().forward(this, this, freePort, getPort(), null);
                            Thread.sleep(2000);
                            localUSBMUXDPort = freePort;
                        }
                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, "Connecting to the server..."));
                        // The superclass connect runs on its own thread so that this thread can
                        // watch the timeout; the one-element arrays carry its thread, its failure
                        // and its completion out of the anonymous Runnable.
                        final Thread[] t = new Thread[1];
                        final Exception[] ex = new Exception[1];
                        final boolean[] finished = new boolean[1];
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Set on the helper thread before connecting so the superclass
                                    // leaves the connected event to this class, which fires it
                                    // only once the window or USB session is ready.
                                    fireConnectedEvent = false; // The connected event is fired by this class
                                    t[0] = AppleDeviceClient.super.connect();
                                    finished[0] = true;
                                } catch (InterruptedException interrupted) {
                                } catch (Exception failure) {
                                    ex[0] = failure;
                                }
                            }
                        };
                        Thread ct = new Thread(r);
                        ct.start();
                        // Polls every 10 ms until the helper returns a thread, fails or finishes,
                        // or the timeout posts a message. Because finished is set after t[0], a
                        // superclass connect that returns null still ends the wait.
                        while (t[0] == null && ex[0] == null && timeout.getMessage() == null && !finished[0]) {
                            Thread.sleep(10);
                        }
                        if (timeout.getMessage() != null) {
                            ct.interrupt();
                            String host = getConnectString();
                            if (host != null) {
                                int i = host.indexOf("://");
                                if (i > 0) {
                                    host = host.substring(i + 3);
                                }
                            }
                            throw new IllegalStateException("Failed to connect to the VNC or TPR server at " + host + " within the timeout of " + Utils.getTimePeriodForDisplay(connectionTimeout, false, false) + "!");
                        }
                        // Any helper failure is rethrown as IllegalStateException with a hint
                        // about what must run on the device; only the original message is kept.
                        if (ex[0] != null) {
                            throw new IllegalStateException(ex[0].getMessage() + ". Make sure that the device is connected to the network and runs the T-Plan server (iOS 5&6) or displays " +
                                                                  "the test application which has been properly updated with the T-Plan libraries (iOS 7+).");
                        }
            
                        // Only one connection may be set up at a time
                        connectionLock = FileLockFactory.getInstance().getLock(CONNECTION_LOCK_NAME, CONNECTION_LOCK_TIMEOUT_SECS * 1000);
                        if (connectionLock == null) {
                            throw new IllegalStateException("Failed to obtain connection lock within the timeout of " + CONNECTION_LOCK_TIMEOUT_SECS + " seconds!");
                        }
                        
                        // We have the session. Get the mirror window so that Robot knows what it can work with.
                        connThread = t[0];
                        // In a Lightning USB session the screen comes from the image buffer, so
                        // the connected and size events are fired now with its dimensions and no
                        // window is searched for.
                        if (isQuickTimeSession()) { // This is the Lightning USB session
                            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
                            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(image.getWidth(), image.getHeight()), true));
                        } else {
                        
                            // Get the mirror window if present
                            NativeWindow w = null;
                            StringBuilder name = new StringBuilder();
                            // First looks for a mirror window that is already open; the
                            // StringBuilder receives the app name resolved from the window's
                            // executable, which also covers an app started by the user.
                            w = getMirrorApp(true, log, name);
                            if (w != null) {
                                
                                // This allows to get the app name even if the app has started by the user instead of us
                                appName = name.toString();
                                String title = w.getTitle();
                                // A window whose title equals this app name is taken to be the
                                // app's trial prompt, which blocks mirroring, so the connection
                                // fails and asks for it to be closed.
                                if(appName.equals("Reflector 2") && "Reflector 2".equals(title)) {
                                    throw new IllegalStateException("The Reflector 2 trial window is opened. Please close it first.");
                                }
                                windowTitle = title;
                                window = w;
                                // Registering as window listener makes windowDisposed close the
                                // connection when this window goes away.
                                w.addNativeWindowListener(this);
                                
                            } else {
            
                                // Start the mirroring app if no instance is running
                                // .. Get the path to the app
                                File mirrorAppFile = null;
                                // With no window yet, a running mirror process is looked for
                                // first; only when none runs is an executable looked up and
                                // launched, and its file name becomes the app name.
                                String mirrorProcess = MirrorManager.verifyMirrorRunning(); 
                                if (mirrorProcess != null) {
                                    appName = MirrorManager.getAppName(mirrorProcess);
                                    if (canLog(1)) {
                                        System.out.println("iOS Mirror: Detected " + appName + " already running");
                                    }
                                }
                                if (mirrorProcess == null) {
                                    mirrorAppFile = MirrorManager.getMirrorExecutable(log, null);
                                    // .. Start the mirror app if present and log for the user
                                    if (mirrorAppFile != null) {
                                        appName = mirrorAppFile.getName();
                                        // The extension is stripped to form the app name, e.g. a
                                        // file named "Name.app" gives "Name"; a name without a dot
                                        // is kept whole.
                                        int i = appName.lastIndexOf(".");
                                        if (i >= 0) {
                                            appName = appName.substring(0, i);
                                        }                                    
                                        if (log) System.out.println("iOS Mirror: No mirror process is running. Starting " + mirrorAppFile);
                                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, "Starting " + appName + "..."));
                                    }
                                    MirrorManager.startMirror(mirrorAppFile);
                                        
                                }

                                // .. If we reach this point then we need to wait for the user to click on the phone manually unless we are talking to T-Plan iOS server
                                stop = false;
                                boolean messageShown = false;
                                // With protocol major version above 2 over TPR, the server is
                                // asked to start mirroring to this machine, named by its host
                                // name. On Mac only the leading letters of the host name are sent
                                // with contains-matching, e.g. "labmac2.local" gives "labmac"; on
                                // Windows the full name is matched exactly. For an app whose name
                                // contains "mirage" the name is also wrapped in the prefix and, on
                                // Windows, the closing bracket built here.
                                int matchMode = MATCH_MODE_EXACT;
                                boolean isTPR3 = majorVersion > 2 && isTPRProtocol(); 
                                String hostname = null;
                                if (isTPR3) {
                                    hostname = Utils.getHostName();
                                    if (appName.toLowerCase().contains("mirage")) {
                                        if (Utils.isMac()) {
                                            hostname = "X-Mirage[" + getFirstHostNameWord(hostname);
                                            matchMode = MATCH_MODE_CONTAINS;
                                        } else {
                                            hostname = "X-Mirage[" + hostname + "]";
                                        }
                                    } else {
                                        if (Utils.isMac()) {
                                            hostname = getFirstHostNameWord(hostname);
                                            matchMode = MATCH_MODE_CONTAINS;
                                        }
                                    }
                                }
                                // Makes the activation request log only once per attempt, while
                                // the request itself is repeated.
                                boolean logMirror = true;
                                boolean restarted = false;
                                // The timeout must not close the connection here, because this
                                // loop handles expiry itself by restarting the mirror app once.
                                timeout.setCloseConnectionOnTimeout(false);
                                while (!stop) {
            
                                    // Restart the mirror app once if it doesn't display the mirror within the timeout
                                    if (timeout.getMessage() != null) {
                                        if (restarted) break;
                                        
                                        // ... Restart the process
                                        restarted = true;
                                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, "Restarting " + appName + " because it seems to be dead..."));
                                        mirrorAppFile = MirrorManager.getMirrorExecutable(log, appName);
                                        Number pid = MirrorManager.getMirrorProcessID(mirrorProcess);
                                        if (pid != null && NativeUtils.getInstance().killProcess(pid)) {
                                            if (canLog(1)) {
                                                System.out.println("iOS Mirror: Restarting " + appName + " (" + mirrorProcess + ") because it seems to be dead...");
                                            }                                        
                                            Utils.sleep(300);
                                        
                                            // ... Reset the timeout and run again
                                            timeout = new ConnectionTimeout(this, connectionTimeout);
                                            timeout.start();                                        
                                            messageShown = false;
                                            MirrorManager.startMirror(mirrorAppFile);                                        
                                        } else {
                                            if (canLog(1)) {
                                                System.out.println("iOS Mirror: Failed to restart " + appName + " (pid=" + pid + ")");
                                            }
                                            break;
                                        }
                                    }

                                    // Ask the server to start mirroring to this machine
                                    if (hostname != null) {
                                        if (log && logMirror) {
                                            System.out.println("C2S/ManageMirror: Activating screen mirror to local machine called \"" + hostname + "\"");
                                            logMirror = false;
                                        }
                                        sendManageMirror(true, matchMode, hostname);
                                        try {Thread.sleep(200);} catch (InterruptedException iex) {}
                                    }                                        

                                    // Poll for the mirror window appearing and break when this happens
                                    w = getMirrorApp(true, log, null);
                                    Rectangle rr;
                                    if (w == null || (rr = w.getRect()).isEmpty()) {
                                        if (!messageShown) {
                                            messageShown = true;
                                            String msg;
                                            if (isTPR3) {
                                                msg = "Waiting for " + appName + " to start mirroring...";
                                            } else {
                                                msg = "Waiting for you to start mirroring manually on the iOS device. To enable auto mirror start please update the iOS app with the latest T-Plan libraries.";
                                            }
                                            if (log) System.out.println("iOS Mirror: " + msg);
                                            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, msg));
                                        }
                                        try {Thread.sleep(100);} catch (InterruptedException iex) {}
                                        continue;
                                    }
                                    String title = w.getTitle();
                                    
                                    // The Reflector 2 trial window blocks the mirror
                                    if(appName.equals("Reflector 2") && "Reflector 2".equals(title)) {
                                        throw new IllegalStateException("The Reflector 2 trial window is opened. Please close it first.");
                                    }                                    
                                    windowTitle = title;
                                    window = w;
                                    w.addNativeWindowListener(this);
                                    break;
                                }   
                                // Expiry after the loop means the window never appeared. A close()
                                // during the wait sets stop instead, and the method then returns a
                                // null thread.
                                if (timeout.getMessage() != null) {
                                    throw new IllegalStateException(appName + " " + "failed to display the mirror within the timeout of " + Utils.getTimePeriodForDisplay(connectionTimeout, false, false) + "!");
                                }
                                if (stop) {
                                    connThread = null;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, ex));
                        close();
                        throw ex;
                    }
                    break;
                }
                // Reached only while no license is free: a cleared connecting flag ends the wait
                // and returns null, otherwise a message is logged and fired once and the loop
                // checks again every 100 ms.
                if (!connecting) {
                    break;
                }
                if (!licenseMsgShown) {
                    licenseMsgShown = true;
                    time = System.currentTimeMillis();
                    if (log) System.out.println("iOS Mirror: All licenses are being used. Waiting for a free license.");
                    fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, "Number of licensed connections exceeded. Waiting for another Robot process to close the connection."));
                }
                try {Thread.sleep(100);} catch (InterruptedException iex) {}
            }        
        } finally {
            
            // Stop the connection timeout
            try {
                // Runs on every exit, failures included: the timeout thread is stopped and an
                // empty status text is fired to clear the progress message.
                if (timeout != null && timeout.isAlive()) {
                    timeout.interrupt();
                }
                fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, ""));
                
                // Locking happens only for a live protocol session with a found window; the local
                // copy keeps the rest of this block working if close() clears the field meanwhile.
                NativeWindow w = window;
                if (isConnected() && w != null) {
                    connecting = false;
                    if (log) {
                        System.out.println("iOS Mirror: Locking window " + w.getId());
                    }
                    w.lock(this);
                    
                    // Hide the title bar of some mirror apps on Mac OS X through insets
                    if (appName != null) {
                        if (appName.toLowerCase().contains("x-mirage")) {
                            if (insets == null && Utils.isMac()) {
                                insets = new Insets(22, 0, 0, 0);
                                resetInsetsOnClose = true;
                            }
                        } else if (Utils.isMac()) {
                            if ("Reflector 2".equals(appName) && insets == null) {
                                if (Utils.isMac()) {
                                    insets = new Insets(37, 0, 0, 0);
                                    resetInsetsOnClose = true;
                                }                                   
                            }
                        }
                    }
                    Point pLoc = null;
        
                    // X-Mirage: move the mouse pointer to the screen corner for a while
                    if (appName != null && appName.toLowerCase().contains("mirage")) {
                        pLoc = MouseInfo.getPointerInfo().getLocation();
                        Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
                        getRobot().mouseMove(r.width, r.height);
                        Thread.sleep(1000);
                    }
                    if (log) System.out.println("iOS Mirror: Connection ready");
                
                    // The app name is published, and the connected and full-size events fired,
                    // only after the window has been locked.
                    this.appName = appName;
                    fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
                    fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(screenSize)));
                    if (pLoc != null && !w.getRect().contains(pLoc)) {
                        final Point p = pLoc;
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                getRobot().mouseMove(p.x, p.y);
                            }
                        });
                    }
                }
            } finally {
                // Always clears connecting and releases the connection lock, even when the steps
                // above throw.
                connecting = false;
                if (connectionLock != null) {
                    connectionLock.release();
                }
            }
        }
        return connThread;
	}
    
    /**
     * While a USB forward is active the superclass connects to the forwarded local port in place
     * of the configured one.
     */
    @Override
    protected int getPortToConnectTo() {
        return localUSBMUXDPort != null ? localUSBMUXDPort : super.getPortToConnectTo();
    }
    
    /**
     * Builds the callback with Class.forName from this package, so the Mac-only class is loaded
     * only when a named device is used; a reused callback is disconnected before connecting again.
     * It then waits in 1 ms steps until the first frame arrives or the callback drops, and applies
     * the standard frame rate.
     */
    private void startQuickTimeSession () throws ClassNotFoundException, InstantiationException, IllegalAccessException, InterruptedException {
        if (deviceName != null) {
            if (!Utils.isMac()) {
                throw new IllegalStateException("Connecting to a named device is supported only for iOS devices connected to Mac OS X over the Lightning USB cable!");
            }
            // Create the callback instance by name so that the Mac OS X specific class is not required on other systems
            if (quickTimeCallback == null) {
                Class callbackClass = Class.forName(getClass().getPackage().getName() + ".AppleDeviceCallbackImpl");
                quickTimeCallback = (AppleDeviceCallback)callbackClass.newInstance();
                quickTimeCallback.setClient(this);
            } else {
                quickTimeCallback.disconnect();
            }
            if (!quickTimeCallback.connect(deviceName)) {
                throw new IllegalStateException("Failed to connect to the device called \"" + deviceName + "\"!");
            }
        }
        if (isQuickTimeSession()) {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 107, "Waiting for the Lightning USB video stream..."));
            while (!quickTimeCallback.hasImage() && quickTimeCallback.isConnected()) {
                Thread.sleep(1);
            }
            
            // Apply the configured standard frame rate
            setFrameRate(false);
        }

    }
    
    /**
     * Returns the leading run of letters, e.g. "labmac2.local" gives "labmac"; it stops at the
     * first digit, dot or other non-letter.
     */
    private String getFirstHostNameWord (String hostName) {
        int i = 0;
        while (i < hostName.length() && Character.isLetter(hostName.charAt(i))) {
            i++;
        }
        return hostName.substring(0, i);
    }
    
    /**
     * Returns <code>true</code> if there's an open channel and either a Lightning USB session or the mirror window has been discovered.
     * @return    <code>true</code> if there's an open channel and either a Lightning USB session or the mirror window has been discovered
     */
    @Override
    public boolean isConnected () {
        return super.isConnected() && (isQuickTimeSession() || window != null);
    }

    /**
     * Find the mirror window instance by finding executable matching one of the defined executables and identifying its window among windows opened by the process.
     * @return the mirror window instance or null if not found
     */
    private NativeWindow getMirrorApp (boolean fix, boolean log, StringBuilder appName) throws IllegalStateException  {
        // A window already held is returned at once without a new search.
        if (window != null) {
            return window;
        }
        NativeWindow w = null;
        String[] et = MirrorManager.getExecutableNames();
        NativeUtils utils = NativeUtils.getInstance();
        try {
             
            // Try the set of process names supported currently
            Map<String, List<NativeWindow>> map = utils.getWindowByExecutableName(et);
            if (map != null && !map.isEmpty()) {
                if (map.size() > 1) {
                    throw new IllegalStateException("There are multiple windows belonging to " + Arrays.toString(et) + 
                                                            " executables. Please make sure that only one mirroring application is running.");
                }
                // With one executable, its windows are grouped by position, and only the first
                // window of each group that can still be locked is kept; the lock taken for that
                // test is released at once. The executable's window list is cleared and reused to
                // hold these candidates.
                String executable = map.keySet().iterator().next();
                boolean isReflector = executable.toLowerCase().endsWith("reflector.exe");
                boolean fixNeeded = false;
                List<NativeWindow> wl = map.get(executable);
                List<List<NativeWindow>> al = associateWindows(wl, executable);
                wl.clear();
                for (List<NativeWindow> l : al) {
                
                    // Fix the Reflector split window issue if found
                    if (isReflector) {
                        fixNeeded = fixNeeded || fixReflector(l);
                    }                
                    
                    // Keep the window only if it is not locked by another connection
                    NativeWindow w2 = l.get(0);
                    FileLock lock = w2.getWindowLock();
                    if (lock != null) {
                        wl.add(w2);
                        lock.release();
                    }
                }
                // Exactly one candidate is taken directly. With several, the first whose title
                // contains the target host string wins, and none matching is an error. With no
                // candidates the result stays null.
                if (wl.size() == 1) {
                    w = wl.get(0);
                    if (log) {
                        System.out.println("iOS Mirror: Identified mirror window " + w.getId() + " titled '" + w.getTitle() + "' rectangle " + w.getRect());
                    }
                } else {
                    
                    // If there are unlocked windows
                    if (!wl.isEmpty()) {
        
                        // Find the associated window using the target host IP
                        String ip = getHost();
                        if (log) System.out.println("iOS Mirror: There are " + wl.size() + " unlocked windows -> looking for the one with '" + ip + "' in the title");
                        for (NativeWindow nw : wl) {
                            if (nw.getTitle().contains(ip)) {
                                w = nw;
                                break;
                            }
                        }
                        if (w == null) {
                            if (log) System.out.println("iOS Mirror: No window title contains " + ip);
                            throw new IllegalStateException("The " + executable + " process has multiple windows opened. Please make sure that " + 
                                                                    "there's just one unused mirror window and/or no other windows such as Settings are displayed.");                    
                        }
                        if (log) System.out.println("iOS Mirror: Picked up mirror window " + w.getId() + " titled '" + w.getTitle() + "'");
                    }
                }
                if (appName != null) {
                    String name = MirrorManager.getAppName(executable); 
                    if (name != null) {
                        appName.append(name);
                    }
                }
            }
        } catch (IllegalStateException th) {
            throw th;
        } catch (Throwable th) {
            // If the processes didn't match then fall back to the window title check
            if (w == null) {
                String[] t = getTitleRegexps();
                for (String title : t) {
                    w = utils.getWindowByTitle(title);
                    if (w != null) {
                        break;
                    }
                }
            }
        }
        return w;
    }
    
    /**
     * Locates the largest window of Reflector and moves it to fix the split window issue.
     * @param l    the list of windows associated with the reflector.exe process
     * @return     <code>true</code> if the window was found and fixed
     */
    private boolean fixReflector (List<NativeWindow> l) {
        // Acts only on Windows and only on a group of more than one window: the window with the
        // largest area is nudged one pixel right, then a 25 ms pause follows. E.g. windows of
        // 400x800 and 420x820 select the second. Zero-area windows never win because the running
        // maximum starts at 0.
        if (Utils.isWindows() && l != null && l.size() > 1) {
            NativeWindow largest = null;
            int pixels = 0;
            Rectangle largestRect = null;
            for (NativeWindow w : l) {
                Rectangle r = w.getRect();
                if (r.width * r.height > pixels) {
                    pixels = r.width * r.height;
                    largestRect = r;
                    largest = w;
                }
            }
            if (largest != null) {
                if (canLog(3)) {
                    System.out.println("iOS Mirror: Fixing the Reflector window (the split window issue)");
                }
                largest.move(largestRect.x + 1, largestRect.y);
                try {Thread.sleep(25);} catch (InterruptedException iex) {}
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes all non-app windows from the list and associates windows by position. Windows with the same position and size or contained in one another get to the same list so that each of the lists may be taken for a duplicate window of the same app. Windows within a list are ordered by the window id where possible.
     * @param wl    the list of windows
     * @param executable  the executable name the windows belong to
     * @return      the list of window lists associated each by position
     */
    private List<List<NativeWindow>> associateWindows (List<NativeWindow> wl, String executable) {
        List<List<NativeWindow>> l = new ArrayList<List<NativeWindow>>();
        NativeWindow w = null;
        // Each window is compared with every group member. It joins a group when its rectangle
        // equals or contains a member's, going to the front if its id compares greater and to the
        // end otherwise, or when it lies inside a member, going to the end. One matching no group
        // starts a new group. E.g. A (id 5) and B (id 7) with equal rectangles give [B, A], so
        // getMirrorApp tests B first.
        for (int i=0; i< wl.size(); i++) {
            w = wl.get(i);
            Rectangle r = w.getRect();
        
            // Skip windows with an empty rectangle
            if (r.isEmpty()) {
                continue;
            }
            String title = w.getTitle();
            Comparable cmp = w.getId() instanceof Comparable ? (Comparable)w.getId() : null;
            
            // Skip the skip window titles but close it first if it's visible
            if (MirrorManager.skipWindow(title, executable) && w.isVisible()) {
                // Close the trial window if showing
                if (title != null && 
                    (title.contains("Trial") ||
                     (Utils.isWindows() && title.startsWith("X-Mirage")))) {
                    try {
                        Thread.sleep(200);
                        w.close();
                        Thread.sleep(200);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        throw new IllegalStateException("Failed to close the X-Mirage trial window. Either close it manually or get a full X-Mirage license please.");
                    }
                }
            } else if (title == null || !MirrorManager.skipWindow(title, executable)) { 
                boolean addAsNew = true;
                for (List<NativeWindow> ll : l) {
                    for (int j=0; j<ll.size(); j++) {
                         
                        // Window with the same size and position always qualify into the list
                        NativeWindow w2 = ll.get(j);
                        Rectangle r2 = w2.getRect();
                        if (r.equals(r2) || r.contains(r2)) {
                            if (cmp != null && cmp.compareTo(w2.getId()) > 0) {
                                ll.add(0, w);
                            } else {
                                ll.add(w);
                            }
                            addAsNew = false;
                            break;                        
                        } else if (r2.contains(r)) {
                            ll.add(w);
                            addAsNew = false;
                            break;                            
                        }
                    }
                    if (!addAsNew) {
                        break;
                    }
                }
                if (addAsNew) {
                    List<NativeWindow> nl = new ArrayList<NativeWindow>();
                    nl.add(w);    
                    l.add(nl);
                }
            }
        }
        return l;
    }
    
    /**
     * Get rectangle of the mirror window with a caching interval of 200ms.
     * @return rectangle or <code>null</code> if past the closing process and the window is not defined
     */
    private Rectangle getCachedMirrorRect () {
        return getCachedMirrorRect(200);
    }
    
    /**
     * Get rectangle of the mirror window with caching so that consecutive calls such as getDesktopWidth() and getDesktopHeight() get consistent values.
     * @return rectangle or <code>null</code> if past the closing process and the window is not defined
     */
    private Rectangle getCachedMirrorRect (int millis) {
        // Rereads only when nothing is cached or the cache is older than millis: with 200 ms,
        // calls at 0 and 150 ms share one read and a call at 250 ms rereads. A change of width or
        // height against the previous sample fires a size event. Without insets the native client
        // area is read, with insets the full window rectangle, which deductInsets later trims. The
        // cached object itself is returned.
        if (window != null) {
            if (cachedMirrorRect == null || System.currentTimeMillis() > cacheTimeStamp + millis) {
                Rectangle oldRect = cachedMirrorRect;
                Rectangle newRect = insets == null ? window.getClientRect() : window.getRect();
                cachedMirrorRect = newRect;
                cacheTimeStamp = System.currentTimeMillis();
                if (oldRect != null) { // Notify of a size change
                    if (oldRect.width != newRect.width || oldRect.height != newRect.height) {
                        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(newRect), true));
                    }         
                }
            }
            return cachedMirrorRect;
        }
        return null;
    }
    
    /**
     * Over RFB the orientation is guessed from shape: a mirror area wider than tall while the
     * device screenSize is portrait means landscape left, e.g. 1334x750 against 750x1334; every
     * other case is portrait. Other protocols ask the superclass.
     */
    @Override
    protected TPRProtocolConstants.ScreenOrientation getScreenOrientation() {
        if (isRFB()) {
            Rectangle r = deductInsets(new Rectangle(getCachedMirrorRect()));            
            return r.width > r.height && screenSize.width < screenSize.height ? TPRProtocolConstants.ScreenOrientation.OrientationLandscapeLeft : TPRProtocolConstants.ScreenOrientation.OrientationPortrait;
        } else {
            return super.getScreenOrientation();
        }
    }
    
    @Override
    protected void orientationChanged(TPRProtocolConstants.ScreenOrientation oldO, TPRProtocolConstants.ScreenOrientation newO) {
        // Nothing to do here. The coordinates are always translated by sendPointerEvent() and sendZoomEvent()
    }
    
    /**
     * Converts a coordinate on the mirror window to the device coordinate system with respect to the current device orientation.
     * @param p    the point to convert
     * @return the converted point
     */
    private Point convert (Point p, TPRProtocolConstants.ScreenOrientation o, boolean rotate) {
        // Scales a point from the mirror area (or the USB image size) to fractions, then
        // multiplies by the device screenSize, which is portrait. In landscape x is divided by the
        // height and y by the width because the area is turned. E.g. portrait mirror 375x667,
        // device 750x1334, point (100,200) gives fractions 0.2667 and 0.2999 and the result
        // (200,400). The point is changed in place.
        float rx;
        float ry;
        Rectangle r;
        if (isQuickTimeSession()) {
            r = new Rectangle(getDesktopWidth(), getDesktopHeight());
        } else {
            r = deductInsets(new Rectangle(getCachedMirrorRect()));            
        }
        
        // The device screenSize reports the portrait dimensions regardless of the current orientation
        rx = 1; 
        ry = 1;
        switch (o) {
            case OrientationPortrait:
                rx = (float)p.x / r.width;
                ry = (float)p.y / r.height;
                break;
            case OrientationPortraitUpsideDown:
                if (rotate) {
                    p = rotateCoords (p, r.getSize(), false, o);
                }
                rx = (float)p.x / r.width;
                ry = (float)p.y / r.height;
                break;
            case OrientationLandscapeLeft:
                if (rotate) {
                    p = rotateCoords (p, r.getSize(), false, o);
                }
                rx = (float)p.x / r.height;
                ry = (float)p.y / r.width;
                break;
            case OrientationLandscapeRight:
                if (rotate) {
                    p = rotateCoords (p, r.getSize(), false, o);
                }
                rx = (float)p.x / r.height;
                ry = (float)p.y / r.width;
                break;
        }
        // With rotation the result is clamped to the device size; without it no clamping is done.
        if (rotate) {
            p.x = Math.min(screenSize.width, Math.round(rx * screenSize.width));
            p.y = Math.min(screenSize.height, Math.round(ry * screenSize.height));
        } else {
            p.x = Math.round(rx * screenSize.width);
            p.y = Math.round(ry * screenSize.height);
        }
        return p;
	}
    
    @Override
	public void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException {
        
        // Convert all but mouse move events to the device coordinates
        if (evt.getID() != MouseEvent.MOUSE_MOVED) {
            Point p = convert (evt.getPoint(), getScreenOrientation(), isCoordinateConversionRequired);
            Point po = evt.getPoint();
            evt.translatePoint(-po.x + p.x, -po.y + p.y);
            if (canLog(3)) {
                System.out.println("iOS Mirror: Mouse at [" + po.x + "," + po.y + "] converted to [" + evt.getX() + "," + evt.getY() + "]");
            }
        }
        super.sendPointerEvent(evt, sendModifiers);
	}
    
    @Override
    public void sendZoomEvent(int centerX, int  centerY, int startDistance, int endDistance, int durationMs, int stepMs) throws IOException {
        // The centre is converted like a pointer event. Outside a USB session the distances are
        // scaled by device height over mirror height, or by device width over mirror height in
        // landscape because the device reports portrait sizes; e.g. 1334 over 667 doubles 100 to
        // 200. USB distances pass unscaled, and absolute values are taken after scaling.
        Point p = convert(new Point(centerX, centerY), getScreenOrientation(), isCoordinateConversionRequired);
        centerX = p.x;
        centerY = p.y;
        
        // Scale the start and end distance to the device screen size
        if (!isQuickTimeSession()) {
            Rectangle r = deductInsets(new Rectangle(getCachedMirrorRect()));
            switch (getScreenOrientation()) {
                default:
                    float ratio = (float)screenSize.height / r.height;
                    startDistance = (int)(ratio  *startDistance);
                    endDistance = (int)(ratio * endDistance);
                    break;
                case OrientationLandscapeLeft:
                case OrientationLandscapeRight:
                    ratio = (float)screenSize.width / r.height;
                    startDistance = (int)(ratio  *startDistance);
                    endDistance = (int)(ratio * endDistance);
                    break;            
            }
        }
        
        // The distances must not be negative
        startDistance = Math.abs(startDistance);
        endDistance = Math.abs(endDistance);
        super.sendZoomEvent(centerX, centerY, startDistance, endDistance, durationMs, stepMs);
    }
  
    /**
     * Recalculates the coordinates from a portrait coordinate system to a current phone orientation system. To unrotate set the 'unrotate' parameter to true which results in an inverse operation.
     */
    private Point rotateCoords (Point p, Dimension screenSize, boolean unrotate, TPRProtocolConstants.ScreenOrientation o) {
        // Changes the point in place. Upside down reflects both axes, e.g. (10,20) in 750x1334
        // gives (740,1314). Landscape left rotating maps (x,y) to (height−y, x): with 1334x750,
        // (100,50) gives (700,100), and unrotating takes (700,100) back to (100,50). Landscape
        // right rotating maps (x,y) to (y, width−x). A null size or a portrait orientation leaves
        // the point as it is.
        if (screenSize != null) {
                switch (o) {
                    case OrientationPortraitUpsideDown:
                        p.x = Math.abs(p.x - screenSize.width);
                        p.y = Math.abs(p.y - screenSize.height);
                        break;
                    case OrientationLandscapeLeft:
                        if (unrotate) {
                            int x = p.x;
                            p.x = p.y;
                            p.y = Math.abs(screenSize.height - x);
                        } else {
                            int y = p.y;
                            p.y = p.x;
                            p.x = Math.abs(screenSize.height - y);
                        }
                        break;
                    case OrientationLandscapeRight:
                        if (unrotate) {
                            int x = p.x;
                            p.x = Math.abs(p.y - screenSize.width);
                            p.y = x;
                        } else {
                            int y = p.y;
                            p.y = Math.abs(screenSize.width - p.x);
                            p.x = y;
                        }
                        break;
                }            
        }
        return p;
    }
    
    /**
     * Shrinks the rectangle in place and shifts its origin, e.g. a 400x800 rectangle at (10,10)
     * with top inset 22 becomes 400x778 at (10,32); without insets it is returned unchanged.
     */
    private Rectangle deductInsets (Rectangle r) {
        if (insets != null) {
            r.x += insets.left;
            r.y += insets.top;
            r.width -= (insets.left + insets.right);
            r.height -= (insets.top + insets.bottom);
        }
        return r;
    }
    
    /**
     * Returns a list of regular expressions for a window title depending on the operating system. This is a fallback when the mirror window can not be found by the executable name.
     * @return a list of title patterns
     */
    private String[] getTitleRegexps () {
        // The OS-specific preference overrides the built-in list; either way the string is split
        // on ';', so "A;B.*" yields two patterns tried in order.
        boolean isMac = Utils.isMac();
        String prefKey = isMac ? "ios.local.appTitleRegexpsMacOS" : "ios.local.appTitleRegexps";
        String regexp = UserConfiguration.getInstance().getString(prefKey);
        if (regexp == null) {
            regexp = isMac ? TITLES_MAC : TITLES_WINDOWS; 
        }
        return regexp.split(";");
    }
    
    /**
     * Same choice between client area and full window rectangle as the cached read, but read fresh
     * each time, with no cache update and no event; window must be non-null.
     */
    private Rectangle getMirrorRect () {
        return insets == null ? window.getClientRect() : window.getRect();
    }
    
    /**
     * Returns the image minus the window insets.
     * <p>The method picks the application window rectangle and captures its image on the local desktop via the AWT API.</p>
     * @return the current image minus the window insets
     */
    @Override
    public BufferedImage getImage () {
        
        // Works in the QuickTime mode
        if (isQuickTimeSession()) {
            // In a USB session the buffer filled by the callback is returned directly, with no
            // screen capture.
            return image;
        }

        // .. Brings to front if appropriate
        Rectangle r = checkAppPosition();        
        if (r != null && !r.isEmpty()) {

            // .. Locks the desktop while the activation takes place if needed
            FileLock lock = null;
            // The local desktop lock is optional: failing to get it is logged and the capture goes
            // on without it; it is released in finally after the capture.
            try {
                lock = getLocalDesktopLock(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {

                // .. Bring the mirror window to the front
                if (window != null) {
                    window.bringToFront();
                }

                // .. Sample the image from the local desktop
                return getRobot().createScreenCapture(r);
            } finally {
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
    
    @Override
    public Rectangle checkAppPosition () {

        // Before the window is held, the cached rectangle is null and no position is returned.
        Rectangle r = getCachedMirrorRect();
        if (r == null || r.isEmpty()) {
            return null;
        }
        
        // Make sure the user doesn't shift the mirror window/phone picture off the local desktop measuring origin
        Rectangle sr = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        final NativeWindow w = window;
        if (w != null && !sr.contains(r)) {
            window.move(sr.x, sr.y);  
            r.translate(-r.x + sr.x, -r.y + sr.y);
            try {Thread.sleep(300);} catch (InterruptedException iex) {} // Wait until the move completes
        }
        return r;
    }

    /**
     * Stops the socket connection and terminates the mirror window locking.
     * @return     the socket closing thread or null if the closing happened synchronously
     * @throws java.io.IOException    if the communication socket time out
     */
	@Override
	public Thread close () throws IOException {
        // Tears down in this order: configuration listener and USB callback, the forwarded port
        // and title, stop so that a waiting connect() leaves its loop, insets reloaded if
        // connect() forced them, then window listener removed and window unlocked before the
        // superclass closes the socket.
        UserConfiguration.getInstance().removeConfigurationListener(this);
        if (quickTimeCallback != null) {
            quickTimeCallback.disconnect();
        }
        localUSBMUXDPort = null;
        windowTitle = null;
		stop = true;
        if (resetInsetsOnClose) {
            configurationChanged(null);
        }
        NativeWindow w = window;
		if (w != null) {
			w.removeNativeWindowListener(this);
            w.release(this);
            getMirrorApp(true, false, null);
		}
		window = null;
		// The disconnected event is fired here only when socket was null on entry, and it is fired
		// after the superclass close even if that close throws.
		boolean fireEvent = socket == null;
		try {
			return super.close();
		} finally {
			if (fireEvent) {
				fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 105));
			}
		}
	}

    @Override
    public final boolean canLog (int level) {
        // Debug mode turns on every log level; otherwise the superclass decides. The method is
        // final, so subclasses can't change how this class logs.
        if (debugMode) {
            return true;
        } else {
            return super.canLog(level);
        }
    }
	
    /**
     * Represents width of the mirror window minus the window insets.
     * @return    width of the mirror window minus the window insets (0 if past the connection and mirror window has not been located yet)
     */
    @Override
    public int getDesktopWidth () {
        // USB session: the image width, 0 before the first frame. Mirror mode: the cached width
        // with a 25 ms interval minus left and right insets, e.g. 420 with insets 5 and 5 gives
        // 410; 0 when there is no window or its rectangle is empty.
        if (isQuickTimeSession()) {
            return image == null ? 0 : image.getWidth();
        }
        Rectangle r = getCachedMirrorRect(25);
        if (r != null && !r.isEmpty()) {
            return insets == null ? r.width : r.width - insets.left - insets.right;
        } else {
            return 0;
        }
    }
	
    /**
     * Represents height of the mirror window minus the window insets.
     * @return    height of the mirror window minus the window insets (0 if past the connection and mirror window has not been located yet)
     */
    @Override
	public int getDesktopHeight () {
        // USB session: the image height, 0 before the first frame. Mirror mode: the cached height
        // with a 10 ms interval minus top and bottom insets, e.g. 859 with a top inset of 37 gives
        // 822; 0 when there is no window or its rectangle is empty.
        if (isQuickTimeSession()) {
            return image == null ? 0 : image.getHeight();
        }
        Rectangle r = getCachedMirrorRect(10);
        if (r != null && !r.isEmpty()) {
            return insets == null ? r.height : r.height - insets.top - insets.bottom;
        } else {
            return 0;
        }
	}
	
	@Override
	public String getProtocol() {
		// The same string is the URI scheme in getExtendedConnectString and, lowercased, in
		// getConnectString.
		return "APPLE";
	}
    
    @Override	
    public String getConnectString() {
        String s = super.getConnectString();
        return s == null ? null : getProtocol().toLowerCase() + s.substring(super.getProtocol().length());
    }
    
    @Override
    public String getCode() {
        return "APPLE";
    } 
  
    @Override
    public String getDisplayName () {
        return ApplicationSupport.getString("iOSMirror.name");   
    } 

    @Override
    public String getUniqueId () {
        return "T-Plan_native_local_iOS_mirrored_connection"; 
    }
    
    @Override
    public int[] getLowestSupportedVersion () {
        return new int[] {3, 2};
    } 
    
    @Override
    public List<Preference> getLoginParamsSpecification() {
        boolean useOld = false;
        if (useOld) {
            return getLoginParamsSpecificationOld();
        }
        // Builds two select-only combos, each followed by a panel preference whose content
        // switches with the combo value through setDynamicPanels keyed by display string:
        // connection type picks the TCP/IP, USB or VNC panel, screen type the mirror app or
        // Lightning USB panel. Both combos name this object as component manager, so goingToLoad
        // can preselect them from the stored URI.
        List<Preference> l = new ArrayList<Preference>();
        String desc = "<html><body>This connection allows to automate iOS devices connected<br/>to Mac OS through the <b>Lightning USB cable</b> or mirrored" +
                      "<br/>by a 3rd party app such as <a href=\"http://www.reflectorapp.com\">Reflector</a>, <a href=\"http://www.airserverapp.com\">AirServer</a> or " +
                      "<a href=\"http://www.x-mirage.com\">X-Mirage</a>.<br>The mouse and keyboard I/O is secured through the <br><a href=\"http://localdoc/scripting/ios.html\">T-Plan Plugin/Server</a> " +
                      "or the <a href=\"http://localdoc/install/install.html#veency\">Veency VNC server</a> installed<br>on the device. Please read the " +
                      "<a href=\"http://localdoc/scripting/ios.html\">iOS Automation</a> document<br>for details. To start apps on the device use the " +
                      "<a href=\"http://www.vendor.example/robot/downloads/plugins.html#scripts\">iOS Extension</a>.</body></html>";
        Preference p = new Preference(PARAM_CONN_TYPE, 0, "Device control", desc);
        p.setPreferredContainerName("dummy2");
        p.setSelectOnly(true);
        p.setDisplayValues(Arrays.asList(CONN_TYPES));
        p.setComponentManager(this);
        desc = "<html><body>The <b>" + p.getLabel() + "</b> parameter defines how Robot will control the iOS device keyboard and touch screen." +
               "<ul><li><b>" + CONN_TYPES[0] + "</b> will control the device through the <a href=\"http://localdoc/scripting/ios.html\">" +
               "T-Plan Server or Plugin</a> injected into the application under test (AUT). The connection will be established over " +
               "the TCP/IP, i.e. the device must be connected to a WiFi network. This option is supported both on Mac OS X and MS Windows.</li>" +
               "<li><b>" + CONN_TYPES[1] + "</b> will connect to the T-Plan Server/Plugin over the USB cable. The device must be connected to " +
               "WiFi at least when the connection is being established to ensure that the server is allowed to open up the TCP/IP socket. All " +
               "subsequent communication then avoids the WiFi connection and gets tunnelled through the USB cable instead. This option is " +
               "supported only on Mac OS X.</li>" + "<li><b>" + CONN_TYPES[2] +
               "</b> will control the device through the VNC server (Veency) installed and running on the device. " +
               "This requires that the device is jailbroken and is connected to a network (WiFi). Supported both on Mac OS X and MS Windows.</li>" +
               "</ul>" + "</body></html>";
        p.setHint(p.getLabel(), desc);
        l.add(p);
        p = new Preference(14, "connparams", "connparams", null);
        p.setPreferredContainerName("dummy2");
        Map m = new HashMap<>();
        // Keys are the combo display strings, so each panel is bound to one entry of CONN_TYPES
        // and follows that array's text.
        m.put(CONN_TYPES[0], new TPlanConfigurable());
        m.put(CONN_TYPES[1], new TPlanUSBConfigurable());
        m.put(CONN_TYPES[2], new VNCConfigurable());
        p.setDynamicPanels(m, PARAM_CONN_TYPE);
        p.setCustomInputEnabled(false, null);
        p.setOpaque(false);
        p.setHideBorder(true);
        l.add(p);
        p = new Preference(PARAM_SCREEN_TYPE, 0, "Screen mirror", null);
        p.setPreferredContainerName("dummy");
        p.setSelectOnly(true);
        p.setDisplayValues(Arrays.asList(SCREEN_TYPES));
        p.setComponentManager(this);
        desc = "<html><body>The <b>" + p.getLabel() + "</b> parameter defines how Robot will access the iOS device screen." + "<ul><li><b>" +
               SCREEN_TYPES[0] + "</b> will rely on a 3rd party mirroring app (Reflector, AirServer, X-Mirage) installed on the local " +
               "Mac OS X or MS Windows machine. The connection will start the mirroring application and display its window in the Robot desktop view. " +
               "It requires a network connection (WiFi).</li>" + "<li><b>" + SCREEN_TYPES[1] +
               "</b> will transfer the screen over the Lightning USB cable delivered with the new iOS devices " +
               "(iPhone 5 onwards, iPod Touch (5th generation) onwards, iPad (4th generation) onwards, iPad Mini, and iPod Nano (7th generation)). " +
               "This option is supported only on Mac OS X because it relies on its internal APIs.</li>" +
               "</ul>" + "</body></html>";
        p.setHint(p.getLabel(), desc);
        l.add(p);
        p = new Preference(14, "screenparams", "screenparams", null);
        p.setPreferredContainerName("dummy");
        m = new HashMap<>();
        m.put(SCREEN_TYPES[0], new MirrorConfigurable());
        m.put(SCREEN_TYPES[1], new LightningUSBConfigurable());
        p.setDynamicPanels(m, PARAM_SCREEN_TYPE);
        p.setCustomInputEnabled(false, null);
        p.setOpaque(false);
        p.setHideBorder(true);
        l.add(p);
        return l;
    }
  	
    /**
     * Index 1 is the Lightning USB screen type; setLoginParams, goingToLoad and the mirror panel
     * message refer to it by that index.
     */
    private static final String[] SCREEN_TYPES = new String[] {"Mirror app", "Lightning USB cable"};
    private static final String PARAM_SCREEN_TYPE = "screentype";
    private static final String PARAM_CONN_TYPE = "conntype";
    /**
     * Order matters: goingToLoad selects index 1 for a local host on a port at or above TPR_PORT
     * and the last index for lower ports.
     */
    private static final String[] CONN_TYPES = new String[] {"T-Plan Server/Plugin over TCP/IP", "T-Plan Server/Plugin over USB", "VNC Server (Veency)"};
    private static final String SERVER_HINT = "<html><body>" + 
                                    "This field must be populated with the iOS device IP address and the port. " +
                                    "<ul><li>When using the <b>T-Plan Server</b> enter the address and the port of 5909, such as <i>192.168.100.2:5909</i>.</li>" +
                                    "<li>When using <b>VNC</b> enter the IP address of the iOS device. The port can be omitted if the server runs on the default port of 5900.</li>" +
                                    "</ul>The device control connection may be also <b>tunneled through the USB cable</b> using USBMUXD. This allows to avoid transfer of data over the network, for example on environments with unstable WiFi. Be aware that " +
                                    "the iOS device must have the WiFi enabled at least when the tested application gets started to allow the T-Plan server start correctly. For details on connection tunnelling see the " +
                                    "<a href=\"http://localdoc/scripting/ios.html#tunnelling\">documentation</a>" +
                                    "</body></html>";
    
    /**
     * Returns the extended connect string of this connection, i.e. an URI containing the device name parameter if set.
     * @return the extended connect string of this connection
     */
    @Override
    public URI getExtendedConnectString() {
        String query = null;
        if (deviceName != null) {
            query = PARAM_DEVICE + "=" + deviceName;
        }
        URI uri = null;
        try {
            uri = new URI(getProtocol(), null, getHost(), getPort(), null, query, null);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        return uri;
    }
    
    @Override
    public void componentCreated(Preference p, Object component, Object container) { }
    
    @Override
    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
        if (configuration instanceof UserConfiguration) {
            UserConfiguration cfg = (UserConfiguration)configuration;
            if (p.getConfigurationKey().equals(PARAM_CONN_TYPE)) { // Selected automatically:
                                                                   // 1) If the port is 5909 or higher then it's T-Plan Server over Wifi except if localhost was entered as the host in which case it's T-Plan USB
                                                                   // 2) Otherwise it's the last displayed item
                String uri = cfg.getString("URI");
                if (uri != null) {
                    try {
                        // The stored URI has no scheme, so one is added to let java.net.URI find
                        // host and port. A port at or above TPR_PORT selects index 0, or index 1
                        // when the host is local and the combo has more than two items; a lower
                        // port, including the -1 that getPort() returns when no port is given,
                        // selects the last item.
                        uri = "apple://" + uri;
                        URI u = new URI(uri);
                        int cmbIndex = 0; // CONN_TYPES[0] is the default
                        JComboBox box = (JComboBox)component;
                        if (u.getPort() >= TPR_PORT) {
                            if (box.getItemCount() > 2) {
                                String host = u.getHost();
                                if ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host)) {
                                    cmbIndex = 1;
                                }
                            }
                        } else {
                            cmbIndex = box.getItemCount() - 1;
                        }
                        box.setSelectedIndex(cmbIndex);
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (p.getConfigurationKey().equals(PARAM_SCREEN_TYPE)) {
                // The stored URI gets a scheme so its query can be split. A device parameter
                // selects the Lightning USB item and copies its first value into the configuration
                // under the device key; any failure is only logged.
                String uri = cfg.getString("URI");
                if (uri != null) {
                    try {
                        uri = "http://" + uri;
                        URI u = new URI(uri);
                        Map<String, List<String>> q = Utils.splitQuery(u.toURL());
                        boolean isLightning = q.containsKey(PARAM_DEVICE);
                        ((JComboBox)component).setSelectedIndex(isLightning ? 1 : 0);
                        if (isLightning) {
                            cfg.setString(PARAM_DEVICE, q.get(PARAM_DEVICE).get(0));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    
    @Override
    public void savePerformed(Preference p, Object component, Object container, Object configuration) { }
    
    private Robot getRobot () {
        // All screen captures and pointer moves in this class go through the default AWT Robot
        // from ScreenUtils.
        return ScreenUtils.getDefaultRobot();
    }
    
    /**
     * Acts only in a USB session. The defaults are 3 fps lowered and 5 standard unless the
     * preference is set; min is at least 2 and max is the smaller of min+2 and min+ceil(min/3).
     * E.g. 5 gives 5..7, 30 gives 30..32, and 1 gives 2..3.
     */
    private void setFrameRate (boolean lowered) {
        if (isQuickTimeSession()) {
            String cfg = lowered ? CFG_FPS_LOWERED : CFG_FPS_NORMAL;
            int fps = lowered ? 3 : 5;
            Integer i = UserConfiguration.getInstance().getInteger(cfg);
            if (i != null) {
                fps = i;
            }
            int min = Math.max(2, fps);
            int max = Math.min(min + 2, (int)(min + Math.ceil(min/3.0)));
            if (canLog(3)) {
                System.out.println("iOS Mirror: Setting the " + (lowered ? "lowered" : "standard") +" frame rate of min=" + min + ", max=" + max);
            }
            ((MacUtils)NativeUtils.getInstance()).setFrameRate(min, max);
        }
    }
    
    /**
     * Switches the Lightning USB session between the lowered and the standard frame rate on script events.
     * @param event the script event
     */
    @Override
    public void scriptEvent(ScriptEvent event) {
        if (isQuickTimeSession()) {
            // Type 23 switches to the lowered frame rate and type 24 back to the standard one;
            // other types, and every event outside a USB session, are ignored.
            switch (event.getType()) {
                case 23:
                    setFrameRate(true);
                    break;
                case 24:
                    setFrameRate(false);
                    break;
            }
        }
    }
    
    /**
     * The panel showing the state of the installed mirror application.
     */
    private class MirrorConfigurable implements Configurable {
        
        @Override
        public void setConfiguration(UserConfiguration cfg) { }
        
        @Override
        public List<Preference> getPreferences() {
            List<Preference> l = new ArrayList<Preference>();
            StringBuilder msg = new StringBuilder("<html><body>");
            boolean set = false;
            // Builds one HTML message: green when a mirror process runs or an executable is found,
            // a red warning for the app and OS pairs checked below, red advice when nothing is
            // found, and a note that the connection type is unsupported if any lookup throws.
            try {
                String name = null;
                String s = MirrorManager.verifyMirrorRunning();
                if (s != null && (s = MirrorManager.getAppName(s)) != null) {
                    msg.append("<font color=\"green\">You have <b>").append(s).append("</b> installed and running.</font>");
                    name = MirrorManager.getAppName(s);
                    set = true;
                } else {
                    File f = MirrorManager.getMirrorExecutable(false, null);
                    if (f != null) {
                        name = MirrorManager.getAppName(f.getAbsolutePath());
                        msg.append("<font color=\"green\">You have <b>").append(name);
                        msg.append("</b> installed.</font><br/>To change the detect order see the <a href=\"http://preferences/");                            
                        msg.append("iOSMirror.name").append("\">Preferences</a>.");
                        set = true;
                    }    
                }
                if (set) {
                    String os = null;
                    if (Utils.isMac()) {
                        if ("AirServer".equals(name)) {
                            os = "Mac OS";
                        }
                    } else if (Utils.isWindows()) {
                        if ("Reflector 2".equals(name)) {
                            os = "MS Windows";
                        }
                    }
                    if (os != null) {
                        msg.append("<br/><font color=\"red\">WARNING: ").append(name).append(" is not recommended for ").append(os);
                        msg.append("<br/>deployments. See the <a href=\"http://localdoc/scripting/ios.html#intro_requirements\">Requirements</a>.</font>");
                    }
                }
                if (!set) {
                    msg.append("<font color=\"red\">You don't seem to have any <a href=\"http://localdoc/scripting/ios.html#intro_requirements\">");
                    msg.append("mirroring application</a> installed. Please install one ");
                    if (isLightningUSBEnabled()) {
                        msg.append(" or change the screen mirror type to <b>\"").append(SCREEN_TYPES[1]).append("\"</b>");
                    }
                    msg.append("</font>.");
                }
            } catch (Throwable t) {
                msg.append("<font color=\"red\">This connection type is not supported on this machine.</font>");
            }
            msg.append("</body></html>");
            Preference o = new Preference("msg", 99, "", msg.toString());        
            o.setPreferredContainerName("dummy2");
            l.add(o);
            return l;
        }
    }
    
    /**
     * USB screen transfer is offered only on Mac; this gates the device field and the USB messages
     * in the panels.
     */
    private static boolean isLightningUSBEnabled() {
        return Utils.isMac();
    }
    
    private class LightningUSBConfigurable implements Configurable {
        
        @Override
        public void setConfiguration(UserConfiguration cfg) { }
        
        @Override
        public List<Preference> getPreferences() {
            List<Preference> l = new ArrayList<Preference>();
            Preference o;
            // On Mac, offers a mandatory, non-empty device name field whose component manager is a
            // DeviceListWindow; elsewhere only a red note is shown.
            if (isLightningUSBEnabled()) {
                String desc = "<html><body>This field allows to select an iOS device connected to Mac OS X over the Lightning USB " +
                              "cable and mirror its screen using the OS means. This is more efficient and it eliminates the need of a " +
                              "3rd party mirror application such as AirServer, Reflector or X-Mirage." +
                              "</body></html>";
                o = new Preference(PARAM_DEVICE, 22, "Device name", null);
                o.setPreferredContainerName("dummy");
                o.setAcceptEmptyValue(false);
                o.setComponentManager(new DeviceListWindow());
                o.setHint("Device Name", desc);
                o.setMandatory(true);
                o.setAcceptEmptyValue(false);
                l.add(o);
            } else {
                o = new Preference("msg", 99, "Not supported",
                                   "<html><body><font color=\"red\">This connection type is not supported on this machine.</font></body></html>");
                o.setPreferredContainerName("dummy");
                l.add(o);
            }
            return l;
        }
        
    }
    
    private class VNCConfigurable implements Configurable {
        
        @Override
        public void setConfiguration(UserConfiguration cfg) { }
        
        @Override
        public List<Preference> getPreferences() {
            List<Preference> l = new ArrayList<Preference>();
            // Server field offering the recent servers of this protocol as editable choices,
            // followed by the password field and the shared-desktop check box, whose default comes
            // from rfb.sharedDesktop.
            Preference o = new Preference("URI", 0, ApplicationSupport.getString("com.draroren.robot.gui.LoginDlg.labelServer"),  null);
            o.setPreferredContainerName("dummy2");
            o.setRemoveProtocol(true);
            List<String> displayValues = Utils.getRecentServersByProtocol(getProtocol());
            if (displayValues.size() > 0) {
                o.setDisplayValues(displayValues);
                o.setValues(displayValues);    
                o.setSelectOnly(false);
            }
            o.setHint("Server And Port", SERVER_HINT);
            l.add(o);
            o = new Preference(10, "PASSWORD", "com.draroren.robot.gui.LoginDlg.labelPassword", null);
            o.setPreferredContainerName("dummy2");
            o.setAcceptEmptyValue(false);
            o.setHint("Password", "<html><body>This setting applies just to VNC.<br><br>The password must be specified only if the " +
                                          "server is configured to request one.  If the server is set to require no authentication you may leave " + 
                                          "this field empty.</body></html>");
            l.add(o);
            o = new Preference("SHARED_DESKTOP", 3, "Shared access to the device (VNC only)",  null);
            o.setPreferredContainerName("dummy2");
            o.setDefaultValue(UserConfiguration.getInstance().getBoolean("rfb.sharedDesktop"));
            o.setHint("Connection Mode", "<html><body>This setting applies just to VNC.<br><br>The <b>Shared Mode</b> (the check box is on) will make the server " +
                                         "share the desktop by leaving other clients connected.<br><br>The <b>Exclusive Mode</b> (the check box is off) will make the " +
                                         "server give exclusive desktop access to this client by disconnecting all other clients.<br><br>The connection mode is " +
                                         "established at the beginning of the session and it can not be changed without reconnection. </body></html>");
            l.add(o);
            return l;
        }
    }
    
    private class TPlanConfigurable implements Configurable {
        
        @Override
        public void setConfiguration(UserConfiguration cfg) { }
        
        @Override
        public List<Preference> getPreferences() {
            List<Preference> l = new ArrayList<Preference>();
            // Only the server field, with the same recent-server choices and hint as the VNC
            // panel.
            Preference o = new Preference("URI", 0, ApplicationSupport.getString("com.draroren.robot.gui.LoginDlg.labelServer"),  null);
            o.setPreferredContainerName("dummy2");
            o.setRemoveProtocol(true);
            List<String> displayValues = Utils.getRecentServersByProtocol(getProtocol());
            if (displayValues.size() > 0) {
                o.setDisplayValues(displayValues);
                o.setValues(displayValues);    
                o.setSelectOnly(false);
            }
            o.setHint("Server And Port", SERVER_HINT);
            l.add(o);
            return l;
        }
    }
    
    private class TPlanUSBConfigurable implements Configurable {
        
        @Override
        public void setConfiguration(UserConfiguration cfg) { }
        
        @Override
        public List<Preference> getPreferences() {
            List<Preference> l = new ArrayList<Preference>();
            Preference o;
            String message = null;
            if (!isLightningUSBEnabled()) {
                message = "<html><body><font color=\"red\">USB connection is supported only on Mac OS X.</font></body></html>";
            } else {
                message = "<html><body>This option will tunnel the device control through the USB cable.<br/>The iOS device must be connected to a WiFi network at least while<br/>the tested application is starting or the connection will fail.</body></html>";                                                                  
            }
            o = new Preference("dummy", 99, "", message);        
            o.setPreferredContainerName("dummy2");
            l.add(o);    
            // The URI field defaults to localhost:5909, a local host that connect() tunnels over
            // USB.
            o = new Preference("URI", 23, "", null);        
            o.setPreferredContainerName("dummy2");
            o.setDefaultValue("localhost:5909", true);            
            l.add(o);
            return l;
        }
    }
    
    @Override
    public List<Preference> getSimplifiedLoginParams () {
        return getLoginParamsSpecificationOld();
    }
    
    public List<Preference> getLoginParamsSpecificationOld () {
        String desc;
        Preference o;
        List<Preference> l = new ArrayList<Preference>();
        // Flat single-panel form used by getSimplifiedLoginParams: server URI, a device name field
        // on Mac only, password and shared mode. Unlike the panel form, the device name here is
        // not set mandatory.
        desc = "<html><body>This connection allows to automate locally displayed " +
        		  "iOS screen<br/>mirrored through the Lightning cable on Mac OS or using a 3rd " +
        		  "party mirror app such as <a href=\"http://www.reflectorapp.com\">Reflector</a>, <a href=\"http://www.airserverapp.com\">AirServer</a> or " +
        		  "<a href=\"http://www.x-mirage.com\">X-Mirage</a>." +
                  "<br>The mouse and keyboard I/O is secured through the <br><a href=\"http://localdoc/scripting/ios.html\">T-Plan Plugin/Server</a> or the <a href=\"http://localdoc/install/install.html#veency\">Veency VNC server</a> installed" +
                  "<br>on the device. Please read the <a href=\"http://localdoc/scripting/ios.html\">iOS Automation</a> document<br>for details." +
                  "</body></html>";
        o = new Preference("URI", 0, ApplicationSupport.getString("com.draroren.robot.gui.LoginDlg.labelServer"), desc);
        o.setPreferredContainerName("dummy");
        o.setRemoveProtocol(true);
        List<String> displayValues = Utils.getRecentServersByProtocol(getProtocol());
        if (displayValues.size() > 0) {
            o.setDisplayValues(displayValues);
            o.setValues(displayValues);    
            o.setSelectOnly(false);
        }
        o.setHint("Server And Port", "<html><body>This field must be populated with the iOS device IP address and the port. <ul>" +
                  "<li>When using the <b>T-Plan Server</b> enter the address and port displayed in the server application window, such as <i>192.168.100.2:5909</i>.</li>" +
                  "<li>When using <b>VNC</b> enter the IP address of the iOS device. The port can be omitted if the server runs on the default port of 5900.</li>" +
                  "</ul><br><br></body></html>");                                           
        l.add(o);

        if (isLightningUSBEnabled()) {
            desc = "<html><body>This field allows to select an iOS device connected to Mac OS X over the Lightning USB " +
                   "cable and mirror its screen using the OS means. This is more efficient and it eliminates the need of a " +
                   "3rd party mirror application such as AirServer, Reflector or X-Mirage." +
                   "</body></html>";
            o = new Preference(PARAM_DEVICE, 22, "Device name", null);
            o.setPreferredContainerName("dummy");
            o.setAcceptEmptyValue(false);
            o.setComponentManager(new DeviceListWindow());
            o.setHint("Device Name", desc);
            l.add(o);    
        }
        
        o = new Preference(10, "PASSWORD", "com.draroren.robot.gui.LoginDlg.labelPassword", null);
        o.setPreferredContainerName("dummy");
        o.setAcceptEmptyValue(false);
        o.setHint("Password", "<html><body>This setting applies just to VNC.<br><br>The password must be specified only if the " +
                                      "server is configured to request one.  If the server is set to require no authentication you may leave " + 
                                      "this field empty.</body></html>");
        l.add(o);
        o = new Preference("SHARED_DESKTOP", 3, "Shared access to the device (VNC only)",  null);
        o.setPreferredContainerName("dummy");
        o.setDefaultValue(UserConfiguration.getInstance().getBoolean("rfb.sharedDesktop"));
        o.setHint("Connection Mode", "<html><body>This setting applies just to VNC.<br><br>The <b>Shared Mode</b> (the check box is on) will make the server " +
                                     "share the desktop by leaving other clients connected.<br><br>The <b>Exclusive Mode</b> (the check box is off) will make the " +
                                     "server give exclusive desktop access to this client by disconnecting all other clients.<br><br>The connection mode is " +
                                     "established at the beginning of the session and it can not be changed without reconnection. </body></html>");
        l.add(o);
        return l;
    }
    
	@Override
    public boolean isLocalDisplay () {
        // Before a connection it reports a local display; once connected only mirror mode does,
        // since the USB screen is not a window on the local desktop.
        if (isConnected()) {
            return !isQuickTimeSession();
        } else {
            return true;
        }
	}
    
    @Override
    protected boolean isPossiblyLocal (String host) throws UnknownHostException, SocketException {
        return false;
    }

	@Override
	public boolean isLocalDisplay(Rectangle r) {
        return !isQuickTimeSession();
	}
	
    @Override
    public BufferedImage getImageCopy(boolean refresh) {
		// Throws when not connected. A USB session takes the superclass copy; mirror mode captures
		// the fresh mirror rectangle minus insets directly, without checkAppPosition or bringing
		// the window to front. Errors are logged and give null.
		if (!isConnected()) throw new IllegalStateException("The client is not connected.");
		if (isQuickTimeSession()) {
			return super.getImageCopy(refresh);
		}
		try {
			Rectangle mr = getMirrorRect();
            if (mr == null) {
                return null;
            }
            return getRobot().createScreenCapture(deductInsets(mr));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
    }

	/** 
	 * Returns false as this connection does not notify Robot about the frame buffer changes. Instead the image contents are grabbed on demand.
	 */
	@Override
	public boolean shouldWaitForImageEvent() {
		return false;
	}		
	
	@Override
	public NativeWindow getTargetApplicationWindow() {
		return isQuickTimeSession() ? null : window;
	}
	@Override
	public Point rotateIfNeeded(Point p) {
        // Rotates only when the mirror area, reduced by the inset sizes, is wider than tall while
        // the device screenSize is portrait; only width and height are reduced because
        // rotateCoords uses just the size.
        Rectangle r = new Rectangle(getCachedMirrorRect());
        if (insets != null) {
            r.width -= (insets.left + insets.right);
            r.height -= (insets.top + insets.bottom);
        }
        if (r.width > r.height && screenSize.width < screenSize.height) {
            return rotateCoords(p, r.getSize(), false, getScreenOrientation());
        } else {
            return p;
        }
	}
	@Override
	public Point unrotateIfNeeded(Point p) {
        // Inverse of rotateIfNeeded under the same shape test, passing unrotate so rotateCoords
        // reverses the mapping.
        Rectangle r = new Rectangle(getCachedMirrorRect());
        if (insets != null) {
            r.width -= (insets.left + insets.right);
            r.height -= (insets.top + insets.bottom);     
        }
        if (r.width > r.height && screenSize.width < screenSize.height) {
            return rotateCoords(p, r.getSize(), true, getScreenOrientation());
        } else {
            return p;
        }
	}
    
    @Override
    public boolean isLocalMouseIO () {
        return false;
    }
    
    @Override
    public boolean isLocalKeyboardIO () {
        return false;
    }
    
    /**
     * Joins with ';' to form the executable name defaults, the same separator the title list is
     * split on; e.g. {"a.exe","b.exe"} gives "a.exe;b.exe".
     */
    private String toString (String[] s) {
        StringBuilder b = new StringBuilder();
        if (s != null) {
            for (String ss : s) {
                if (b.length() > 0) {
                    b.append(';');
                }
                b.append(ss);
            }
        }
        return b.toString();
    }
    
	@Override
	public List<Preference> getPreferences() {
		// Lists the preference fields grouped into titled containers: mirror app integration,
		// timeout, a link to the VNC settings, and Lightning frame rates limited to 2..30. The
		// insets field's four values are read back by configurationChanged in top, left, bottom,
		// right order.
		List<Preference> l = new ArrayList<Preference>();
		Preference p;
        String desc;
		
		// Mirror app integration
        String container = "Reflector/AirServer Integration Preferences";
        
        desc = "<html><body>When no mirror application is running at the time of the iOS Mirror connection start, Robot will search the local file " +
               "system for typical X-Mirage, AirServer and Reflector install locations and starts the app automatically. This option allows you to specify the preferred mirror application " +
               "and/or enable an app installed to a custom folder.<br/><br/>" +
               "On <b>Windows</b> provide path to the <b>executable</b> such as <code>C:\\Program Files\\X-Mirage\\x-mirage.exe</code>.<br/><br/>" +
               "On <b>Mac OS X</b> set the field to the .app folder such as <code>/Applications/Reflector.app</code>." +
               "</body></html>";               
        p = new Preference("ios.local.preferredMirrorApp", 8, "Prefered mirror app", desc);
        p.setPreferredContainerName(container);
        p.setFileChooserManager(new  FileChooserManager() {
            @Override
            public void setFileChooser(JFileChooser chooser) {
                chooser.setAcceptAllFileFilterUsed(false);
                if (Utils.isMac()) {
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setFileFilter(new FileNameExtensionFilter("Mac OS applications (*.app)", "app"));
                    chooser.setCurrentDirectory(new File("/Applications"));
                } else if (Utils.isWindows()) {
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setFileFilter(new FileNameExtensionFilter("MS Windows applications (*.exe)", "exe"));
                    File f = new File("C:\\Program Files (x86)");
                    if (!f.exists()) {
                        f = new File("C:\\Program Files");
                    }
                    chooser.setCurrentDirectory(f);
                }
            }
        });
        l.add(p);   
        desc = "<html><body>Robot identifies the Reflector and AirServer application windows by their<br>executable name or semicolon separated list of names.<br>" +
               "If the app you are using changes the name or executable in a future release<br>please update the list below accordingly.</body></html>";
		p = new Preference("ios.local.appExecutablesWin.v4.1.1", 0, "Executable names (Windows)", desc);
		// The defaults come from the built-in MirrorManager lists joined by toString.
		p.setDefaultValue(toString(MirrorManager.EXECUTABLE_NAMES_WINDOWS), false);
        p.setPreferredContainerName(container);
		l.add(p);
		p = new Preference("ios.local.appExecutablesMac.v4.1.1", 0, "Executable names (Mac OS)", desc);
		p.setDefaultValue(toString(MirrorManager.EXECUTABLE_NAMES_MAC), false);
        p.setPreferredContainerName(container);
		l.add(p);
        
        desc = "<html><body>Robot by default crops the application window title bar and frame.<br>In case it fails and" +
               " you see inappropriate content in the desktop<br>viewer use the fields below to define how many pixels are to be<br>removed " +
               "from each side. To go back to automated cropping set all<br>fields to zero.</body></html>";
        p = new Preference("ios.local.insets", 19, "Insets (in pixels)", desc);
        p.setPreferredContainerName(container);
		p.setScreenSelectionEnabled(false);
        p.setLabels(new String[] {"top", "left", "bottom", "right"});
        l.add(p);
        
        p = new Preference("ios.local.wheelScrollSpeed", 0, "Mouse wheel scroll speed", null);
        p.setSelectOnly(true);
        p.setValues(Arrays.asList(new String[] {"12", "20", "28"}));
        p.setDisplayValues(Arrays.asList(new String[] {"Fast", "Medium", "Slow"}));
        p.setPreferredContainerName(container);
        l.add(p);
        
        // Flags
        p = new Preference(CFG_DEBUG_MODE, 3, "Debug mode (prints logs into the console; requires reconnect)", null);
        p.setPreferredContainerName(container);
		l.add(p);
        p = new Preference("viewer.debugTopLayer", 3, "Top layer debug mode (prints other logs and applies a white screen cast)", null);
        p.setPreferredContainerName(container);
		l.add(p);
        
        // Timeout preferences
        container = "Timeout Preferences";
        // Read by connect() as a time value; 0 turns the connection time limit off.
        p = new Preference("apple.connectionTimeout", 16, "Connection timeout (0 sets off)", null);
        p.setPreferredContainerName(container);
        p.setHint("Connection Timeout", ApplicationSupport.getString("apple.connectionTimeout.hint"));
        l.add(p);
        
        // VNC
		container = "RFB (VNC) Preferences";
        String vnc = ApplicationSupport.getString("com.draroren.robot.rfb.RfbModule.pluginName");
        desc = "<html><body>Parameters of the VNC connection can be configured in the " +
               "<a href=\"http://preferences/" + vnc + "\">" +vnc+ "</a><br>preference panel." +
               "</body></html>"; 
        p = new Preference("dummy", 99, "", desc);        
        p.setPreferredContainerName(container);
        l.add(p);
        
        // Lightning
        container = "Lightning USB Preferences";
        desc = "<html><body><p>The iOS Mirror connection relying on the Lightning USB screen transfer allows to set two video frame rates:</p>" +
                "<ul><li>The <b>Standard</b> one is applied by default.</li>" +
                "<li>The <b>Lowered</b> one is used temporarily when there is a CPU intensive operation in progress, for example image comparison etc.</li></ul>" +
               "</body></html>";
        p = new Preference(CFG_FPS_NORMAL, 1, "Standard video frame rate", desc);
        p.setPreferredContainerName(container);
        p.setMinValue(2);
        p.setMaxValue(30);
        l.add(p);        
        p = new Preference(CFG_FPS_LOWERED, 1, "Lowered video frame rate", desc);
        p.setPreferredContainerName(container);
        p.setMinValue(2);
        p.setMaxValue(30);
        l.add(p);
        return l;
	}
	
	@Override
	public void configurationChanged (ConfigurationChangeEvent evt) {
		// A null event, as sent by connect() and close(), reloads every value; otherwise only the
		// named property is handled. The insets string is parsed as a rectangle whose x, y, width
		// and height become top, left, bottom and right; all zeros or an empty or missing value
		// clears insets, and a parse error is logged and keeps the old insets.
		if (evt == null || ("ios.local.insets".equals(evt.getPropertyName()))) {
            String s = UserConfiguration.getInstance().getString("ios.local.insets");
            if (s != null && !s.isEmpty()) {
                try {
                    Rectangle r = TokenParserImpl.getParser().parseRectangle(s, "");
                    if (r.x == 0 && r.y == 0 && r.width == 0 && r.height == 0) {
                        insets = null;
                    } else {
                        insets = new Insets(r.x, r.y, r.width, r.height);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                insets = null;
            }
		}
        if (evt == null || (CFG_DEBUG_MODE.equals(evt.getPropertyName()))) {
            Boolean b = UserConfiguration.getInstance().getBoolean(CFG_DEBUG_MODE);
            debugMode = b != null && b;
        }
        // Only an explicit change of either frame rate key reapplies the standard rate, and only
        // in a USB session; the null reload does not.
        if (evt != null && (CFG_FPS_LOWERED.equals(evt.getPropertyName()) || CFG_FPS_NORMAL.equals(evt.getPropertyName()))) {
            setFrameRate(false);
        }
        super.configurationChanged(evt);
	}

	@Override
	public Insets getInsets() {
		return insets;
	}

	@Override
	public void setInsets(Insets in, boolean blend) {
		// Null or all non-positive input clears insets. With blend and existing insets, positive
		// values are added to the current ones in place, e.g. top 22 plus 10 gives 32; otherwise
		// new insets are made with negatives clamped to 0, e.g. (-5,10,0,0) gives (0,10,0,0).
		if (in == null || (in.top <= 0 && in.bottom <= 0 && in.left <= 0 && in.right <= 0)) {
			insets = null;
		} else {
            if (insets != null && blend) {
                if (in.top > 0) insets.top += in.top;
                if (in.left > 0) insets.left += in.left;
                if (in.bottom > 0) insets.bottom += in.bottom;
                if (in.right > 0) insets.right += in.right;
            } else {
                insets = in == null ? null : new Insets((in.top >= 0) ? in.top : 0,
                                                        (in.left >= 0) ? in.left : 0,
                                                        (in.bottom >= 0) ? in.bottom : 0,
                                                        (in.right >= 0) ? in.right : 0);
            }
		}
	}

	/**
	 * Can rotate through the coordinate conversion.
	 * @return <code>true</code> 
	 */
	@Override
	public boolean canRotate() {
		return true;
	}
    
    /* Receives disposal of the locked mirror window. Close the connection. */
    @Override
    public void windowDisposed(ChangeEvent e) {
        // Fires an error event naming the window title, then closes the connection; an IOException
        // from close is only logged.
        try {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new IOException("The " + windowTitle + " window was closed. It either crashed or was disconnected.")));
            close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the name of the active mirror app if known.
     * @return the name of the active mirror app or null if not known or there is no connection
     */
    public String getMirrorAppName() {
        return appName;
    }

    /* 
     * Returns true if running on MS Windows and the mirror window is known.
     */
    @Override
    public boolean canPerformClientDrivenResize() {
        return System.getProperty("os.name").contains("Windows") && window != null;
    }

    /* 
     * Resizes the mirror window to a new width and height
     */
    @Override
    public void performClientDrivenResize(int width, int height) throws IOException {
        if (canPerformClientDrivenResize()) {
            // First asks the native window to resize. If the fresh rectangle differs, it drags
            // with the left button from 5 pixels inside the top-right corner toward the target
            // plus 30 extra pixels; e.g. 400x800 at (0,0) resized to 450x900 drags from (395,5) to
            // (475,135).
            window.setSize(width, height);
            
            // If the size didn't apply then drag the window corner
            Rectangle r = getMirrorRect();
            if (r.width != width || r.height != height) {
                
                // Drag a bit over the target size
                int wdiff = width - r.width;
                int hdiff = height - r.height;
                int EXTRA_DRAG = 30;
                
                int startX = r.x + r.width - 5;
                int startY = r.y + 5;
                int endX = startX + wdiff + EXTRA_DRAG;
                int endY = startY + hdiff + EXTRA_DRAG;
                List<Point> pts = Utils.createSmoothMoveCoords(startX, startY, endX, endY, 1);
                getRobot().mouseMove(startX, startY);
                getRobot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
                try {
                    int i = 0;
                    for (Point pt : pts) {
                        // While both sizes are more than 20 pixels off, every point is used;
                        // closer in, only every tenth, each followed by a 5 ms pause and a fresh
                        // size check. The drag stops when width or height reaches the target, and
                        // the button is released in finally.
                        boolean drag = Math.abs(r.width - width) > 20 && Math.abs(r.height - height) > 20;
                        if (!drag) drag = i%10 == 0;
                        if (drag) {
                            getRobot().mouseMove(pt.x, pt.y);
                            try {Thread.sleep(5);} catch (InterruptedException iex) {}
                            r = getMirrorRect();
                            if (r.width == width || r.height == height) {
                                break;
                            }
                        }                        
                        i++;
                    }
                } finally {
                    getRobot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                }
            }
        }
    }

    @Override
    public boolean requiresGUIDisposal() {
        
        // The native window on Mac OS X must be properly disposed not to stay active even after Robot quits
        return Utils.isMac();
    }
    
    /**
     * Returns true if the image was changed in which case the method logs the new dimensions.
     * @param width   the width 
     * @param height  the height
     * @return        true if the image was changed 
     * @throws IllegalStateException 
     */
    boolean checkImage(int width, int height) throws IllegalStateException {
        if (!isConnected()) {
        }
        // Makes a new ARGB buffer only when none exists or its size differs, e.g. a device turning
        // from 750x1334 to 1334x750, and returns true in that case; a matching buffer is kept and
        // false returned.
        BufferedImage img = image;
        if (img == null || img.getWidth() != width || img.getHeight() != height) {
            if (canLog(2)) {
                System.out.println("iOS Mirror: QuickTime device resolution is " + width + "x" + height);
            }
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            return true;
        }
        return false;
    }
    
    public boolean isQuickTimeSession () {
        // True while the USB callback is connected; the system property
        // apple.quickTimeCoordinateTest also makes it true, which in turn makes convert use the
        // image size.
        return quickTimeCallback != null && quickTimeCallback.isConnected() || System.getProperty("apple.quickTimeCoordinateTest") != null;
    }

    /**
     * Returns the same image object that getImage returns in a USB session.
     */
    BufferedImage getBuffer() {
        return image;
    }

    /**
     * Fires the events notifying about an update of the Lightning USB session screen, optionally preceded by the connected event.
     */
    void checkScreenSize(int width, int height, boolean firstFrame, boolean firstFrameAfterReconnect) throws IllegalStateException {
        // Returns early when not connected. A missing buffer or a size different from width and
        // height marks a full update; a first frame also fires the connected event before the
        // update. The update rectangle spans the current buffer, not the passed size.
        if (!isConnected()) {
            return;
        }
        boolean full = false;
        BufferedImage img = image;
        if (img == null) {
            full = true;
        } else if (width != img.getWidth() || height != img.getHeight()) {
            full = true;
        }
        
        if (firstFrame && isConnected()) {
            fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 102));
        }
        
        Rectangle rectangle = new Rectangle(img.getWidth(), img.getHeight());
        boolean z = full || firstFrameAfterReconnect;
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, rectangle, z));
    }
    
    /*
     * Supports the device parameter being given in the URI or as the device parameter.
     */
    @Override
    public void setLoginParams (Map<String, Object> params) {
        // deviceName is reset each time so a value from an earlier login doesn't carry over.
        // Choosing the Lightning USB screen type without a device parameter is rejected. A device
        // in the URI query overrides the separate parameter; a URI that doesn't parse fails with
        // IllegalArgumentException, while a query decoding error is ignored.
        super.setLoginParams(params);
        deviceName = null;
        if (params.containsKey(PARAM_DEVICE)) {
            deviceName = params.get(PARAM_DEVICE).toString();
        } else if (params.containsKey(PARAM_SCREEN_TYPE)) {
            String s = params.get(PARAM_SCREEN_TYPE).toString();
            if (SCREEN_TYPES[1].equals(s)) {
                throw new IllegalArgumentException("The Device Name field is mandatory!");
            }
        }
        if (params.containsKey("URI")) {
            String su = params.get("URI").toString();
            java.net.URI uri;
            try {
                uri = new java.net.URI(su);
                try {
                    Map<String, List<String>> q = Utils.splitQuery(uri);
                    if (q.containsKey(AppleDeviceClient.PARAM_DEVICE)) {
                        deviceName = q.get(AppleDeviceClient.PARAM_DEVICE).get(0);
                    }
                } catch (UnsupportedEncodingException ex) {}
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException("Illegal connect URL of '" + su + "': " + ex.getMessage());
            }
        }                     
    }

    @Override
    public List<String> getClientParameters() {
        // Offers only the device parameter; getClientParameterValues gives no suggestions and
        // setClientParameters does nothing with its input.
        return Arrays.asList(new String[] {PARAM_DEVICE});
    }

    @Override
    public List getClientParameterValues(String parameterName) {
        return null;
    }

    @Override
    public void setClientParameters(Map<String, String> paramsAndValues) throws SyntaxErrorException {
    }
    
    /* Stops the connection when the screen mirror type is changed - before the preferences get saved */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (isConnected()) {
            try {
                close();
            } catch (IOException ignored) {}
        }
    }
}
