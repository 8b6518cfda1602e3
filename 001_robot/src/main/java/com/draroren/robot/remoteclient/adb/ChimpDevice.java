/*
 * Connects to an Android device over the ddmlib debug bridge and keeps a ChimpChat handle for
 * input and screenshots. updateImage grabs the screen, rotates it to match the device orientation
 * and records its size. sendKeyEvent and sendPointerEvent turn AWT events into Android key codes,
 * typed text and touches. callUIAutomator runs UIAutomator tests through the shell for clicks,
 * orientation checks and pinch/zoom. connect must succeed before the other calls are useful, and
 * dispose releases the handle; ioLock serializes device I/O, and screenLock keeps screen updates
 * from overlapping.
 */
package com.draroren.robot.remoteclient.adb;

import com.android.chimpchat.ChimpManager;
import com.android.chimpchat.adb.AdbChimpDevice;
import com.android.chimpchat.core.IChimpDevice;
import com.android.chimpchat.core.IChimpImage;
import com.android.chimpchat.core.PhysicalButton;
import com.android.chimpchat.core.TouchPressType;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.DdmPreferences;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.RawImage;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.KeyStroke;

/**
 * ADB Chimp device handler API implementation
 */
class ChimpDevice implements AdbDevice, AndroidConstants,
        ConfigurationChangeListener, AndroidDebugBridge.IDeviceChangeListener {

    
    /**
     * ChimpChat handle used for key, touch and text input and for decoder-0 snapshots. createChimp
     * replaces it after a failed call, and callUIAutomator replaces it after every shell run. It
     * is null before connect and after dispose or a stopped connect.
     */
    private IChimpDevice chimp;
    /**
     * ddmlib device chosen in connect; used for build properties, raw screenshots, shell commands
     * and pushing the UIAutomator jar.
     */
    private IDevice device;
    private String name;
    /**
     * Java key code to Android KEYCODE name table shared by all instances, built lazily by
     * convertKey the first time it meets a character that is neither a letter nor a digit.
     */
    private static Map<Integer,String> keyCodes;
    /**
     * Updated by sendPointerEvent for wheel events, right-button releases and left-button press,
     * release and drag; returned as is by getLastMouseEvent.
     */
    private MouseEvent lastMouseEvent;
    private AndroidDebugBridge bridge;
    /**
     * Static guard so that, when no bridge exists yet, only one thread at a time looks it up and
     * creates it.
     */
    private static final Object lock = new Object();
    /**
     * Set only by stop(); makes connect's polling loop exit early and makes updateImage swallow
     * errors instead of throwing.
     */
    private boolean stop = false;
    /**
     * Pause between device polls in connect, also added once to the connect deadline.
     */
    private static final int RETRY_TIMEOUT_MS = 200;
    private static final int ADB_TIMEOUT_MS = 30000;
    /**
     * KEY_PRESSED events held until the matching KEY_TYPED or KEY_RELEASED decides what to send;
     * the stack is cleared after each send so it does not grow across keys.
     */
    private Stack<KeyEvent> pressEvents = new Stack();
    /**
     * Screen grab path: 0 uses the ChimpChat snapshot and Java2D rotation, any other value uses a
     * ddmlib raw screenshot and decodeImage. Loaded from the adb.imgDecoder setting.
     */
    private int decoder = 0;
    /**
     * Millisecond totals for transfer (ssum) and decoding (dsum): suffix 0 for decoder 0, suffix 1
     * for the raw decoder, dsum2 for the orientation shell command. dispose divides them by the
     * counts below to print averages.
     */
    private long ssum0=0, dsum0=0, ssum1=0, dsum1=0, ssum2 = 0, dsum2 = 0;
    private int refreshCount0=0, refreshCount1=0, orientationCount=0;
    /**
     * Color model built from the masks of the first raw image decoded and reused for later frames;
     * reset to null in dispose.
     */
    private ColorModel cm;
    /**
     * Screen rotation in degrees, always one of 0, 90, 180 or 270; set from the device by
     * updateImage or manually by rotate.
     */
    private int rotation = 0;
    /**
     * Size of the last image returned by updateImage, after rotation; null until the first
     * successful update. Read by transformCoords, sendZoomEvent and getDefaultParameters.
     */
    private Dimension screenSize;
    static final String DATA_PREFIX = "ADB: Image data:";
    static final String PROPS_PREFIX = "ADB: Screenshot image properties:";
    /**
     * Last non-online device state seen while connecting; used to log only state changes and to
     * choose the timeout message.
     */
    private IDevice.DeviceState state;
    /**
     * Serializes all traffic with the device: screen grabs, key and touch input, typing and
     * UIAutomator runs.
     */
    private final Object ioLock = new Object();
    /**
     * updateImage only tries this lock, so a second concurrent call returns null at once instead
     * of waiting; callers can reach it through getScreenUpdateLock.
     */
    private final ReentrantLock screenLock = new ReentrantLock();
    /**
     * transformCoords returns points unchanged while this stays false, its initial value.
     */
    private boolean rotateCoordinates = false;
    /**
     * Controlled by adb.screenRotation and turned off by updateImage when the orientation query
     * fails. While it is off, F4 rotates the image by hand.
     */
    private boolean autoScreenRotationEnabled = true;
    private static final String ORIENTATION_PREFIX = "orientation=";
    /**
     * API level parsed in connect, 0 when missing or not numeric. Level 16 or higher allows
     * UIAutomator clicks, and level 18 or higher is needed for pinch and zoom.
     */
    private int apiLevel = 0;
    private String osVersion;
    /**
     * Directory on the device that receives the UIAutomator jar; callUIAutomator builds the
     * runtest path from it.
     */
    static final String TARGET_DIR = "/data/local/tmp/";
    static final String UIAUTOMATION_JAR_NAME = "agest.jar";
    /**
     * System property whose value, when set, is used as the local path of the UIAutomator jar
     * instead of the install directory.
     */
    static final String PROPERTY_UIAUTOMATION_JAR_PATH = "robot.uiajar";
    /**
     * Resolved once in the static initializer; null when the file cannot be read, which makes
     * isServerSideZoomSupported report false.
     */
    private static final File uiJar;
    /**
     * Makes callUIAutomator push the jar at most once per connection; connect resets it.
     */
    private boolean uiFilePushed = false;
    private boolean uiClickEnabled = false; // At API > 15, the pointer/mouse click can be sent over the UIA
    private MouseEvent mousePressEvent = null; // used with apiLevel > 15 to use the UIAutomator for a click
    private WeakReference<ContextOwner> contextOwner; // the owner is mostly a Robot session
    /**
     * Null until the first orientation check asks UIAutomator. It is then set to false first, and
     * becomes true only when UIAutomator reports a different orientation code than SurfaceFlinger.
     */
    private Boolean flipScreen = null; // indicates whatever the screen must be rotated by 180 degrees
    private static final String FLIPPER_ORIENTATION_PREFIX = "orientation=";
    private static final String UIAUTOMATOR_ORIENTATION_PREFIX = "screenOrientation=";
    /**
     * Snapshot runner reused between decoder-0 grabs; dropped after a timeout so a late-finishing
     * thread cannot write into the helper of the next grab.
     */
    private ChimpSnapshotHelper snapshotHelper;
    /**
     * Milliseconds takeSnapshot waits for its worker thread; set from adb.screenTimeout, 15000
     * when unset.
     */
    private int maxScreenTimeout = 15000;

    static {
        // 1 init Ddm and Adb
        try {
            // Set before init so the bridge uses the 30 second timeout for its commands.
            DdmPreferences.setTimeOut(ADB_TIMEOUT_MS);
            AndroidDebugBridge.init(false);
            // Registered once per JVM, together with the one-time ddmlib init.
            Runtime.getRuntime().addShutdownHook(new Thread(new AdbShutdownHook()));
        } catch (IllegalStateException x) { // ddmlib already initialized

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // 2 Locate the UIA JAR file
        File jar = null;
        // An explicit system property takes priority over the copy in the install directory.
        if (System.getProperty(PROPERTY_UIAUTOMATION_JAR_PATH) != null) {
            jar = new File(System.getProperty(PROPERTY_UIAUTOMATION_JAR_PATH));
        } else {
            // file in the Robot installation
            jar = new File(Utils.getInstallPath(), UIAUTOMATION_JAR_NAME); // NOI18N
        }
        // An unreadable or absent file leaves uiJar null, so pinch and zoom are reported
        // unsupported.
        if (!jar.canRead()) {
            jar = null;
        }
        uiJar = jar;
    }
    
    public ChimpDevice() {
    }

    /**
     * Polls the bridge every 200 ms until a device matching serialNumber is ONLINE, the deadline
     * passes or stop() is called. A null serial or "default" takes the first device. Other values
     * must match the serial exactly or as a regular expression. On success it sets chimp and
     * device, then the name and API level. A timeout throws TimeoutException as an unchecked
     * exception, and a stopped connect returns with both handles null.
     */
    public void connect(File adbFile, Long timeout, String serialNumber) throws IOException {
        // Per-connection state is reset first so a reused instance does not keep the previous
        // device's level, version or pushed-jar flag.
        state = null;
        uiFilePushed = false;
        uiClickEnabled = false;
        apiLevel = 0;
        osVersion = null;

        if (AdbClient.isDebug()) {
            System.out.println("ADB: Creating device handler, timeout="+timeout+", serial="+serialNumber); // NOI18N
            System.out.println("ADB: Establishing connection..."); // NOI18N
        }

        // Reuses the existing bridge when there is one; createBridge is given the adb executable
        // path only when none exists.
        synchronized (lock) {
            bridge = AndroidDebugBridge.getBridge();
            if (bridge == null) {
                bridge = AndroidDebugBridge.createBridge(adbFile.getAbsolutePath(), true);
            }
        }

        // Deadline example: a timeout of 5000 gives now + 5000 + 200, so the last poll can still
        // fall inside the requested time.
        long finalTime = System.currentTimeMillis()+timeout.intValue()+RETRY_TIMEOUT_MS;
        Throwable rt = null;
        IDevice[] devs;
        IDevice dev = null;
        String sn = null;
        boolean restarted = false;
        Pattern pattern = null;
        // A null or invalid serial leaves pattern null, so only an exact match or the default rule
        // can pick a device.
        try {
            pattern = Pattern.compile(serialNumber);
        } catch (Exception x) {}
        do {
            devs = bridge.getDevices();
            dev = null;
            // Get the first known device if only one is connected and serial not specified
            if ((devs != null) && (devs.length > 0)) {
                // Takes the first device that passes the checks; the break ends the scan after any
                // pick or restart.
                for (IDevice d : devs) {
                    sn = d.getSerialNumber();
                    // PROBLEM: The ddmlib detects all unrecognized devices as just one
                    // whose serial is fixed to "??????" or alike. That prevents multiple
                    // unrecognized devices being detected, and also prevents our software
                    // to pair these devices together with keyboard and mouse. Therefore,
                    // we need to handle this case in a specific way:
                    if (sn.startsWith("?????????")) {

                        // 1 If the issue is detected for the first time, call bridge.restart();
                        if (!restarted) {
                            if (AdbClient.isDebug()) {
                                System.out.println("ADB: Device serial name is "+sn+", restarting the bridge..."); // NOI18N
                            }
                            bridge.restart();
                            restarted = true;
                            // 2 Repeat - next round
                            break;
                        }
                        // 3 If the issue is detected repeatedly, we know that the user lacks some rights
                        else if (System.getProperty("os.name").contains("Linux")) { // NOI18N
                            rt = new TimeoutException("Robot has insufficient rights to connect to the device. Please retry from the root account (sudo may not be sufficient).");
                            if (AdbClient.isDebug()) {
                                System.out.println("ADB: "+rt.getMessage()); // NOI18N
                            }
                            throw (RuntimeException)rt;
                        } else {
                            rt = new TimeoutException("Robot has insufficient rights to connect to the device. Please retry with administrator privileges.");
                            if (AdbClient.isDebug()) {
                                System.out.println("ADB: "+rt.getMessage()); // NOI18N
                            }
                            throw (RuntimeException)rt;
                        }
                    }
                    // No issue with anonymous name, proceed
                    if ((serialNumber != null) && !"default".equalsIgnoreCase(serialNumber)) {
                        // Example: serial "emulator-.*" accepts "emulator-5554" through the regex
                        // even though the strings differ.
                        if (sn.equals(serialNumber) || ((pattern != null) && pattern.matcher(sn).matches())) {
                            dev = d;
                        } else {
                            continue;
                        }
                    } else {
                        dev = d;
                    }
                    break;
                }
            }

            if (dev != null) {
                // Only an ONLINE device counts, and a stop() request during polling stops it from
                // being used.
                if ((dev.getState() == IDevice.DeviceState.ONLINE) && !stop) {
                    Logger.getLogger(ChimpManager.class.getCanonicalName()).
                            setLevel(Level.WARNING);
                    // Registered through a WeakReference before the first settings load, so later
                    // changes to decoder, rotation and timeout reach this instance.
                    UserConfiguration.getInstance().addConfigurationListener(
                            new WeakReference<ConfigurationChangeListener>(this));
                    // A null event loads every setting: decoder, auto rotation and screen timeout.
                    configurationChanged(null); // Set decoder
                    // device must be set before createChimp because the ChimpChat handle is built
                    // from it.
                    device = dev;
                    createChimp();
                    Logger.getLogger(ChimpManager.class.getCanonicalName()).setLevel(Level.WARNING);
                    Logger.getLogger(AdbChimpDevice.class.getCanonicalName()).setLevel(Level.WARNING);
                    // Debug aid: prints the first screenshot's header fields and its raw bytes, 15
                    // per line, to standard output.
                    Boolean b = UserConfiguration.getInstance().getBoolean("adb.dumpImage"); // NOI18N
                    if ((b != null) && b) {
                        try {
                            RawImage ri = dev.getScreenshot();
                            StringBuilder sb = new StringBuilder(PROPS_PREFIX);
                            dumpImageProps(sb, ri);
                            sb.append("\n").append(DATA_PREFIX).append("\n["); // NOI18N
                            for (int i=0; i<ri.data.length; i++) {
                                if ((i % 15) == 0) {
                                    sb.append("\n"); // NOI18N
                                }
                                sb.append(ri.data[i]).append(" "); // NOI18N
                            }
                            sb.append("\n]"); // NOI18N
                            System.out.println(sb);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                } else {
                    // Logs only when the state differs from the last one seen, so a device stuck
                    // OFFLINE is reported once rather than every 200 ms.
                    if (!stop && AdbClient.isDebug() &&
                            ((state == null) || !state.equals(dev.getState()))) {
                        System.out.println("ADB: The device "+dev.getSerialNumber()+" status is "+dev.getState()+", waiting for it to become "+IDevice.DeviceState.ONLINE+"."); // NOI18N
                    }
                    if (!stop) {
                        state = dev.getState();
                    }
                    dev = null;
                }
            }
            // Leaves the loop at once after stop() rather than sleeping through another round.
            if (stop) {
                break;
            }
            try {
                Thread.sleep(RETRY_TIMEOUT_MS);
            } catch (InterruptedException x) {}
        }
        while (System.currentTimeMillis() < finalTime && !stop);

        // A stopped connect returns quietly with both handles cleared and no exception.
        if (stop) {
            device = null;
            chimp = null;
            return;
        }
        // chimp is only set once an online device was accepted, so null here means the deadline
        // passed; a recorded state means the device was seen but never came ONLINE.
        if (chimp == null) {
            if (state != null) {
                rt = new TimeoutException("The connection timed out. The device was found successfully but its status was "+state+" and it didn't change to ONLINE within the specified timeout. Try to unplug it and plug it back."); // NOI18N
            } else {
                rt = new TimeoutException("The connection timed out. Make sure that the device is connected to the USB port of your computer, it has the USB Debugging mode enabled and the environment complies with the requirements described in the Instructions."); // NOI18N
            }
            throw (RuntimeException)rt;
        }
        try {
            // Fixed half-second pause after connecting, before device properties are read.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }

        if (!stop) {
            String model = device.getProperty(IDevice.PROP_DEVICE_MODEL);
            osVersion = device.getProperty(IDevice.PROP_BUILD_VERSION);
            // Example: model "ABC" with build version "8.0" gives the display name "ABC, Android
            // 8.0"; a missing model gives "Unknown device".
            name = (model == null) ? "Unknown device" : model; // NOI18N
            if ((osVersion != null) && !osVersion.isEmpty()) {
                name = name+", Android "+osVersion; // NOI18N
            }
            apiLevel = 0;
            try {
                // A missing or non-numeric property leaves the level at 0, which turns off
                // UIAutomator clicks and zoom.
                apiLevel = Integer.parseInt(device.getProperty(IDevice.PROP_BUILD_API_LEVEL));
            } catch (Exception x) {}

            // This only makes UIAutomator clicks possible; doClickOverUI also checks the script
            // variable and the configuration.
            uiClickEnabled = apiLevel >= 16;

            if (AdbClient.isDebug()) {
                System.out.println("ADB: Connected to "+name+" (API level "+apiLevel+")"); // NOI18N
            }
        }
    }

    /**
     * Synchronized so concurrent reconnects do not interleave. It disposes any old handle,
     * ignoring errors, then builds and connects a new one from the current device. Any failure is
     * rethrown as IOException, which callers use as the signal that the device is gone.
     */
    private synchronized void createChimp() throws IOException {
        if (chimp != null) {
            try {
                chimp.dispose();
            } catch (Exception x) {}
            chimp = null;
        }
        try {
            CustomChimp c = new CustomChimp(device);
            chimp = c;
            c.connect();
        } catch (Exception ae) {
            throw new IOException(ae);
        }
    }

    /**
     * Appends one line per RawImage header field; a null builder is replaced with a new one, and
     * the builder used is returned for chaining.
     */
    StringBuilder dumpImageProps(StringBuilder sb, RawImage ri) {
        if (sb == null) {
            sb = new StringBuilder();
        }
            sb
            .append("\n  width=").append(ri.width) // NOI18N
            .append("\n  height=").append(ri.height) // NOI18N
            .append("\n  size=").append(ri.size) // NOI18N
            .append("\n  version=").append(ri.version) // NOI18N
            .append("\n  bpp=").append(ri.bpp) // NOI18N
            .append("\n  red_length=").append(ri.red_length) // NOI18N
            .append("\n  red_offset=").append(ri.red_offset) // NOI18N
            .append("\n  green_length=").append(ri.green_length) // NOI18N
            .append("\n  green_offset=").append(ri.green_offset) // NOI18N
            .append("\n  blue_length=").append(ri.blue_length) // NOI18N
            .append("\n  blue_offset=").append(ri.blue_offset) // NOI18N
            .append("\n  alpha_length=").append(ri.alpha_length) // NOI18N
            .append("\n  alpha_offset=").append(ri.alpha_offset); // NOI18N
        return sb;
    }

    public boolean isImageUpdateScheduled() {
        return true;
    }

    /**
     * Returns null without touching the device when another thread holds screenLock. Otherwise it
     * refreshes the rotation when auto rotation is on, grabs a frame with the selected decoder,
     * and rotates it into screenImage or a new image of the right size. It then records the image
     * size in screenSize. Errors become IOException unless stop() was called, in which case they
     * are swallowed and the current result is returned.
     */
    public BufferedImage updateImage(BufferedImage screenImage) throws IllegalStateException, IOException {
        BufferedImage bi = null;
        if (screenLock.tryLock()) {
            try {
                // Local copy, because the reconnect path below can swap chimp while this grab is
                // running.
                IChimpDevice dev = chimp;
                if (dev != null) {
                    if (autoScreenRotationEnabled) {
                        try {
                            int newRotation = getScreenOrientation();
                            if (AdbClient.isDebug() && (newRotation != rotation)) {
                                System.out.println("ADB: Rotating screen to "+newRotation+" degrees."); // NOI18N
                            }
                            rotation = newRotation;
                        } catch (IOException x) {
                            // The device probably doesn't support the "dumpsys SurfaceFlinger"
                            // command so we have to give up and never try again
                            autoScreenRotationEnabled = false;
                            rotation = 0;
                            throw x;
                        }
                    }
                    long time, ltime;
                    IChimpImage img;
                    BufferedImage raw;
                    int w,h;
                    AffineTransform t;
                    Graphics2D g;
                    switch (decoder) {
                        case 0:
                            ltime = System.currentTimeMillis();
                            synchronized (ioLock) { // prevents simultaneous communication with the device
                                time = System.currentTimeMillis();
                                // The snapshot runs on a helper thread with a timeout. A null
                                // result gets one reconnect and one retry before the device is
                                // reported as disconnected.
                                img = takeSnapshot(dev);
                                if (img == null) {
                                    if (AdbClient.isDebug()) {
                                        System.out.println("ADB: The screen update failed (takeSnapshot() returned null)."); // NOI18N
                                        System.out.println("ADB: Restoring connection..."); // NOI18N
                                    }
                                    createChimp(); // throws IOException when it fails
                                    dev = chimp;
                                    img = takeSnapshot(dev);
                                    if (img == null) {
                                        if (AdbClient.isDebug()) {
                                            System.out.println("ADB: Failed to restore connection -> disconnecting."); // NOI18N
                                        }
                                        throw new IOException("The "+getDisplayName()+" device was disconnected."); // NOI18N
                                    }
                                }
                            }
                            ltime = time-ltime;
                            time = System.currentTimeMillis()-time;
                            ssum0 += time;
                            if (img != null) {
                                time = System.currentTimeMillis();
                                raw = img.getBufferedImage();
                                w = raw.getWidth();
                                h = raw.getHeight();
                                // A quarter turn swaps the sides: a 1080x1920 frame at 90 degrees
                                // becomes a 1920x1080 image.
                                int rw = ((rotation == 90) || (rotation == 270)) ? h : w;
                                int rh = ((rotation == 90) || (rotation == 270)) ? w : h;
                                bi = screenImage;
                                // The caller's image is reused only when its size already matches,
                                // which avoids a new allocation each frame.
                                if ((screenImage == null) || (rw != screenImage.getWidth())
                                        || (rh != screenImage.getHeight())) {
                                    bi = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_RGB);
                                }
                                t = null;
                                if (rotation != 0) {
                                    t = new AffineTransform();
                                    // Each center keeps the rotated picture inside the target. At
                                    // 90 degrees, turning about (h/2, h/2) moves pixel (x, y) to
                                    // (h - y, x), which lands inside an h-by-w image.
                                    switch (rotation) {
                                        case 180:
                                            t.rotate(Math.toRadians(rotation), 0.5*w, 0.5*h);
                                            break;
                                        case 270:
                                            t.rotate(Math.toRadians(rotation), 0.5*w, 0.5*w);
                                            break;
                                        case 90:
                                            t.rotate(Math.toRadians(rotation), 0.5*h, 0.5*h);
                                            break;
                                    }
                                }
                                g = (Graphics2D)bi.getGraphics();
                                // A null transform draws the frame unrotated when the rotation is
                                // 0.
                                g.drawImage(raw, t, null);
                                time = System.currentTimeMillis()-time;
                                dsum0 += time;
                                refreshCount0++;
                            } else {
                                // this should never happen at this point but just in case...
                                throw new IOException("The device was disconnected."); // NOI18N
                            }
                            break;
                        default: // 1 or any other value
                            try {
                                RawImage rawImage = null;
                                ltime = System.currentTimeMillis();
                                synchronized (ioLock) { // prevents simultaneous communication with the device
                                    time = System.currentTimeMillis();
                                    try {
                                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                                        // ddmlib raw screenshot; its pixel bytes are converted by
                                        // decodeImage instead of through ChimpChat.
                                        rawImage = device.getScreenshot();
                                    }
                                    catch (IOException ioe) {
                                        if (AdbClient.isDebug()) {
                                            System.out.println("ADB: Screen update failed with "+ioe.getClass().getSimpleName()+": "+ioe.getMessage()); // NOI18N
                                            System.out.println("ADB: Restoring connection..."); // NOI18N
                                        }
                                        // Restore connection
                                        createChimp(); // throws IOException when it fails
                                        // After an IOException the handle is recreated once and
                                        // the screenshot retried; a null result then counts as a
                                        // disconnect.
                                        rawImage = device.getScreenshot();
                                        if (rawImage == null) {
                                            if (AdbClient.isDebug()) {
                                                System.out.println("ADB: Failed to restore connection -> disconnecting."); // NOI18N
                                            }
                                            throw new IOException("The "+getDisplayName()+" device was disconnected."); // NOI18N
                                        }
                                    }
                                }
                                ltime = time-ltime;
                                time = System.currentTimeMillis()-time;
                                ssum1 += time;
                                // Determine final picture size and create BufferedImage instance
                                w = ((rotation == 90) || (rotation == 270)) ? rawImage.height : rawImage.width;
                                h = ((rotation == 90) || (rotation == 270)) ? rawImage.width : rawImage.height;
                                // A caller image of the wrong size is dropped so a fresh one
                                // matching the rotated dimensions is created.
                                if ((screenImage != null) &&
                                        (w != screenImage.getWidth() || h != screenImage.getHeight())) {
                                    screenImage = null;
                                }
                                bi = (screenImage != null) ?
                                        screenImage : new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                                time = System.currentTimeMillis();

                                decodeImage(rawImage, bi, rotation);

                                time = System.currentTimeMillis()-time;
                                dsum1 += time;
                                refreshCount1++;
                            } catch (Exception e) {
                                throw new IOException(e);
                            }
                            break;
                    }
                }

                // Kept for coordinate and gesture math in transformCoords, sendZoomEvent and
                // getDefaultParameters.
                screenSize = new Dimension(bi.getWidth(), bi.getHeight());
            } catch (Exception e) {
                if (!stop) {
                    throw (e instanceof IOException) ? (IOException)e : new IOException(e);
                }
            } finally {
                screenLock.unlock();
            }
        }
        
        return bi;
    }

    /**
     * Runs the ChimpChat snapshot on a new thread and waits up to maxScreenTimeout ms. If the
     * thread is still running it is interrupted and null is returned. Otherwise the helper's image
     * is returned, which may also be null. Thread start and join order the helper's field writes
     * with this thread's reads.
     */
    private IChimpImage takeSnapshot(IChimpDevice dev) {
        ChimpSnapshotHelper helper = snapshotHelper;
        if (helper == null) {
            helper = new ChimpSnapshotHelper();
            snapshotHelper = helper;
        }
        helper.device = dev;
        helper.image = null;
        Thread t = new Thread(helper);
        t.start();
        try { t.join(maxScreenTimeout); } catch (InterruptedException x) {}
        if (t.isAlive()) {
            t.interrupt();
            // A hung thread may still write into the old helper later, so the next call gets a new
            // one.
            snapshotHelper = null; // Create a new helper for the next round
            return null;
        }
        return helper.image;
    }

    /**
     * Returns the screen rotation angle as measured from the device's original orientation.
     * @return 0, 90, 180 of 270 (degrees).
     * @throws IOException 
     */
    private int getScreenOrientation() throws IOException {
        // Runs dumpsys SurfaceFlinger and reads the single digit after the first "orientation=".
        // Example: "orientation=1" maps to 270 degrees, or to 90 when the screen is flipped. The
        // first call also asks UIAutomator once whether the codes are reversed. Missing text, a
        // non-digit or a code outside 0 to 3 ends in IOException.
        try {
            long pt = System.currentTimeMillis();
            CollectingOutputReceiver r = new CollectingOutputReceiver();
            device.executeShellCommand("dumpsys SurfaceFlinger", r); // NOI18N
            pt = System.currentTimeMillis()-pt;

            String s = r.getOutput();
            int i = s.indexOf(ORIENTATION_PREFIX);

            if (i < 0) {
                throw new IOException("Unknown screen orientation data output: "+s); // NOI18N
            }
            i += ORIENTATION_PREFIX.length();
            // Only one character is read, so codes are expected to be single digits from 0 to 3.
            s = s.substring(i, i+1);
            // Time is added only after the prefix was found, so failed queries do not count in the
            // average.
            dsum2 += pt;
            orientationCount++;

            int flingerOrientation = Integer.parseInt(s);

            // Automatic orientation flipping detector
            if (flipScreen == null) { // Ask the UIA about the screen orientation
                // Set to false before asking, so a failing UIAutomator call is never retried and
                // the normal mapping is used.
                flipScreen = false;
                try {
                    s = callUIAutomator("com.draroren.robot.scripting.Gestures#test", "ACTION", "orientation"); // NOI18N
                    i = s.indexOf(UIAUTOMATOR_ORIENTATION_PREFIX);
                    if (i >= 0) {
                        i += UIAUTOMATOR_ORIENTATION_PREFIX.length();
                        s = s.substring(i, i+1);
                        int o = Integer.parseInt(s);
                        // Any mismatch between the UIAutomator and SurfaceFlinger codes turns on
                        // the flipped mapping for the rest of the connection.
                        flipScreen = o != flingerOrientation; // Toggle the rotation
                        if (flipScreen && AdbClient.isDebug()) { // NOI18N
                            System.out.println("ADB: The device uses reversed screen orientation, activating auto flip mode"); // NOI18N
                        }
                    }
                } catch (Exception ex) {
                    if (AdbClient.isDebug()) { // NOI18N
                        System.out.println("ADB: Failed to verify the screen orientation over UIAutomator, reason:"); // NOI18N
                        ex.printStackTrace(System.out);
                    }
                }
            }

            // The UIAutomator says that the orientation is flipped so we need this conversion:
            if (flipScreen != null && flipScreen) {
                // Flipped mapping, each code turned a further 180 degrees: 0 gives 180, 1 gives
                // 90, 2 gives 0 and 3 gives 270.
                switch (flingerOrientation) {
                    case 0 : return 180;
                    case 1 : return 90;
                    case 2 : return 0;
                    case 3 : return 270;
                    default: throw new IOException("Unrecognized rotation code of '" + s + "'!"); // NOI18N
                }
            } else {
                // The normal orientation
				switch (flingerOrientation) {
                    // Normal mapping from SurfaceFlinger codes to anticlockwise degrees: 0 gives
                    // 0, 1 gives 270, 2 gives 180 and 3 gives 90.
                    case 0 : return 0;
                    case 1 : return 270;
                    case 2 : return 180;
                    case 3 : return 90;
                    default: throw new IOException("Unrecognized rotation code of '" + s + "'!"); // NOI18N
				}
            }

        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Fills the specified BufferedImage with pixel data from a RawImage.
     * @param rawImage the RawImage instance retrieved via its @{link IDevice#getScreenshot()} method.
     * @param bi the BufferedImage to be filled.
     * @param rotation the desired rotation.
     */
    void decodeImage(RawImage rawImage, BufferedImage bi, int rotation) {
        // Integer-backed targets take the fast path, which packs pixels straight into the array
        // and handles all four rotations. Any other buffer type falls back to setRGB per pixel
        // with no rotation.
        Object o = bi.getRaster().getDataBuffer();
        byte[] data = rawImage.data;
        // Bytes per pixel: 32 bits gives 4, 16 bits gives 2.
        int bpp = rawImage.bpp >> 3;
        if (o instanceof DataBufferInt) {

            int[] px = ((DataBufferInt)o).getData();
            // Built from the first raw image's channel masks and reused for later frames until
            // dispose resets it.
            if (cm == null) {
                if (AdbClient.isDebug()) {
                    System.out.println(dumpImageProps(new StringBuilder(PROPS_PREFIX), rawImage));
                }
                cm = new DirectColorModel(rawImage.bpp, rawImage.getRedMask(),
                        rawImage.getGreenMask(), rawImage.getBlueMask());
            }

            int len = px.length;
            int p = 0, // current color
                pp = -1, // previous color
                rgb = 0, // ARGB of the color
                di = 0; // data index
            // With more than 2 bytes per pixel the first byte is the most significant: bytes AA BB
            // CC DD give 0xAABBCCDD. With 2 bytes the first is the least significant: bytes 34 12
            // give 0x1234.
            boolean bigEndian = bpp > 2;
            if (rotation == 0) {
                for (int i=0; i<len; i++) {
                    p = 0;
                    if (bigEndian) {
                        int endOff = di+bpp-1;
                        for (int k = 0; k < bpp; k++)
                            p |= (data[endOff-k] & 0xff) << (k * 8);
                    } else {
                        for (int k = 0; k < bpp; k++)
                            p |= (data[di+k] & 0xff) << (k * 8);
                    }
                    // Runs of equal pixel values reuse the last ARGB result and skip getRGB. pp
                    // starts at -1 so the first pixel is always converted, and values with the top
                    // bit set, which are negative, are converted every time.
                    if ((pp >= 0) && (pp == p)) {
                        px[i] = rgb;
                    } else {
                        pp = p;
                        rgb = px[i] = cm.getRGB(p);
                    }
                    di += bpp;
                }
            } else if (rotation == 180) {
                // For 180 degrees the source is read forward while the target is filled from its
                // last element backward, which turns the picture upside down.
                for (int i=len-1; i>=0; i--) {
                    p = 0;
                    if (bigEndian) {
                        int endOff = di+bpp-1;
                        for (int k = 0; k < bpp; k++)
                            p |= (data[endOff-k] & 0xff) << (k * 8);
                    } else {
                        for (int k = 0; k < bpp; k++)
                            p |= (data[di+k] & 0xff) << (k * 8);
                    }
                    if ((pp >= 0) && (pp == p)) {
                        px[i] = rgb;
                    } else {
                        pp = p;
                        rgb = px[i] = cm.getRGB(p);
                    }
                    di += bpp;
                }
            } else if (rotation == 90) {
                int rh = rawImage.height;
                // This solution does not use too much memory (min 1 picture row line)
                // but accesses random parts of the RawImage data and screen array
                for (int j=1; j<=rh; j++) {
                    // Raw row j-1 becomes target column rh-j, filled downward in steps of rh.
                    // Example: a 2-wide, 3-high raw image (len 6) writes raw row 0 to indices 2
                    // and 5, row 1 to 1 and 4, row 2 to 0 and 3.
                    for (int i = rh-j; i<len; i += rh) {
                        p = 0;
                        if (bigEndian) {
                            int endOff = di+bpp-1;
                            for (int k = 0; k < bpp; k++)
                                p |= (data[endOff-k] & 0xff) << (k * 8);
                        } else {
                            for (int k = 0; k < bpp; k++)
                                p |= (data[di+k] & 0xff) << (k * 8);
                        }
                        if ((pp >= 0) && (pp == p)) {
                            px[i] = rgb;
                        } else {
                            pp = p;
                            rgb = px[i] = cm.getRGB(p);
                        }
                        di += bpp;
                    }
                }
            } else if (rotation == 270) {
                int rh = rawImage.height;
                for (int j=0; j<rh; j++) {
                    // Raw row j becomes target column j, filled upward from the bottom. Example:
                    // with 3 raw rows of width 2 (len 6), row 0 goes to indices 3 then 0, and row
                    // 1 to 4 then 1.
                    for (int i = len-rh+j; i>=0; i -= rh) {
                        p = 0;
                    if (bigEndian) {
                        int endOff = di+bpp-1;
                        for (int k = 0; k < bpp; k++)
                            p |= (data[endOff-k] & 0xff) << (k * 8);
                    } else {
                        for (int k = 0; k < bpp; k++)
                            p |= (data[di+k] & 0xff) << (k * 8);
                    }
                        if ((pp >= 0) && (pp == p)) {
                            px[i] = rgb;
                        } else {
                            pp = p;
                            rgb = px[i] = cm.getRGB(p);
                        }
                        di += bpp;
                    }
                }
            }
        } else {
            // Fallback path: each pixel goes through RawImage.getARGB at a byte offset advancing
            // by bpp, in raw order.
            int off = 0;
            int x,y,w=rawImage.width, h=rawImage.height;
            for (y=0; y<h; y++) {
                for (x=0; x<w; x++) {
                    bi.setRGB(x, y, rawImage.getARGB(off));
                    off += bpp;
                }
            }
        }
    }

    /**
     * Sets the rotation of the screen image anticlockwise to the specified angle.
     * If <code>null</code> is supplied, the rotation will be increased by 90 so
     * that the final orientation will be (0,90,180,270,0,...)
     * If the supplied parameter is one of 0,90,180,270 (degrees) the rotation
     * angle will be set to the supplied value.
     * @param newAngle the new angle value in degrees or <code>null</code>.
     * @return the new angle value
     * @throws IllegalArgumentException 
     */
    int rotate(Integer newAngle) {
        // Null steps the angle 0, 90, 180, 270 and back to 0; for example 270 + 90 exceeds 270 and
        // wraps to 0. While auto rotation is on, the next updateImage overwrites the value with
        // the device orientation.
        if (newAngle == null)  {
            int r = rotation+90;
            if (r>270) {
                r = 0;
            }
            rotation = r;
        } else if ((newAngle == 0) || (newAngle == 90) || (newAngle == 180) || (newAngle == 270)) {
            rotation = newAngle;
        } else {
            throw new IllegalArgumentException("Illegal rotation angle of "+newAngle+": acceptable values are 0, 90, 180 and 270."); // NOI18N
        }
        if (AdbClient.isDebug()) {
            System.out.println("ADB: Rotating screen to "+rotation+" degrees."); // NOI18N
        }
        return rotation;
    }


    public boolean isKeyTransferSupported() {
        return true;
    }

    /**
     * Pressed events are stacked. A typed event sends its character, or Enter, as text or a key
     * code. A release sends the mapped key with ALT and SHIFT only if the stack still holds a
     * press. Example: 'a' is pushed on press, typed as "a" on KEY_TYPED, and its release then
     * finds an empty stack and sends nothing. Keys with no KEY_TYPED, such as arrows, are sent on
     * release. Any failure becomes IOException.
     */
    public void sendKeyEvent(KeyEvent evt) throws IOException {
        try {
            // transform to 2 events
            if (evt.getID() == KeyEvent.KEY_PRESSED) {
                pressEvents.push(evt);
                return;
            }
            else if (evt.getID() == KeyEvent.KEY_TYPED) {
                char c = evt.getKeyChar();

                if (pressEvents.size() > 0) {
                    KeyEvent pe = pressEvents.peek();
                    // The KEY_TYPED includes even ALT characters
                    if (pe.isAltDown()) {
                        if (AdbClient.isDebug()) {
                            System.out.println("ADB: Skipping char '"+(int)c+"' ("+Integer.toHexString(c)+") because ALT is down"); // NOI18N
                        }
                        return;
                    }

                    // Check whatever the KEY_PRESS of the equivalent code was sent
                    Object key = convertKey(pe); // see if we have a translation for it

                    // A mapped control character sends Enter directly and clears the queue. Other
                    // control characters are left for the release to send as key codes.
                    if ((key != null) &&  Character.isISOControl(c)) {
                        switch((int)c) {
                            // 8 (backspace) is sent in the KEY_PRESSED so we should ignore it here
                            // 10 (new line)
                            case 10:
                                synchronized(ioLock) {
                                    pressKey("KEYCODE_ENTER", TouchPressType.DOWN_AND_UP); // NOI18N
                                }
                                pressEvents.clear();
                                return;
                            // Other control characters leave the press queued, so a mapped
                            // key goes out on KEY_RELEASED.
                            default:
                                if (AdbClient.isDebug()) {
                                    System.out.println("ADB: Skipping ISO control '"+(int)c+"' ("+Integer.toHexString(c)+")"); // NOI18N
                                }
                                return;
                        }
                    }
                    else if (!canType(Character.toString(c), null)) {
                        if (AdbClient.isDebug()) {
                            System.out.println("ADB: Skipping character '"+Character.toString(c)+"' ("+(int)c+") because it is not an ASCII 7-bit one!"); // NOI18N
                        }
                        pressEvents.clear();
                        return;
                    }

                }

                switch(c) {
                    // KeyEvent.CHAR_UNDEFINED: nothing is typed and the queue is kept so the
                    // release can send the key code.
                    case (char)65535:
                        return;
                    case ' ':
                        if (AdbClient.isDebug()) {
                            System.out.println("ADB: Pressing KEYCODE_SPACE (Java key="+KeyStroke.getKeyStrokeForEvent(evt)+")"); // NOI18N
                        }
                        synchronized(ioLock) {
                            pressKey("KEYCODE_SPACE", TouchPressType.DOWN_AND_UP); // NOI18N
                        }
                        break;
                    default:
                        if (AdbClient.isDebug()) {
                            System.out.println("ADB: Typed '"+evt.getKeyChar()+"' (ASCII "+(int)evt.getKeyChar()+")"); // NOI18N
                        }
                        synchronized(ioLock) {
                            type(Character.toString(evt.getKeyChar()));
                        }
                }
                pressEvents.clear();

            } else if (evt.getID() == KeyEvent.KEY_RELEASED) {

                // We need to check if the key event was already sent (KEY_TYPED), if it was then
                // there is nothing to do here, otherwise we must send the key
                if (pressEvents.size() > 0) {
                    // The typed events have unknown code from the Java KeyEvent but
                    // Android.type() method will handle it properly.

                    // 115 = F4 without modifiers rotates the screen when the auto rotation is off
                    if ((evt.getKeyCode() == 115) && (evt.getModifiers() == 0)) {
                        pressEvents.pop(); // remove it
                        if (!autoScreenRotationEnabled) {
                            rotate(null);
                        }
                        return;
                    }

                    // Modifiers go down before the key and up after it, all under ioLock so the
                    // sequence is not interleaved with other device traffic.
                    synchronized(ioLock) {
                        if (evt.isAltDown()) {
                            pressKey("KEYCODE_ALT_LEFT", TouchPressType.DOWN); // NOI18N
                        }
                        if (evt.isShiftDown()) {
                            pressKey("KEYCODE_SHIFT_LEFT", TouchPressType.DOWN); // NOI18N
                        }
                        press(evt, TouchPressType.DOWN_AND_UP);
                        if (evt.isAltDown()) {
                            pressKey("KEYCODE_ALT_LEFT", TouchPressType.UP); // NOI18N
                        }
                        if (evt.isShiftDown()) {
                            pressKey("KEYCODE_SHIFT_LEFT", TouchPressType.UP); // NOI18N
                        }
                    }
                    pressEvents.clear();
                }
            }
        } catch (Throwable t) {
            throw (t instanceof IOException) ? (IOException)t : new IOException(t);
        }
    }

    /**
     * Sends the Android key mapped from evt. A null type is taken from the event: a press sends
     * DOWN and anything else sends UP. Returns false without sending when convertKey finds no
     * mapping.
     */
    private boolean press(KeyEvent evt, TouchPressType type) throws IOException {
        // Send KEY_PRESS
        Object key = convertKey(evt); // see if we have a translation for it
        if (key != null) {
            if (type == null) {
                type = (evt.getID() == KeyEvent.KEY_PRESSED) ? TouchPressType.DOWN : TouchPressType.UP;
            }
            if (key instanceof PhysicalButton) {
                if (AdbClient.isDebug()) {
                    System.out.println("ADB: Pressing "+((PhysicalButton)key).getKeyName()+" "+type+" (Java key="+KeyStroke.getKeyStrokeForEvent(evt)+")"); // NOI18N
                }
                pressKey(((PhysicalButton)key).getKeyName(), type);
            }
            else {
                if (AdbClient.isDebug()) {
                    System.out.println("ADB: Pressing "+key+" "+type+" (Java key="+KeyStroke.getKeyStrokeForEvent(evt)+")"); // NOI18N
                }
                pressKey(key.toString(), type);
            }
        }
        else {
            if (AdbClient.isDebug()) {
                System.out.println("ADB: Failed to map a key event onto a valid Android key: "+KeyStroke.getKeyStrokeForEvent(evt)); // NOI18N
            }
            return false;
        }
        return true;
    }

    /**
     * Converts a KeyEvent into its PhysicalButton or a String counterpart.
     * @param evt the KeyEvent to be converted.
     * @return Object the converted key in the form of PhysicalButton or a String
     *         containing an Android KEYCODE string.
     */
    private Object convertKey(KeyEvent evt) {
        // Letters map by their uppercased character, so 'q' gives KEYCODE_Q, and digits map
        // directly, so '7' gives KEYCODE_7. Any other character is looked up by Java key code in
        // the shared table, and a missing entry gives null.
        Object key;
        int code = evt.getKeyCode();
        char c = evt.getKeyChar();
        if (Character.isLetter(c)) {
            key = "KEYCODE_"+Character.toUpperCase(c);
        }
        else if (Character.isDigit(c)) {
            key = "KEYCODE_"+c;
        }
        else {
            if (keyCodes == null) {
                keyCodes = loadAndroidKeyCodes();
            }
            key = keyCodes.get(code);
            if (key instanceof String) {
                key = (String)key;
            }
            else {
                key = null;
            }
        }

        return key;
    }

    public boolean isPointerTransferSupported() {
        return true;
    }

    /**
     * Changes the given Point in place and returns it. For 180 degrees both axes are mirrored, for
     * example x 100 on a 1080-wide image becomes 980. For 90 and 270 the inverse of the drawing
     * rotation is applied, and a failed inversion is printed while the point is kept.
     */
    private Point transformCoords(Point p) {
        // We need to transform (rotate) the coordinates of the screen image (not physical dimensions!)
        if (rotateCoordinates) {
            switch(rotation) {
                case 0:
                    return p;
                case 180:
                    p.x = screenSize.width-p.x;
                    p.y = screenSize.height-p.y;
                    break;
                default:
                    if (screenSize != null) {
                        AffineTransform t = new AffineTransform();
                        try {
                            double v = (rotation == 90) ? 0.5*screenSize.width : 0.5*screenSize.height;
                            t.rotate(Math.toRadians(rotation), v,v);
                            t = t.createInverse();
                            t.transform(new Point2D.Double(p.x, p.y), p);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
        }
        return p;
    }

    /**
     * The wheel sends one DPAD press per notch, so a rotation of -3 gives three KEYCODE_DPAD_UP
     * presses. The right button sends BACK on release only, and its press is ignored. Other
     * buttons become touch down, up or move after checkPendingEvents, and mouse moves without a
     * button are not forwarded.
     */
    public void sendPointerEvent(MouseEvent evt, boolean sendModifiers) throws IOException {
        try {
            int id = evt.getID();
            // HANDLE MOUSE WHEEL BEFORE ANY BUTTON
            if (id == MouseEvent.MOUSE_WHEEL) {
                MouseWheelEvent mwe = (MouseWheelEvent)evt;
                lastMouseEvent = mwe;
                boolean up = mwe.getWheelRotation() < 0;
                String key = up ? "KEYCODE_DPAD_UP" : "KEYCODE_DPAD_DOWN"; // NOI18N
                int clicks = Math.abs(mwe.getWheelRotation());
                for (int i=0; i<clicks; i++) {
                    if (AdbClient.isDebug()) {
                        System.out.println("ADB: Pressing "+key+" "+TouchPressType.DOWN_AND_UP+" (mouse wheel "+(up ? "UP" : "DOWN")+")"); // NOI18N
                    }
                    synchronized(ioLock) {
                        pressKey(key, TouchPressType.DOWN_AND_UP);
                    }
                }
                return;
            }
            // HANDLE RIGHT MOUSE BUTTON
            else if (evt.getButton() == MouseEvent.BUTTON3) {
                if (id == MouseEvent.MOUSE_RELEASED) {
                    lastMouseEvent = evt;
                    if (AdbClient.isDebug()) {
                        System.out.println("ADB: Pressing KEYCODE_BACK "+TouchPressType.DOWN_AND_UP+" (right mouse click)"); // NOI18N
                    }
                    synchronized(ioLock) {
                        pressKey("KEYCODE_BACK", TouchPressType.DOWN_AND_UP);
                    }
                }
                return;
            }
            else {
                switch(id) {
                    case MouseEvent.MOUSE_RELEASED:
                        lastMouseEvent = evt;
                        Point p = transformCoords(evt.getPoint());
                        // A false result means the event was consumed: either a press was held
                        // back or UIAutomator already performed a click.
                        if (checkPendingEvents(evt, p))
                        {
                            if (AdbClient.isDebug()) {
                                System.out.println("ADB: Touch up at ["+p.x+","+p.y+"] (left mouse button released)"); // NOI18N
                            }
                            synchronized(ioLock) {
                                touch(p, TouchPressType.UP, false);
                            }
                        }
                        break;
                    case MouseEvent.MOUSE_PRESSED:
                        lastMouseEvent = evt;
                        p = transformCoords(evt.getPoint());
                        // when checkPendingEvents() returns true, but there was mousePress pending, it has sent
                        // its MOUSE_RELEASED and thus we need to prevent a 2nd down event below
                        if (checkPendingEvents(evt, p))
                        {
                            if (AdbClient.isDebug()) {
                                System.out.println("ADB: Touch down at ["+p.x+","+p.y+"] (left mouse button pressed)"); // NOI18N
                            }
                            synchronized(ioLock) {
                                touch(p, TouchPressType.DOWN, false);
                            }
                        }
                        break;
                    case MouseEvent.MOUSE_DRAGGED:
                        lastMouseEvent = evt;
                        p = transformCoords(evt.getPoint());
                        if (checkPendingEvents(evt, p)) {
                            if (AdbClient.isDebug()) {
                                System.out.println("ADB: Swipe at ["+p.x+","+p.y+"] (left mouse button dragged)"); // NOI18N
                            }
                            synchronized(ioLock) {
                                touch(p, TouchPressType.DOWN, true);
                            }
                        }
                        break;
                }
            }
        } catch (Throwable t) {
            throw (t instanceof IOException) ? (IOException)t : new IOException(t);
        }
    }

    /**
     * Finds out whatever the user allowed to send mouse events over the UIAutomator.
     * @return true or false.
     */
    private boolean doClickOverUI() {
        // Allowed only on API level 16 or higher. A _UIACLICK script variable from the owner's
        // context takes priority over the adb.uiaClick setting, and if neither is set the answer
        // is false.
        if (uiClickEnabled) {
            Boolean b = null;
            // First, check for a script variable
            WeakReference<ContextOwner> w = contextOwner;
            ContextOwner co = (w == null) ? null : w.get();
            if (co != null) {
                ScriptingContext ctx = co.getContext();
                if (ctx != null) {
                    ScriptManagerImpl sm = (ScriptManagerImpl)ctx.getScriptManager();
                    String s = sm.getVariableValue("_UIACLICK", ctx);
                    if (s != null) {
                        b = Boolean.parseBoolean(s);
                    }
                }
            }
            // then check whatever the user disabled the feature in configuration
            if (b == null) {
                b = UserConfiguration.getInstance().getBoolean("adb.uiaClick");
            }
            return (b != null) && b;
        } else {
            return false;
        }
    }

    /**
     * When UIAutomator clicks are off, always returns true. Otherwise a left press with nothing
     * pending is held back and false is returned. The next event either clicks through
     * UIAutomator, when it is a left release at the same point, or sends the held touch down,
     * sleeps the time between the two events and returns true. Example: press at t, drag at t+120
     * ms gives a touch down, a 120 ms sleep, then the move.
     */
    private boolean checkPendingEvents(MouseEvent me, Point p) throws IOException {
        if (doClickOverUI())
        {
            if (mousePressEvent == null)
            {
                // drag
                if ((me != null) && (me.getButton() == MouseEvent.BUTTON1) &&
                        (me.getID() == MouseEvent.MOUSE_PRESSED))
                {
                    mousePressEvent = me;
                    if (AdbClient.isDebug()) {
                        System.out.println("UIA: registered mouse press");
                    }
                    return false;
                }
                return true;
            }
            else
            {
                try {
                    // hit - perform a click
                    if ((me != null) && (me.getButton() == MouseEvent.BUTTON1) &&
                            (me.getID() == MouseEvent.MOUSE_RELEASED) && me.getPoint().equals(mousePressEvent.getPoint()))
                    {
                        try {
                            if (AdbClient.isDebug()) {
                                System.out.println("UIA: performing a click at ["+p.x+", "+p.y+"]"); // NOI18N
                            }
                            callUIAutomator("com.draroren.robot.scripting.Gestures#test",
                                    "ACTION", "click",
                                    "X", Integer.toString(p.x),
                                    "Y", Integer.toString(p.y)
                            );
                            // The held press and this release are replaced by a single UIAutomator
                            // click, so no touch down or up is sent to ChimpChat.
                            return false;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // miss - send pending press and proceed
                    Point p2 = transformCoords(mousePressEvent.getPoint());
                    long timeToSleep = Math.abs(me.getWhen()-mousePressEvent.getWhen());
                    if (AdbClient.isDebug()) {
                        System.out.println("UIA: performing legacy press at ["+p2.x+", "+p2.y+"], sleep="+timeToSleep+"ms"); // NOI18N
                    }

                    synchronized(ioLock) {
                        touch(p2, TouchPressType.DOWN, false);
                    }
                    Utils.sleep(timeToSleep);
                    return true;
                } finally {
                    // The pending press is cleared on every path, including a failed fallback
                    // touch.
                    mousePressEvent = null;
                }
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * A drag always sends touchMove whatever the type. Otherwise UP, DOWN and DOWN_AND_UP map to
     * touchUp, touchDown and tap. After any failure the handle is recreated once and the same call
     * retried, and a second failure propagates.
     */
    private void touch(Point p, TouchPressType type, boolean drag) throws IOException {
        try {
            if (drag) {
                chimp.getManager().touchMove(p.x, p.y);
            } else {
                switch (type) {
                    case UP:
                        chimp.getManager().touchUp(p.x, p.y);
                        break;
                    case DOWN:
                        chimp.getManager().touchDown(p.x, p.y);
                        break;
                    case DOWN_AND_UP:
                        chimp.getManager().tap(p.x, p.y);
                        break;
                }
            }
        } catch (Exception e) {
            // Restore connection
            createChimp(); // throws IOException when it fails
            if (AdbClient.isDebug()) {
                System.out.println("ADB: "+e.getMessage()+": restoring connection..."); // NOI18N
            }

            if (drag) {
                chimp.getManager().touchMove(p.x, p.y);
            } else {
                switch (type) {
                    case UP:
                        chimp.getManager().touchUp(p.x, p.y);
                        break;
                    case DOWN:
                        chimp.getManager().touchDown(p.x, p.y);
                        break;
                    case DOWN_AND_UP:
                        chimp.getManager().tap(p.x, p.y);
                        break;
                }
            }
        }
    }
    
    /**
     * Same single-retry pattern as touch: on failure the handle is recreated and the text typed
     * again.
     */
    private void type(String text) throws IOException {
        try {
            chimp.getManager().type(text);
        } catch (Exception e) {
            createChimp(); // throws IOException when it fails
            if (AdbClient.isDebug()) {
                System.out.println("ADB: "+e.getMessage()+": restoring connection..."); // NOI18N
            }
            chimp.getManager().type(text);
        }
    }

    /**
     * UP, DOWN and DOWN_AND_UP map to keyUp, keyDown and press; any failure gets one reconnect and
     * one retry.
     */
    private void pressKey(String key, TouchPressType type) throws IOException {
        try {
            switch(type) {
                case UP:
                    chimp.getManager().keyUp(key);
                    break;
                case DOWN:
                    chimp.getManager().keyDown(key);
                    break;
                case DOWN_AND_UP:
                    chimp.getManager().press(key);
                    break;
            }
        } catch (Exception e) {
            createChimp(); // throws IOException when it fails
            if (AdbClient.isDebug()) {
                System.out.println("ADB: "+e.getMessage()+": restoring connection..."); // NOI18N
            }
            switch(type) {
                case UP:
                    chimp.getManager().keyUp(key);
                    break;
                case DOWN:
                    chimp.getManager().keyDown(key);
                    break;
                case DOWN_AND_UP:
                    chimp.getManager().press(key);  
                    break;
            }
        }

    }
    
    public MouseEvent getLastMouseEvent() {
        return lastMouseEvent;
    }

    /**
     * Stops configuration updates and clears the API level and version at once. The handle, the
     * color model and, in debug mode, the performance averages are handled only when a handle
     * exists, and chimp and device are nulled in finally even if dispose throws.
     */
    public void dispose() {
        UserConfiguration.getInstance().removeConfigurationListener(this);
        apiLevel = 0;
        osVersion = null;
        if (chimp != null) {
            try {
                chimp.dispose();
                cm = null;
                if (AdbClient.isDebug()) {
                    if (refreshCount0 > 0) {
                        logPerfData("Android SDK Decoder", ssum0, dsum0, refreshCount0);
                    }
                    if (refreshCount1 > 0) {
                        logPerfData("Robot Decoder", ssum1, dsum1, refreshCount1);
                    }
                    if (orientationCount > 0) {
                        System.out.println("ADB: Avg screen orientation check duration: "+(dsum2/orientationCount)+"ms");
                    }
                }
            } finally {
                chimp = null;
                device = null;
            }
        }
    }
    
    private void logPerfData(String label, long ssum, long dsum, long cnt) {
        // Example: ssum 3000, dsum 1500 over 30 refreshes prints 100ms/50ms/150ms.
        System.out.println("ADB: "+label+": Avg image transfer/decoding/total times: "+(ssum/cnt)+"ms/"+(dsum/cnt)+"ms/"+((ssum+dsum)/cnt)+"ms"); // NOI18N
    }
    
    public String getDisplayName() {
        return name;
    }
    
    public String toString() {
        // Shows "serial: name" while connected, and just the name once device has been cleared.
        return device == null ? name : device.getSerialNumber()+": "+name; // NOI18N
    }

    /**
     * Each entry holds a Java key code, an Android code and an optional KEYCODE name. Entries
     * missing the key or the name are skipped. A duplicate Java key is reported and the later
     * entry wins, while a name used twice only triggers a warning and both mappings are kept.
     */
    private static Map<Integer,String> loadAndroidKeyCodes() {
        Map<Integer,String> t = new HashMap();
        for (int i=0; i<ANDROID_KEY_CODES.length; i++) {
            Object[] entry = ANDROID_KEY_CODES[i];
            Integer key = (Integer)entry[0];
            Integer code = (Integer)entry[1];
            String name = entry.length == 3 ? (String)entry[2] : null;
            if (key == null) {
                continue;
            }
            if (name == null) {
                continue;
            }
            if (t.containsKey(key)) {
                System.out.println("ADB: KeyMap ERROR: Key "+keyEventToString(key)+" is already mapped onto "+t.get(key)+"!");
            }
            if (t.containsValue(name)) {
                System.out.println("ADB: KeyMap WARNING: Key "+name+" is mapped more than once onto a Java key.");
            }
            t.put(key, name);
        }
        return t;
    }
    
    private static String keyEventToString(int keyCode) {
        // Readable form of a key code with no modifiers, used only in the duplicate-key message.
        return KeyStroke.getKeyStroke(keyCode, 0).toString();
    }

    public void stop() {
        // Silences ChimpChat's device logger, presumably so errors after stopping are not printed,
        // and sets the flag read by connect and updateImage.
        Logger.getLogger(AdbChimpDevice.class.getCanonicalName()).setLevel(Level.OFF);
        stop = true;
    }

    public boolean isStopped() {
        return stop;
    }

    /**
     * A null event, as sent by connect, reloads every setting. A missing decoder setting means 0
     * and a missing rotation setting means enabled, so changing adb.screenRotation also re-enables
     * a rotation turned off after a failed query. A missing timeout means 15000 ms.
     */
    public void configurationChanged(ConfigurationChangeEvent evt) {
        if ((evt == null) || ("adb.imgDecoder".equals(evt.getPropertyName())) ||
                ("adb.screenRotation".equals(evt.getPropertyName()))) { // NOI18N
            Integer i = UserConfiguration.getInstance().getInteger("adb.imgDecoder"); // NOI18N
            decoder = (i == null) ? 0 : i;
            Boolean b = UserConfiguration.getInstance().getBoolean("adb.screenRotation"); // NOI18N
            autoScreenRotationEnabled = (b == null) || b;
        }
        if ((evt == null) || ("adb.screenTimeout".equals(evt.getPropertyName()))) { // NOI18N
            Integer i = UserConfiguration.getInstance().getInteger("adb.screenTimeout"); // NOI18N
            maxScreenTimeout = (i == null) ? 15000 : i;
            if (AdbClient.isDebug()) {
                System.out.println("ADB: The screen timeout is set to "+maxScreenTimeout+" ms");
            }
        }
    }
    
    public void deviceConnected(IDevice id) {
    }

    public void deviceDisconnected(IDevice id) {
    }

    public void deviceChanged(IDevice id, int i) {
        if (AdbClient.isDebug()) {
            System.out.println("ADB: Device changed, mask="+i);
        }
    }

    /**
     * Verifies if the ASCII representations of all characters in the given String
     * are supported by this connection.
     * @param text the String to be checked.
     * @return <code>true</code> if the the ASCII representations of all characters
     * in the given String are supported by this connection.
     */
    public boolean canType(String text, StringBuilder err) {
        // TODO validate whatever {[()]}$@!\'*+,:/&%#_-./|<>?~`" characters are allowed
        if ((text != null) && !text.isEmpty()) {
            // Null or empty text passes. Otherwise the first character above 127 or equal to ", <,
            // > or ^ fails and, when err is given, its message names that character; for example
            // "a<b" fails on '<'.
            for (char c : text.toCharArray()) {
                if ((c>127) || (c == '"') || (c == '<') || (c == '>') || (c == '^')) {
                    if (err != null) {
                        err.append("The '").append(c).append("' character is not supported by the ADB connection."); // NOI18N
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Verifies if the canType(String) method of this desktop handler supports
     * the specified string representation.
     * @param key the string representation of the key to be checked.
     * @return <code>true</code> if the canType(String) method of this desktop handler supports
     * the specified string representation; <code>false</code> otherwise.
     */
    public boolean canPress(String key, StringBuilder err) {
        // A single character goes through canType, and the name CIRCUMFLEX in any case is refused.
        // Every other name, including null, is accepted without checking.
        if (key != null) {
            if (key.length() ==1) {
                return canType(key, err);
            }
            if (key.equalsIgnoreCase("CIRCUMFLEX")) {
                if (err != null) {
                    err.append("The circumflex '^' character is not supported by the ADB connection."); // NOI18N
                }
                return false;
            } 
        }
        return true;
    }

    public boolean isSynchronnousDesktop() {
        return true;
    }

    public ReentrantLock getScreenUpdateLock() {
        return screenLock;
    }

    public int getFrameRateMillis() {
        // Frame rate is not configurable here because the screen is grabbed on demand in
        // updateImage.
        throw new UnsupportedOperationException("Not supported."); // NOI18N
    }

    public void setFrameRateMillis() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported."); // NOI18N
    }

    public Object getIDevice() {
        return device;
    }

    public Object getIChimpDevice() {
        return chimp;
    }

    public boolean isServerSideZoomSupported(String[] reason) {
        // The reason text goes into reason[0] only when the array has room. The jar is checked
        // before the API level, so a missing jar is the reason reported even on an old device.
        if (uiJar == null) {
            if ((reason != null) && (reason.length > 0)) {
                reason[0] = "This Robot installation doesn't support pinch and zoom because the "+UIAUTOMATION_JAR_NAME+" file is missing."; // NOI18N
            }
            return false;
        }
        if (apiLevel < 18) {
            if ((reason != null) && (reason.length > 0)) {
                reason[0] = "Support of pinch and zoom requires Android 4.3 (API level 18) or higher while this device is version "+ // NOI18N
                    ((osVersion != null) && !osVersion.isEmpty() ? osVersion : "<unknown>")+" (API level "+apiLevel+")"; // NOI18N
            }
            return false;
        }
        return true;
    }

    /**
     * Calls a Java class method over the UIAutomator on the remote device
     * (<code>adb shell uiautomator runtest &lt;ARGS&gt;</code>).
     * The parameters must be provided in the key/value pairs.
     * @param clazz the class path to call. If the class name ends with '#methodName', then the
     * specified method name will be used.
     * @param args the key/value pairs.
     * @return the command output.
     * @throws IOException 
     */
    private String callUIAutomator(String clazz, String... args) throws IOException {
        // Pushes the jar once, then runs "uiautomator runtest" with one -e option per key/value
        // pair. Example: args ACTION click X 10 Y 20 give "... -c clazz -e ACTION click -e X 10 -e
        // Y 20". Under ioLock the ChimpChat handle is disposed before the shell command and
        // replaced in finally with a plain AdbChimpDevice. The output is returned as collected.
        if ((args.length % 2) != 0) {
            throw new IllegalArgumentException("The number of arguments must be even!");
        }

        if (!uiFilePushed) {
            if (AdbClient.isDebug()) {
                System.out.println("ADB: Pushing '"+uiJar+"' to "+TARGET_DIR+"...");
            }
            try {
                device.pushFile(uiJar.getAbsolutePath(), TARGET_DIR+UIAUTOMATION_JAR_NAME);
                // Set only after a successful push, so a failed push is tried again on the next
                // call.
                uiFilePushed = true;
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        StringBuilder cmd = new StringBuilder("uiautomator runtest ");
        cmd.append(TARGET_DIR).append(UIAUTOMATION_JAR_NAME);
        cmd.append(" -c ").append(clazz);

        for (int i=0; i<args.length; i += 2) {
            cmd.append(" -e ").append(args[i]).append(" ").append(args[i+1]);
        }

        if (AdbClient.isDebug()) {
            System.out.println("ADB: Executing '"+cmd+"'...");
        }
        CollectingOutputReceiver r = new CollectingOutputReceiver();
        synchronized(ioLock) {
            // The ChimpChat handle is disposed for the duration of the UIAutomator run and a new
            // one is created in finally, even if the command fails.
            chimp.dispose();
            try {
                device.executeShellCommand(cmd.toString(), r);
            }
            catch (Exception ex) {
                throw new IOException(ex);
            } finally {
                chimp = new AdbChimpDevice(device);
            }
        }
        if (AdbClient.isDebug()) {
            System.out.println(r.getOutput());
        }

        return r.getOutput();
    }

    public void sendZoomEvent(int centerX, int centerY, int startDistance, int endDistance, int durationMs, int stepMs) throws IOException {
        if (AdbClient.isDebug()) {
            System.out.println("Pinch/zoom: center=[" + centerX + "," + centerY + "], start=" + startDistance
                    + ", end=" + endDistance + ", duration=" + durationMs + "ms");
        }

        String clazz = "com.draroren.robot.scripting.Gestures#test";

        // A shrinking distance is a pinch; an equal or growing one is a zoom.
        String pinch = (startDistance > endDistance) ? "pinch" : "zoom";
        // The gesture length is a percentage of the screen width, capped at 100: start 600 and end
        // 200 on a 1080-wide screen give 400*100/1080 = 37.
        int pc = 100 * Math.abs(startDistance - endDistance) / screenSize.width;
        pc = Math.min(100, pc);
        // Steps come from the duration capped at 150 ms, one step per 5 ms: 1000 ms gives 30
        // steps, 100 ms gives 20.
        int steps = Math.min(durationMs, 150) / 5;
        callUIAutomator(clazz,
                "ACTION", pinch,
                "LEN", Integer.toString(pc),
                "STEPS", Integer.toString(steps)
                );
    }

    /**
     * Needs a live connection and a screen size from an earlier update. Negative center
     * coordinates are replaced with the screen middle. The distances are set to 20% and 90% of the
     * width, so a 1080-wide screen gives 216 and 972.
     */
    public void getDefaultParameters(Point center, int[] distances) {
        if (device == null) {
            throw new IllegalStateException("Default parameters can be provided just on a live ADB connection!");
        }
        int w=screenSize.width;
        int h=screenSize.height;

        if (center.x < 0) {
            center.x = w/2;
        }
        if (center.y < 0) {
            center.y = h/2;
        }

        if ((distances != null) && (distances.length >= 2)) {
            int higher = Math.min(center.y, h - center.y) - 20;
            higher = Math.min(2*higher, h/3);
            int lower = (int)(0.7*higher);
            if ((higher - lower) < 70) {
                lower = Math.max(higher-70, 5);
            }
            distances[0] = (int)(0.2*w);
            distances[1] = (int)(0.9*w);
        }
    }

    public void checkDistances(Point center, int[] distances, boolean pinch) throws IllegalArgumentException {
    }

    public void setContextOwner(ContextOwner co) {
        // Kept as a WeakReference; doClickOverUI skips the script variable when it is null or its
        // owner has been collected.
        contextOwner = (co == null) ? null : new WeakReference<>(co);
    }

    /**
     * Carries the device into the worker thread and the snapshot back out; takeSnapshot fills
     * device before starting the thread and reads image after joining it.
     */
    private class ChimpSnapshotHelper implements Runnable {

        private IChimpDevice device;
        private IChimpImage image;

        public void run() {
            // May block for a long time; takeSnapshot stops waiting after maxScreenTimeout and
            // then abandons this helper.
            image = device.takeSnapshot();
        }

    }

}
