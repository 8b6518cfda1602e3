package com.draroren.robot.update;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is a shared resource for software update and upgrade functionality
 * and provides access to the release descriptor. The release descriptor contains
 * links to the available updates & upgrades, and associates them with names
 * and version strings.
 * 
 */
public class UpdateManager implements Comparator<String>{

    /** This instance holds the currently planned software updates. */
    private static UpdateHook hook;
    /** Singleton instance of this manager. */
    private static UpdateManager instance;
    /** The server URL with the release descriptor. */
    private final static String DESCRIPTOR;
    /** The file name of the file with CRC32 values. */
    public final static String CRC32_FILE = "crc32.properties";
    /** The progress value between 0 and 1. */
    private float progress=0;
    /** The flag signalising that user cancelled the download. */
    private boolean stop=false;
    /** The OS identificator. */
    final String OS = System.getProperty("os.name").toLowerCase();
    /** Number of millis to wait before parsing the release descriptor once again if it fails. */
    public final static long SAX_REPARSE_TIME = 30;
    /** Number of parsing attempts. */
    public final static long SAX_REPARSE_ATTEMPTS = 3;
    
    static {
        // Get the URL to release descriptor as a system property
        String URL = System.getProperty("robot.descriptor");
        // Precedence is the robot.descriptor system property, then the releaseDescriptor
        // application property, then the built-in default.
        if (URL != null) {
            DESCRIPTOR=URL;
        }
        else {
            // Fallback URL
            URL = ApplicationSupport.getProperty("releaseDescriptor");
            if (URL!=null) {
                DESCRIPTOR=URL;
            }
            else {
                // Fallback fallback URL
                DESCRIPTOR = "http://updates.example/releases/robot/descriptor.xml";
            }
        }
    }
    
    /** Flag of extended update and upgrade support. */
    private boolean supported=false;
    
    /** The product name used in the release descriptor. */
    public final static String PRODUCT_NAME = "robot";
    
    /** The release file name prefix. */
    private static final String PRODUCT_RELEASE_PREFIX = "tplan_robot_enterprise";
    
    /**
     * Returns <code>true</code> if update is enabled, i.e. a release descriptor URL is set.
     * 
     * @return true or false.
     */
    public static boolean isUpdateEnabled() {
        // Because a default always exists, this is false only when one of the properties is set to
        // a blank string.
        return DESCRIPTOR!=null&&!DESCRIPTOR.trim().isEmpty();
    }
    
    public static UpdateManager getInstance() {
        if (instance==null) {
            instance=new UpdateManager();
        }
        return instance;
    }
    
    private UpdateManager() {}
    
    /**
     * Return the active update hook for this manager. If the hook does not exist,
     * it is created and registered as a shutdown hook.
     * 
     * @return UpdateHook The active update hook.
     */
    private static synchronized UpdateHook getHook() {
        // The first use registers the hook with the JVM, so planned tasks run when the JVM shuts
        // down.
        if (hook==null) {
            hook=new UpdateHook();
            Runtime.getRuntime().addShutdownHook(hook);
        }
        return hook;
    }
    
    /**
     * Returns <code>true</code> if this software component has update and upgrade
     * support enabled.
     * 
     * @return isSupportEnabled()
     */
    public final boolean isSupportEnabled() {
        return supported;
    }
    
    /**
     * Remove all planned updates and forget them.
     */
    public synchronized void discardPlannedUpdates() {
        if (hook!=null) {
            // The hook is unregistered before it is dropped, so its tasks no longer run at
            // shutdown. A stored update message is also removed and saved at once.
            Runtime.getRuntime().removeShutdownHook(hook);
            hook=null;
            
            // Remove the pending update message
            if (UserConfiguration.getInstance().getString("updateMsg")!=null) {
                UserConfiguration.getInstance().remove("updateMsg");
                // Save immediately
                UserConfiguration.saveConfiguration();
            }
        }
    }
    
    /**
     * Return all planned updates. If there are no planned updates, return null.
     * The method does not return internal planned updates collection but
     * instead a copy.
     * 
     * @return null or a {@code List<AbstractUpdateAction>} with planned updates.
     */
    public synchronized List<AbstractUpdateAction> getPlannedUpdates() {
        if (hook!=null) {
            // This is a copy, so callers cannot change the planned task list through it.
            return new ArrayList<AbstractUpdateAction>(hook.tasks);
        }
        return null;
    }
    
    /**
     * Return internal update hook thread. Do not
     * cache this instance, if new updates are planned and the old update hook
     * thread is removed, they would not be executed.
     * 
     * @return The update hook thread or <code>null</code>.
     */
    public synchronized Thread getPlannedUpdateHook() {
        return hook;
    }
    
    /**
     * Return the online release descriptor wrapped in a W3C Document. The data
     * are read through the application support library.
     * 
     * @param descriptor The release descriptor URL or <code>null</code> and the default
     * URL is used.
     * @param progress The array the first value of which receives download progress value between 0 and 1.
     * @return A Document wrapping the release descriptor.
     * @throws java.io.IOException If a network I/O error occurs.
     * @throws javax.xml.parsers.ParserConfigurationException If a parser cannot be obtained.
     * @throws org.xml.sax.SAXException If the XML stream does not represent valid XML document.
     */
    public Document getReleaseDescriptor(URL descriptor, float[] progress) throws IOException, ParserConfigurationException, SAXException {
        // null selects the URL fixed in the static block.
        if (descriptor==null) {
            descriptor = new URL(DESCRIPTOR);
        }
        InputStream in = getURLConnection(descriptor, null, progress, true);
        Document doc=null;
        try {
            // Parse. Retry a few times if parsing fails.
            int attempt=0;
            // The descriptor is parsed up to SAX_REPARSE_ATTEMPTS (3) times, with SAX_REPARSE_TIME
            // (30 ms) between attempts, and the last SAXException is rethrown. Each attempt calls
            // readData on the same stream.
            do {
                attempt++;

                // Read all data rather than using the InputStream as a source
                // for SAX parser.
                String data = readData(in);

                try {
                    doc = Utils.toDocument(data, true);
                }
                catch (SAXException e) {
                    if (attempt>=UpdateManager.SAX_REPARSE_ATTEMPTS) {
                        throw e;
                    }
                    else {
                        Utils.sleep(UpdateManager.SAX_REPARSE_TIME);
                    }
                }
            }
            while (doc==null&&attempt<UpdateManager.SAX_REPARSE_ATTEMPTS);
        }
        finally {
            // The stream is closed even when parsing throws, and a failure to close is only
            // printed.
            if (in!=null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                in=null;
            }
        }
        return doc;
    }
    
    
    /**
     * Returns the InputStream from the input URL using a Java proxy settings or
     * continue using a direct connection if none is found.
     * 
     * @param url The URL.
     * @param out Output parameter for passing created URLConnection.
     * @return In input stream from the connection.
     * @throws IOException If the connection fails.
     */
    static InputStream getURLConnection(URL url, URLConnection[] out) throws IOException {
        return getURLConnection(url, out, null, false);
    }
    
    /**
     * Returns the InputStream from the input URL using a Java proxy settings or
     * continue using a direct connection if none is found.
     * 
     * @param url The URL.
     * @param out Output parameter for passing created URLConnection.
     * @param progress The array the first value of which receives download progress value between 0 and 1.
     * @param retry Whether to retry the connection on failure.
     * @return In input stream from the connection.
     * @throws IOException If the connection fails.
     */
    static InputStream getURLConnection(URL url, URLConnection[] out, float[] progress, boolean retry) throws IOException {
        InputStream in = null;
        // With retry there are four attempts, sleeping 1500 ms times the attempt number between
        // them: 1.5 s, 3 s and 4.5 s, about 9 s in all. Without retry there is one attempt and no
        // sleep.
        int MAX_ATTEMPTS = retry ? 4 : 1;
        long SLEEP_FACTOR = 1500;
        int attempt=0;
        IOException err = null;
        do {
            attempt++;
            // Clearing err on each attempt means a later success discards an earlier failure. Only
            // the last attempt's error is thrown.
            err = null;
            try {
                // Use the user configured proxy if enabled
                Boolean b = UserConfiguration.getInstance().getBoolean("update.useProxy");
                if (b!=null&&b==true) {
                    String type = UserConfiguration.getInstance().getString("update.proxyType");
                    String address = UserConfiguration.getInstance().getString("update.proxyAddress");
                    try {
                        // Get the host name and the port and create the proxy instance
                        int index = address.indexOf(":");
                        String host = address.substring(0, index);
                        int port = Integer.parseInt(address.substring(index+1));
                        Proxy proxy = new Proxy(Proxy.Type.valueOf(type), new InetSocketAddress(host, port));
                        URLConnection conn = url.openConnection(proxy);
                        in = conn.getInputStream();
                        if (out!=null&&out.length>0) {
                            out[0]=conn;
                        }
                    }
                    catch (Exception ex) {
                        throw new IOException(ex);
                    }
                }

                ProxySelector ps = ProxySelector.getDefault();
                try {
                    // When the configured proxy already gave a stream, the selector is skipped by
                    // iterating an empty list.
                    List<Proxy> lp = in!=null ? new ArrayList<Proxy>() : ps.select(url.toURI());
                    IOException exc = null;
                    for (Proxy proxy : lp) {
                        try {
                            URLConnection conn = url.openConnection(proxy);
                            in = conn.getInputStream();
                            if (out!=null&&out.length>0) {
                                out[0]=conn;
                            }
                        }
                        catch (IOException e) {
                            exc=e;
                        }
                    }

                    // An error is thrown only if no proxy produced a stream. If the selector
                    // returns no proxies, in stays null with no error, the loop retries and the
                    // method can return null.
                    if (in==null&&exc!=null) {
                        throw exc;
                    }
                }
                // Rethrow
                catch (IOException ex) {
                    // IOExceptions pass through unchanged, so the Throwable clause below wraps
                    // only other failures, such as a URISyntaxException from toURI.
                    throw ex;
                }
                // Wrap other failures such as URI syntax errors
                catch (Throwable ex) {
                    throw new IOException(ex);
                }
            }
            catch (IOException e) {
                err=e;
                // Sleep between attempts, longer with each attempt
                if (attempt<MAX_ATTEMPTS) {
                    long time = SLEEP_FACTOR*attempt;
                    if (progress!=null&&progress.length>0) {
                        // During retries progress rises to 0.2, 0.4 and 0.6 (0.8 times attempt/4),
                        // and Math.max stops it from going down. On success it becomes at least
                        // 0.85.
                        progress[0]=Math.max(0.8f*((float)attempt/MAX_ATTEMPTS), progress[0]);
                    }
                    Utils.sleep(time);
                }
            }
        }
        while (in==null&&attempt<MAX_ATTEMPTS);
        
        if (err!=null) {
            throw err;
        }
        
        if (progress!=null&&progress.length>0) {
            progress[0]=Math.max(progress[0], 0.85f);
        }
        return in;
    }
    
    /**
     * Returns the URL connection from the input URL using a Java proxy settings or
     * continue using a direct connection if none is found.
     * 
     * @param url The URL.
     * @return The URL connection or <code>null</code>.
     * @throws IOException If the instance cannot be retrieved.
     */
    static URLConnection getURLConnection(URL url) throws IOException {
        // openConnection does not contact the server, so the returned connection is not yet
        // connected. Failures here come from the proxy settings or the URI conversion.
        URLConnection in = null;
        // Use the user configured proxy if enabled
        Boolean b = UserConfiguration.getInstance().getBoolean("update.useProxy");
        if (b!=null&&b==true) {
            String type = UserConfiguration.getInstance().getString("update.proxyType");
            String address = UserConfiguration.getInstance().getString("update.proxyAddress");
            try {
                // Get the host name and the port and create the proxy instance
                int index = address.indexOf(":");
                String host = address.substring(0, index);
                int port = Integer.parseInt(address.substring(index+1));
                Proxy proxy = new Proxy(Proxy.Type.valueOf(type), new InetSocketAddress(host, port));
                in = url.openConnection(proxy);
            }
            catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        ProxySelector ps = ProxySelector.getDefault();
        try {
            List<Proxy> lp = in!=null ? new ArrayList<Proxy>() : ps.select(url.toURI());
            IOException exc = null;
            for (Proxy proxy : lp) {
                try {
                    in = url.openConnection(proxy);
                }
                catch (IOException e) {
                    exc=e;
                }
            }

            if (in==null&&exc!=null) {
                throw exc;
            }
        }
        // Rethrow
        catch (IOException ex) {
            throw ex;
        }
        // Wrap other failures such as URI syntax errors
        catch (Throwable ex) {
            throw new IOException(ex);
        }
        return in;
    }

    
    /**
     * Return the best update for the current platform. Returns null
     * if there is no update newer than the locally installed version.
     * 
     * @param descriptor The release descriptor document.
     * 
     * @return null or the best update node.
     */
    public Node getBestUpdate(Document descriptor) {
        return getBestAndLatestUpdates(descriptor)[0];
    }
    
    /**
     * Return the best and latest update for the current platform.
     * 
     * @param descriptor The release descriptor document.
     * 
     * @return A two-element <code>Node[]</code> array with the best update newer than
     * the installed version (or null) on the first index and the newest build by date
     * (or null) on the second one.
     */
    public Node[] getBestAndLatestUpdates(Document descriptor) {
        NodeList nodeList = descriptor.getElementsByTagName("release");
        Node bestVersion=null;
        Node newestVersion=null;
        int[] bv = null;
        int[] cv = parseVersion(ApplicationSupport.APPLICATION_VERSION);
        boolean isCurrentVersionBeta = !isStable(cv);
        Date highestDate = null;
        for(int i=0; i<nodeList.getLength() ;i++) {
            Node n = nodeList.item(i);
            String os = ((Element)n).getAttribute("platform");
            // A release matches when its product is PRODUCT_NAME and its platform is empty, "all",
            // or a substring of the lower-cased os.name. For example, "win" matches "windows 10".
            String product = ((Element)n).getAttribute("product");
            
            // Documents may contain updates for other products
            if (PRODUCT_NAME.equalsIgnoreCase(product)
                    &&(os==null||os.isEmpty()||"all".equalsIgnoreCase(os)||OS.contains(os.toLowerCase()))) {
                // Maintain the newest version available
                String build = ((Element)n).getAttribute("build");
                try {
                    // Newest-by-date is tracked for every matching release, stable or beta. A
                    // build whose date cannot be parsed is left out of it but is still considered
                    // for the best update.
                    Date tempDate = parseDate(build);
                    if (highestDate==null||highestDate.getTime()<tempDate.getTime()) {
                        highestDate=tempDate;
                        newestVersion=n;
                    }
                }
                catch (ParseException e) {
                    // Ignore
                }

                int[] temp = parseVersion(build);
                boolean isStable = isStable(temp);
                
                // Stable installations are offered stable updates only,
                // beta installations are offered stable updates and betas
                // of the same major and minor version
                if (isCurrentVersionBeta||isStable) {
                    // A stable installation only reaches this point with stable releases. A beta
                    // installation also accepts betas, but only with the same major and minor. So
                    // an installed 2.1Beta is offered 2.1Beta builds and 2.2, but not 2.2Beta.
                    if (!isCurrentVersionBeta||isStable||isSameVersion(temp, cv, 2)) {
                        // The first accepted release must be newer than the installed one. Later
                        // ones only need to beat the current best, which is already newer.
                        if (bv==null) {
                            int comparator = compare(temp, cv);
                            if (comparator>0) {
                                bestVersion=n;
                                bv=temp;
                            }
                        }
                        else {
                            int comparator = compare(temp, bv);
                            // If the versions are equal, prefer the universal platform
                            if (comparator>0||(comparator==0&&"all".equalsIgnoreCase(os))) {
                                bestVersion=n;
                                bv=temp;
                            }
                        }
                    }
                }
            }
        }
        return new Node[] {bestVersion, newestVersion};
    }
    
    /**
     * Returns <code>true</code> if the input build represents a stable release,
     * i.e. a version without a beta suffix.
     * 
     * @param build The build to check.
     * @return true or false.
     */
    public boolean isStable(String build) {
        return isStable(parseVersion(build));
    }
    
    /**
     * Return <code>true</code> if the update manager has any planned
     * updates.
     * 
     * @return true or false.
     */
    public static boolean isUpdatePending() {
        // This is true only while a hook exists and holds at least one task.
        return hook!=null&&hook.tasks.size()>0;
    }
    
    /**
     * Read and return data from the InputStream.
     * 
     * @param stream The stream to read from.
     * @return The stream data as a String or <code>null</code>.
     */
    public String readData(InputStream stream) {
        // The stream is read through a reflective call to a read(InputStream) method on
        // ApplicationSupport.lc. If lc is null or the call fails, null is returned.
        if (ApplicationSupport.lc != null) {
            try {
                Method m = ApplicationSupport.lc.getClass().getMethod("read", InputStream.class);
                return (String)m.invoke(ApplicationSupport.lc, stream);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Unpack the downloaded ZIP file in a JVM shutdown hook.
     * 
     * @param zipFile The downloaded update file.
     * @param targetBuild The target build.
     */
    public void updateRobot(File zipFile, String targetBuild) {
        // The unzip is only queued. It runs in the shutdown hook and overwrites files under the
        // installation path.
        UnzipAction a = new UnzipAction();
        a.setTargetBuild(targetBuild);
        a.setOverwrite(true);
        a.setSourceFile(zipFile);
        a.setTargetFile(new File(Utils.getInstallPath()));
        getHook().tasks.add(a);
    }
    
    /**
     * Return the URL for the input string which contains either an absolute URL
     * or a file name that is located in the same directory as the release descriptor.
     * 
     * @param url The URL or file.
     * 
     * @return The URL or <code>null</code>.
     */
    public URL getURL(String url) {
        try {
            // An absolute URL is returned as is. Otherwise the string is resolved against the
            // descriptor URL, so a bare file name replaces the descriptor's file name in the same
            // directory. If neither works, null is returned.
            return new URL(url);
        }
        catch (MalformedURLException ex) {
            try {
                URL u = new URL(DESCRIPTOR);
                u = new URL(u, url);
                return u;
            }
            catch (MalformedURLException e) {
                return null;
            }
        }
    }
    
    /**
     * Return the progress of the latest HTTP download.
     * 
     * @return A value between 0 and 1.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Set the flag that the download has been cancelled.
     */
    public void stop() {
        stop=true;
    }
    
    /**
     * Return <code>true</code> if this singleton instance has been stopped
     * as result of calling stop().
     * 
     * @return true or false.
     */
    public boolean isStopped() {
        return stop;
    }
    
    /**
     * Parse the input string and returns a Date instance.
     * 
     * @param build The build.
     * @return date The date instance.
     * @throws ParseException If the build string does not represent a valid build.
     */
    public Date parseDate(String build) throws ParseException {
        Date d = null;
        String[] s = build.split("-");
        // The build needs a '-' and then a '.' after the date. "2.0-20100101.1" parses 20100101 as
        // yyyyMMdd, but "2.0-20100101" with no dot is rejected.
        if (s.length>=2) {
            s = s[1].split("\\.");
            if (s.length>=2) {
                DateFormat df = new SimpleDateFormat("yyyyMMdd");
                return df.parse(s[0]);
            }
        }
        
        // d is never assigned, so reaching this point always throws.
        if (d==null) {
            throw new ParseException(build, 0);
        }
        return d;
    }
    
    /**
     * Parse the version string into an array of integers. A trailing letter suffix
     * of a version part (such as Beta) is stored as a negative number after the part.
     * 
     * @param version The version.
     * @return An array of six values, the version numbers first and the two build
     * numbers on indices 4 and 5. If a value is not present or is not valid, it
     * is 0.
     */
    public int[] parseVersion(String version) {
        int[] parts = new int[6];
        String[] s1 = version.split("-");
        
        // Version and beta
        if (s1.length>0) {
            int si=0;
            String[] s = s1[0].split("\\.");
            for (int i=0;i<s.length ;i++ ) {
                try {
                    String v=s[i];
                    
                    // If the version contains a trailing character, construct the negative number
                    int index;
                    for (index=0; index<v.length(); index++) {
                        if (!Character.isDigit(v.charAt(index))) {
                            break;
                        }
                    }
                    String beta = v.substring(index);
                    v=v.substring(0, index);
                    
                    // A part that starts with a non-digit leaves an empty number, so parseInt
                    // throws and the part is skipped without advancing si. Later parts then move
                    // one slot left.
                    int vv = Integer.parseInt(v);
                    parts[si++]=vv;
                    if (beta!=null&&!beta.isEmpty()) {
                        // A letter suffix is stored as its upper-case first letter minus 'Z', so
                        // it is negative for any letter before 'Z' and sorts below a plain 0.
                        // Example: "2.0Beta-20100101.1" gives [2, 0, -24, 0, 20100101, 1], which
                        // is lower than "2.0-20100101.1" at index 2. Only the first letter counts,
                        // and later letters rank higher.
                        parts[si++]=Character.toUpperCase(beta.charAt(0))-'Z';
                    }
                }
                catch (Exception ex) {
                    // Ignore.
                }
            }
        }

        // Build
        if (s1.length>1) {
            int si=0;
            String[] s = s1[1].split("\\.");
            // The text after the first '-' fills indices 4 and 5, and any missing piece stays 0.
            // For example, "20100101" alone gives 20100101 and 0.
            for (int i=4;i<6;i++) {
                try {
                    parts[i]=Integer.parseInt(s[si++]);
                }
                catch (Exception ex) {
                    // Ignore.
                }
            }
        }
        
        return parts;
    }
    
    /**
     * Compare two versions and return a positive value if version2 > version1,
     * 0 if the versions are identical, and a negative value if version1 > version2.
     * 
     * @param version1 The version 1
     * @param version2 The version 2
     * @return int value.
     */
    @Override
    public int compare(String version1, String version2) {
        int[] v1 = parseVersion(version1);
        int[] v2 = parseVersion(version2);
        // The arguments are swapped, so the result is positive when version2 is newer. Sorting
        // with this comparator puts the newest version first.
        return compare(v2, v1);
    }

    /**
     * Return <code>true</code> if versions v1 and v2 are equal up to a specified depth.
     * 
     * @param v1 Version 1
     * @param v2 Version 2.
     * @param depth The depth to check.
     * 
     * @return true or false.
     */
    private boolean isSameVersion(int[] v1, int[] v2, int depth) {
        int max = Math.min(v1.length, v2.length);
        max=Math.min(max, depth);
        // This compares the first depth entries; with depth 2 that is major and minor.
        for (int i = 0; i < depth; i++) {
            int i1 = v1[i];
            int i2 = v2[i];
            if (i1 != i2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Compare versions represented by an array of integers. Returns 0 if they are
     * identical, a positive value if v1 is newer and a negative value if v1 is older than v2.
     * 
     * @param v1 The version 1
     * @param v2 The version 2
     * @return int value.
     */
    public int compare(int[] v1, int[] v2) {
        
        // Iterate through common elements
        int max = Math.min(v1.length, v2.length);
        for (int i = 0; i < max; i++) {
            // This returns the raw difference of the first unequal entry, so only its sign carries
            // meaning.
            long d = v1[i]-v2[i];
            if (d!=0) {
                return (int)d;
            }
        }
        
        // If all common elements are equal, the longer version is greater
        long d = v1.length-v2.length;
        return (int)d;
    }
    
    public static void main(String args[]) {
        if (args.length!=1) {
            System.out.println("Create an XML entry template for the online release descriptor.\n"
                    + "  Usage:  java -classpath robot.jar com.draroren.robot.update.UpdateManager [file]"
                    + "\n\nAlternatively create a cksum.txt file with check sums of all files.\n"
                    + "  Usage:  java -classpath robot.jar com.draroren.robot.update.UpdateManager [directory]");
            return;
        }
        try {
            String arg = args[0];
            File f = new File(arg);
            if(f.isFile()) {
                arg=f.getName();
                
                // Get build number from file name
                String build = arg.startsWith(PRODUCT_RELEASE_PREFIX)&&arg.endsWith(".zip")?arg.substring(PRODUCT_RELEASE_PREFIX.length(), arg.length()-4):null;

                System.out.println("\n  <release product=\""+PRODUCT_NAME+"\" type=\"standalone\" build=\""+(build==null?"?????":build)+"\" url=\""+f.getName()+"\" platform=\"all\" "+
                                        "cksum=\""+getCheckSum(f)+"\" size=\""+f.length()+"\" producer=\"ExampleVendor\">"+
				"\n    <desc><![CDATA[ <html><body>YOUR DESCRIPTION HERE</body></html> ]]></desc>"+
                                "\n  </release>");
                
            }
            // Create the crc32.properties file
            else if (f.isDirectory()) {
                PrintStream ps;
                // The properties file is created before the walk, so it is part of the tree and
                // writeChecksum has to skip it by name.
                ps = new PrintStream(new File(f, CRC32_FILE));
                ps.println("# This file contains Java compatible check sums of all installed files."+
                        "\n# It is used by Update & Upgrade to detect & skip user customized files."+
                        "\n# Please do not modify manually."+
                        "\n# "+new Date());
                writeChecksum(CRC32_FILE, f, f, ps);
                ps.close();
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Write checksums for all files.
     * @param skipFile The name of the file to skip.
     * @param installDir The directory the paths are relative to.
     * @param f The file to write check sum for.
     * @param ps The print stream to write the check sums to in format [relative path]=[crc32]
     */
    private static void writeChecksum(String skipFile, File installDir, File f, PrintStream ps) throws IOException {
        if (f.isFile()) {
            // Skip the CRC32 file itself
            if (!skipFile.equals(f.getName())) {
                // Each line is the path relative to installDir, then '=', then the CRC32 of the
                // file content.
                ps.println(Utils.getRelativePath(f, installDir)+"="+UpdateManager.getCheckSum(f));
            }
        }
        // Recursive
        else if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                writeChecksum(skipFile, installDir, file, ps);
            }
        }
    }
    
    /**
     * Calculate the CRC32 checksum of a file.
     * 
     * @param f The file for which to get the CRC32 checksum.
     * @return long CRC32 value.
     */    
    public static long getCheckSum(File f) throws IOException {
        CheckedInputStream cin = null;
        try {
            cin = new CheckedInputStream( new FileInputStream(f), new CRC32());
            int BUFFER_SIZE = 8192;
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead=1;
            // The data is only read so that CheckedInputStream updates the CRC. With a non-empty
            // buffer, read never returns 0, so the loop ends at -1.
            while(bytesRead!=0) {
                bytesRead = cin.read(data);
                if (bytesRead==-1) {
                    break;
                }
            }
            // CRC32 is an unsigned 32-bit value held in a long, from 0 to 4294967295.
            return cin.getChecksum().getValue();
        }
        finally {
            if (cin!=null) {
                cin.close();
            }
        }
    }

    /**
     * Return <code>true</code> if the input array contains no negative numbers.
     * Beta suffixes are stored as negative numbers.
     * 
     * @param version A parsed version.
     * @return true or false.
     */
    private boolean isStable(int[] version) {
        for (int i : version) {
            // Any negative entry means a letter suffix was parsed, so the version counts as beta.
            if (i<0) {
                return false;
            }
        }
        return true;
    }
    
}
