/*
 * Bridges the robot to macOS through JNA and a native librobot.dylib library. The static block
 * looks for the library in a folder or file given by a system property, then a copy extracted from
 * the jar into the temp folder, then the install folder. It then checks accessibility
 * authorization and stores any failure in initThrowable instead of throwing it. The constructor
 * rethrows load failures, while a missing accessibility permission is only reported later by
 * testWindowAPI. Window lookups list AppKit window numbers, ask MacLayer for each title or process
 * path, and wrap matches in MacOSNativeWindow, whose calls all go back to MacLayer by that number.
 * User configuration changes keep the verbose flag and video quality of the native layer in step.
 */
package com.draroren.robot.remoteclient.nativeutils;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.plugin.UnsupportedSystemException;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.Rectangle;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.ChangeEvent;

/**
 * The instance registers itself as a configuration listener in its constructor, so it keeps
 * receiving changes for as long as the configuration holds it.
 */
class MacOSNativeUtils extends NativeUtils implements ConfigurationChangeListener, MacUtils {

    private static final String LIB_NAME = "robot";
    /**
     * Null when loading and authorization both succeeded, an IllegalStateException when only
     * accessibility is missing, and an UnsupportedSystemException for any other failure.
     */
    private static final RuntimeException initThrowable;
    /**
     * Static, so the window found by getRobotWindow is shared by every instance once it has been
     * looked up.
     */
    static NativeWindow robotWindow;
    /**
     * Mirrors the ios.local.debug setting; configurationChanged sets it and also passes it to the
     * native verbose flag.
     */
    private boolean debug = false;

    private static final String SYSTEM_PROPERTY_LIB_PATH = "robot.macNativeLayerDir";
    private static final String HINT =
     "\nMake sure that the librobot.dylib library is in the same folder as the robot.jar file (currently " + Utils.getInstallPath() + "). " +
     "Alternatively pass the library folder to the Java process through -D" + SYSTEM_PROPERTY_LIB_PATH + "=<path>";
    
    private static final String VERSION_ERR =
            "{0}: The {1} library is an old version which doesn''t support clipboard operations. Please upgrade it.";

    /**
     * The readable library file the static block settled on, or null if the lookup failed; it is
     * used only in log and error messages.
     */
    private static final File libFile;

    static {
        RuntimeException th = null;
        File lf = null;
        try {
            String fName = "librobot.dylib";
            File f = null;
            // The property may name either the folder holding librobot.dylib or the library file
            // itself; a folder gets the file name appended.
            String path = System.getProperty(SYSTEM_PROPERTY_LIB_PATH);
            if (path != null) {
                f = new File(path);
                if (f.isDirectory()) {
                    f = new File(path, fName);
                }
            }
            // Extraction is tried only when the property is unset or points to an unreadable file.
            // A null result from FileUtils.extract or any throwable counts as failure.
            if (f == null || !f.canRead()) {
                 // Extract the library from the jar file
                 String tmpDir = System.getProperty("java.io.tmpdir");
                 File jar = FileUtils.getJarFile();
                 if (jar != null) {
                      f = new File(tmpDir, fName);
                      try {
                          if (FileUtils.extract(jar, fName, true, f) == null) {
                              f = null;
                          }
                      } catch (Throwable t) {
                          f = null;
                          System.out.println("WARNING: The " + fName + " file was nout found in " + jar.getName());
                      }
                 }
            }
            // The install folder is the last candidate; if this file is unreadable too, the
            // UnsupportedSystemException below is raised.
            if (f == null || !f.canRead()) {
                f = new File(Utils.getInstallPath(), fName);
            }
            if (!f.canRead()) {
                throw new UnsupportedSystemException("The librobot.dylib library was not found!" + HINT);
            }
            lf = f;
            // Registering the search path has to come before the next line, because first touching
            // MacLayer.INSTANCE runs its initializer, which loads the library by LIB_NAME.
            NativeLibrary.addSearchPath(LIB_NAME, f.getParent());
            int authCode = MacLayer.INSTANCE.getAuthStatus();
            // A zero status is kept as an IllegalStateException so the class can still be
            // constructed and the problem surfaces only through testWindowAPI.
            if (authCode == 0) {
                throw new IllegalStateException("Accessibility is not enabled! "
                        + "See the documentation for instructions.");
            }
        } catch (UnsupportedSystemException t) {
            th = t;
        } catch (IllegalStateException t) {
            th = t;
        } catch (Throwable t) {
            // Anything else, such as a link error while loading the library, is wrapped with the
            // class and message of the cause plus the location hint.
            th = new UnsupportedSystemException("Failed to load librobot.dylib: " + t.getClass().getName() + ": " + t.getMessage() + HINT);
        }
        initThrowable = th;
        libFile = lf;
    }

    /**
     * Load failures are rethrown here, so NativeUtils.initInstance fails for them. The
     * accessibility case passes and the instance is still created.
     */
    MacOSNativeUtils() throws Throwable {
        if (initThrowable != null && !(initThrowable instanceof IllegalStateException)) {
            throw initThrowable;
        }
        // A null event makes configurationChanged apply every setting it handles, which loads the
        // initial debug flag and video quality before the listener is registered.
        configurationChanged(null);
        UserConfiguration.getInstance().addConfigurationListener(this);
        MacLayer.INSTANCE.enableIOSDevices(true);
        if (debug) {
             System.out.println("Mac OS X: Using the " + libFile + " library version " + getVersion());
        }
    }

    // NativeWindow API ********************************************************

    @Override
    public void testWindowAPI() throws RuntimeException {
        // A missing accessibility permission is reported only here
        if (initThrowable != null && initThrowable instanceof IllegalStateException) {
            throw initThrowable;
        }
    }

    @Override
    public java.util.List<NativeWindow> getWindows() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The single-argument form always treats the title as a regular expression.
     */
    @Override
    public NativeWindow getWindowByTitle(String regexp) {
        return getWindowByTitle(regexp, true);
    }

    /**
     * The window count is written into a 32-byte buffer and read as an int at offset 0, then an
     * array of that size is filled with window numbers. The first window whose title matches is
     * returned. Any throwable is printed and turns into a null result.
     */
    @Override
    public NativeWindow getWindowByTitle(String title, boolean regexp) {
        try {
            AppKit kit = AppKit.instance;
            Pointer p = new Memory(32);
            kit.NSCountWindows(p);
            int cnt = p.getInt(0);
            long[] list = new long[cnt];
            kit.NSWindowList(cnt, list);

            Pattern pat = null;
            if (regexp) {
                 // matches() requires the whole title to match: "Editor.*" accepts "Editor -
                 // a.txt", but "Editor" alone does not.
                 pat = Pattern.compile(title);
            }
            if (debug) {
                System.out.println("Looking for window with a title matching '" + title + "'");
            }
            for (long id : list) {
                String s = MacLayer.INSTANCE.getWindowTitle(id);
                if (debug) {
                   System.out.println(" Window #" + id + ": " + s);
                }
                // Windows with a null title are skipped in both regex and exact-match modes.
                if (s != null) {
                    if (pat != null) {
                        if (pat.matcher(s).matches()) {
                            if (debug) {
                                System.out.println("   Window #" + id + " matches!");
                            }
                            return new MacOSNativeWindow(id);
                        }
                    } else if (title.equals(s)) {
                        if (debug) {
                            System.out.println("   Window #" + id + " matches!");
                        }
                        return new MacOSNativeWindow(id);
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        // Each block runs for a null event or for its own property, so an unrelated property
        // change touches nothing.
        if (evt == null || "ios.local.debug".equals(evt.getPropertyName())) {
             Boolean b = UserConfiguration.getInstance().getBoolean("ios.local.debug");
             debug = b != null && b.booleanValue();
             MacLayer.INSTANCE.setVerbose(debug);
        }
        if (evt == null || CFG_VIDEO_QUALITY.equals(evt.getPropertyName())) {
             Integer q = UserConfiguration.getInstance().getInteger(CFG_VIDEO_QUALITY);
             // An unset quality falls back to VIDEO_QUALITY_LOW (0) before it is passed to the
             // native layer.
             q = (q == null ? VIDEO_QUALITY_LOW : q);
             setVideoQuality(q);
        }
    }

    /**
     * Groups windows by the first requested name that their process path ends with. For example, a
     * path ending in "/MacOS/Safari" matches the name "Safari". Names with no windows get no key,
     * and no match at all gives an empty map, not null.
     */
    @Override
    public Map<String, List<NativeWindow>> getWindowByExecutableName(String[] names) {
        Map<String,List<NativeWindow>> m = new HashMap<String,List<NativeWindow>>();
        AppKit kit = AppKit.instance;
        Pointer p = new Memory(32);
        kit.NSCountWindows(p);
        int cnt = p.getInt(0);
        long[] list = new long[cnt];
        kit.NSWindowList(cnt, list);
        if (debug) {
             System.out.println("Looking for window with a process path matching '" + Arrays.toString(names) + "'");
        }
        for (long id : list) {
             String s;
             try {
                 s = MacLayer.INSTANCE.getProcessPath((int)id);
             } catch (UnsatisfiedLinkError le) {
                 System.out.println("WARNING: Your system is using an old version of the librobot.dylib library.");
                 throw new UnsupportedOperationException();
             }
             if (s != null) {
                 if (debug) {
                      System.out.println("Checking window #" + id + " of process path " + s);
                 }
                 for (String name : names) {
                      if (s.endsWith(name)) {
                          List<NativeWindow> l = m.get(name);
                          if (l == null) {
                              l = new ArrayList<NativeWindow>();
                              m.put(name, l);
                          }
                          NativeWindow w = new MacOSNativeWindow(id);
                          l.add(w);
                          if (debug) {
                              System.out.println(" -> Window matches '" + name + "'\n" +
                                "    title='" + w.getTitle() + "'\n" +
                                "    rect=" + w.getRect());
                          }
                          // Stops at the first matching name, so a window is never listed under
                          // two names.
                          break;
                      }
                 }
             }
        }
        return m;
    }

    /**
     * Keys are Integers numbered from 0 in the HashMap's key order. With "A" and "B" matched, the
     * result is {0, 1} mapped to those two names in an unspecified order. Null is returned when
     * nothing matched.
     */
    @Override
    public Map<Object, String> getProcessesForExecutableName(String[] names) {
        Map<String, List<NativeWindow>> m = getWindowByExecutableName(names);
        if (m != null && !m.isEmpty()) {
            Map<Object,String> m2 = new HashMap<Object, String>();
            int cnt = 0;
            for (String key : m.keySet()) {
                 m2.put(cnt++, key);
            }
            return m2;
        }
        return null;
    }

    @Override
    public Map<String, Map<String, String>> getMediaDeviceNames() {
        IntByReference count = new IntByReference();
        LinkedHashMap<String, Map<String, String>> devices =
                new LinkedHashMap<String, Map<String, String>>();
        // The native call fills count. toArray then reads that many consecutive structures,
        // starting from the returned one.
        MediaDevice d = MacLayer.INSTANCE.getMediaDevices(count);
        if (count.getValue() > 0) {
            MediaDevice[] devs = (MediaDevice[])d.toArray(count.getValue());
            if (debug) {
                System.out.println("Available video devices:");
            }
            for (MediaDevice dev : devs) {
                Map<String, String> props = new HashMap<String, String>();
                if (dev.name != null) {
                    props.put("name", dev.name);
                }
                if (dev.localizedDisplayName != null) {
                    props.put("localizedDisplayName", dev.localizedDisplayName);
                }
                if (dev.uniqueID != null) {
                    props.put("uniqueID", dev.uniqueID);
                }
                if (dev.modelUniqueID != null) {
                    props.put("modelUniqueID", dev.modelUniqueID);
                }
                // The three flags are stored as decimal strings because every value in the
                // property map is a String.
                props.put("isOpen", Integer.toString(dev.isOpen));
                props.put("isInUseByAnotherApplication", Integer.toString(dev.isInUseByAnotherApplication));
                props.put("isConnected", Integer.toString(dev.isConnected));

                // The LinkedHashMap keeps native order. A repeated device name overwrites the
                // earlier properties but keeps that entry's position.
                devices.put(dev.name, props);
                if (debug) {
                     System.out.println(" * name=\"" + dev.name + "\", properties=" + props);
                }
            }
            return devices;
        }
        // Null, not an empty map, signals that the native layer reported no devices.
        return null;
    }

    @Override
    public long startQTSession(Callback consumer, String deviceName) {
        // Copying is switched off before every session, so each session starts with this setting.
        MacLayer.INSTANCE.setCopyData(false);
        return MacLayer.INSTANCE.createSession(consumer, deviceName);
    }

    @Override
    public void killQTSession(long id) {
        MacLayer.INSTANCE.killSession(id);
    }

    @Override
    public String getVersion() {
        // A library without version() throws here, and the fixed string below is returned instead.
        try {
            return MacLayer.INSTANCE.version();
        } catch (Throwable t) {
            // Fallback for libraries without the version() function
            return "4.0-20140924.1";
        }
    }
    
    @Override
    public void freeData(Pointer data) {
       MacLayer.INSTANCE.freeData(data);
    }
    
    @Override
    public void setVerbose(boolean verbose) {
        MacLayer.INSTANCE.setVerbose(verbose);
    }
    
    @Override
    public void enableIOSDevices(boolean enable) {
        MacLayer.INSTANCE.enableIOSDevices(enable);
    }

    @Override
    public void setVideoQuality(int quality) {
        // Failures are ignored, so a library without setQuality leaves quality unchanged rather
        // than stopping configuration handling.
        try {
             MacLayer.INSTANCE.setQuality(quality);
        } catch (Throwable t) {
        }
    }

    @Override
    public void setFrameRate(int min, int max) {
        try {
             MacLayer.INSTANCE.setFrameRate(min, max);
        } catch (Throwable t) {
        }
    }

    // Nested classes **********************************************************

    public interface MacLayer extends Library {

        /**
         * Loaded on first access to this interface, which the static block triggers only after the
         * search path is set.
         */
        MacLayer INSTANCE = (MacLayer) Native.loadLibrary(LIB_NAME, MacLayer.class);

        String getWindowTitle(long id);

        void getRect(long id, RECT r);

        void getClientRect(long id, RECT r);

        void move(long id, int x, int y);
        
        int getAuthStatus();

        void toFrontAndRestore(long id);

        void toFront(long id);
        
        void closeWindow(long id);

        String getProcessPath(int pid);

        String getClipboard();

        boolean setClipboard(String s);
        
        boolean setWindowSize(long id, int w, int h);

        long createSession(Callback listener, String deviceID);

        void killSession(long id);

        void freeData(Pointer data);

        String version();

        MediaDevice getMediaDevices(IntByReference count);

        void freeMediaDevices(MediaDevice dev, int count);

        void setVerbose(boolean verbose);

        void setCopyData(boolean copy);

        void enableIOSDevices(boolean enable);

        void setQuality(int quality);
        
        void setFrameRate(int min, int max);
    }

    /**
     * Holds only the window number; title, bounds and actions are all fetched from the native
     * layer on each call, with nothing cached.
     */
    private static class MacOSNativeWindow extends AbstractNativeWindow {

        long id;

        MacOSNativeWindow(long id) {
             this.id = id;
        }

        @Override
        public Object getId() {
             return id;
        }

        @Override
        public String getTitle() {
             return MacLayer.INSTANCE.getWindowTitle(id);
        }

        @Override
        public Rectangle getRect(Rectangle outClientRect) {
             // The client area is written into the caller's rectangle before the frame rectangle
             // is returned.
             if (outClientRect != null) {
                  Rectangle r = getClientRect();
                  outClientRect.setBounds(r);
             }
             return getRect();
        }

        /**
         * An empty frame is queried once more after 100 ms. If it is still empty, listeners
         * receive a ChangeEvent and the empty rectangle is returned, which NativeWindow defines as
         * not visible anymore.
         */
        @Override
        public Rectangle getRect() {
             RECT r = new RECT();
             MacLayer.INSTANCE.getRect(id, r);
             Rectangle r2 = r.toRectangle();

             // An empty rectangle may be transient; retry once and notify
             // the listeners if it stays empty
             if (r2.isEmpty()) {
                  try {
                       Thread.sleep(100);
                  } catch (InterruptedException e) {
                  }
                  MacLayer.INSTANCE.getRect(id, r);
                  r2 = r.toRectangle();
                  if (r2.isEmpty()) {
                     getSupport().fireEvent(this, new ChangeEvent(this), null);
                  }
             }
             return r2;
        }

        /**
         * Same retry-and-notify rule as getRect, applied to the client area.
         */
        @Override
        public Rectangle getClientRect() {
             RECT r = new RECT();
             MacLayer.INSTANCE.getClientRect(id, r);
             Rectangle r2 = r.toRectangle();
             // An empty rectangle may be transient; retry once and notify
             // the listeners if it stays empty
             if (r2.isEmpty()) {
                  try {
                       Thread.sleep(100);
                  } catch (InterruptedException e) {
                  }
                  MacLayer.INSTANCE.getClientRect(id, r);
                  r2 = r.toRectangle();
                  if (r2.isEmpty()) {
                     getSupport().fireEvent(this, new ChangeEvent(this), null);
                  }
             }
             return r2;
        }

        @Override
        public boolean move(int x, int y) {
             MacLayer.INSTANCE.move(id, x, y);
             return true;
        }

        /**
         * Width and height are ignored, which the NativeWindow contract allows on some platforms.
         */
        @Override
        public boolean move(int x, int y, int w, int h) {
            return move(x, y);
        }

        @Override
        public boolean bringToBack(Object handle) {
            MacLayer.INSTANCE.toFront(id);
            return true;
        }

        @Override
        public boolean bringToFront() {
            MacLayer.INSTANCE.toFront(id);
            return true;
        }

        @Override
        public boolean isVisible() {
            // Visibility is not queried natively; callers get true for any window.
            return true;
        }

        @Override
        public void lock(Object owner) {
            // The window is brought forward and restored before the base class records the lock
            // owner.
            MacLayer.INSTANCE.toFrontAndRestore(id);
            super.lock(owner);
        }

        @Override
        public void release(Object owner) {
            super.release(owner);
        }

        @Override
        public Object getProcessID() {
             throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void setTopMost() {
             MacLayer.INSTANCE.toFrontAndRestore(id);
        }

        @Override
        public void close() {
             MacLayer.INSTANCE.closeWindow(id);
        }

        @Override
        public void setSize(Integer w, Integer h) {
             MacLayer.INSTANCE.setWindowSize(id, w, h);
        }
    }

    /**
     * NSCountWindows writes the window count through the pointer, and NSWindowList fills the array
     * with up to count window numbers.
     */
    public interface AppKit extends Library {

        AppKit instance = (AppKit) Native.loadLibrary("AppKit", MacOSNativeUtils.AppKit.class);

        void NSCountWindows(Pointer count);

        void NSWindowList(long count, long[] list);
    }

    /**
     * Frame or client bounds written by the native getRect and getClientRect calls.
     */
    public static class RECT extends Structure {

        public int x;
        public int y;
        public int w;
        public int h;

        public int getWidth() {
            return w;
        }

        public int getHeight() {
            return h;
        }

        public Rectangle toRectangle() {
            return new Rectangle(x, y, getWidth(), getHeight());
        }

        @Override
        protected List getFieldOrder() {
             List l = new ArrayList(4);
             l.add("x");
             l.add("y");
             l.add("w");
             l.add("h");
             return l;
        }
    }
    
    /**
     * One entry of the native device array returned by getMediaDevices. String fields are read as
     * C strings.
     */
    public static class MediaDevice extends Structure {
        public String name;
        public String uniqueID;
        public String modelUniqueID;
        public String localizedDisplayName;
        public int isOpen;
        public int isInUseByAnotherApplication;
        public int isConnected;
        
        @Override
        protected List getFieldOrder() {
            List l = new ArrayList(3);
             l.add("name");
             l.add("uniqueID");
             l.add("modelUniqueID");
             l.add("localizedDisplayName");
             l.add("isOpen");
             l.add("isInUseByAnotherApplication");
             l.add("isConnected");
             return l;
        }
    }

    /**
     * The static flag limits the upgrade message to one print per JVM, however many clipboard
     * calls fail.
     */
    private void showVersionError() {
        if (!versionErrShown) {
             versionErrShown = true;
             System.out.println(MessageFormat.format(VERSION_ERR, new Object[]{
                 "Clipboard operation failed",
                 libFile}));
        }
    }

    @Override
    public NativeWindow getTopWindow() {
        return null;
    }

    @Override
    public NativeWindow getRobotWindow() {
        if (robotWindow == null) {
             MainFrame mf = MainFrame.getInstance();
             if (mf != null) {
                robotWindow = getWindowByTitle("T-Plan Robot Enterprise.*");
                return robotWindow;
             }
        }
        return robotWindow;
    }

    /**
     * Shared by all instances through showVersionError.
     */
    private static boolean versionErrShown = false;

    @Override
    public Object getClipboardContents() throws Exception {
        try {
             // The native string is returned directly, including null; only a throwable leads to
             // the AWT clipboard path in the base class.
             return MacLayer.INSTANCE.getClipboard();
        } catch (UnsatisfiedLinkError t) {
             showVersionError();
        } catch (Throwable e) {
        }
        return super.getClipboardContents();
    }

    @Override
    public boolean setClipboardContents(String s) {
        try {
             // After a failed native call the string is placed on the AWT clipboard, and false is
             // returned whatever that attempt gives.
             return MacLayer.INSTANCE.setClipboard(s);
        } catch (UnsatisfiedLinkError t) {
             showVersionError();
        } catch (Throwable e) {
        }
        super.setClipboardContents(s);
        return false;
    }

}
