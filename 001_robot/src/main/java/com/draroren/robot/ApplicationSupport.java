package com.draroren.robot;

import com.draroren.robot.connectors.ClazzLoader;
import com.draroren.robot.connectors.RobotStarter;
import com.draroren.robot.images.ImageLoader;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.ErrorLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * The application start and its global resources: the message bundle, the images, the
 * application properties, the parsed command line and the licence object.
 */
public class ApplicationSupport {

    /** Version of the application as it reports itself. */
    public static final String APPLICATION_VERSION = "4.1.4Beta-20160705.1";

    /** Application properties, see <code>resources/Application.properties</code>. */
    private static final Properties PROPERTIES = new Properties();

    static {
        // The static fields are set in textual order, so this block must stay above the fields
        // that call getProperty. Otherwise they would read an empty table and stay null.
        try (InputStream in = ApplicationSupport.class.getResourceAsStream("resources/Application.properties")) {
            // When the resource is missing, the table stays empty and every getProperty call, such
            // as for the name or home page, returns null.
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException ex) {
            // A read error is only printed. The class still loads, with whatever properties were
            // read before the failure.
            ex.printStackTrace();
        }
    }

    /** The application name. */
    public static final String APPLICATION_NAME = getProperty("applicationName");

    /** The support e-mail address. */
    public static final String APPLICATION_SUPPORT_EMAIL = getProperty("supportEmail");

    /** The support contact page. */
    public static final String APPLICATION_SUPPORT_CONTACT = getProperty("supportContact");

    /** The application home page. */
    public static final String APPLICATION_HOME_PAGE = getProperty("homePage");

    /**
     * The licence object, loaded at start through {@link ClazzLoader}. It stays null when no
     * licence object can be had.
     */
    public static Object lc;

    /**
     * Loaded on the first getString call, not when the class loads.
     */
    private static ResourceBundle bundle;

    /**
     * Set only once the command line has parsed. It stays null after -h or a bad option.
     */
    private static ApplicationSupport sharedInstance;

    /** The arguments the application was started with. */
    private final List<String> inputArguments;

    /** The script or schedule to run (-r). */
    String runFile;

    /** The desktop to connect to (-c) and its password (-p). */
    String connectUrl, password;

    /** Whether to run without the GUI (-n). */
    boolean noDisplay;

    /** The remote-control port (--remotecontrol), or null when not started. */
    Integer remoteControlPort;

    /** Configuration overrides (-o) and script variables (-v). */
    final Map<String, String> options = new LinkedHashMap<>(), variables = new LinkedHashMap<>();

    ApplicationSupport(String[] args) {
        // This copy is made before parsing, so getInputArguments returns the options exactly as
        // given, including those parse only checks.
        inputArguments = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(args)));
    }

    /**
     * Starts the application.
     * @param args the command-line options, see {@link #printHelp(PrintStream)}.
     */
    public static void main(String[] args) {
        ApplicationSupport app = new ApplicationSupport(args);
        try {
            // With -h the help goes to standard output and main returns before anything is
            // started.
            if (!app.parse(args)) {
                printHelp(System.out);
                return;
            }
        } catch (IllegalArgumentException ex) {
            System.err.println(ex.getMessage());
            printHelp(System.err);
            // A bad command line ends the program with exit code 1 and the help on the error
            // stream.
            System.exit(1);
        }
        // RobotStarter reads the parsed options through the shared instance, so it must be set
        // before run is called.
        sharedInstance = app;
        try {
            ErrorLog.install();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
        // The -o overrides go into the configuration before the licence object and the start, so
        // both see them.
        UserConfiguration.getInstance().getOverrideTable().putAll(app.options);
        try {
            // Any Throwable, including a linkage error, leaves lc null and the start goes on.
            lc = new ClazzLoader().loadClass("LCH").getDeclaredConstructor().newInstance();
        } catch (Throwable ex) {
            lc = null;
        }
        new RobotStarter().run();
    }

    /**
     * Parses the command line.
     * @return false when the help was asked for.
     * @throws IllegalArgumentException on an unknown option or a missing value.
     */
    boolean parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "-h":
                case "--help":
                    return false;
                case "-n":
                case "--nodisplay":
                    noDisplay = true;
                    break;
                case "--nologin":
                    break;
                case "-c":
                case "--connect":
                    // The ++i consumes the value, so it is not parsed as an option. The value is
                    // taken as is, even when it starts with "-": "-c -p" sets the address to "-p".
                    connectUrl = value(args, ++i, a);
                    break;
                case "-p":
                case "--password":
                    password = value(args, ++i, a);
                    break;
                case "-r":
                case "--run":
                    runFile = value(args, ++i, a);
                    break;
                case "-e":
                case "--edit":
                case "--licenseserver":
                case "--package-report":
                    // Only checked for a value here; RobotStarter and ExecOrCompileThread take
                    // -e and --package-report from the arguments themselves
                    value(args, ++i, a);
                    break;
                case "-o":
                case "--option":
                    pair(value(args, ++i, a), options, a);
                    break;
                case "-v":
                case "--variable":
                    pair(value(args, ++i, a), variables, a);
                    break;
                case "--remotecontrol":
                    remoteControlPort = 5899;
                    // The port is optional. The next argument is taken as the port only when it
                    // does not start with "-", so "--remotecontrol -n" keeps 5899.
                    if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                        try {
                            remoteControlPort = Integer.valueOf(args[++i]);
                        } catch (NumberFormatException ex) {
                            throw new IllegalArgumentException("Invalid port of " + a + ": " + args[i]);
                        }
                    }
                    break;
                default:
                    // Any argument that is not an option, such as a bare file name, ends up here.
                    throw new IllegalArgumentException("Unknown option: " + a);
            }
        }
        return true;
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new IllegalArgumentException("Option " + option + " requires a value.");
        }
        return args[i];
    }

    private static void pair(String s, Map<String, String> map, String option) {
        int eq = s.indexOf('=');
        // This rejects a missing '=' (-1) and an empty name (0). An empty value is allowed, "x="
        // gives "". The first '=' splits, so "x=1=2" gives "1=2", and a repeated name keeps its
        // last value.
        if (eq <= 0) {
            throw new IllegalArgumentException("Option " + option + " requires name=value: " + s);
        }
        map.put(s.substring(0, eq), s.substring(eq + 1));
    }

    /**
     * Creates a runnable that runs a script from command-line options without the GUI.
     * @param name the name of the thread while the script runs.
     * @param args the options, e.g. -r &lt;script&gt; -v name=value.
     * @param out the stream for messages.
     * @param exitOnFinish true to end the program with the script's exit code.
     * @return the runnable.
     */
    public AutomatedRunnable createAutomatedRunnable(String name, String[] args, PrintStream out, boolean exitOnFinish) {
        return new AutomatedRunnable(name, args, out, exitOnFinish);
    }

    /**
     * Prints the name, the version and the command-line options.
     */
    static void printHelp(PrintStream out) {
        out.println(APPLICATION_NAME + " v" + APPLICATION_VERSION);
        out.println(getString("cli.help"));
    }

    /**
     * Returns the application started from {@link #main(String[])}, or null before the start.
     */
    public static ApplicationSupport getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Returns the port of the remote control server (--remotecontrol), or null when it is not started.
     */
    public Integer getRemoteControlPort() {
        return remoteControlPort;
    }

    /**
     * Returns the command-line arguments the application was started with.
     */
    public static List<String> getInputArguments() {
        // Before the start this is an empty list, never null.
        return sharedInstance == null ? Collections.emptyList() : sharedInstance.inputArguments;
    }

    /**
     * Returns whether the application runs with its GUI, i.e. it was not started with -n.
     */
    public static boolean isGUIMode() {
        // False before the start, so code run without main counts as headless.
        return sharedInstance != null && !sharedInstance.noDisplay;
    }

    /**
     * Returns a message from the resource bundle.
     * @param key the message key.
     * @return the message.
     */
    public static String getString(String key) {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("com.draroren.robot.resources.ApplicationResources");
        }
        return bundle.getString(key);
    }

    /**
     * Returns a value of the application properties.
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    /**
     * Loads an image of the application.
     * @param name the image file name.
     * @return the image, or null when there is no such image.
     */
    public static ImageIcon getImageIcon(String name) {
        // The name is resolved relative to the package of ImageLoader unless it starts with '/'.
        URL url = ImageLoader.class.getResource(name);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Opens an image of the application as a stream.
     * @param name the image file name.
     * @return the stream, or null when there is no such image.
     */
    public static InputStream getImageAsStream(String name) {
        return ImageLoader.class.getResourceAsStream(name);
    }
}
