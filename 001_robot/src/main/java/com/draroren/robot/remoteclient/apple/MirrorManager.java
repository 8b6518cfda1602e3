package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.plugin.UnsupportedSystemException;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.nativeutils.NativeUtils;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Locates, starts and identifies third-party screen mirroring apps on Windows and Mac OS X; every
 * method is static.
 */
class MirrorManager {
    
    static final String[] EXECUTABLE_NAMES_WINDOWS = new String[] {
        "AirServer.exe",
        "x-mirage.exe",
        "Reflector.exe",
        "Reflector2.exe"
      };
    
    /**
     * Tried in this order by getMirrorExecutable unless a configured name order or a preferred app
     * moves entries forward; the first path that exists wins.
     */
    static final String[] EXECUTABLE_PATHS_WINDOWS = new String[] {
        "C:\\Program Files\\X-Mirage\\x-mirage.exe",
        "C:\\Program Files (x86)\\X-Mirage\\x-mirage.exe",
        "C:\\Program Files\\App Dynamic\\AirServer\\AirServer.exe",
        "C:\\Program Files (x86)\\App Dynamic\\AirServer\\AirServer.exe",
        "C:\\Program Files\\AirServer\\AirServer.exe",
        "C:\\Program Files (x86)\\AirServer\\AirServer.exe",
        "C:\\Program Files\\Reflector 2\\Reflector2.exe",
        "C:\\Program Files (x86)\\Reflector 2\\Reflector2.exe",
        "C:\\Program Files\\Reflector\\Reflector.exe",
        "C:\\Program Files (x86)\\Reflector\\Reflector.exe"
    };
    
    static final String[] EXECUTABLE_NAMES_MAC = new String[] {
        "Reflector 2",
        "Reflector",
        "X-Mirage",
        "AirServer"
    };
    
    /**
     * Mac entries are application bundles, which startMirror launches through "open" rather than
     * running directly.
     */
    static final String[] EXECUTABLE_PATHS_MAC = new String[] {
        "/Applications/Reflector 2.app",
        "/Applications/Reflector.app",
        "/Applications/X-Mirage.app",
        "/Applications/AirServer.app",        
    };
    
    static final String CFG_EXECUTABLES_WIN = "ios.local.appExecutablesWin.v4.1.1";
    static final String CFG_CUSTOM_MIRROR_APP = "ios.local.preferredMirrorApp";
    
    static final String CFG_EXECUTABLES_MAC = "ios.local.appExecutablesMac.v4.1.1";
    
    static final int MAC_OS_TITLE_BAR_HEIGHT = 22;
    static final int MAC_OS_REFLECTOR_2_VERTICAL_PADDING = 37;

    static final String APP_NAME_REFLECTOR = "Reflector";
    static final String APP_NAME_REFLECTOR_2 = "Reflector 2";
    static final String APP_NAME_XMIRAGE = "X-Mirage";
    static final String APP_NAME_AIRSERVER = "AirServer";
    
    /**
     * Returns an array of known executable names based on the host OS.
     * @return an array of known executable names based on the host OS.
     */
    static String[] getExecutableNames() {
        boolean mac = Utils.isMac();
        String name = mac?CFG_EXECUTABLES_MAC:CFG_EXECUTABLES_WIN;
        String list = UserConfiguration.getInstance().getString(name);
        if (list == null) {
            return mac?EXECUTABLE_NAMES_MAC:EXECUTABLE_NAMES_WINDOWS;
        } else {
            // A configured list is semicolon separated, e.g. "AirServer;Reflector" gives two
            // names; entries are not trimmed, so spaces around a semicolon stay part of the name.
            return list.split(";");
        }
    }
    
    /**
     * Returns the executable of a running mirror client or null if none is running.
     * @return the executable of a running mirror client or null if none is running.
     */
    static String verifyMirrorRunning() {
        Map<Object, String> pm = getMirrorProcesses();
        // With several mirror processes running, the one returned is whichever key the map
        // iterates first.
        return (pm == null || pm.isEmpty())?null:pm.get(pm.keySet().iterator().next());
    }
    
    /**
     * Returns the process ID of a process with the given executable name.
     * @param executable the executable, e.g. "D:\\Program Files\\X-Mirage\\x-mirage.exe" or "x-mirage.exe".
     * @return the process ID of a process with the given executable name or null.
     */
    static Number getMirrorProcessID(String executable) {
        Map<Object, String> pm = getMirrorProcesses();
        if (pm != null) {
            for (Object key:pm.keySet()) {
                // The match is exact and case sensitive, so a bare name does not match a full path
                // stored in the map.
                if (pm.get(key).equals(executable)) {
                    return (Number)key;
                }
            }
        }
        return null;
    }
            
    /**
     * Returns a map of currently running processes related to mirror clients. The key is a process
     * ID (as a Number, e.g. Long) and the entry value is the client executable, e.g.
     * "D:/Program Files/Reflector 2/Reflector2.exe"
     * @return a map of currently running processes related to mirror clients.
     */
    static Map<Object, String> getMirrorProcesses() {
        NativeUtils nu = NativeUtils.getInstance();
        String[] names = null;
        if (Utils.isWindows()) {
            names = EXECUTABLE_NAMES_WINDOWS;
        } else if (Utils.isMac()) {
            names = EXECUTABLE_NAMES_MAC;
        } else {
            throw new IllegalStateException("iOS Mirror is supported only on Windows and Mac OS X");
        }
        return nu.getProcessesForExecutableName(names);
    }   
    
    /**
     * Returns true if the given window must be ignored during the screen detection. This is a known
     * trial or a welcome window.
     * @param title the window title.
     * @param executable the executable owning the window.
     * @return true if the given window must be ignored during the screen detection.
     */
    static boolean skipWindow (String title, String executable) {
        // Without a title nothing is skipped, and the executable is not even looked at.
        if (title == null) return false;
        
        if (title.startsWith("Welcome to X-Mirage")
             || title.equals("X-Mirage")
             || title.contains("Trial")
             || title.contains("Preferences")
             || title.contains("Update")) {
            return true;
        }
        int i = executable.lastIndexOf(File.separatorChar);
        if (i >= 0) {
            // The kept part still starts with the separator; only the "2" test below cares, and
            // the separator never contains one.
            executable = executable.substring(i);
        }
        // Telling the two Reflector versions apart relies on a "2" anywhere in the file name, e.g.
        // "Reflector2.exe".
        if (executable.toLowerCase().contains(APP_NAME_REFLECTOR.toLowerCase()) &&
            executable.contains("2") && title.equals(APP_NAME_REFLECTOR)) {
            // A Reflector 2 window titled just "Reflector" is skipped.
            return true;
        }
        return false;
    }
    
    /**
     * Starts the given mirror application.
     * 
     * @param f the mirror application executable.
     * @throws IllegalStateException if the application is null or fails to start.
    */
    static void startMirror (final File f) {
        if (f == null) {
            throw new IllegalStateException("Failed to find Reflector or AirServer installation on the local environment. If "
                    + "you installed it to other than the default path please start it manually.");
        }
    
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
    
        List<String> l = new ArrayList<String>();
        if (Utils.isMac()) {
            // On Mac the .app bundle is opened through the "open" command instead of being
            // executed.
            l.add("open");
        }
        l.add(f.getAbsolutePath());
        com.draroren.robot.util.OSProcessThread p = null;
        try {
            p = new com.draroren.robot.util.OSProcessThread(l, out, err);
            p.setDaemon(true);
            p.start();
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to start "+f, ex);
        }
        // Gives the process a second to fail before its state is checked.
        Utils.sleep(1000);
        // Only on Windows does an exited process mean failure; on Mac "open" exits normally once
        // it has launched the app.
        if (Utils.isWindows() && !p.isAlive()) {
            String s = "Failed to start "+f;
            if (err.length() > 0) {
                s+=": ";
            }
            err.insert(0, s);
            throw new IllegalStateException(err.toString());
        }
    }    
    
    /**
     * Returns true if the given existing process should be re-started to support this driver package.
     * @param process the executable
     * @return true if the existing process should be restarted.
     */
    static boolean restart(String process) {
        String s = getAppName(process);
        return APP_NAME_REFLECTOR_2.equalsIgnoreCase(s);
    }
    
    /**
     * Returns the mirror application name (e.g. "Reflector") for the given mirror
     * application path (e.g. /Applications/Reflector 2.app). 
     * @param path the mirror application path.
     * @return the mirror application name (e.g. "Reflector") for the given mirror
     * application path.
     */
    static String getAppName (final String path) {
        String name = null;
        String s = path.toLowerCase();
        // Reflector 2 must be tested before plain Reflector, because every Reflector 2 path also
        // contains "reflector".
        if (s.contains("reflector 2") || s.contains("reflector2")) {
            name = APP_NAME_REFLECTOR_2;
        } else if (s.contains(APP_NAME_REFLECTOR.toLowerCase())) {
            name = APP_NAME_REFLECTOR;
        } else if (s.contains(APP_NAME_AIRSERVER.toLowerCase())) {
            name = APP_NAME_AIRSERVER;
        } else if (s.contains(APP_NAME_XMIRAGE.toLowerCase())) {
            name = APP_NAME_XMIRAGE;
        } else {
            // Last chance to determine the name form the executable name
            try {
                    // Falls back to the file name without its extension, e.g. "/opt/Foo.app" gives
                    // "Foo".
                    name = new File(path).getName ();
                    int i = name.lastIndexOf(".");
                    if (i >= 0) {
                        name = name.substring(0, i);
                    }
                    
            } catch (Exception e) {
            }
        }
        return name;
    }
    
    /**
     * Returns the screen mirror executable.
     * @param log if true then informative log messages are printed into the Java console.
     * @param preferredAppName The preferred app (e.g. 'Reflector' or 'Reflector 2' or 'X-Mirage') if installed.
     * @return the screen mirror executable.
     * @throws IllegalStateException if no suitable mirror executable can be found.
     */
    static File getMirrorExecutable(boolean log, String preferredAppName) {
        String[] names = null;
        if (Utils.isWindows()) {
           names = EXECUTABLE_PATHS_WINDOWS;
        } else if (Utils.isMac()) {
           names = EXECUTABLE_PATHS_MAC;
        } else {
            throw new UnsupportedSystemException("iOS Mirror is supported only on Windows and Mac OS X");
        }
        
        // Find the name priority configured by the user
        String cfgName = UserConfiguration.getInstance().getString(CFG_CUSTOM_MIRROR_APP);        
        // A configured app replaces the whole built-in list, so a configured path that is missing
        // fails even when a known app is installed.
        boolean custom = cfgName != null && !cfgName.trim().isEmpty();
        
        // Compute the preferred executables
        if (custom) {
            // Simply use the preferred name
            names = new String[] { cfgName };
            if (log) {
                System.out.println("iOS Mirror: Using configured mirror app: "+cfgName);
            }
        } else {
            // Use the default name order by putting the preferred name to the first position
            String[] order = MirrorManager.getExecutableNames();
            List<String> orderedPaths = new ArrayList<String>(names.length);
            for (String name:order) {
                name = name.toLowerCase();
                // Paths of the preferred app are added again for every name in the order, so
                // orderedPaths can hold duplicates; that is harmless because the first existing
                // file is returned.
                for (int index = 0 ; index < names.length; index++) {
                    String path = names[index];
                    if (path == null) {
                        continue;
                    }
                    if (preferredAppName != null && MirrorManager.getAppName(path).equalsIgnoreCase(preferredAppName)) {
                       orderedPaths.add(path);                            
                    } else {
                       int i = path.lastIndexOf(File.separatorChar);
                       if (i >= 0) {
                           // Only the last path element is matched against the name, so a folder
                           // name never causes a match.
                           path = path.substring(i+1);
                        }
                        if (path.toLowerCase().contains(name)) {
                            orderedPaths.add(names[index]);
                        }
                    }
                }
            }
            // Known paths matching no name in the order are still tried, after the ordered ones.
            for (String p:names) {
                if (p != null && !orderedPaths.contains(p)) {
                    orderedPaths.add(p);
                }
            }
            names = orderedPaths.toArray(new String[orderedPaths.size()]);
        }
        
        // Find out the installed executables
        for (String name:names) {
           File f = new File(name);
           if (f.exists()) {
               return f;
           }
        }

        String msg = custom?"The configured mirror app doesn't exist: "+cfgName:
                "No mirror app seems to be installed on this computer. If you installed it to other than default path "
                + "either configure it in the iOS Mirror preferences or start it manually.";
        if (log) {
            System.out.println("iOS Mirror: "+msg);
        }
        throw new IllegalStateException(msg);
    }
}
