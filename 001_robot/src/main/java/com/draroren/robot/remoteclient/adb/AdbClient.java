/*
 * Connects to an Android device through the debug bridge and presents its screen and input as a
 * remote desktop client. connect waits for listeners to approve the attempt, obtains a device from
 * AdbManager and connects it with a configured timeout. It then copies a first frame into a
 * private RGB image and starts a daemon thread running run, which keeps pulling frames and firing
 * update events. getImage and the refresh thread hand off through the volatile screenRequested
 * flag. close stops that loop and disposes the device. The static lock and static settings are
 * shared by all instances.
 */
package com.draroren.robot.remoteclient.adb;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.AbstractRemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.capabilities.CharacterTransferCapable;
import com.draroren.robot.remoteclient.capabilities.DesktopResizingCapable;
import com.draroren.robot.remoteclient.capabilities.KeyTransferCapable;
import com.draroren.robot.remoteclient.capabilities.MultiPointerTransferCapable;
import com.draroren.robot.remoteclient.capabilities.PointerTransferCapable;
import com.draroren.robot.remoteclient.capabilities.ScriptStatusListener;
import com.draroren.robot.remoteclient.capabilities.SynchronousDesktopUpdateCapable;
import com.draroren.robot.remoteclient.rfb.PasswordRequiredException;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.util.Utils;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Key, pointer, zoom and typing checks are forwarded to the current device, so most of them only
 * work between a successful connect and close.
 */
public class AdbClient extends AbstractRemoteDesktopClient
    implements Runnable, AndroidConstants, DesktopResizingCapable, KeyTransferCapable,
    PointerTransferCapable, CharacterTransferCapable, Configurable, ConfigurationChangeListener,
    SynchronousDesktopUpdateCapable, MultiPointerTransferCapable, ScriptStatusListener, ContextOwner {

    /**
     * When true, a second consecutive refresh failure prints the stack trace and ends the refresh
     * thread without firing the disconnect error event.
     */
    private boolean consoleMode = false;
    /**
     * True from the start of connect until the refresh thread is running or the attempt fails;
     * isConnected reports false meanwhile, and clearing it during the approval wait cancels the
     * attempt.
     */
    private boolean connecting = false;
    /**
     * Static, so one monitor serialises device acquisition and release, first-time listener
     * registration and configuration reloads across every client instance.
     */
    private static final Object lock = new Object();
    private Thread thread;
    /**
     * Private RGB copy of the device screen; replaced by resize, null before the first frame of
     * connect and after close.
     */
    private BufferedImage image = null;
    private File adb;
    /**
     * Set by close; checked by connect, waitForRefresh and run so that a closed session never
     * starts or continues refreshing.
     */
    private boolean stop = false;
    /**
     * Static and shared by all clients: the interval in milliseconds between timed refreshes,
     * updated only from positive configured values.
     */
    private static volatile int refreshRate = 500;
    /**
     * Static copy of the adb.screenPolling preference; usePolling() combines it with the thread
     * and GUI mode checks.
     */
    private static volatile boolean usePolling = false;
    /**
     * Handshake flag: getImage sets it to ask for a fresh frame and the refresh thread clears it
     * after a capture, or while in timed polling mode.
     */
    private volatile boolean screenRequested = false;
    /**
     * -1 after connect until run completes its first capture; then the time of the latest capture.
     */
    private long lastScreenRefreshTime = -1;
    /**
     * Start of the current connect, used by close to compute the session length and average
     * refresh rate.
     */
    private long connectionInitTime;
    private volatile AdbDevice device;
    /**
     * Null until the first constructor loads the configuration; the three states let that first
     * load and listener registration happen only once per process.
     */
    private static Boolean debug = null;
    private String serialNumber;
    private volatile short loopCnt;
    private static final int UPDATE_SLEEP_LOOPS = 10;
    /**
     * Held weakly so that a finished script is not kept in memory by this client.
     */
    private volatile WeakReference<ScriptingContext> context;
    
    /**
     * Reset by connect and counted for the initial frame and each refresh; close divides it by the
     * session length in seconds.
     */
    private int refreshCounter=0; // This is a debugging feature.
    
    /**
     * Only an instance created while debug is still null registers itself, weakly, as a
     * configuration listener. configurationChanged(null) then loads all settings and leaves debug
     * non-null, so later instances skip this block and rely on the static values.
     */
    public AdbClient () {
        synchronized (lock) {
            if (debug == null) {
                UserConfiguration.getInstance().addConfigurationListener(
                    new WeakReference(this));
                configurationChanged(null);
            }
        }
    }

    static boolean isDebug () {
        // Null-safe read, false before the configuration has been loaded.
        return debug != null && debug;
    }

    @Override
    public boolean isLocalDisplay() {
        return false;
    }

    @Override
    public String getProtocol() {
        return "ADB";
    }

    @Override
    public String getHost() {
        // Reports the device display name while a device is held, "default" otherwise.
        return device == null ? "default" : device.getDisplayName();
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
    public int getDesktopWidth() {
        // Size comes from the current image, so both dimensions read 0 while no frame exists.
        return image == null ? 0 : image.getWidth ();
    }

    @Override
    public int getDesktopHeight() {
        return image == null ? 0 : image.getHeight ();
    }

    @Override
    public String getDesktopName() {
        return "dummy";
    }

    @Override
    public boolean isConsoleMode() {
        return consoleMode;
    }

    @Override
    public void setConsoleMode(boolean consoleMode) {
        this.consoleMode = consoleMode;
    }

    @Override
    public MouseEvent getLastMouseEvent() {
        return device != null ? device.getLastMouseEvent() : null;
    }
    
    private boolean usePolling () {
        // True selects timed refreshes: set by the preference, on the AWT event thread, or in GUI
        // mode. On the event thread getImage therefore returns at once instead of spinning.
        return usePolling || EventQueue.isDispatchThread () || ApplicationSupport.isGUIMode ();
    }

    /**
     * In polling mode this returns the last image straight away. Otherwise it sets the request
     * flag and spins until the refresh thread clears it after a fresh capture, or until no refresh
     * thread is running. An interrupt ends the wait and the current image is returned, which may
     * be null before connect or after close.
     */
    @Override
    public Image getImage() {
        if (!usePolling ()) {
            // Request a screen update from the refresh thread and wait until it is delivered
            screenRequested = true;
            Thread t;
            // Copies the field into t so the null check and isAlive test the same thread object;
            // the loop also ends once the refresh thread has died.
            while (screenRequested && (t = thread) != null && t.isAlive ()) {
                try {
                    Thread.sleep (1);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        return image;
    }

    @Override
    public boolean canResize() {
        return true;
    }

    @Override
    public void resize(int width, int height) {
        // Replaces the image with a blank one of the new size and announces a full update of the
        // whole area; run draws the new frame into it afterwards.
        image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
        fireRemoteServerEvent(new RemoteDesktopServerEvent(this, new Rectangle(0, 0, width, height),
                true));
    }

    @Override
    public boolean isConnected() {
        // A device that is still being connected does not count as connected.
        return !connecting && device != null;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public Thread connect() throws Exception, PasswordRequiredException {
        // Track the new ADB users
        // ---------------------
        AdbClientTracker.addADBUser (this);
        
        // Resets all per-session state so the same client can connect again after close.
        stop = false;
        connecting = true;
        refreshCounter = 0; // Just a debugging feature
        screenRequested = false;
        lastScreenRefreshTime = -1;
        connectionInitTime = System.currentTimeMillis ();        
        image = null;
        // Event code 101 lets listeners hold the attempt; the loop below polls its canContinue
        // flag every 100 ms and ignores interrupts.
        RemoteDesktopServerEvent e = new RemoteDesktopServerEvent(this, 101);
        fireRemoteServerEvent (e);
        // Let's wait until some of the listeners decide the connection can continue
        while (!e.canContinue()) {
            // The connection attempt has been cancelled
            if (!connecting) {
                AdbClientTracker.removeADBUser(this);
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
            }
        }

        // Obtain the connection timeout
        Integer timeout = UserConfiguration.getInstance().getInteger("adb.timeout");
        if (timeout == null) {
            timeout = 15000;
        }
        // Standardize the serial no
        String sno = serialNumber;
        // A null or empty serial number becomes "default", which the login hint describes as the
        // first discovered device.
        if (sno == null || sno.isEmpty()) {
            sno = "default";
        }
        try {
            // Obtained under the lock so that acquisition does not interleave with close disposing
            // a device.
            synchronized (lock) {
                device = AdbManager.getDevice(adb, this);
            }
            // Connect the device
            AdbManager.connectDevice (device, timeout.longValue(), sno);
        } catch (TimeoutException t) {
            connecting = false;
            device = null;
            AdbClientTracker.removeADBUser(this);
            throw t;
        } catch (Throwable t) {
            connecting = false;
            device = null;
            AdbClientTracker.removeADBUser(this);
            throw new Exception(t);
        }
        
        synchronized (lock) {
            // close may have run while the device was connecting; then no frame is taken and no
            // thread is started.
            if (stop || device == null) {
                AdbClientTracker.removeADBUser(this);
                return null;
            }
            // Get the initial screen update
            BufferedImage img = device.updateImage(null);
            image = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            image.getGraphics().drawImage(img, 0, 0, null);
        	refreshCounter++;
            thread = new Thread(this);
            // A daemon thread, so an open session does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
            // Cleared only after the thread has started, so isConnected turns true once refreshing
            // is live.
            connecting = false;
            // The message reports on-demand polling only when the preference is on outside GUI
            // mode, and the timed rate otherwise.
            if (debug) {
                if (usePolling && !ApplicationSupport.isGUIMode ())
                    System.out.println ("ADB: Using on-demand screen polling");
                else
                    System.out.println ("ADB: Using regular screen polling, refresh time="+refreshRate+"ms");
            }
        }
        
        // Code 102 follows approval and is followed by a full update event so listeners receive
        // the first frame.
        fireRemoteServerEvent(new RemoteDesktopServerEvent(
            this, 102));
        fireRemoteServerEvent(new RemoteDesktopServerEvent(
            this, new Rectangle(image.getWidth (), image.getHeight ()), true));
        return thread;
    }
    
    /**
     * Returns true when the next frame should be captured and false when the session stopped or
     * the sleep failed. In timed mode it waits until refreshRate ms after entry; for example with
     * 500 ms it returns roughly every half second. It also keeps clearing screenRequested there.
     * Otherwise it returns as soon as getImage raises a request. The mode is re-evaluated every 3
     * ms tick, so a preference change takes effect mid-wait.
     */
    private boolean waitForRefresh () {
        boolean poll = true;
        long scheduledTime = System.currentTimeMillis() + refreshRate;
        long maxTimeWithoutRefresh = lastScreenRefreshTime + 15000;
        do {
            poll = usePolling ();
            if (poll) {
                screenRequested = false;
                if (System.currentTimeMillis() >= scheduledTime)
                    break;
            } else if (screenRequested)
                break;
            try {
                Thread.sleep(3);
            } catch (Exception e) {
                return false;
            }
        } while (!stop);
        return !stop;
    }

    @Override
    public void run() {
        // A single failed update is tolerated, a second consecutive failure ends the session
        AdbDevice dev = device;
        boolean full;
        Exception exc = null;
        try {
            // while stop remains false and the device is not null
            while (!stop && device != null) {
                if (!waitForRefresh ())
                    return;
                // Re-read after the wait because close may have released the device meanwhile.
                dev = device;
                if (dev == null)
                    return;
                if (stop)
                    return;
                try {
                    // The current image is passed in and the returned frame is compared with it by
                    // size.
                    BufferedImage bi = dev.updateImage(image);
                    // Resize the image in case the device was (re)oriented
                    full = false;
                    // A size change, for example after rotating a 1080x1920 screen to 1920x1080,
                    // rebuilds the image and copies the frame into it. The event is then marked as
                    // a full update.
                    if (bi.getWidth() != image.getWidth() || bi.getHeight() != image.getHeight()) {
                        resize(bi.getWidth(), bi.getHeight());
                        image.getGraphics().drawImage(bi, 0, 0, null);
                        full = true;
                    }
                    refreshCounter++;
                    // Clearing the flag only after the capture releases any getImage caller
                    // spinning on it with the new frame in place.
                    screenRequested = false;
                    lastScreenRefreshTime = System.currentTimeMillis();
                    fireRemoteServerEvent(new RemoteDesktopServerEvent(this,
                        new Rectangle(image.getWidth(), image.getHeight ()), full));
                    // A successful capture resets the failure count, so failures separated by a
                    // success never end the session.
                    exc = null;
                } catch (Exception ex) {
                    // Failures raised after stop are ignored because close is already tearing the
                    // device down.
                    if (!stop) {
                        // Second consecutive failure: console mode prints and exits, otherwise
                        // listeners receive an IOException event before the thread ends.
                        if (exc != null) {
                            if (isConsoleMode ()) {
                                ex.printStackTrace ();
                                return;
                            }
                            if (isDebug ())
                                ex.printStackTrace ();
                            fireRemoteServerEvent(new RemoteDesktopServerEvent (
                                this, new IOException ("The device was disconnected!", ex)));
                            return;
                        } else {
                            // A first failure is only remembered and the loop tries again.
                            exc = ex;
                        }
                    }
                }
            }
        } finally {
            // Whatever ended the loop, pending requests are cleared and close releases the device.
            // Event 105 is then fired; IOException from close is swallowed.
            screenRequested = false;
            // Ensure the connection allocated resources are released
            try {
                close();
                fireRemoteServerEvent(new RemoteDesktopServerEvent(this, 105));
            } catch (IOException e) {}
        }
    }

    @Override
    public boolean hasSufficientConnectInfo() {
        return true;
    }

    @Override
    public Thread close() throws IOException {
        fireRemoteServerEvent(new RemoteDesktopServerEvent(
            this, 104));
        try {
            stop = true;
            synchronized (lock) {
                if (device != null) {
                    if (isDebug ()) {
                        String name = device.getDisplayName();
                        System.out.println("ADB: Closing connection" + (name == null ? "" : " to " + name));
                    }
                    device.stop();
                    device.dispose ();
                    if (isDebug () && refreshCounter > 0) {
                    	// Display average screen refresh rate
                    	long secs = (System.currentTimeMillis()-connectionInitTime)/1000;
                    	System.out.printf ("ADB: Screen refreshed %1$d times, average %2$5.4f per sec\n", refreshCounter, (double)refreshCounter /secs );
                    
                        // Write some final statistics
                    	System.out.println ("ADB: Session closed after "+Utils.getTimePeriodForDisplay (secs * 1000, true, false));
                    }
                    device = null;
                }
            }
        } finally {
            image = null;
        	AdbClientTracker.removeADBUser(this);
                fireRemoteServerEvent(new RemoteDesktopServerEvent(
                    this, 105));
        }
        return thread;
    }

    @Override
    public void sendClientCutText(String text) throws IOException {
        // N/A
    }

    @Override
    public boolean isKeyTransferSupported() {
        return true;
    }

    @Override
    public void sendKeyEvent(KeyEvent evt) throws IOException {
        try {
            device.sendKeyEvent (evt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public List<Preference> getLoginParamsSpecification() {
        List<Preference> l = new ArrayList ();
        String desc =
        "<html><body>"+
        "Connection over the Android Debug Bridge (ADB)<br>" +
        "allows to automate Android devices over the USB.<br>"+
        "This requires you to install the Android SDK on <br>"+
        "your computer and to enable the USB Debugging mode<br>"+
        "on the Android. See the <a href=\"http://localdoc/scripting/android.html\">"+
        "Instructions</a> for details.<br>"+
        "Parameters of the ADB connection can be configured<br>"+
        "in the <a href=\"http://preferences/adbClient.pluginName\">Preferences</a> window.<br/>"+
        "For additional features see the "+
        "<a href=\"http://www.vendor.example/robot/downloads/plugins.html#scripts\">ADB Extension</a>."+
        "</body></html>";

        // The path warning is appended when the OS name does not contain "Linux" and
        // AdbManager.checkWinPath() returns false.
        if (!System.getProperty("os.name").contains("Linux")
            && !AdbManager.checkWinPath())
            desc += "<br><font color=\"red\">WARNING: Your system path doesn't seem to be updated<br>"+
                    "according to the <a href=\"http://localdoc/scripting/android.html\">"+
                    "Instructions</a>. If the connection<br>"+
                    "times out please update the path as requested.</font>";
        desc += "</body><html>";
        
        Preference p = new Preference (
            "adb.path", 9, "Android SDK Path", desc);
        p.setHint (p.getLabel (), "<html><body>"+
            "Provide the Android SDK installation path." +
            "</body></html>");
        // The login field starts with the path saved under adb.path in the user configuration.
        p.setDefaultValue(UserConfiguration.getInstance().getString
            ("adb.path"));
        l.add (p);

        // Device serial number
        p = new Preference ("URI", 22, "Device Serial No.", null);
        p.setDefaultValue("default", true);
        // The serial number field gets a DeviceListWindow as its component manager, tied to the
        // button described in the hint.
        p.setComponentManager(new DeviceListWindow ());
        p.setHint (p.getLabel (),
            "<html><body>"
		    + "<p>The <b>Device Serial Number</b> may be used to identify the device "
			+ "to connect to where there are two or more Android devices attached to the "
			+ "computer. To connect to the first discovered device leave the field on "
			+ "<i>default</i>.</p>"
			+ "<p>To find out the serial number(s) of your devices select the button next "
			+ "to the field. "
			+ "You may alternatively list"
            + " the devices by executing <code>\"adb devices\"</code> from the <code>platform-tools"+File.separator+"</code>"
            + " folder under your Android SDK.</p></body></html>");
        l.add (p);

        return l;
    }
    
    @Override
    public void setLoginParams (Map<String, Object> params) {
        // The Android SDK path
        if (params.containsKey ("adb.path")) {
            Object o = params.get("adb.path");
            if (o instanceof File)
                adb = (File)o;
            else
                try {
                    String s = o.toString();
                    if (s.toLowerCase().startsWith("file://"))
                        adb = new File(s.substring("file://".length()));
                    else
                        adb = new File (o.toString());
                } catch (Exception ex) { ex.printStackTrace (); }
            if (adb != null && ! adb.isAbsolute()) {
                // A relative path is provided
                String ip = Utils.getInstallPath();
                adb = new File(ip, adb.toString());
                adb = new File(Utils.getFullPath(adb));
            }
        }
        // Serial number
        if (params.containsKey("URI")) {
            serialNumber = (String)params.get ("URI");
            if (serialNumber.length() > 6) {
                String prefix = serialNumber.substring (0, 6);
                if (!prefix.equalsIgnoreCase ("adb://"))
                    throw new IllegalArgumentException ("Invalid device URL: it must start with \"adb://\"!");
                serialNumber = serialNumber.substring (6);
            }
        }
    }

    @Override
    public String getConnectString() {
        // While connected the device's own string form is used; otherwise the stored serial number
        // or "default".
        if (device != null) {
            return "ADB://"+device;
        }
        return serialNumber == null ? "ADB://default" : "ADB://"+serialNumber;
    }

    @Override
    public boolean isPointerTransferSupported() {
        return true;
    }

    @Override
    public void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException {
        // IOException passes through unchanged and any other exception is wrapped in one, so
        // callers handle a single checked type.
        try {
            device.sendPointerEvent(evt, sendModifiers);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException (ex);
        }
    }

    @Override
    public void setConfiguration(UserConfiguration cfg) {
        // do nothing
    }

    @Override
    public List<Preference> getPreferences() {
        List<Preference> l = new ArrayList ();
        String desc =
        "<html><body>Connection over the Android Debug Bridge (ADB)<br>" +
        "allows to automate Android devices over the USB.<br>"+
        "This requires you to install the Android SDK on <br>"+
        "your computer and to enable the USB Debugging mode<br>"+
        "on the Android. See the <a href=\"http://localdoc/scripting/android.html\">"+
        "Instructions</a> for details.</body><html>";
        String container = "General Preferences";
        Preference p = new Preference (
            "adb.path", 9, "Android SDK Path", desc);
        p.setPreferredContainerName(container);

        l.add (p);
        p = new Preference (
            "adb.timeout", 16, "Connection timeout", null);
        p.setDefaultValue(15000);
        p.setPreferredContainerName(container);
        l.add (p);

        desc = "<html><body>Robot v3.5.2 and newer supports an option to perform <b>mouse clicks\n" +
		"over the UIAutomator interface</b>. This usually resolves\n" +
		"occasional touch screen failures for certain app controls. It\n" +
		"requires Android 4.1.2 or newer.<br>\n" +
		"<ul>\n" +
		"<li>To set on the UIAutomator driven mouse clicks globally select\n" +
		"the <i><b>\"</b></i><i><b>Enable click/tap over the UIAutomator\n" +
		"API\"</b></i> user preference in the <i><b>Edit-&gt;Preferences-&gt;Android Over ADB</b></i> screen. As this gets saved to the user\n" +
		"preferences file it will affect all Robot instances running on\n" +
		"the local PC. The option may be tweaked for a single Robot\n" +
		"instance through the <a href=\"../cli/clioptions.html#o\">-o/--option</a>\n" +
		"CLI option.</li>\n" +
		"<li>To control the UIAutomator clicks temporarily from the script\n" +
		"using Robot 4.0.1 or higher set the <code>_UIACLICK</code>\n" +
		"variable to <code>true</code> (\"enable\") or <code>false</code>\n" +
		"(\"disable\"). This mechanism overrides the above user preference.\n" +
		"It has no impacts on other test scripts executing concurrently\n" +
		"within the same Java process. For example, to enable it just for\n" +
		"one particular click use:<br>\n" +
		"<br>\n" +
		"<ul>\n" +
        "<code> <span style=\"color: #000080\"> <b>Var </b> </span> <span\n" +
		"style=\"color: #008000\"> <font color=\"#000000\"><b>_UIACLICK</b></font></span><span\n" +
		"style=\"color: #000080\"><font color=\"#000000\"><b>=true</b></font>\n" +
		"</span> <br>\n" +
		"<span style=\"color: #000080\"> <b>Mouse </b> </span> <span\n" +
		"style=\"color: #008000\"> <b>\"click\"</b></span><span\n" +
		"style=\"color: #000000\"><i></i> </span> <span\n" +
		"style=\"color: #000080\"> </span> <br>\n" +
		"<span style=\"color: #000080\"> <b>Var </b> </span> <span\n" +
		"style=\"color: #008000\"> <font color=\"#000000\"><b>_UIACLICK</b></font></span><font\n" +
		"color=\"#000000\"><b>=false</b> </font></code><br>\n" +
		"</ul>\n" +
		"</li>\n" +
		"</ul></body><html>";
        p = new Preference (
            "adb.uiaClick",
            3,
            "Enable click/tap over the UIAutomator API (Android 4.1.2+)", desc);
        p.setPreferredContainerName(container);
        l.add (p);

        p = new Preference ("adb.debug", 3,
                        "Debug mode (logs into the console)", null);
        p.setPreferredContainerName(container);
        l.add (p);

        container = "Screen Preferences";
        p = new Preference (
            "adb.refreshRate", 1, "Screen refresh rate", null);
        p.setDefaultValue(500);
        p.setMinValue(100);
        p.setMaxValue(5000);
        p.setLabelAfter("milliseconds");
        p.setPreferredContainerName(container);
        l.add (p);

        p = new Preference (
            "adb.screenTimeout", 1, "Screen refresh timeout", null);
        p.setDefaultValue(15000);
        p.setMinValue(5000);
        p.setMaxValue(300000);
        p.setLabelAfter("milliseconds");
        p.setPreferredContainerName(container);
        desc = "<html><body>This option was introduced in Robot 4.0.1 to prevent script execution hangs caused by internal ADB "+
        "issues(" + "<i>PRB-3772: Script execution hangs intermittently for an internal ADB issue" + "</i>). When the device fails to deliver the screen data within the specified timeout the connection is terminated. This prevents the script from freezing and it enables the standard connection recovery process to start.</body><html>";
        p.setHint(p.getLabel (), desc);
        l.add (p);
        
        p = new Preference (
            "adb.screenPolling", 3,
            "Use on-demand screen polling in the CLI mode", null);
        p.setPreferredContainerName(container);
        l.add (p);

        p = new Preference (
            "adb.imgDecoder", 0,
            "Screen decoding method", null);
        p.setSelectOnly(true);
        // The raw values 0 and 1 pair by index with the two display labels below; setSelectOnly
        // limits the field to these choices.
        List raw = new ArrayList ();
        raw.add(0);
        raw.add(1);
        p.setValues(raw);
        List display = new ArrayList ();
        display.add("Android SDK (default)");
        display.add("Robot (Vendor provided)");
        p.setDisplayValues(display);
        p.setPreferredContainerName(container);
        l.add (p);

        p = new Preference ("adb.dumpImage", 3,
                        "Create the screen image dump in the log", null);
        p.setPreferredContainerName(container);
        l.add (p);

        desc = "<html><body>The screen will by default rotate as you change the orientation<br>"+
        "of the device. As this feature has a significant impact on the screen<br>"+
        "refresh performance you may disable it where it is not needed.<br>"+
        "When this feature is off you can still rotate the screen manually or<br>"+
        "from the script by pressing the F4 key.</body><html>";
        p = new Preference ("adb.screenRotation", 3,
                        "Enable auto screen rotation", desc);
        p.setPreferredContainerName(container);
        l.add (p);

        return l;
    }
	
	@Override
	public String getCode() {
		return getProtocol();
	}

    @Override
    public String getDisplayName() {
        return ApplicationSupport.getString ("adbClient.pluginName");
    }

    @Override
    public String getDescription() {
        return "Provides connectivity to an Android device connected through the USB over the ADB bridge.";
    }

    @Override
    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    @Override
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }
    
    @Override
    public int[] getVersion() {
        return Utils.getVersion ();
    }

    @Override
    public Class getImplementedInterface() {
        return RemoteDesktopClient.class;
    }

    @Override
    public boolean requiresRestart() {
        return false;
    }

    @Override
    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    @Override
    public Date getDate() {
        return Utils.getReleaseDate ();
    }

    @Override
    public String getUniqueId() {
        return "T-Plan_native_ADB_client";
    }
    @Override
    public int[] getLowestSupportedVersion() {
        return new int[] {3,0};
    }

    @Override
    public String getMessageBeforeInstall() {
        return null;
    }

    @Override
    public String getMessageAfterInstall() {
        return null;
    }

    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
        // do nothing
    }

    @Override
    public final void configurationChanged (ConfigurationChangeEvent evt) {
        synchronized (lock) {
            if (evt == null || "adb.debug".equalsIgnoreCase(evt.getPropertyName())) {
                Boolean b = UserConfiguration.getInstance ().getBoolean("adb.debug");
                debug = b != null && b;
            }

            if (evt == null || "adb.refreshRate".equalsIgnoreCase(evt.getPropertyName())) {
                Integer rate = UserConfiguration.getInstance ().getInteger("adb.refreshRate");
                // Null or non-positive values are ignored and the previous rate stays in effect.
                if (rate != null && rate > 0)
                    refreshRate = rate;
            }

            if (evt == null || "adb.screenPolling".equalsIgnoreCase(evt.getPropertyName())) {
                Boolean poll = UserConfiguration.getInstance ().getBoolean("adb.screenPolling");
                boolean old = usePolling;
                // An unset preference switches on-demand polling off.
                usePolling = poll == null ? false : poll;
                // The mode message is printed only for a real change event that flips the value
                // while debug is on, not during the initial load.
                if (evt != null && old != usePolling && isDebug ()) {
                    if (usePolling)
                        System.out.println ("ADB: Activating the on-demand screen polling in the CLI mode (current mode is "+
                            (ApplicationSupport.isGUIMode() ? "GUI)" : "CLI)"));
                    else {
                        System.out.println ("ADB: Using regular screen polling, refresh time="+refreshRate+"ms");
                    }
                }
            }
        }
    }

    @Override
    public boolean canType(String text, StringBuilder err) {
        AdbDevice dev = device;
        // With no device there is nothing to check against, so the text is accepted; the local
        // copy keeps the null check and the call on one object.
        return dev == null || dev.canType (text, err);
    }

    @Override
    public boolean canPress(String key, StringBuilder err) {
        AdbDevice dev = device;
        // Same rule as canType: accepted when no device is connected.
        return dev == null || dev.canPress(key, err);
    }

    @Override
    public boolean isSynchronnousDesktop() {
        return true;
    }

    @Override
    public ReentrantLock getScreenUpdateLock() {
        AdbDevice dev = device;
        // Null while disconnected; otherwise the device's own lock guarding its screen updates.
        return dev != null ? dev.getScreenUpdateLock() : null;
    }

    @Override
    public int getFrameRateMillis() {
        // The static value set by configuration, shared by every client.
        return refreshRate;
    }

    @Override
    public void setFrameRateMillis() throws UnsupportedOperationException {
        // Always throws; the rate only changes through the adb.refreshRate preference.
        throw new UnsupportedOperationException("The refresh rate must be set through the Preferences!");
    }

    public Object getIDevice () {
        // Returned as Object; null when no device is connected.
        AdbDevice dev = device;
        if (dev != null)
            return dev.getIDevice();
        return null;
    }
    
    public Object getIChimpDevice () {
        AdbDevice dev = device;
        if (dev != null)
            return dev.getIChimpDevice();
        return null;
    }

    @Override
    public boolean isServerSideZoomSupported(String[] reason) {
        AdbDevice dev = device;
		// Reports support when no device is connected; otherwise the device decides and may fill
		// reason.
		return dev == null || dev.isServerSideZoomSupported(reason);
    }

    @Override
    public void sendZoomEvent(int centerX, int centerY, int startDistance, int endDistance, int durationMs, int stepMs) throws IOException {
        // Zoom requires a connected device and fails with an IOException otherwise.
        if (device == null)
            throw new IOException ("No device connected!");
        device.sendZoomEvent(centerX, centerY, startDistance, endDistance, durationMs, stepMs);
    }

    @Override
    public void getDefaultParameters(Point center, int[] distances) {
        // Unlike sendZoomEvent, a missing device is an IllegalStateException here.
        if (device == null)
            throw new IllegalStateException ("No device connected!");
        device.getDefaultParameters(center, distances);
    }

    @Override
    public void checkDistances(Point center, int[] distances, boolean pinch) throws IllegalArgumentException {
        if (device == null)
            throw new IllegalStateException ("No device connected!");
        device.checkDistances(center, distances, pinch);
    }

    @Override
    public void scriptStarted(ScriptingContext context) {
        // Remembers the running script weakly for getContext.
        this.context = new WeakReference(context);
    }

    @Override
    public void scriptFinished(ScriptingContext context) {
        // Clears the reference whichever context finished.
        this.context = null;
    }

    @Override
    public void scriptPaused(ScriptingContext context) {
    }

    @Override
    public void scriptResumed(ScriptingContext context) {
    }

    @Override
    public ScriptingContext getContext() {
        // Null after scriptFinished, before any script started, or once the context has been
        // garbage collected.
        WeakReference<ScriptingContext> w = context;
        return w == null ? null : w.get();
    }
}
