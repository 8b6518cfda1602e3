package com.draroren.robot.remoteclient.nativeutils;

import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.plugin.UnsupportedSystemException;
import com.draroren.robot.util.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Map;

/**
 * A basic abstraction and adapter for the native window manager, e.g. for any
 * screen capture or remote display support and other similar tasks.
 *
 */
public abstract class NativeUtils {
    
    /**
     * Lazily created singleton. It stays null on unsupported systems and after a failed
     * initialization, so every later call retries.
     */
    private static NativeUtils instance;
    
    protected NativeUtils() {
    }
    
    /**
     * Returns the implemetation of NativeUtils for current OS.
     * @return the implementation of NativeUtils specific for this OS.
     */
    public static NativeUtils getInstance() {
        // There is no synchronization, so concurrent first calls may each create an instance.
        if (instance == null) {
            try {
                // The JNA library must not be accessed directly here so that
                // the UnsupportedSystemException can be thrown correctly
                initInstance();
            } catch (UnsupportedSystemException t) {
                throw t;
            } catch (Throwable t) {
                // A failure in an implementation's static initializer arrives wrapped in
                // ExceptionInInitializerError. Its UnsupportedSystemException is unwrapped and
                // rethrown.
                if (t instanceof ExceptionInInitializerError) {
                     Throwable et = ((ExceptionInInitializerError)t).getException();
                     if (et instanceof UnsupportedSystemException) {
                          throw (UnsupportedSystemException)et;
                     }
                }
                boolean libsFound = false;
                // The JNA library was probably missing or unreachable
                String path = Utils.getInstallPath();
                // The exact JNA 3.5.1 jars are preferred. Otherwise any jna-* and platform-* jars
                // in the installation directory are used, and the last one listed wins.
                File lib1 = new File(path,"jna-3.5.1.jar");
                File lib2 = new File(path,"platform-3.5.1.jar");
                if (lib1.exists() && lib2.exists()) {
                    try {
                        PluginManager.addURL(lib1.toURI().toURL());
                        PluginManager.addURL(lib2.toURI().toURL());
                        libsFound = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Look for JNA libraries of any version in the directory
                    File[] jars = new File(path).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                             return name.endsWith(".jar") && new File(dir, name).isFile();
                        }
                    });
                    lib1 = null;
                    lib2 = null;
                    // listFiles returns null if the path is not a readable directory; no jar is
                    // found then.
                    for (File f : jars == null ? new File[0] : jars) {
                         if (f.getName().startsWith("jna-")) {
                             lib1 = f;
                         } else if (f.getName().startsWith("platform-")) {
                             lib2 = f;
                         }
                    }
                    if (lib1 != null && lib2 != null) {
                         try {
                             PluginManager.addURL(lib1.toURI().toURL());
                             PluginManager.addURL(lib2.toURI().toURL());
                             libsFound = true;
                         } catch (Exception ex) {
                             ex.printStackTrace();
                         }
                    }
                }
                try {
                    // Second attempt after the jars have been added to the plugin class loader.
                    initInstance();
                } catch (UnsupportedSystemException tt) {
                    tt.printStackTrace();
                    throw tt;
                } catch (Throwable tt) {
                    tt.printStackTrace();
                    if (tt instanceof ExceptionInInitializerError) {
                         Throwable et = ((ExceptionInInitializerError)tt).getException();
                         if (et instanceof UnsupportedSystemException) {
                             throw (UnsupportedSystemException)et;
                         }
                    }
                    // The message distinguishes missing JNA jars from any other initialization
                    // failure.
                    if (!libsFound && !isJNAAvailable()) {
                         throw new IllegalStateException("The JNA jar files of jna-<version>.jar and platform-<version>.jar "
                                 + "are neither in the class path nor in the Robot installation directory!", tt);
                    } else {
                         throw new IllegalStateException("Unexpected error occurred. Please send the log file "
                                 + "from Help->Log Viewer to the T-Plan support.", tt);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Returns true if the current operating system is supported for any remote display
     * operation.
     * @return true if the current operating system is Windows or Mac OS, false otherwise.
     */
    public static boolean isSupportedOS() {
        String os = System.getProperty("os.name");
        // Matching is by substring of os.name, so for example "Mac OS X" counts as supported.
        return os.contains("Windows") || os.contains("Mac OS");
    }
    
    private static void initInstance() throws Throwable {
        String os = System.getProperty("os.name");
        // Implementations are loaded by name so that JNA gets resolved only when needed
        if (os.contains("Windows")) {
            // The class is loaded reflectively so that JNA is resolved only after this point. On
            // other systems instance stays null and getInstance returns null.
            Class cl = Class.forName("com.draroren.robot.remoteclient.nativeutils.Win32NativeUtils");
            instance = (NativeUtils)cl.newInstance();
        } else if (os.contains("Mac OS")) {
            Class cl = Class.forName("com.draroren.robot.remoteclient.nativeutils.MacOSNativeUtils");
            instance = (NativeUtils)cl.newInstance();
        }
    }
    
    private static boolean isJNAAvailable() {
        try {
            Class.forName("com.sun.jna.Native");
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns a list of {@link NativeWindow} instances currently available/visible
     * in the current system. Hidden desktops might get listed too depending on the
     * implementation.
     * @return the list of {@link NativeWindow} instances related to the open windows
     */
    public abstract List<NativeWindow> getWindows();
    
    /**
     * Returns a first {@link NativeWindow} instance related to the current window
     * with a title matching the given expression.
     * <p>
     * For an example see {@link Win32NativeUtils#getWindowByTitle(String)}.
     * @param regexp the regexp for the window title
     * @return the {@link NativeWindow} instance or null if no window with
     * a title matching the given expression is present
     */
    public abstract NativeWindow getWindowByTitle(String regexp);

    /**
     * Returns a first {@link NativeWindow} instance related to the current window
     * with a title matching the given expression.
     * <p>
     * For an example see {@link Win32NativeUtils#getWindowByTitle(String)}.
     * @param title the string related to the window title
     * @param regexp true if the title represents a regular expression, false otherwise
     * @return the {@link NativeWindow} instance or null if no window with
     * a title matching the given expression is present
     */
    public abstract NativeWindow getWindowByTitle(String title, boolean regexp);
    
    /**
     * Returns lists of {@link NativeWindow} instances related to the given executable names.
     * See the documentation of a specific {@code NativeUtils} implementation for
     * details on what the "name" represents.
     * @param names the strings representing names of the executables/processes/bundles
     * @return the windows grouped by the executable name
     */
    public abstract Map<String,List<NativeWindow>> getWindowByExecutableName(String[] names);

    /**
     * Returns the processes related to the executable names in the list.
     * @param names the list of process/bundle/executable names as described in
     * {@link #getWindowByExecutableName(java.lang.String[]) }.
     * @return the map with keys being the process IDs and values being the executable names.
     * The semnatics of the process ID object depends on the implementation of {@code NativeUtils}
     * and has a different type underlying. E.g. on Windows the {@code int} is returned
     * while on OS X process names are returned and the ID will be an {@code int}
     * incremented at every record.
     */
    public abstract Map<Object,String> getProcessesForExecutableName(String[] names);

    /**
     * Returns the current content of the clipboard as a string, if any.
     * @return the string in the system clipboard, it is safe to cast the value to
     * String
     * @throws Exception
     */
    public Object getClipboardContents() throws Exception {
        // Throws if the clipboard is empty or holds no text.
        return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);
    }

    /**
     * Sets the given string as the current content of the system clipboard.
     * @param s the content to be added to the clipboard
     * @return true if the operation was successful, false otherwise
     */
    public boolean setClipboardContents(String s) {
        try {
            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A null string is stored as an empty string.
            clip.setContents(new StringSelection(s == null ? "" : s), null);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Calls any core API related to the {@link NativeUtils} implementation. If
     * any exception is thrown, the test fails. This method can be used as a test
     * of the environment before the remote display is used.
     * @throws java.lang.RuntimeException
     */
    public void testWindowAPI() throws RuntimeException {
        // NOP
    }
    
    /**
     * Returns the {@code NativeWindow} instance representing current top-level visible
     * window on the screen.
     * @return the {@code NativeWindow} instance or null if no window is visible.
     */
    public abstract NativeWindow getTopWindow();

    /**
     * Returns the {@code NativeWindow} instance representing this T-Plan Robot Enterprise
     * application.
     * @return the {@code NativeWindow} instance or null if the Robot window is not related
     * to any visible top-level window.
     */
    public abstract NativeWindow getRobotWindow();


    /**
     * Tries to kill the process with given Native window or Process ID if
     * supported by current {@code NativeUtils} implementation.
     * @param pidOrWindow the {@code NativeWindow} or process ID object.
     * @return true if the process has been killed successfully, false otherwise.
     */
    public boolean killProcess(Object pidOrWindow) {
        // Default: killing processes is not supported.
        return false;
    }
}
