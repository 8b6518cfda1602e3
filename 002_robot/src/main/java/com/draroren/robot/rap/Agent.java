package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class represents the Remote Agent Proxy (RAP) agent.
 * Its main() performs the following:
 * 
 * <ol>
 * <li> if arguments passed in, parse them and display the GUI or just run in command line mode
 * <li> if no arguments passed in, show the GUI.
 * </ol>
 */
public class Agent implements RAP3Constants, PropertyChangeListener, Runnable, ActionListener {
    
    private static boolean cliMode = false;
    
    /** Whether the agent runs with the system tray icon. */
    private static boolean systemTray = false;
    
    /** Pause time between running the RAP3Client instances. */
    private final static int RESTART_DELAY_MILLIS = 10 * 1000;
    
    /** The min. interval to do the check of the robot version. */
    private static final int ROBOT_VERSION_CHECK_PERIOD = 10 * 1000;
    
	// Last reported connection error, used by the "disconnected" event handler
	private String lastConnectError = null;
	
    // Used by the Thread that checks the Robot version
    private File robotJar = null;
    private long lastRobotJarModified = 0;
    private long lastRobotCheck;
    private boolean firstCheck = true;
	
	public static final String[][] APPLICATION_CLI_OPTIONS = {
		{"h", "help",                    "cli.option.helpFormat",    "cli.option.helpDesc"},
		{"n", "nodisplay",               "cli.option.nodisplayFormat", "cli.option.nodisplayDesc"},
		{"s", "server",                  "cli.option.serverFormat",  "cli.option.serverDesc",       "rap.agent.url"},
		{"u", "user",                    "cli.option.userFormat",    "cli.option.userDesc",         "rap.agent.user"},
		{"p", "password",                "cli.option.passwordFormat","cli.option.passwordDesc",     "rap.agent.password"},
		{"t", "tray",                    "cli.option.trayFormat",    "cli.option.trayDesc"},
		{"",  "poll",                    "cli.option.pollFormat",    "cli.option.pollDesc",         "rap.agent.pollTimeMillis"},
		{"",  "proxy-server",            "cli.option.proxyServerFormat", "cli.option.proxyServerDesc", "rap.agent.proxy.address"},
		{"",  "proxy-type",              "cli.option.proxyTypeFormat", "cli.option.proxyTypeDesc", "rap.agent.proxy.type"},
		{"",  "proxy-user",              "cli.option.proxyUserFormat", "cli.option.proxyUserDesc", "rap.agent.proxy.user"},
		{"",  "proxy-password",          "cli.option.proxyPasswordFormat", "cli.option.proxyPasswordDesc", "rap.agent.proxy.password"},
		{"",  "robot-path",              "cli.option.robotPathFormat", "cli.option.robotPathDesc", "rap.agent.robotHome"},
		{"",  "robot-options",           "cli.option.robotOptionsFormat", "cli.option.robotOptionsDesc", "rap.agent.robotCliArgs"},
		{"",  "debug",                   "cli.option.debugFormat",   "cli.option.debugDesc"}
	}; 
    
    /**
	 * The main process, parses the command line settings and it either starts
	 * the GUI or runs the client in the CLI mode.
     * @param args the command line arguments
     * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
        // Heap dumps are scheduled before anything else, only when the system property is set; a
        // non-numeric value makes parseLong throw and main stops here.
        if (System.getProperty("agent.heapDumpInterval") != null) {
            Tools.scheduleHeapDump(Long.parseLong(System.getProperty("agent.heapDumpInterval")), true);
        }
        
	    StringBuilder err = new StringBuilder();
	    // err is non-null, so option errors are collected into it; any of them is printed and the
	    // agent does not start.
	    Map<String, Object> m = parseCLI(args, err);
	    if (err.length() > 0) {
	        System.out.println(err);
	        System.exit(1);
	    }
	    // Automatically enable proxy and/or authentication
	    if (m.containsKey("rap.agent.proxy.address")) {
	        // Giving a proxy address implies enabling the proxy, and a proxy user implies
	        // authentication; a proxy user without an address enables nothing.
	        m.put("rap.agent.proxy.enable", "true");
	        if (m.containsKey("rap.agent.proxy.user")) {
	            m.put("rap.agent.proxy.authenticate", "true");
	        }
	    }
        // The parsed options must reach the client before getParameters() below, which is the
        // first load.
        RAP3Client.setCliParams(m);
        
        // Adjust the menu bar on Mac
        if (Tools.isMac()) {
            macTweaks();
        }
	    
        // Loading the parameters fails with LockedException when another
        // agent instance is already running.
	    try {
            // This first load also acts as the single-instance check: a second agent gets
            // LockedException and stops here before any thread is started.
            RAP3Client.getInstance().getParameters();
        } catch (LockedException le) {
            if (RAP3Client.isDebug()) {
                Tools.log(Tools.getInstance().getString("agent.notAlone"));
            }
            if (cliMode) {
                System.out.println(new Date() + ": " + Tools.getInstance().getString("agent.notAlone"));
            }
            else {
                // In GUI or tray mode the second instance only shows a small error window and
                // returns; no shutdown hook or client thread exists yet.
                final JFrame fr = new JFrame(Tools.getInstance().getString("error"));
                fr.setIconImage(Tools.getInstance().getIcon("agent16.png").getImage());
                JPanel p = new JPanel(new BorderLayout(10, 10));
                JLabel l = new JLabel(Tools.getInstance().getString("agent.notAlone"));
                p.add(l, BorderLayout.CENTER);
                p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
                JButton btn = new JButton(Tools.getInstance().getString("agent.ok"));
                south.add(btn);
                p.add(south, BorderLayout.SOUTH);
                btn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        fr.dispose();
                    }
                });
                fr.setContentPane(p);
                fr.pack();
                fr.setLocationRelativeTo(null);
                fr.setVisible(true);
            }
            return;
        }
        
        /** Start the cleanup thread. */
        CleanupThread ct = CleanupThread.getInstance();
	    ct.start();
	    
	    // Plain GUI mode: the client is not started here; only tray or CLI mode reaches the
	    // polling thread below.
	    if (!cliMode && !systemTray) {
	    	AgentPanel.startGUI(true);
	    }
	    
	    else {
	    	if (systemTray) {
	    		// Set the locale based on the RAP client parameters
	    		String lang = (String) RAP3Client.getInstance().getParameters().get("rap.agent.language");
	    		if (lang != null) {
	    	        // The language parameter is applied before the tray is installed so its menus
	    	        // use that locale.
	    	        Tools.getInstance().setLocale(new Locale(lang));
	    		}
	    		
	    		installTray();
	    		// Check RobotVersion
   	 			String path = (String) RAP3Client.getInstance().getParameters().get("rap.agent.robotHome");
		 		// A blank or missing robot home skips the initial version query; run() still calls
		 		// checkRobotVersion later.
		 		if (path != null && !path.trim().isEmpty()) {
		 			RobotVersionQueryThread rt = new RobotVersionQueryThread(path, SystemTraySupport.getInstance());
		 			rt.start();
		 		}
		 		// Local package checker
		 		LocalPackageRunnable l = new LocalPackageRunnable(
		 			SystemTraySupport.getInstance());
		 		l.setMode(LocalWorkitemDiscoveryThread.MODE_ALL);
		 		Thread t = new Thread(l);
		 		t.setDaemon(true);
		 		t.start();
	    	}
	    	RAP3Client c = RAP3Client.getInstance();
	        Agent a = new Agent();
	        c.addListener(a);
	        c.setManualMode(false);
	    	// The shutdown hook is registered only in tray and CLI mode, after the listener is
	    	// attached.
	    	Runtime.getRuntime().addShutdownHook(ShutdownSupport.getInstance());
			Thread t = new Thread(a);
			// In tray mode the polling thread is a daemon so closing the tray can end the JVM; in
			// CLI mode it is non-daemon and keeps the process alive.
			t.setDaemon(systemTray);
			t.start();
		}
	}
	
    /**
     * Starts a RAP3Client instance and monitors it until it crashes.
     * If the instance cannot be created, tries to run or restart the
     * RAP3Client again and again.
     * 
     */
    @Override
	public void run() {
        // Called first while lastRobotCheck is 0, so the rate limit never blocks this initial
        // check.
        checkRobotVersion();
    	RAP3Client c = RAP3Client.getInstance();
    	while (true) {
	    	try {
	    		while (true) {
                    // The client is not started while the GUI is on
                    if (!ShutdownSupport.getInstance().isGUIOn()) {
	    		        // May throw a LockedException which is handled below
	    		        c.getParameters();
	    		        c.startPolling();
	                    // Wait until the Client crashes
	                    int cnt = 0;
	                    final int SLEEP_MS = 2;
	                    // 10000 / 2 = 5000 loops of 2 ms, roughly one version check attempt every
	                    // 10 s while the client runs.
	                    final int LOOPS = ROBOT_VERSION_CHECK_PERIOD / SLEEP_MS;
	                    while (c.isRunning()) {
	                        try {
	                            Thread.sleep(SLEEP_MS);
	                            // Check the robot version every N loops
	                            if (++cnt > LOOPS) {
	                                cnt = 0;
	                                checkRobotVersion();
	                            }
	                        }
	                        catch (InterruptedException ex) {
	                            // An interrupt ends the whole agent loop, not just the wait, so
	                            // the client is never restarted afterwards.
	                            return;
	                        }
	                    }
                    }
                    // Pause between restarting the RAP3Client instance
                    Thread.sleep(RESTART_DELAY_MILLIS);
	    		}
	    	}
	    	catch (LockedException le) {
	    		// Another agent is running: exit regardless of the cliMode
                System.out.println(new Date() + ": " + Tools.getInstance().getString("agent.notAlone"));
                // Shutdown work is run directly before exit; exit code 99 marks another running
                // instance.
                ShutdownSupport.getInstance().run();
                System.exit(99);
	    	}
	    	catch (InterruptedException ex) {
	    	    return;
	    	}
	    	// In case there is an error, let's try again
            catch (Exception e) {
                // Any other failure waits RESTART_DELAY_MILLIS and restarts the outer loop, so the
                // client is retried indefinitely.
                try {
                    Thread.sleep(RESTART_DELAY_MILLIS);
                } catch (InterruptedException e1) {
                    return;
                }
            }
    	}
    }
	
	/**
	 * Attempts to locate a CLI option with the specified display name.
	 * For example if display name = "-u", the method 
	 * looks in APPLICATION_CLI_OPTIONS for the "user" row
	 * and returns its parameter name.
	 *  
	 * @param arg the display name to be searched for
	 * @param v the vector holding the whole argument list to report an error
	 * @return the parameter name or null if the option is not found or has no parameter
	 */
	private static String mapToProperty(String arg, List<String> v) {
		for (String[] s : APPLICATION_CLI_OPTIONS) {
			// Skip options that have no parameter name
			if (s.length > 4) {
				// A row with an empty short name matches only its long form, which prevents "-"
				// from matching an option with no short name.
				if (s[0] != null && !s[0].isEmpty() && arg.equals('-' + s[0])) {
					return s[4];
				}
				if (s[1] != null && !s[1].isEmpty() && arg.equals("--" + s[1])) {
					return s[4];
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses args into a map of parameters:
	 * <ul>
	 * <li> options with a value are stored under their parameter name
	 * <li> -h or --help displays the help and exits
	 * <li> --debug sets the rap.debug system property to true
	 * <li> -n or --nodisplay switches to the command line mode
	 * <li> -t or --tray switches to the system tray mode
	 * <li> --inzip, --outzip or --outcfg generate the configuration and exit
	 * </ul> 
	 * @param argv command line arguments
	 * @param err StringBuilder to which the method appends any errors that occur
	 * during parsing. If set to null, the errors are printed out to the console
	 * and the system is stopped.
	 * @return a map of parameters read from the arguments
	 */
	private static Map<String, Object> parseCLI(String[] argv, StringBuilder err) {
		Tools t = Tools.getInstance();
		Map<String, Object> m = new HashMap<String, Object>(); 
		List<String> v = new ArrayList<String>(Arrays.asList(argv));
		int errCode = 0; // error code to raise when exiting with an error
		String arg = null;
		String inZip = null, outZip = null;
		try {
			while (v.size() > 0) {
				// The list is consumed from the front; every branch must remove what it uses or
				// the loop never ends.
				arg = v.get(0).toString().trim();
				if ("".equals(arg)) {
					v.remove(0);
					continue;
				}
				String property = mapToProperty(arg, v);
				if (property != null) {
				    String[] vals = readValue(v, arg, false);
					m.put(property, vals[0]);
					// Removes the option and its value; readValue has already ensured the value
					// exists.
					v.remove(0);
					v.remove(0);
				}
				else if (arg.equals("-h") || arg.equals("--help")) {
					displayHelp(null, 0);
				}
				else if (arg.equals("--debug")) {
					System.setProperty("rap.debug", "true");
					v.remove(0);
				}
				// Some commands have no parameters
				else if (arg.equals("-n") || arg.equals("--nodisplay")) {
					cliMode = true;
					v.remove(0);
				}
				else if (arg.equals("-t") || arg.equals("--tray")) {
			        systemTray = true;
					v.remove(0);
				}
				else if (arg.equals("--inzip")) {
					v.remove(0);
					// A --inzip or --outzip with no following value throws
					// IndexOutOfBoundsException, handled by the generic catch below.
					inZip = v.remove(0);
				}
				else if (arg.equals("--outzip") || arg.equals("--outcfg")) {
					v.remove(0);
					outZip = v.remove(0);
				}
				else {
					// Unknown options end the JVM with code 100 right away, even though err is
					// supplied.
					System.err.println(t.getString("cli.unknownOption", arg));
					System.exit(100);
				}
			}
			
			// If both or one of the zip files are specified, generate the new zip and stop
			if (inZip != null || outZip != null) {
				// When zip or cfg generation is requested, the agent never starts; the JVM exits
				// with configure()'s result.
				System.exit(configure(inZip, outZip, m));
			}
        }
        catch (IllegalArgumentException ex) {
            String str = t.getString("cli.optionSyntaxError");
            Object[] args = {arg};
            String s = MessageFormat.format(str, args) + "\n  " + ex.getMessage()
                + "\n\n" + t.getString("cli.invalidOptionHint");
            // With err set, a syntax error is only recorded and parsing stops, returning whatever
            // options were read so far.
            if (err != null) {
                err.append(s);
            }
            else {
                System.out.println(s);
                System.exit(errCode);
            }
        }
        catch (Exception ex) {
		    ex.printStackTrace();
            String str = t.getString("cli.optionSyntaxError");
            Object[] args = {arg};
            String s = MessageFormat.format(str, args);
			if (err != null) {
				err.append(s);
			}
			else {
                displayHelp(s, errCode);
            }
        }
	    return m;
	}
	
	/**
	 * Reads the value for the specified parameter from the argument list or throws and IllegalArgumentException if not found. 
	 * @param l the full argument list from which the value is read
	 * @param param the command line parameter name, needed for an error report
	 * @param isParamValuePair whether the value is expected in the "name=value" form
	 * @throws IllegalArgumentException if the parameter is not found
	 * @return the parameter value or [0] and [1], in case isParamValuePair = true
	 */
	private static String[] readValue(List l, String param, boolean isParamValuePair) {
	    String err = null;
		// The option itself is at index 0, so its value needs a second element.
		if (l.size() < 2) {
			err = "Parameter '" + param + "' must be followed by a value!";
			throw new IllegalArgumentException(err);
		}
		String val = l.get(1).toString().trim();
		
		// Value is considered incorrect if it looks like an option:
		// Starts with "-" and belongs to the list of valid options
		if (val.startsWith("-")) {
			// "--server" and "-s" both reduce to "server"/"s" and are compared against short and
			// long names; a negative number like "-5" passes because no option is named "5".
			String s = val.startsWith("--") ? val.substring(2) : val.substring(1);
			for (int i=0; i<APPLICATION_CLI_OPTIONS.length; i++) {
				String[] a = APPLICATION_CLI_OPTIONS[i];
				// Rows with an empty short name make "-" or "--" alone count as an option too.
				if (a[0].equals(s) || a[1].equals(s)) {
					err = "Parameter '" + param + "' requires a value but it "
						+  "is followed by another option (" + val + ")!";
					throw new IllegalArgumentException(err);
				}
			}
		}
		if (isParamValuePair) {
		    // A pair needs '=' after at least one character, e.g. "a=b" gives ["a","b"] and "a="
		    // gives ["a",""], while "=b" is rejected.
		    if (val.contains("=") && !val.startsWith("=")) {
		        return new String[] {parseParamName(val), parseParamValue(val)};
		    }
	        err = "Parameter '" + param + "' must be followed by a name-value pair in form "
                  + "of \"name=value\" format!";
	        if (!val.isEmpty() && System.getProperty("os.name").contains("Windows")) {
	            err += "\nMake sure that the whole pair is enclosed with double quotes.";
	        }
            throw new IllegalArgumentException(err);
		}
	    return new String[] {val};
    }
	
	private static String parseParamName(String str) throws StringIndexOutOfBoundsException {
		return str.substring(0, str.indexOf('='));
	}
	
	private static String parseParamValue(String str) throws StringIndexOutOfBoundsException {
		return str.substring(str.indexOf('=')+1);
	}
	
	/**
	 * @return the application copyright.
	 */
	public static String getCopyright() {
		Tools t = Tools.getInstance();
		return MessageFormat.format(t.getString("com.draroren.robot.copyright"), 
				String.valueOf(new GregorianCalendar().get(Calendar.YEAR)),
				t.getProperty("vendorName"), t.getProperty("vendorHome"));
	}
	
	/**
	 * Displays the command line arguments and exits JVM.
	 * 
	 * @param errorMsg
	 *            an error message or null
	 * @param exitCode
	 *            the exit code to use when exiting
	 */
	private static void displayHelp(String errorMsg, int exitCode) {
		Tools t = Tools.getInstance();
		if (errorMsg != null) {
			System.out.println(errorMsg + "\n");
		}
		String str = "{0}\n{1}\n";
		// The version text here is fixed in code and is printed as is.
		String product = t.getProperty("agentName") + " "	+ "3.1.3-20230224.1";
		Object[] args = { product, getCopyright() };
		System.out.println(MessageFormat.format(str, args));

		String robot = t.getProperty("appName");
		
		// Iterate over all options
		for (int i=0; i<APPLICATION_CLI_OPTIONS.length; i++) {
			String[] param = APPLICATION_CLI_OPTIONS[i];
			System.out.println(t.getString(param[2], robot) + "\n  " + t.getString(param[3], robot) + "\n");
		}
		System.exit(exitCode);
	}
	
	/**
     * Installs the system tray icon (if supported).
     */
    private static void installTray() {
        try {
            SystemTraySupport.getInstance().install();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handles the menu bar on Mac
    private static void macTweaks() {
        String name = Tools.getInstance().getProperty("agentName");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", name);
        System.setProperty("apple.awt.application.name", name);
        
        // Set the quit strategy to close all windows. Reflection is used
        // so that JVMs without these classes do not fail.
        try {
            // Java 9+
            java.awt.Desktop d = java.awt.Desktop.getDesktop();
            // Tried first via reflection so the code still compiles and runs where
            // java.awt.desktop does not exist; any failure falls back to the older Apple API.
            Class enumClass = Class.forName("java.awt.desktop.QuitStrategy");
            Method m = d.getClass().getMethod("setQuitStrategy", enumClass);
            m.invoke(d, Enum.valueOf(enumClass, "CLOSE_ALL_WINDOWS"));
        } catch (Throwable t) {
            try {
                Class cl = Class.forName("com.apple.eawt.Application");
                Method m = cl.getMethod("getApplication");
                Object app = m.invoke(null);
                Class enumClass = Class.forName("com.apple.eawt.QuitStrategy");
                m = cl.getMethod("setQuitStrategy", enumClass);
                m.invoke(app, Enum.valueOf(enumClass, "CLOSE_ALL_WINDOWS"));
            } catch (Throwable e) {}
        }
    }
    
    /**
     * Checks if the Remote Robot version has changed since the last check.
     * If so, it starts the {@link RobotVersionQueryThread} that does the
     * check. The method can only be called by run() so it is executed on
     * the main loop thread.
     */
    private void checkRobotVersion() {
        // Avoid too excessive checking. Note that this logic may not work
        // too well in case the system clock has been adjusted.
        if (System.currentTimeMillis() - lastRobotCheck < ROBOT_VERSION_CHECK_PERIOD) {
            return;
        }
        try {
            String path = (String) RAP3Client.getInstance().getParameters().get("rap.agent.robotHome");
            // A null robot home yields a path relative to the working directory rather than an
            // exception.
            File jar = new File(path, "robot.jar");
            if (jar.exists()) {
                long lastModified = jar.lastModified();
                // A new query starts only when the jar path or its modification time differs from
                // the last reported one; lastRobotCheck is updated only then.
                if (robotJar == null || 
                    !jar.getAbsolutePath().equals(robotJar.getAbsolutePath()) ||
                    lastModified != lastRobotJarModified) {
                    lastRobotCheck = System.currentTimeMillis();
                    robotJar = jar;
                    lastRobotJarModified = lastModified;
                    RobotVersionQueryThread t = new RobotVersionQueryThread(path, this);
                    t.start();
                }
            }
            // Handle the case when the version no longer exists.
            // Do only when the known jar was assigned (indicates change) or
            // it is the first check
            else if (robotJar != null || firstCheck) {
                robotVersionChanged(null,  null);
            }
        } catch (Exception e) {
            // Make sure the exception is debugged with the -debug parameter
            if (RAP3Client.isDebug()) {
                e.printStackTrace();
            }
            return;
        }
        finally {
            // Runs even after an exception, so the forced "first check" report happens at most
            // once.
            firstCheck = false;
        }
    }

    /**
     * Handles the "connected" and "disconnected" events of the RAP client.
     */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("message".equals(evt.getPropertyName())) {
			return;
		}
		if ("connected".equals(evt.getPropertyName())) {
			if (evt.getNewValue() instanceof AuthResponseBean) {
				AuthResponseBean b = (AuthResponseBean)evt.getNewValue();
	            System.out.println(new Date() + ": " + Tools.getInstance().getString("cli.connected", b.data.serverVersionInfo));
			}
        }
		else if ("disconnected".equals(evt.getPropertyName())) {
			// Non-String new values would throw ClassCastException here.
			String err = evt.getNewValue() == null ? null : (String)evt.getNewValue();
			// Identical consecutive errors are printed once; an empty or null error does not reset
			// the remembered one.
			if (err == null || err.isEmpty() || err.equals(lastConnectError)) {
				return; // the same error, do not tell it again
			}
			lastConnectError = err;
            System.out.println(new Date() + ": " + Tools.getInstance().getString("cli.crashed", err));
		}
	}

    /**
     * Fired when the robot version has changed.
     */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof RobotVersionQueryThread) {
			RobotVersionQueryThread t = (RobotVersionQueryThread) e.getSource();
			robotVersionChanged(t.getRobotName(), RobotVersionQueryThread.getBuild());
		}
	}

	/**
	 * This method is called internally whenever the Robot version has changed.
	 * Updates the parameters with the changed value and applies the value to
	 * the actual session by updating the session resource through the API.
	 * If the update cannot be reported, the known jar is reset so that the
	 * next check tries again.
	 * 
	 * @param robotName
	 * @param robotVersion
	 */
	private void robotVersionChanged(String robotName, String robotVersion) {
		// A missing name or version forgets the known jar so the next check queries again.
		if (robotName == null || robotVersion == null) {
	        robotJar = null;
	        lastRobotJarModified = 0;
		}
		RAP3Client.getInstance().getParameters().put("rap.agent.robotName", robotName);
		RAP3Client.getInstance().getParameters().put("rap.agent.robotVersion", robotVersion);
		
		// Dispatch the update request so the value is changed in the active session.
		boolean reported = false;
		// The session resource is updated only while the client runs and has a resource id;
		// otherwise the values stay only in the local parameters.
		if (RAP3Client.getInstance().isRunning()) {
    		ParameterMap m = RAP3Client.getInstance().getActiveParameterMap();
    		if (m != null) {
                Integer resourceId = (Integer) m.get("resid");
                if (resourceId != null) {
                    ResourceBean update = new ResourceBean();
                    update.id = resourceId;
                    update.robotName = robotName;
                    update.robotVersion = robotVersion;
                    update.createMetaData();
                    ResourceUpdateRequest r = new ResourceUpdateRequest(update);
                    try {
                    	RAP3Client.getInstance().dispatchIndependentRequest(r);
                    	reported = true;
                    } catch (Exception e) {
                    	// Will attempt next time
                    }
                }
    		}
        }
		// Any unreported change forgets the known jar, so checkRobotVersion retries on its next
		// period.
		if (!reported) {
	        robotJar = null;
	        lastRobotJarModified = 0;
		}
	}
	
	/**
	 * Configures the specified zip file by appending a generated rapagent.cfg file
	 * so it can be uploaded to the RAP and used to start sessions on agents.
	 *  
	 * @param inZip input zip file name
	 * @param outZip output ZIP file name
	 * @param m the parameters to store in the configuration
	 */
	private static int configure(String inZip, String outZip, Map<String, Object> m) throws IOException {
		// An output name ending in ".cfg" writes a plain properties file and ignores --inzip
		// entirely.
		if (outZip != null && outZip.toLowerCase().endsWith(".cfg")) {
			Properties props = new Properties();
			for (String param : m.keySet()) {
				// Properties rejects null values, so missing values are stored as empty strings.
				props.put(param, m.get(param) == null ? "" : m.get(param));
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(new File(outZip));
				props.store(out, "Drop this file onto the RAP Agent window to import the RAP credentials.");
				System.out.println("The configuration file is at " + outZip);
				return 0;
			}
			finally {
				if (out != null) {
					out.close();
				}
			}
		}
		else {
			if (inZip == null) {
				throw new IOException("The --inzip parameter is not specified!");
			}
			File source = new File(inZip);
			if (!source.canRead()) {
				throw new IOException("The --inzip file not found: " + inZip);
			}
			ParameterMap p = new ParameterMap();
			for (String param : m.keySet()) {
				p.put(param, m.get(param) == null ? "" : m.get(param));
			}
			Properties props = p.createProperties();
			
			byte[] buffer = new byte[1024];
			ZipInputStream zin = new ZipInputStream(new FileInputStream(inZip));
			File outFile = new File(outZip);
			// An existing output file is deleted first; if the input and output are the same file,
			// the input is lost.
			if (outFile.exists() && !outFile.delete()) {
				throw new IOException("Failed to delete existing output file " + outZip);
			}
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outZip));
			for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
				// Any existing rapagent.cfg is dropped so the archive ends up with exactly the
				// newly generated one.
				if (!"rapagent.cfg".equals(ze.getName())) {
					ZipEntry zosEntry = new ZipEntry(ze.getName());
					zosEntry.setComment(ze.getComment());
					// Only name, comment and extra data are copied; entries are recompressed with
					// default settings.
					zosEntry.setExtra(ze.getExtra());
					out.putNextEntry(zosEntry);
					for (int read = zin.read(buffer); read > -1; read = zin.read(buffer)) {
						out.write(buffer, 0, read);
					}
					out.closeEntry();
				}
			}
			// The generated configuration is always the last entry written.
			out.putNextEntry(new ZipEntry("rapagent.cfg"));
			props.store(out, "Parameters passed in by the RAP system");
			out.closeEntry();
			out.close();
			System.out.println("The configured ZIP file is at " + outZip);
		}
		return 0;
	}
}
