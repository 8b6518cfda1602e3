package com.draroren.robot.rap;

import com.draroren.robot.rap.components.LocalizationSupport;
import com.draroren.robot.rap.images.ImageManager;
import com.draroren.robot.rap.resources.ResourceManager;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Tools {
    private static Tools     instance;
    private final Properties PRODUCT_PROPS;

    protected static ResourceBundle bundle;
    final static int BUF_SIZE = 2*1024;
    final static NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    final static NumberFormat fractionNumberFormat = new DecimalFormat("0.###");
    
    /**
     * SimpleDateFormat is not thread-safe, and these instances are shared through the singleton,
     * so concurrent calls to the date methods are not isolated from each other.
     */
    private final SimpleDateFormat  ISO_DATE_FORMAT_LONG = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private final SimpleDateFormat  ISO_DATE_FORMAT_SHORT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final SimpleDateFormat  DEFAULT_DATE_FORMAT = new SimpleDateFormat();
    
    private static final int SECOND = 1000;
    private static final int MINUTE = 60*SECOND;
    private static final int HOUR   = 60*MINUTE;
    private static final int DAY    = 24*HOUR;
    private static final String[][] longTimeFmt = {
        {"utils.milisecond",  "utils.miliseconds"},
        {"utils.second",      "utils.seconds"},
        {"utils.minute",      "utils.minutes"},
        {"utils.hour",        "utils.hours"},
        {"utils.day",         "utils.days"}
    };
    private static final String[][] shortTimeFmt = {
        {"utils.milisecond.short",  "utils.miliseconds.short"},
        {"utils.second.short",      "utils.seconds.short"},
        {"utils.minute.short",      "utils.minutes.short"},
        {"utils.hour.short",        "utils.hours.short"},
        {"utils.day.short",         "utils.days.short"}
    };
    
    /** Holds the full path to the JAR file containing the Robot agent. Leave null if robot is not
      * loaded from a JAR
      */
    static private File jarFile = null;
    
    static private String installPath = null;
    
    /** The locale of the agent */
    private static Locale locale;
    
    /** Cached information on the platform */
    private static Boolean os64bit = null;
    
    public static synchronized Tools getInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }
    
    protected Tools() {
        Properties props = new Properties();
        try {
            // If Brand.properties cannot be found, getResourceAsStream returns null and load
            // throws a NullPointerException, which this IOException handler does not catch.
            props.load(ResourceManager.class.getResourceAsStream("Brand.properties"));
            if (RAP3Client.isDebug()) {
                log("Loaded the brand properties as:");
                for (String key : props.stringPropertyNames())
                    System.out.println("  "+key+"="+props.getProperty(key));
                System.out.println();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        PRODUCT_PROPS = props;
        
        // Both ISO patterns are read and written as UTC, while DEFAULT_DATE_FORMAT keeps the
        // default time zone and locale.
        ISO_DATE_FORMAT_LONG.setTimeZone(TimeZone.getTimeZone("UTC"));// fixed format ignores locale
        ISO_DATE_FORMAT_SHORT.setTimeZone(TimeZone.getTimeZone("UTC"));// fixed format ignores locale
        locale = Locale.getDefault();
        // defaultLanguage takes the form language[_country[_variant]], for example "de_AT". A
        // value with more than three parts stops construction with IllegalArgumentException.
        String p = getProperty("defaultLanguage");
        if (p != null && !p.trim().isEmpty()) {
            String[] pars = p.split("_");
            Locale loc;
            if (pars.length == 3)
                loc = new Locale(pars[0], pars[1], pars[2]);
            else if (pars.length == 2)
                loc = new Locale(pars[0], pars[1]);
            else if (pars.length == 1)
                loc = new Locale(pars[0]);
            else
                throw new IllegalArgumentException("Invalid 'defaultLanguage' value: "+p);
            locale = loc;
        }
    }
    
    public Locale getLocale() {
        return locale;
    }
    
    public void setLocale(Locale loc) {
        boolean changed = false;
        if (loc == null) {
            locale = Locale.getDefault();
            changed = true;
        } else if (locale == null) {
            locale = loc;
            changed = true;
        } else if (!loc.getLanguage().equals(locale.getLanguage())) {
            locale = loc;
            changed = true;
        }
        // Dropping the cached bundle makes the next getString reload the messages. Only a language
        // change counts: switching from en_US to en_GB keeps the old locale and bundle.
        if (changed)
            bundle = null;
    }
    
    /** Returns a string for the given key from the product property file Brand.properties which can be
      * used for example for product branding. See Brand.properties for possible keys.
      */
    public String getProperty(String key) {
        return PRODUCT_PROPS.getProperty(key);
    }
    
    public String getString(String key) {
        return getString(key, new Object[0]);
    }
    public String getString(String key, Object... params) {
        Locale l = getCurrentLocale();
        // getCurrentLocale returns the same static field, so this assignment changes nothing.
        locale = l;
        // locale is set to l on the line before, so the equals test is always true; the bundle is
        // reloaded only when it is null, which setLocale ensures after a language change.
        if (bundle == null || l == null || !l.equals(locale)) {
            bundle = LocalizationSupport.getResourceBundle(l, ResourceManager.class, "AgentMessages");
        }
        String s = bundle.getString(key);
        return params == null || params.length == 0 ? s : MessageFormat.format(s, params);
    }
    
    /** Returns the current locale of the agent. */
    Locale getCurrentLocale() {
        return locale;
    }

    public ImageIcon getIcon(String name) {
        return ImageManager.getIcon(name);
    }

    /** Returns true if the Robot agent runs under Windows, false otherwise. */
    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

    /** Returns true if the Robot agent runs under a Mac OSX, false otherwise. */
    public static boolean isMac() {
        String os = System.getProperty("os.name").toLowerCase();
        return(os.indexOf("mac") >= 0);
    }
    
    public static boolean isJava9() {
        return !System.getProperty("java.version").startsWith("1.");
    }

    /** Returns true if the underlying OS runs in 64 bit architecture, false if it runs in 32 bit. Any filesystem
      * security exceptions are silently discarded and false is reported in such case.
      */
    public static boolean isOS64Bit() {
        if (os64bit == null) {
            // Any arch string with "64" counts. On Windows, a 32-bit JVM reports x86, so the
            // presence of "Program Files (x86)" decides instead. The result is cached for the life
            // of the process.
            os64bit = System.getProperty("os.arch").contains("64");
            if (!os64bit && System.getProperty("os.name").contains("Windows"))
                try {
                    os64bit = new File("C:\\Program Files (x86)").exists();
                } catch (SecurityException e) {}
        }
        return os64bit;
    }
    
    /** Returns true if the current Robot instance represents the MAC application version of Robot */
    public static boolean isAgentMacApp() {
        return getAgentMacApp() != null;
    }
    
    /** Returns the path of the Robot MAC app application, or null if the application is not MAC app
      * or if Robot runs on other OS than MAC
      */
    public static File getAgentMacApp() {
        if (isMac()) {
            String s = System.getProperty("robot.macAppPath");
            if (s != null)
                return new File(s);
            else {
                String home = getInstallPath();
                if (home != null) {
                    File f = new File(home);
                    // Look for an .app folder among the install path and up to three of its parents
                    int i=0;
                    // At most four levels are checked: the install path and three of its parents.
                    // A match is stored in system properties, so later calls return at once.
                    while (f != null && i < 4) {
                        if (f.getName().endsWith(".app")) {
                            System.setProperty("robot.macApp", "true");
                            System.setProperty("robot.macAppPath", f.getAbsolutePath());
                            return f;
                        }
                        f = f.getParentFile();
                        i++;
                    }
                }
            }
        }
        return null;
    }
    
    /** Returns true if the given directory points to a Robot MAC app application folder */
    static boolean isMacApp(String robotPath) {
        return getMacAppFolder(robotPath) != null;
    }
    
    /** Returns the app folder if the given robotPath points to a MAC app application, or null if the path does not
      * indicate a MAC app or if Robot runs on other OS than MAC
      */
    static File getMacAppFolder(String robotPath) {
        if (isMac() && robotPath != null && !robotPath.isEmpty()) {
            File f = new File(robotPath);
            
            if (!f.exists())
                return null;
            
            List<String> l = Arrays.asList("Contents", "app", "MacOS");
            File dir = f.isDirectory() ? f : f.getParentFile();
            while (dir != null) {
                if (dir.getName().endsWith(".app")) {
                    File jar = new File(dir, "Contents"+File.separator+"app"+File.separator+"robot.jar");
                    if (jar.exists())
                        return dir;
                }
                // The path may point to a folder inside the app, so continue with the parent
                dir = l.contains(dir.getName()) ? dir.getParentFile() : null;
            }
        }
        return null;
    }
    
    /** Returns the Robot startup script for the platform. If the RAP3 agent is installed as a Mac application,
      * this method returns Robot/Contents/MacOS/Robot.
      * @param robotPath the path where Robot is installed
      */
    static File getRobotStartExecutable(String robotPath) {
        File startScript;
        boolean isMacApp = false;
        if (isMac()) {
            if (robotPath.endsWith(".app"))
                isMacApp = true;
            else {
                File f = getMacAppFolder(robotPath);
                if (f != null) {
                    robotPath = f.getAbsolutePath();
                    isMacApp = true;
                }
            }
        }
        
        if (isMacApp) {
            File app = new File(robotPath);
            File jar = new File(app, "Contents"+File.separator+"app"+File.separator+"robot.jar");
            if (!jar.exists())
                return null;
            
            String exeName = app.getName();
            // Example: "Robot.app" gives the launcher Contents/MacOS/Robot. If that is missing,
            // the first executable file in MacOS is used, in listing order.
            exeName = exeName.substring(0, exeName.length() - ".app".length());
            startScript = new File(app, "Contents"+File.separator+"MacOS"+File.separator+exeName);

            if(!startScript.exists() && startScript.getParentFile().exists()) {
                File[] fs = startScript.getParentFile().listFiles();
                if (fs != null)
                    for (File f: fs) {
                        if (f.canExecute()) {
                            startScript = f; 
                            return startScript;
                        }
                    }
            }
        } else {
            // On non-Mac systems, the script is returned without checking that it exists.
            startScript = new File(robotPath, getInstance().isWindows() ? "robot.bat" : "robot.sh");
        }

        return startScript;
    }
    
    /** Prepares the command line for the ProcessBuilder which consists of the absolute path of the start script. */
    List<String> getJavaStartCommand(File startScript) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(startScript.getAbsolutePath());
        return cmd;
    }
    
// *******************************************************************************
// Methods for obtaining information about the windows and managing them, etc.
// *******************************************************************************    
    
    /** Returns the topmost window */
    public static Window getTopmostWindow() {
        KeyboardFocusManager keyboardFocusManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        return keyboardFocusManager.getActiveWindow();
    }
    
    /** Splits the given command line to the list of the different separated tokens. The token delimiter
     * is space. Double quotes may be used to surround tokens which contain spaces. Escaping and single
     * quotes are supported on systems other than Windows.
     * <br><b><i>for Robot internal use only!</i></b>
     */
    public List<String> splitCli(String s) {
        boolean escapingSupported = !System.getProperty("os.name").contains("Windows");
        boolean singleQuoteSupported = !System.getProperty("os.name").contains("Windows");

        char c = 0;
        char prev;
        int loops = s.length();
        List<CharSequence> l = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        l.add(sb);
        boolean inQuote = false;
        for (int i = 0; i<loops; i++) {
            prev = c;
            c = s.charAt(i);
            // A backslash is stored in the buffer and then replaced by the next character, so the
            // escaped character is taken literally, and c is reset to stop a second backslash from
            // escaping again. Example: a\ b gives the single token "a b".
            if (escapingSupported && prev == '\\') {
                sb.setCharAt(sb.length() - 1, c);
                c = 0;
            } else if (c == ' ') {
                if (!inQuote) {
                    if (sb.length() > 0) {
                        sb = new StringBuilder();
                        l.add(sb);
                    }
                } else
                    sb.append(c);
            } else if (c == '"')
                inQuote = !inQuote;
            else if (c == '\''  && singleQuoteSupported)
                inQuote = !inQuote;
            else
                sb.append(c);
        }
        // The message mentions double quotes, but an unbalanced single quote also causes this
        // error on non-Windows systems.
        if (inQuote)
            throw new IllegalArgumentException("Command format error: odd number of double quotes detected!");
        List<String> ls  = new ArrayList<>();
        // Spaces inside quotes are kept in the token, but trim here still removes spaces at the
        // start or end of each token. Empty tokens, such as "" or an empty input string, are
        // dropped.
        for (int i=0; i<l.size(); i++) {
            s = l.get(i).toString().trim();
            if (!s.isEmpty())
                ls.add(s);
        }
        
        return ls;
    }
    
    /** Finds the Robot schedule testlog directory corresponding to the given schedule file */
    File findScheduleReportDir(File schedule, File projectPath, long startTime) {
        File dir = new File(projectPath, "reports");
        
        if (!dir.exists())
            return null;
        
        long lastStamp = 0;
        final String sname = schedule.getName();
        File[] content = dir.listFiles(
            new FileFilter() {
                @Override
                public boolean accept(File file) {
                    try {
                        // A matching directory starts with the schedule file name and ends with
                        // the literal suffix ".AAAAAA".
                        if (!file.isDirectory() || !file.getName().startsWith(sname) || !file.getName().endsWith(".AAAAAA"))
                            return false;
                        return true;
                    } catch (Exception ex) {
                        return false; // ignore any exception
                    }
                }
            }
        );
        File target = null;

        if (content != null)
            for(File f: content) {
                long mod = f.lastModified();
                // With startTime <= 0 every match is accepted, so the last directory in listFiles
                // order wins, and that order is unspecified. Otherwise the newest directory
                // changed after startTime is chosen.
                if (startTime <= 0 || (mod > startTime && mod > lastStamp)) {
                    lastStamp = mod;
                    target = f;
                }
            }
        return target;
    }
    
    /** Finds a directory in the tree under the given directory which contains a file with the given name.
      * The first directory found is returned, or null if there is none.
      */
    File findDirContainingFile(File file, String name) throws IOException {
        if (!file.isDirectory())
            file = file.getParentFile();
        File f = new File(file, name);
        if (f.exists())
            return file;
        
        File[] dirs = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        
        // listFiles returns null for an unreadable directory, and then this loop throws a
        // NullPointerException. The search is depth-first, so the first hit in listing order is
        // returned, not the shallowest one.
        for (File dir: dirs) {
            f = findDirContainingFile(dir, name);
            if (f != null)
                return f;
        }
        return null;
    }
    
    
    void createZIP(File target, File... files) throws IOException {
        createZIP(target, null, files);
    }
    
    void createZIP(File target, List<File> excludeList, File... files) throws IOException {
        
        if (excludeList == null)
            excludeList = new ArrayList<>();
        // The target is added to the caller's list, so a caller's list is changed, and an
        // unmodifiable list throws. Excluding the target stops a ZIP written inside a zipped
        // folder from including itself.
        excludeList.add(target);
        
        if (files == null || files.length <= 0)
            throw new IllegalArgumentException("No files were provided!");

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
            // Files that cannot be read are skipped. Entry names are relative to each root's
            // parent, so zipping /a/b gives entries such as "b/x.txt".
            for (File file: files)
                if (file.canRead())
                    addToZip(file, zos, file.getParentFile(), excludeList);
        } finally {
            if (zos != null) {
                zos.close();
            }
        }
    }
    
    void addToZip(File f, ZipOutputStream zos, File home, List<File> excludeList) throws IOException {
        try {
            if (excludeList != null && excludeList.contains(f))
                return;
            if (f.isFile()) {
                byte buf[] = new byte[BUF_SIZE];
                int count;
                // relativize on file URIs produces '/' separators on every platform, as the ZIP
                // format requires.
                final String name = home.toURI().relativize(f.toURI()).getPath();
                ZipEntry entry= new ZipEntry(name);
                zos.putNextEntry(entry);
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f), BUF_SIZE);
                while ((count= bis.read(buf, 0, BUF_SIZE)) != -1) {
                    zos.write(buf, 0, count);
                }
                zos.closeEntry();
                zos.flush();
                bis.close();
            } else if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null)
                for (File file: files)
                    addToZip(file, zos, home, excludeList);
            }
        } catch (SecurityException se) {}
    }
    
    
    /** Converts the given XML string to a namespace aware DOM object. The nameSpaceAware flag is not used. */
    public Document toDocument(String xmlContent, boolean nameSpaceAware) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // External entities and external DTD loading are turned off; in the string overload the
        // factory's default error handling still applies.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The document builder fails if there is a BOM. Strip it.
        if (xmlContent != null && !xmlContent.isEmpty() && xmlContent.charAt(0) == '\uFEFF') 
            xmlContent = xmlContent.substring(1);
        return db.parse(new InputSource(new StringReader(xmlContent)));
    }
    
    /** Converts the given XML file to a namespace aware DOM object. Parser warnings and errors are
     * not reported to the error handler. The nameSpaceAware flag is not used.
     */
    Document toDocument(File f, boolean nameSpaceAware) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(
            new ErrorHandler() {
                @Override
                public void warning(SAXParseException exception) throws SAXException {}
                @Override
                public void error(SAXParseException exception) throws SAXException {}
                @Override
                public void fatalError(SAXParseException exception) throws SAXException {}
            }
        );
        // FileReader decodes with the platform default charset, not the encoding in the XML
        // declaration. Because the handler ignores everything, recoverable errors are skipped
        // silently, but fatal errors still throw from parse.
        return db.parse(new InputSource(new FileReader(f)));
    }
    
    public String toString(Document doc) throws IOException {
        StringWriter wr = new StringWriter(1024);
        writeXML(doc, wr, 1);
        return wr.toString();
    }

    /** Writes the given XML document to the given target with the given indent (number of spaces used for indentation - 0 means that no
     * indentation is used).
     * @param doc XML document to write
     * @param target Target to write to. Supported targets are:
     * <ul>
     * <li>File
     * <li>Writer
     * <li>OutputStream
     * </ul>
     * UTF-8 encoding is used.
     */
    void writeXML(Document doc, Object target, int indent) throws IOException {
        try {
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer idTransform = transFactory.newTransformer();
            idTransform.setOutputProperty(OutputKeys.METHOD, "xml");
            idTransform.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (indent > 0) {
                idTransform.setOutputProperty(OutputKeys.INDENT, "yes");
                // The indent amount is a property specific to the Xalan-based JDK transformer;
                // other transformers may ignore it.
                idTransform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",Integer.toString(indent));
            }
            Source input = new DOMSource(doc);
            Result output = null;
            if (target instanceof File)
                output = new StreamResult((File)target);
            else if (target instanceof Writer)
                output = new StreamResult((Writer)target);
            else if (target instanceof OutputStream)
                output = new StreamResult((OutputStream)target);
            else
                throw new IllegalArgumentException("Illegal target: "+target);
            
            idTransform.transform(input, output);
        } catch (TransformerException te) {
            throw new IOException(te);
        }
    }

    public List<Image> getAgentIcons() {
        String[] icons = {"agent64.png", "agent56.png", "agent32.png", "agent16.png"};
        List<Image> l = new ArrayList<>(icons.length);
        for (String icon: icons) {
            try {
                l.add(ImageManager.getIcon(icon).getImage());
            } catch (Exception ex) {
            }
        }
        return l;
    }
    
    /** 
     * Returns a given number of miliseconds as a string which is formated depending on the 
     * desired level of details
     * @param miliseconds The number of miliseconds to be converted.
     * @param longFormat If true a long text like "10 minutes" is created. If set to false a short format like "10m"
     *        is created when necessary.
     * @param showMiliseconds If true and the provided number is smaller than 1 second in miliseconds, the output
     *        shows miliseconds (short period). Otherwise all output values smaller than a second are not displayed.
     * @return A textual represenation of the provided number of miliseconds in for example 3 hours and 15 minutes
     */
    public static String getTimePeriodForDisplay (long miliseconds, boolean longFormat, boolean showMiliseconds) {
        return getTimePeriodForDisplay(miliseconds, longFormat, showMiliseconds, false);
    }

    /** 
     * Returns a given number of miliseconds as a string which is formated depending on the 
     * desired level of details
     * @param miliseconds The number of miliseconds to be converted.
     * @param longFormat If true a long text like "10 minutes" is created. If set to false a short format like "10m"
     *        is created when necessary.
     * @param showMiliseconds If true and the provided number is smaller than 1 second in miliseconds, the output
     *        shows miliseconds (short period). Otherwise all output values smaller than a second are not displayed.
     * @param showMillisAsSecondFraction If true, periods shorter than a minute are shown as seconds with a fraction.
     * @return A textual represenation of the provided number of miliseconds in for example 3 hours and 15 minutes
     */
    public static String getTimePeriodForDisplay (long miliseconds, boolean longFormat, boolean showMiliseconds, boolean showMillisAsSecondFraction) {
        String w[][] = longFormat ? longTimeFmt : shortTimeFmt;
        // Ranges: below 1000 ms with showMiliseconds the result is milliseconds, below 60000
        // seconds, below 3600000 minutes, below 86400000 hours, and anything else days. Each
        // larger unit adds the formatted remainder through the three-argument overload, so the
        // seconds-fraction option applies only at the top level.
        if (showMiliseconds && miliseconds < SECOND) {
            // The cast to int only affects the singular test; the number shown is still the full
            // long value.
            String text = (int)miliseconds == 1 ? w[0][0] : w[0][1];
            text = Tools.getInstance().getString(text);
            return numberFormat.format(miliseconds) + " " + text;
        // If the elapsed time is less than a minute
        } else if (miliseconds < MINUTE) {
            int seconds = (int)(miliseconds/SECOND);
            String text = (int)(miliseconds/SECOND) == 1 ? w[1][0] : w[1][1];
            text = Tools.getInstance().getString(text);
            if (showMillisAsSecondFraction) {
                // Example: 12345 ms prints as "12.345" followed by the seconds label, since the
                // pattern keeps at most three decimal places.
                Double d = (double)miliseconds/1000;
                return fractionNumberFormat.format(d) + " " + text;
            } else
                return numberFormat.format(miliseconds/SECOND) + " " + text + (showMiliseconds ? " "+getTimePeriodForDisplay(miliseconds - seconds*SECOND, longFormat, showMiliseconds) : "");
        // If the elapsed time is less than a hour        
        } else if (miliseconds < HOUR) {
            int minutes = (int)(miliseconds/MINUTE);
            String text = minutes == 1 ? w[2][0] : w[2][1];
            text = Tools.getInstance().getString(text);
            return numberFormat.format(minutes) + " " + text + " " +
                   getTimePeriodForDisplay(miliseconds - minutes*MINUTE, longFormat, showMiliseconds);
        } else if (miliseconds < DAY) {
            int hours = (int)(miliseconds/HOUR);
            String text = hours == 1 ? w[3][0] : w[3][1];
            text = Tools.getInstance().getString(text);
            return numberFormat.format(hours) + " " + text + " " +
                   getTimePeriodForDisplay(miliseconds - hours*HOUR, longFormat, showMiliseconds);
        } else {
            int days = (int)(miliseconds/DAY);
            String text = days == 1 ? w[4][0] : w[4][1];
            text = Tools.getInstance().getString(text);
            return numberFormat.format(days) + " " + text + " " +
                getTimePeriodForDisplay(miliseconds - (long)days*DAY, longFormat, showMiliseconds);
        }
    }

    /** Converts the given date to milliseconds.
     * @param date the UTC date in the format yyyy-MM-dd'T'HH:mm:ss or yyyy-MM-dd'T'HH:mm:ss.SSS
     */
    public long getMillisForISODate(String date) throws ParseException {
        // The short pattern is tried first; SimpleDateFormat.parse(String) accepts a matching
        // prefix, so a long value parses as well and its milliseconds are dropped. The long
        // pattern is used only when the short one fails.
        try {
            return ISO_DATE_FORMAT_SHORT.parse(date).getTime();
        } catch (Exception e) {
            return ISO_DATE_FORMAT_LONG.parse(date).getTime();
        }
    }
    
    public String formatDateToISO(Date date) {
        return ISO_DATE_FORMAT_SHORT.format(date);
    }
    
    /** Formats the given date according to the default locale */
    public String formatDate(Date date) {
        return DEFAULT_DATE_FORMAT.format(date);
    }
    
    public void transform(Source xmlData, Source xsltTemplate, Map<String,Object> parameters, StringBuilder json) throws Exception {
        String xml = null;
        try {
            StringWriter sw = new StringWriter();
            Result result = new StreamResult(sw);

            TransformerFactory tf = TransformerFactory.newInstance();
            // indent-number is an attribute of the JDK's built-in TransformerFactory; other
            // implementations may reject it with IllegalArgumentException.
            tf.setAttribute("indent-number", 4);
            Transformer t = tf.newTransformer(xsltTemplate);
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            if (parameters != null)
                for (String key : parameters.keySet()) 
                    t.setParameter(key, parameters.get(key));
            t.transform(xmlData, result);
            xml = sw.toString();
        } finally {
            if (xml != null)
                json.append(xml);
        }
    }
    
// *******************************************************************************
// Generic methods
// ******************************************************************************* 
    
    private static String lastBrowser = null;

    public static int openInBrowser(String url) {
        url = HttpServer.checkIfServeWithServer(url);
        
        if (System.getProperty("os.name").startsWith("Mac OS")) {
            if (url.startsWith("file")) {
                url = url.startsWith("file://") ? url.substring(7) : url.substring(5);
                try {
                    Runtime.getRuntime().exec(
                        new String[]{"/Applications/Safari.app/Contents/MacOS/Safari", url});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 1;
                }
            } else 
                return 1;
            return 0;
        }

        try {
            if (lastBrowser != null)
                try {
                    // The cached browser is run as a single command string, which Runtime.exec
                    // splits on whitespace, so a URL containing spaces is broken into several
                    // arguments.
                    Runtime.getRuntime().exec('"' + lastBrowser + '"' + " " + url);
                    return 0;
                } catch (Exception ex) { /** Fall through and re-evaluate the browser */}
                    
            String browser = null;
            if (System.getProperty("os.name").startsWith("Windows")) {
                String[] browsers = {
                    "C:\\Program Files\\Internet Explorer\\iexplore.exe", "explorer", "firefox", "chrome", "opera", "konqueror", "epiphany", "mozilla", "netscape"
                };
                int count = 0;
                while (count < browsers.length && browser == null) {
                    try {
                        final String command = browsers[count] + " \"" + url + "\"";
                        // A successful exec counts as success even if the browser later fails. On
                        // Windows, this launch is the only one, because the method returns before
                        // the shared exec at the end.
                        Runtime.getRuntime().exec( command );
                        browser = browsers[ count ];
                        lastBrowser = browsers[count];
                        break;
                    } catch( Exception e ) {
                        count++;
                    }
                }
                if (browser != null)
                    return 0;
            } else {
                String[] browsers = {
                    "firefox", "chrome", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                for (int count = 0; count < browsers.length; count++) {
                    // which exits with 0 only when the program is on the PATH, and the first such
                    // browser is chosen.
                    if (Runtime.getRuntime().exec( new String[] {"which", browsers[count]}).waitFor() == 0) {
                        browser = browsers[count];
                        lastBrowser = browser;
                        break;
                    }
                }
            }

            if(browser == null)
                return 1;

            Runtime.getRuntime().exec( new String[] {browser, url});
            return 0;
        } catch (Exception x) {
            return 1;
        }
    }
    
    public static int openURLThroughDesktopAPI(String url) {
        if(Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
                return 0;
            } catch (Exception ex) {
                // Fall through
            }
        }
        if(System.getProperty("os.name").startsWith("Mac OS")) {
            try {
                // This is a reflective fallback for Mac JREs that offer the Apple FileManager
                // class; when the class is missing the method returns 1.
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
                openURL.invoke(null, new Object[] {url});
                return 0;
            } catch (Throwable e) {
                return 1;
            }
        }
        return 1;
    }
    
    static final private String PROJECT_FILE_NAME = "tprproject.xml";
    
    public static File getProject(File workitem) {
        if (workitem != null) {
            File parent = workitem.getParentFile();
            while (parent != null) {
                if (new File(parent, PROJECT_FILE_NAME).exists())
                    return parent;
                parent = parent.getParentFile();
            }
        }
        return null;
    }
    
    /** Returns the folder containing the Robot library - either the JAR file (in which case
      * only the folder is reported, or the class folder
      */
    public static String getInstallPath() {
        return getInstallPath(Tools.class);
    }
    
    public static String getInstallPath(Class clazz) {
        // The cache is used only for Tools itself. Other classes are resolved again on every call.
        if (installPath != null && (clazz == null || clazz.equals(Tools.class)))
            return installPath;
        if (clazz == null)
            clazz = Tools.class;
        File f = getJarFile(clazz);
        if (f != null)
            return f.getParent();
        else {
            String thisPath = clazz.getName().replace(".", "/")+".class";
            try {
                // A class loaded by the bootstrap loader has a null class loader, and then this
                // line throws a NullPointerException. getJarFile guards against that case, but
                // this line does not.
                URI url = clazz.getClassLoader().getResource(thisPath).toURI();
                String s = url.getPath();
                // After toURI, getPath no longer contains a scheme, so this check matters only for
                // nested paths. The suffix cut leaves the class root, for example
                // "/opt/robot/classes/".
                if (s.startsWith("file:"))
                    s = s.substring(s.indexOf("file:")+"file:".length());
                if (s.endsWith(thisPath))
                    s = s.substring(0, s.length()-thisPath.length());
                File fl = new File(s);
                if (clazz.equals(Tools.class))
                    installPath = fl.getAbsolutePath();
                return s;
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }
    
    public static File getJarFile() {
        return getJarFile(Tools.class);
    }
    
    public static File getJarFile(Class clazz) {
        if (jarFile != null && (clazz == null || Tools.class.equals(clazz)))
            return jarFile;
        if (clazz == null)
            clazz = Tools.class;
        String s=null;
        String thisPath = clazz.getName().replace(".", "/")+".class";
        try {
            ClassLoader loader = clazz.getClassLoader();
            if (loader == null)
                loader = ClassLoader.getSystemClassLoader();
            
            // This happens when Robot is put into the boot classpath (-Xbootclasspath/p, or -Xbootclasspath/a).
            URL u = loader.getResource(thisPath);
            if (u == null)
                return null;
            
            URI url = u.toURI();
            String protocol = url.getScheme();
            
            if (protocol != null && protocol.equals("jar")) {
                String path = url.getRawSchemeSpecificPart();
                // A jar URI looks like jar:file:/x/robot.jar!/com/...; the part before '!' is the
                // JAR's own file URL.
                s = path.substring(0, path.indexOf("!"));
                URI uri = new URL(s).toURI();
                File f = new File(uri);
                if (Tools.class.equals(clazz))
                    jarFile = f;
                return f;
            }
        } catch (IllegalArgumentException ex) {
            // An "opaque" nested URI, as produced when jars are packed inside a jar, makes new
            // File(URI) throw this message.
            if (ex.getMessage().contains("URI is not hierarchical"))
                throw new IllegalArgumentException("ERROR: Can't retrieve the installation path from the Java class loader. You seem to use the Eclipse' export feature to package Robot with your code. This is not supported. To fix this issue locate the \"Library Handling\" panel in Eclipse and select the \"Extract required libraries into generated JAR\" option");
            else
                throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static String getLicense() throws IOException {
        return read(ResourceManager.class.getResourceAsStream("LICENCE.txt"), Charset.forName("UTF-8")).toString();
        
    }
    
    public static StringBuilder read(InputStream is, Charset encoding) throws IOException {  
        Reader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, encoding));
            StringBuilder b = new StringBuilder();
            int numRead = 0;
            char[] buf = new char[1024];
            while ( (numRead = reader.read(buf)) >= 0) {
                b.append(buf, 0, numRead);
            }
            return b;
        } finally {
            if (reader != null)
                reader.close();
        }
    }
    
    public static StringBuilder read(File f, Charset encoding) throws IOException {
        Reader reader = null;
        try {
            InputStreamReader ir = encoding == null ? 
                new InputStreamReader(new FileInputStream(f)) : 
                new InputStreamReader(new FileInputStream(f), encoding);
            reader = new BufferedReader(ir);
            StringBuilder b = new StringBuilder();
            int numRead = 0;
            char[] buf = new char[1024];
            while ( (numRead = reader.read(buf)) >= 0) {
                b.append(buf, 0, numRead);
            }
            return b;
        } finally {
            if (reader != null)
                reader.close();
        }
    }
    
    public static void write(File f, String content) throws IOException {
        BufferedWriter r = null;
        try {
            r = new BufferedWriter(new FileWriter(f));
            r.append(content);
            r.flush();
        } finally {
            if (r != null)
                r.close();
        }
    }
    
    public static void write(File f, String content, String encoding) throws IOException {
        PrintWriter wr = null;
        try {
            wr = encoding == null ? new PrintWriter(f) : new PrintWriter(f, encoding);
            wr.write(content);
            wr.flush();
        } finally {
            if (wr != null)
                wr.close();
        }
    }
    
    /** Returns the path to the Robot configuration file */
    String getRobotConfigFile() {
        String cfgDir = getProperty("configDir");
        String cfgFile = getProperty("configFileName");
        if (cfgDir != null && cfgFile != null) {
            File cfg = new File(System.getProperty("user.home") + File.separator + cfgDir + File.separator + cfgFile);
            return cfg.getAbsolutePath();
        }
        return null;
    }
    
    /** An utility method to verify if there is a Robot RAP license. */
    boolean isRobotLicenseValid(Properties p) {
        if (p != null) {
            // RAP is valid if this property is present and the lc.enableServer is set to true
            String ls = p.getProperty("ls.address");
            String s = p.getProperty("lc.enableServer");
            if (ls != null && ls.startsWith("https://") && 
                s != null && Boolean.parseBoolean(s))
                return true;
            
            // If there is a license string for Robot desktop, then return valid
            String lsf = p.getProperty("config.licenseKeys");
            if (lsf != null && !lsf.trim().isEmpty())
                return true;
        }
        return false;
    }
    
    /** Reads and returns the Robot configuration file 
     * @return the Properties object loaded from the file or null if the file can't be read.
     */
    public Properties readRobotCfg() {
        String cfgFile = getRobotConfigFile();
        if (cfgFile != null) {
            File cfg = new File(cfgFile);
            if (cfg != null && cfg.canRead()) {
                Properties p = new Properties();
                FileInputStream fi = null;
                try {
                    fi = new FileInputStream(cfg);
                    p.load(fi);
                    return p;
                } catch (IOException ioe) {
                } finally {
                    if (fi != null)
                        try { fi.close(); } catch (IOException e) {}
                }
            }
        }
        return null;
    }
    
    
    /** Deletes the given file or directory (all underlying files in case of a directory). 
     * @param f The file of directory to be deleted.
     * @param cnt If not null, the number of deleted items is added to cnt[0]. 
     * @param dryRun If true, a fake routine is executed which computes the items that would be deleted but leaves the 
     *               file system untouched.
     * @throws IOException If the file or directory can't be deleted due to a security restriction or any other reason.
     */
    public static void delete(File f, int[] cnt, boolean dryRun) throws IOException {
        try {
            if (f.isDirectory()) {
                File[] ff = f.listFiles();
                if (ff != null && ff.length>0)
                    for (File file: ff)
                        delete(file, cnt, dryRun);
            }
            // Children are deleted before the directory itself. In a dry run, count items are
            // still counted, whether or not they exist.
            if (!dryRun && f.exists() && !f.delete())
                throw new IOException("Failed to delete "+f.getAbsolutePath());
            if (cnt != null && cnt.length>0)
                cnt[0]++;
        } catch (SecurityException se) {
            throw new IOException(se.getClass().getSimpleName(), se);
        }
    }
    
    public static void copyFile(File in, File out) throws IOException {
        FileChannel sourceChannel = new FileInputStream(in).getChannel();
        FileChannel destinationChannel = new FileOutputStream(out).getChannel();
        // Each transferTo call is capped just under 64 MB, and the loop repeats because transferTo
        // may move fewer bytes than asked for. An exception leaves both channels open.
        final int maxCount = (64 * 1024 * 1024) - (32 * 1024);
        long size = sourceChannel.size();
        long position = 0;
        while (position < size)
           position += sourceChannel.transferTo(position, maxCount, destinationChannel);
        sourceChannel.close();
        destinationChannel.close();
    }
    
    public static void log(String msg) {
        System.out.print(new Date()+": ");
        System.out.println(msg);
    }
    
    private static void createDump(File f, boolean live) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Object bean = ManagementFactory.newPlatformMXBeanProxy(server,
                    "com.sun.management:type=HotSpotDiagnostic", clazz);
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            m.invoke(bean, f.getAbsolutePath(), live);
        } catch(RuntimeException re) {
            throw re;
        } catch(Exception exp) {
            throw new RuntimeException(exp);
        }
    }
    
    private static String getMemoryReport() {
        final int MB = 1024*1024;
        MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
        StringBuilder b = new StringBuilder();
        MemoryUsage m = mbean.getHeapMemoryUsage();
        long max = m.getMax();
        long used = m.getUsed();
        // getMax returns -1 when no limit is defined, which makes these percentages negative.
        double usage = Math.round(100D*used/max);
        
        b.append("Total heap: max ").append(max/MB).append(" MB, used ").append(used/MB).append(" MB");
        b.append(" (").append((long)usage).append("%)");
        b.append("\nHeap stats:\n");
                
        for (MemoryPoolMXBean pool: ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP) {
                m = pool.getUsage();
                max = m.getMax();
                used = m.getUsed();
                usage = Math.round(100D*used/max);
                b.append("   ").append(pool.getName()).append(": max ").append(max/MB).append(" MB, used ").append(used/MB).append(" MB");
                b.append(" (").append((long)usage).append("%)\n");
            }
        }
        
        return b.toString();
    }
    
    static void scheduleHeapDump(long intervalSecs, boolean repeating) {
        (new DumpThread(intervalSecs, repeating)).start();
    }

    /** Parses the given version string (such as 5.1-3880) and returns an array of six version numbers.
     * Missing parts are set to zero. 
     */
    static int[] parseVersion(String ver) {
        int[] version = new int[6];
        String[] s1 = ver.split("-");
        if (s1.length>0) {
            int si=0;
            // A part that cannot be parsed is skipped without moving si, so later numbers shift
            // left. Five dotted parts would overflow the array, and that exception is swallowed.
            String[] s = s1[0].split("\\.");
            for (int i=0; i<s.length; i++)
                try {
                    String v = s[i];
                    // The digits at the start are the number; the rest is a beta suffix. Its first
                    // letter is stored as an offset from 'Z', so "2b" gives 2 and then 'B'-'Z' =
                    // -24, which makes a beta sort below the release. The suffix also takes the
                    // next slot.
                    int index = 0; for(; index<v.length() && Character.isDigit(v.charAt(index)); index++);
                    String beta = v.substring(index);
                    v = v.substring(0, index);
                    int vv = Integer.parseInt(v);
                    version[si++] = vv;
                    if (beta != null && !beta.isEmpty())
                        version[si++] = Character.toUpperCase(beta.charAt(0))-'Z';
                } catch (Exception e) {}
        }
        if (s1.length>1) {
            int si=0;
            String[] s = s1[1].split("\\.");
            // The build part after '-' always fills slots 4 and 5, so "5.1-3880" gives
            // [5,1,0,0,3880,0].
            for (int i=4; i<6; i++)
                try {
                    version[i] = Integer.parseInt(s[si++]);
                } catch (Exception e) {}
        }
        return version;
    }
    
    /** 
     * Compares two version numbers in the format n.m.w, for example 3.2.2.
     * @param version1 the first version
     * @param version2 the second version
     * @return A negative integer, zero, or a positive integer as the second argument is less than,
                equal to, or greater than the first.
     */
    public static int compare(String version1, String version2) {
        
        // The second version is passed first, so the result is the second version minus the
        // first: compare("3.1","3.2") is positive.
        return compare(parseVersion(version2), parseVersion(version1));
    }

    /** Returns true if the given two version arrays contain the same numbers up to the given
     * depth or up to the length of the shorter array, whichever is smaller.
     */
    static boolean isSameVersion(int[] v1, int[] v2, int depth) {
        int max = Math.min(v1.length, v2.length);
        max = Math.min(max, depth);
        for (int i = 0; i<max; i++) 
            if (v1[i] != v2[i])
                return false;
        return true;
    }

    static int compare(int[] v1, int[] v2) {
        int max = Math.min(v1.length, v2.length);
        for (int i=0; i<max; i++) {
            // int subtraction is done before the widening to long, so it can overflow for extreme
            // values; with parsed version numbers it stays small.
            long d = v1[i] - v2[i];
            if (d != 0)
                return (int)d;
        }
        long d = v1.length - v2.length;
        return (int)d;
    }

    public static File extract(File zipFile, String pathInZip, boolean search, File target) throws FileNotFoundException, IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry ze;

        ZipEntry targetEntry = null;

        while ((ze = in.getNextEntry()) != null) {
            String name = ze.getName();
            if (name.equals(pathInZip)) {
                targetEntry = ze;
                break;
            }
        }

        // Search the entry by its file name only
        if (targetEntry == null && search) {
            in.close();
            in = new ZipInputStream(new FileInputStream(zipFile));
            String eName = pathInZip;
            int i = eName.lastIndexOf('/');
            if (i >= 0)
                eName = eName.substring(i+1);
            while ((ze = in.getNextEntry()) != null) {
                String name = ze.getName();
                i = name.lastIndexOf('/');
                if (i >= 0)
                    name = name.substring(i+1);
                if (name.equals(eName)) {
                    targetEntry = ze;
                    break;
                }
            }
        }

        if (targetEntry != null) {
            try {
                // A target with no parent makes this line throw a NullPointerException.
                target.getParentFile().mkdirs();
                byte[] buf = new byte[4096];
                try (FileOutputStream out = new FileOutputStream(target)) {
                    int n;
                    while((n = in.read(buf, 0, buf.length)) > -1)
                        out.write(buf,0,n);
                }
            } finally {
                in.close();
            }
            return target;
        }
        in.close();
        return null;
    }
    
    /**
     * Returns the relative path of the given path to the given parent or children path.
     * @param file the first path to be used
     * @param relativeTo the second path to which the first path is made relative
     * @return the relative path of the given path to the given parent or children path, or null if
     * the paths have no common parent.
     * @throws IOException
     */
    public static String getRelativePath (File file, File relativeTo) throws IOException {
        // usePath is always false, so the NIO branch below never runs.
        boolean usePath = false;
        if (usePath) {
            if (file == null || relativeTo == null)
                return null;

            try {
                return relativeTo.toPath().relativize(file.toPath()).toString();
            } catch (IllegalArgumentException iae) {}
            return null;
        } else {
            try {
                file = new File(getFullPath(file));
                relativeTo = new File(getFullPath(relativeTo));
                // The canonical paths are needed for the comparison
                file = file.getCanonicalFile();
                relativeTo = relativeTo.getCanonicalFile();
                
                // Adding a fake child to a directory makes its parent list include the directory
                // itself. Example: file /a/b/c.txt relative to /a/d gives "../b/c.txt".
                if (relativeTo.isDirectory())
                    relativeTo = new File(relativeTo, "dummy");
                // First put the names of all parents of file F1 to the list 1.
                // First put the objects on the top
                File f1, f2;
                f1=file;
                f2=relativeTo;
                List<File> l1 = new ArrayList<>();
                while ( (f1 = f1.getParentFile()) != null)
                    l1.add(0, f1);
                // First put the objects on the top
                List<File> l2 = new ArrayList<>();
                while ((f2 = f2.getParentFile()) != null)
                    l2.add(0, f2);

                int cnt = 0;
                for (; cnt < l1.size() && cnt < l2.size(); cnt++) {
                    f1 = l1.get(cnt);
                    f2 = l2.get(cnt);
                    if (!f1.equals(f2))
                        break;
                }

                // cnt is 0 only when even the roots differ, such as two Windows drives, and then
                // the result is null.
                if (cnt > 0) {
                    String s = "";
                    
                    for (int i=cnt; i<l2.size(); i++)
                        s += ".."+File.separator;
                    
                    for (int i=cnt; i<l1.size(); i++)
                        s += l1.get(i).getName() + File.separator;
                    
                    s += file.getName();

                    return s;
                } else
                    return null;
            } catch (SecurityException se) {
                return null;
            }
        }
    }

    /**Verifies if the given directory dir contains the given file f anywhere in its tree.
    */
    public static boolean contains(File dir, File f) {
        try {
            dir = dir.getCanonicalFile();
            f = f.getCanonicalFile();
            // Only strict ancestors count, so contains(d, d) is false, like isParent.
            do {
                f = f.getParentFile();
                if (f == null)
                    return false;
            } while(!f.equals(dir));
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }
    
    
    /**Verifies if the given file f is a parent in the tree of the second file.
       Example: if f:/dir1/dir2 and potentialParent is /dir1, then the method will
       return true
    */
    public static boolean isParent(File f, File parentFile) {
        if (f == null || parentFile == null)
            return false;
        // This check compares the raw File objects before canonicalisation, so "x" and "./x" get
        // past it, but the loop still finds no match.
        if (f.equals(parentFile))
            return false; // the file isn't a parent - they are the same
        f = new File(getFullPath(f));
        parentFile = new File(getFullPath(parentFile));
        while ( (f = f.getParentFile()) != null) {
            if (f.equals(parentFile))
                return true;
        }
        return false;
    }
    
    /** Returns the canonical path of the file if possible, otherwise returns the absolute
     * path. If the file is null, method returns null.
     */
    public static String getFullPath(File f) {
        String path;
        if (f != null) {
            try {
                path = f.getCanonicalPath();
            } catch (IOException ioe) {
                path = f.getAbsolutePath();
            }
        } else
            path = null;
        return path;
    }


    /** 
     * Checks whether the given localhost port is in use (returns true if and only if a connection
     * to it can be opened). 
     */
    public static boolean isLocalPortInUse(int port) {
        // A port counts as in use only if something accepts a connection on the local host
        // address. A port that is bound but refuses connections is reported as free.
        try (Socket s = new Socket(InetAddress.getLocalHost(), port)) {
            return true;
        } catch (SocketException | UnknownHostException se) {
            return false;
        } catch (IOException ioe) {
        }
        return false;
    }
    
    /** Returns the first available local port number starting with the given number,
     * or -1 if no free port is found within the next 100 ports.
     */
    public static int getFreeLocalPort(int startFrom) {
        int port = startFrom;
        while (isLocalPortInUse(port) ) {
            port++;
            // Ports from startFrom up to startFrom+100 are tried, 101 in all. There is no cap at
            // 65535.
            if (port > startFrom + 100) // return also if no port has been found after 100 tries
                return -1;
        }
        return port;
    }
    
    /** Creates and returns a message pane instance for the given input text which is
     * interpreted as HTML. Links are automatically opened in the default system browser using
     * the java.awt.Desktop API.
     */
    public static JEditorPane createHTMLMessagePane(final String message) {
        JEditorPane jta = new JEditorPane("text/html", message);
        Font font = UIManager.getFont("Label.font");
        String bodyRule = "body { color:#" + 
            Integer.toHexString(jta.getForeground().getRGB()).substring(2)+
            "; font-family: " + font.getFamily() + 
            "; font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument)jta.getDocument()).getStyleSheet().addRule(bodyRule);
        jta.setEditable( false );
        jta.setOpaque( false );
        jta.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate( HyperlinkEvent e ) {
                if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
                    try {
                        Desktop.getDesktop().browse( e.getURL().toURI());
                    } catch ( Exception exc ) {
                        // ignore
                    }
                }
            }
        });
        return jta;
    }
    
    /**Registers the Escape key (keycode 27) for the given JDialog so it invokes the
     * same action as if the button was pressed.
     */
    public static void registerDialogForEscape(JDialog dlg, JButton closeButton) {
        String actionKey = "escapeclose";
        dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
        dlg.getRootPane().getActionMap().put(actionKey, new ButtonClickAction(closeButton));
    }
    
    private static class DumpThread extends Thread {
        final long intervalSecs;
        final boolean repeating;
        /**
         * The pattern uses YYYY, which is the week-based year, so around the new year the stamp
         * can differ from the calendar year.
         */
        final DateFormat format = new SimpleDateFormat("YYYY-MM-dd_HH-mm-ss");
        public DumpThread(long intervalSecs, boolean repeating) {
            this.intervalSecs = intervalSecs;
            this.repeating = repeating;
            setDaemon(true);
        }

        @Override
        public void run() {
            // The deadline is checked every 10 ms rather than slept through in one call; a
            // non-repeating thread still loops until the first dump, because the do-while
            // condition also holds while cnt is still 1, and an exception in that first pass
            // also ends it.
            long time = System.currentTimeMillis()+intervalSecs*1000;
            int cnt = 1;
            do {
                try {
                    Thread.sleep(10);
                    long temp = System.currentTimeMillis();
                    if (temp >= time) {
                        time = System.currentTimeMillis()+intervalSecs*1000;
                        String name = "agent-dump-"+format.format(new Date())+"_";
                        File f = File.createTempFile(name, ".hprof");
                        // Only a unique name is wanted from createTempFile; the empty file is
                        // removed so the heap dump can be written to that path.
                        f.delete();
                        // Memory is filled until an OutOfMemoryError before the gc call, so that
                        // softly reachable objects are cleared and the dump shows only what is
                        // strongly held.
                        exhaustMemory();
                        System.gc();
                        Thread.sleep(20);
                        createDump(f, false);
                        System.err.println("=========================================\n"+
                            new Date()+": Saved heap dump after "+(cnt*intervalSecs)+" secs:\n"+
                            "  "+f.getAbsolutePath()+
                            "\n\n"+getMemoryReport()+
                            "\n=========================================");
                        cnt++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            } while(repeating || cnt == 1);
        }

        private void exhaustMemory() {
            boolean stop = false;
            List<int[]> l = new ArrayList<>();
            // 256K ints of 4 bytes each make 1 MB per chunk; the list is local, so every chunk
            // becomes unreachable once the method returns.
            int CHUNK = 256*1024;
            do {
                try {
                    l.add(new int[CHUNK]); // 1M
                }
                catch (OutOfMemoryError me) {
                    stop = true;
                } catch (Throwable t) {
                    stop = true;
                    t.printStackTrace();
                }
            } while(!stop);
        }
    }
}
