/*
 * Generates a test report for a running script as an XML-based document: HTML rendered through an
 * XSL stylesheet, raw XML linked to its stylesheet, or a zip of the report folder, and keeps it up
 * to date while the script runs. The first create call registers this object as script, command,
 * configuration and log listener and starts a repeating timer whose ticks save a status screenshot
 * next to each report file. Output changes and pause or resume events call create again, and a
 * minimum refresh delay can postpone a refresh onto a second timer that later calls back through
 * actionPerformed. The finish event stops the status timer, builds the final report, takes a last
 * screenshot and unregisters the listeners, and the timing counters gathered along the way are
 * logged when the script log closes.
 */
package com.draroren.robot.scripting.report;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.commands.CommandListener;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.commands.impl.ReportCommand;
import com.draroren.robot.scripting.commands.impl.ScreenshotCommand;
import com.draroren.robot.scripting.commands.impl.ScriptInfo;
import com.draroren.robot.scripting.commands.impl.StepInfo;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.SimpleTimer;
import com.draroren.robot.util.SwingTimer;
import com.draroren.robot.util.Timer;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class XSLReportProvider
    implements Plugin, ReportProvider, Configurable,
                ScriptListener, ActionListener, CommandListener, ConfigurationChangeListener,
                ExtendedParamsObject, PropertyChangeListener {

    boolean ignoreScreenshot = false;
    /**
     * Set by the pause, resume, stop and finish script events; getStatus reads it to choose
     * between paused and running while the execution has no recorded duration yet.
     */
    boolean isPaused = false;
    /**
     * Custom object of the last pause or resume event; create passes it to the XSL only when the
     * computed status is paused.
     */
    String pauseReason = null;
    File outputFile = null;
    /**
     * Guards the one-time listener registration and status timer start in create; nothing in this
     * class sets it back to false.
     */
    boolean registered = false;
    /**
     * Context captured on registration, or on every create call in offline mode; the timers, the
     * event filters and the screenshot code all read it.
     */
    ScriptingContext ctx;
    /**
     * Can be switched to another extension by takeStatusScreenshot when the image format can't be
     * written; the current name is also published as the _REPORT_STATUS_IMAGE_NAME context
     * variable.
     */
    String statusImageName = "currentstate.jpg";
    String statusFormat = "jpg";
    /**
     * Volatile so that a timer replaced or set to null by one thread is seen by the others;
     * statusUpdateTimer drives the status screenshots and refreshTimer a deferred report refresh.
     */
    volatile Timer statusUpdateTimer = null, refreshTimer = null;
    /**
     * Overwritten from the ReportCommand.statusScreenshotDelayInSec preference on registration; a
     * value of 10 gives a 10000 ms timer period.
     */
    int statusRefreshPeriodSec = 10;
    /**
     * -1 until the first refresh, which keeps checkRefreshTimeout from throttling the very first
     * report update.
     */
    long lastRefreshTime = -1;
    /**
     * Report parameters as last passed non-null to create; the "filename" entry names the report
     * targets that getOutputFiles parses.
     */
    Map params;
    /**
     * Maps a written or exported file to its lastModified time at writing, so unchanged scripts
     * and XSL files are not written again; synchronized because TimestampRunable threads update
     * it.
     */
    final Map<File, Long> scriptCache = Collections.synchronizedMap(new HashMap<File, Long>());

    /**
     * Resolved with getClass().getResource, so it is looked up relative to this class's package.
     */
    public static String INTERNAL_XSL_FILE = "report.xsl";

    // XSL parameters
    public static final String XSL_PARAM_DURATION_STRING = "XSL_PARAM_DURATION_STRING";
    public static final String XSL_PARAM_DURATION_SECONDS = "XSL_PARAM_DURATION_SECONDS";
    public static final String XSL_PARAM_STATUS = "XSL_PARAM_STATUS";
    public static final String XSL_PARAM_PAUSE_REASON = "XSL_PARAM_PAUSE_REASON";
    public static final String XSL_PARAM_LOG_FILE = "XSL_PARAM_LOG_FILE";
    /**
     * The XSL_CONFIG_ keys carry preference flags into the transform; most are stored straight
     * from UserConfiguration.getBoolean, so an unset preference reaches the XSL as null.
     */
    public static final String XSL_CONFIG_ATTACH_SCRIPTS = "XSL_CONFIG_ATTACH_SCRIPTS";
    public static final String XSL_CONFIG_CREATE_WARNING_TABLE = "XSL_CONFIG_CREATE_WARNING_TABLE";
    public static final String XSL_CONFIG_CREATE_COMMENT_TABLE = "XSL_CONFIG_CREATE_COMMENT_TABLE";
    public static final String XSL_CONFIG_INCLUDE_STEPS_IN_BODY = "XSL_CONFIG_INCLUDE_STEPS_IN_BODY";
    public static final String XSL_CONFIG_DISPLAY_WARNINGS = "XSL_CONFIG_DISPLAY_WARNINGS";
    public static final String XSL_CONFIG_ATTACH_TEMPLATES =  "XSL_CONFIG_ATTACH_TEMPLATES";
    public static final String XSL_CONFIG_CREATE_COMPARISON_TABLE = "XSL_CONFIG_CREATE_COMPARISON_TABLE";
    public static final String XSL_CONFIG_DISPLAY_FAILED_COMPARISONS_ONLY = "XSL_CONFIG_DISPLAY_FAILED_COMPARISONS_ONLY";

    // Internal execution state codes
    public static final int STATUS_CODE_RUNNING = 0;
    /**
     * getStatus returns one of these codes; the debug print in create maps codes 0 to 4 to
     * Running, Paused, Stopped, Failed and Completed by array index.
     */
    public static final int STATUS_CODE_PAUSED = 1;
    public static final int STATUS_CODE_STOPPED = 2;
    public static final int STATUS_CODE_FAIL = 3;
    public static final int STATUS_CODE_SUCCESS = 4;
    public static final int STATUS_CODE_UNKNOWN = -1;

    /**
     * Header images copied from the application resources next to the report whenever the built-in
     * XSL is used; an image already present in the folder is left as it is.
     */
    private static final String[] IMAGES_TO_COPY = new String[]{"header_pad.png", "header_left.png","header_right.png"};

    /**
     * With the value "true", intermediate refreshes are skipped and only the final report is
     * produced.
     */
    public static final String PARAM_ONEXIT = "onexit";
    /**
     * Chunk size used when streaming files into a zip archive.
     */
    private static final int BUF_SIZE = 2048;
    private boolean onExit = false;
    /**
     * Call counts and cumulative milliseconds for report creation and status screenshots; they are
     * updated in finally blocks and reported by logStats.
     */
    private long createCount = 0, createCumulativeTime = 0, statusImageCount = 0;
    private long statusImageCumulativeTime = 0;
    /**
     * When set, create skips listener registration and the status timer and only keeps ctx pointed
     * at the latest context.
     */
    private boolean offlineMode;
    /**
     * A target ending in .zip is archived after the other targets are written; every other target
     * is rendered by OutputXMLProvider, with xml targets flagged so they are written as XML.
     */
    public String[] getSupportedFormats() {
        return new String[] {"htm", "html", "xml", "zip"};
    }

    /**
     * The lock variable used to ensure that only a single instance of the image
     * saving procedure is being executed. It is important because the status
     * screenshot is taken periodically and the screenshot might be time
     * consuming.
     */
    private volatile boolean statusScreenShotInProgress = false;

    /**
     * Any value of the system property turns on the REPORT console traces, including an empty one.
     */
    private boolean debug = System.getProperty("robot.xmlReport.debug") != null;


    /**
     * Returns if refresh on this occasion is allowed, and if not, starts a timer to
     * trigger refresh as soon as allowed.
     *
     * @return true if refresh on this occasion is allowed, false if not.
     */
    private boolean checkRefreshTimeout() {

        // If there is already a timer running, just return
        if (refreshTimer != null && refreshTimer.isRunning()) return false;

        // If the limit is set, create refresh timer with the remaining time it must wait until
        // the limit is reached, if the limit is set.
        final Integer timeout = UserConfiguration.getInstance().getInteger("reportProvider.enterprise.refreshDelay");
        // Throttling applies only with a positive delay and after at least one refresh; for
        // example, with a 5 s delay and the last refresh 2000 ms ago, a timer is set for 3000 ms
        // and false is returned.
        if (timeout != null && timeout > 0 && lastRefreshTime >= 0) {

            long elapsedTime = System.currentTimeMillis() - lastRefreshTime;
            long timeoutMs = 1000*timeout;

            // The timeout is set but we are still on waiting
            if (elapsedTime < timeoutMs) {

                // Pick the timer implementation according to the user settings
                Boolean b = UserConfiguration.getInstance().getBoolean("WaitUntilCommand.avoidSwingTimers");
                // A Swing timer is used only when the preference is explicitly false; null or true
                // selects SimpleTimer. Either way the tick reaches actionPerformed, which calls
                // create as an intermediate refresh.
                if (b != null && !b) {
                    refreshTimer = new SwingTimer((int) (timeoutMs - elapsedTime), this);
                } else {
                    refreshTimer = new SimpleTimer(this, "XSLReportProvider minimum refresh timer", (int)(timeoutMs - elapsedTime), true, false);
                }
                refreshTimer.start();
                return false;
            }
        }
        // No delay configured, no earlier refresh, or the delay has already elapsed.
        return true;
    }

    /**
     * Reads the field into a local once, so another thread clearing it can't interfere between the
     * check and the stop; the field is cleared only when a running timer was stopped.
     */
    private void stopRefreshTimer() {
        final Timer t = refreshTimer;
        if (t != null && t.isRunning()) {
            t.stop();
            refreshTimer = null;
        }
    }


    /**
     * The ReportProvider entry point always counts as the final report, so it bypasses the onexit
     * check and lets zip targets be written.
     */
    public int create(ScriptingContext context, Map params) {
        return create (context, params, true);
    }

    /**
     * Returns 0 on success or when skipped, 10 on an IOException, 11 on a URISyntaxException and
     * 12 on an XSL or SAX error; scriptFinished is false for intermediate refreshes from events
     * and timers. Being synchronized, refreshes from timer threads and event threads run one at a
     * time.
     */
    private synchronized int create(ScriptingContext context, Map params, boolean scriptFinished) {
        // With onexit set to true, intermediate refreshes return at once without being counted in
        // the statistics.
        if (!scriptFinished && onExit) return 0;

        long time = System.currentTimeMillis();
        try {
            // If report generation has been disabled don't do nothing
            String outParam = System.getProperty(ScriptManager.OUTPUT_DISABLED_FLAG);
            // Only the exact value "true" disables output; the return below still passes through
            // the finally block, so it is counted.
            boolean outputDisabled = outParam != null && outParam.equals("true");
            if (outputDisabled) return 0;

            // Otherwise register report as script event and command listener
            if (!registered && !isOfflineMode()) {
                // An illegal onexit value makes setParameters throw IllegalArgumentException,
                // which is not among the exceptions caught below and leaves create.
                setParameters(params);
                registered = true;
                final ScriptManager sm = context.getScriptManager();
                // The script, command and configuration listeners are added only when a script
                // manager exists; the log listener and ctx are set in either case.
                if (sm != null) {
                    sm.addScriptListener(this);
                    sm.addCommandListener(this);
                    UserConfiguration.getInstance().addConfigurationListener(new WeakReference<ConfigurationChangeListener>(this));
                }
                // Registers for log events, so the log closing event reaches propertyChange and
                // triggers logStats.
                context.getExecutionLog().addHtmlLogListener(this);
                ctx = context;

                // The status timer is created once; the finish event sets it back to null.
                if (statusUpdateTimer == null) {
                    // The preference is unboxed into an int, so it must have a value; for 10 s the
                    // timer repeats every 10000 ms and fires first after 100 ms.
                    statusRefreshPeriodSec = UserConfiguration.getInstance().getInteger("ReportCommand.statusScreenshotDelayInSec");

                    Boolean b = UserConfiguration.getInstance().getBoolean("WaitUntilCommand.avoidSwingTimers");
                    if (b != null && !b) {
                        statusUpdateTimer = new SwingTimer(1000 * statusRefreshPeriodSec, this);
                    } else {
                        statusUpdateTimer = new SimpleTimer(this, "XSLReportProvider status screen shot timer", 1000*statusRefreshPeriodSec, true, false);
                    }
                    statusUpdateTimer.setInitialDelay(100);
                    statusUpdateTimer.start();
                    // Publishes the status image name as a context variable, and through it to the
                    // report, since all context variables are copied to the XSL parameters.
                    ctx.setVariable("_REPORT_STATUS_IMAGE_NAME", statusImageName);
                }
            }

            // In offline mode nothing is registered, so ctx simply follows the context of each
            // call.
            if (isOfflineMode()) {
                ctx = context;
            }

            try {

                // A null argument reuses the stored parameters; the finish and pause events pass
                // null and so keep the parameters given at registration.
                if (params != null) this.params = params;
                else params = this.params;
                stopRefreshTimer();   // Make sure multiple timer will not linger around under any cirmumstances
                // Stamped before generation so the throttle measures from the start of this
                // refresh; it is stamped again after success at the end.
                lastRefreshTime = System.currentTimeMillis();


                // Scripts are attached unless the preference is explicitly false.
                Boolean attachScripts = UserConfiguration.getInstance().getBoolean("ReportCommand.attachScripts");
                // The master interpreter's URI is preferred, so the top-level script is the one
                // attached when scripts are nested.
                URI scriptUri = context.getMasterInterpret() == null ? context.getInterpret().getURI() : context.getMasterInterpret().getURI();
                List<OutputObject> outputObjects = context.getOutputObjects();
                List<OutputObject> lo = new ArrayList<OutputObject>();
                synchronized (outputObjects) {
                    lo.addAll(outputObjects); // Prevent ConcurrentModificationExceptions
                }
                // Status comes from the ctx field rather than the context argument.
                int status = getStatus(ctx);
                File[] reportFiles = getOutputFiles(context);
                List<File> zipFiles = null;
                // Zip targets are only collected here, without duplicates, and archived after the
                // loop; every other target is rendered in this iteration.
                for (File reportFile : reportFiles) {
                    if (reportFile.getName().toLowerCase().endsWith(".zip")) {
                        if (zipFiles == null) {
                            zipFiles = new ArrayList<File>();
                            zipFiles.add(reportFile);
                        } else if (!zipFiles.contains(reportFile)) {
                            zipFiles.add(reportFile);
                        }
                    } else {

                        // If target is in a folder, create the folder
                        if (reportFile.getParentFile() != null) {
                            reportFile.getParentFile().mkdirs();
                        }

                        if (attachScripts == null || attachScripts) {
                            if (scriptUri != null) {
                                // Exports the script as HTML into the report folder; includeScript
                                // returns early when its cache shows the script unchanged.
                                includeScript(new File(scriptUri.getPath()), reportFile.getParentFile(), context);
                            }
                            for (OutputObject oo : lo) {
                                if (oo instanceof ScreenshotCommand.ScreenshotInfo) {
                                    ScreenshotCommand.ScreenshotInfo si = (ScreenshotCommand.ScreenshotInfo)oo;
                                    String file = (String)si.toMap().get("script");
                                    // Scripts named by screenshot entries are attached too, except
                                    // names ending in .class.
                                    if (file != null && !file.endsWith(".class")) {
                                        includeScript(new File(file), reportFile.getParentFile(), context);
                                    }
                                }
                            }
                        }


                        // Generate the XML output, use the resource XSL for fallback
                        // if not configured
                        final boolean toXML = "xml".equalsIgnoreCase(Utils.getExtension(reportFile));
                        String installPath = Utils.getInstallPath();
                        URL xslUrl = null;


                        // Determine and copy custom elements if any
                        final Boolean customXslEnabled = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.useCustomXsl");
                        final boolean isCustomXsl = customXslEnabled != null && customXslEnabled;
                        // The custom XSL is used only when the preference is explicitly true.
                        if (isCustomXsl) {
                            String xsl = UserConfiguration.getInstance().getString("reportProvider.enterprise.xsl");
                            // An empty or blank XSL setting falls back to the built-in stylesheet
                            // and its header images, just as when custom XSL is off.
                            if (xsl == null || xsl.trim().isEmpty()) {

                                // Use internal XSL if none specified
                                xslUrl = getClass().getResource(INTERNAL_XSL_FILE);
                                copyImages(reportFile);  // Copy the images too

                            } else {

                                // The XSL is either a URL or a file. If the file is not
                                // absolute, resolve it against the application install path
                                if (!xsl.contains("://")) {
                                    // A relative path such as custom/report.xsl becomes
                                    // custom/report.xsl under the install path before it is turned
                                    // into a file URL.
                                    File fx = new File(xsl);
                                    if (!fx.isAbsolute()) {
                                        fx = new File(installPath, fx.getPath());

                                        // Stop any pending refresh
                                        if (refreshTimer != null && refreshTimer.isRunning()) {
                                            refreshTimer.stop();
                                            refreshTimer = null;
                                        }
                                    }
                                    xslUrl = fx.toURI().toURL();
                                } else {
                                    // A malformed URL raises MalformedURLException, an
                                    // IOException, so create returns 10.
                                    xslUrl = new URL(xsl);
                                }
                            }

                            // Make sure all files to be copied are available
                            List<String> files = UserConfiguration.getInstance().getListOfStrings("reportProvider.enterprise.filesToCopy");
                            if (files != null) {
                                for (String s : files) {
                                    File fin = new File(s);
                                    if (!fin.isAbsolute()) {
                                        fin = new File(installPath, s);
                                    }
                                    File fout = new File(reportFile.getParent(), fin.getName());
                                    if (fin.isFile() && fin.canRead()) {

                                        // Copy only if the files differ
                                        if (fout.exists() && fout.lastModified() == fin.lastModified()) continue;

                                        try {
                                            Utils.copyFile(fin, fout);
                                        } catch (Exception ex) {
                                            System.out.println("Enterprise Report Provider: Failed to copy " + fin.getAbsolutePath() + ":");
                                            ex.printStackTrace();
                                        }
                                    } else
                                        System.out.println("Enterprise Report Provider: Failed to read " + fin.getAbsolutePath() + ". Check your preferences.");
                                }
                            }
                        } else {
                            xslUrl = getClass().getResource(INTERNAL_XSL_FILE);
                            copyImages(reportFile);  // Copy the images too
                        }

                        // Starts from a copy of all context variables taken under the map's lock;
                        // the computed keys put afterwards overwrite any variable with the same
                        // name.
                        Map<String, Object> xslParams = new HashMap<String, Object>();
                        final Map vars = context.getVariables();

                        // Copy the variables to the XSL parameters
                        synchronized (vars) {
                            xslParams.putAll(vars);
                        }

                        // Add the parameters calculated during execution
                        Date startDate = (Date)context.get("CONTEXT_EXECUTION_START_DATE");
                        long length = System.currentTimeMillis() - startDate.getTime();
                        // The end shown is start plus length, i.e. the current time.
                        String duration = startDate + " - " + new Date(startDate.getTime() + length) + " ("
                            + Utils.getTimePeriodForDisplay(length, true) + ")";
                        xslParams.put(XSL_PARAM_DURATION_STRING, duration);
                        long sec = length / 1000;
                        xslParams.put(XSL_PARAM_DURATION_SECONDS, sec);
                        xslParams.put(XSL_PARAM_STATUS, String.valueOf(status));
                        if (status == STATUS_CODE_PAUSED && pauseReason != null) {
                            xslParams.put(XSL_PARAM_PAUSE_REASON, pauseReason);
                        }
                        if (debug) {
                            String[] statuses = {"Running", "Paused", "Stopped", "Failed", "Completed"};
                            // The index check keeps an unexpected code from overflowing the name
                            // array; negative codes are not covered by it.
                            System.out.println("REPORT: create(), status=" + (status < statuses.length ? statuses[status] : "unknown(" + status + ")"));
                        }
                        xslParams.put(XSL_PARAM_LOG_FILE, ScriptLogger.LOG_FILE_NAME);

                        // Decide what extra information to create. At the moment it is the comparison table.
                        // Enable it in case there is any Compare Step in the output list.
                        boolean isComparison = false;

                        // Always copy the screen shots unless user changed their mind
                        final Boolean copyShotsEnabled = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.copyScreenshots");
                        final boolean copyScreenshots = copyShotsEnabled == null || copyShotsEnabled;
                        for (OutputObject outputObject : lo) {

                            if (outputObject instanceof ScreenshotCommand.ScreenshotInfo) {
                                ScreenshotCommand.ScreenshotInfo si = (ScreenshotCommand.ScreenshotInfo)outputObject;
                                // A non-negative comparison result marks an image comparison,
                                // which later enables the comparison table.
                                if (si.comparisonResult >= 0) {
                                    isComparison = true;
                                }

                                // Copy the screen shots to the report folder
                                final File parent = reportFile.getParentFile();
                                // Only screenshots stored outside the report folder are copied or
                                // relinked; the folders are compared as path strings.
                                if (reportFile.getParent() != null && !reportFile.getParent().equals(si.imageFile.getParent())) {
                                    if (copyScreenshots) {
                                        final File target = new File(parent, si.imageFile.getName());
                                        // A target is copied when it is missing or its size
                                        // differs; an existing file of the same size is kept.
                                        if (!target.exists() || si.imageFile.length() != target.length()) {
                                            try {
                                                Utils.copyFile(si.imageFile, target);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } else {

                                        // Overwrite the path written into the XML with a relative one
                                        String relpath = Utils.getRelativePath(si.imageFile, parent);
                                        if (relpath == null) {
                                            relpath = si.imageFile.getAbsolutePath();
                                        }
                                        si.relPath = relpath;
                                    }
                                }

                                // Also copy the screen shot comparison template(s)
                                if (si.comparisonTemplate != null) {
                                    for (File f : si.comparisonTemplate) {
                                        File target = new File(parent, f.getName());
                                        if (!target.exists() ||
                                                f.length() != target.length() && !f.equals(target)) {
                                            try {
                                                if (f.isDirectory()) {
                                                    target.mkdir();
                                                    Utils.copyDirectoryContent(f, target, null, null);
                                                } else {
                                                    Utils.copyFile(f, target);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        xslParams.put(XSL_CONFIG_ATTACH_SCRIPTS, UserConfiguration.getInstance().getBoolean("ReportCommand.attachScripts"));
                        xslParams.put(XSL_CONFIG_ATTACH_TEMPLATES, UserConfiguration.getInstance().getBoolean("ReportCommand.attachTemplates"));
                        // Unboxed into a boolean, so the createComparisonTable preference must
                        // have a value.
                        boolean createCmpTable = UserConfiguration.getInstance().getBoolean("ReportCommand.createComparisonTable");
                        // The table is requested only when enabled and at least one screenshot
                        // carried a comparison result.
                        xslParams.put(XSL_CONFIG_CREATE_COMPARISON_TABLE, createCmpTable && isComparison);
                        xslParams.put(XSL_CONFIG_CREATE_WARNING_TABLE, UserConfiguration.getInstance().getBoolean("ReportCommand.createWarningTable"));
                        xslParams.put(XSL_CONFIG_CREATE_COMMENT_TABLE, UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.createCommentTable"));
                        xslParams.put(XSL_CONFIG_DISPLAY_WARNINGS, UserConfiguration.getInstance().getBoolean("ReportCommand.displayWarnings"));
                        // Showing failed comparisons only applies when the comparison table is
                        // enabled at all.
                        xslParams.put(XSL_CONFIG_DISPLAY_FAILED_COMPARISONS_ONLY,
                                createCmpTable /* Display the table if not disabled */ &&
                                UserConfiguration.getInstance().getBoolean("ReportCommand.failedComparisonsOnly"));
                        Boolean includeSteps = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.includeStepsInReportBody");
                        // Steps are included in the body unless the preference is explicitly
                        // false.
                        xslParams.put(XSL_CONFIG_INCLUDE_STEPS_IN_BODY, includeSteps == null ||
                                includeSteps.booleanValue());

                        // The XSL is copied next to an XML report unless a custom XSL
                        // is used and copying of it is disabled
                        boolean copyXsl = false;
                        // Only XML targets with a resolved XSL copy it; the copy is skipped only
                        // when a custom XSL is used and doNotCopyXsl is true.
                        if (toXML && xslUrl != null) {
                            Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.doNotCopyXsl");
                            copyXsl = b == null || !b || !isCustomXsl;
                        }

                        // The whole report is built in memory as one string and then written in
                        // UTF-8.
                        String xml = OutputXMLProvider.createOutputXML(context, lo, null, xslParams, xslUrl,
                                !toXML, copyXsl, true, false);
                        Writer wr = null;
                        try {
                            Charset cs = Charset.forName("UTF-8");
                            // If opening the file fails, the code runs a GC, waits one second and
                            // tries once more; a second failure reaches the outer catch, is
                            // rethrown and makes create return 10.
                            try {
                                wr = new OutputStreamWriter(new FileOutputStream(reportFile), cs);
                            } catch (IOException ee) {
                                System.gc();
                                try {Thread.sleep(1000);} catch (InterruptedException e) {}
                                wr = new OutputStreamWriter(new FileOutputStream(reportFile), cs);
                            }
                            wr.write(xml);
                            wr.flush();
                        } catch (IOException ioe) {
                            throw ioe;
                        } finally {
                            if (wr != null) {
               try { wr.close();wr=null; } catch (IOException e) {}
                            }
                        }
                        // The XSL is written beside the report under the file name of its URL,
                        // unless the cache holds a timestamp equal to that file's current
                        // lastModified.
                        if (copyXsl) {
                            File fout = new File(xslUrl.getPath());
                            fout = new File(reportFile.getParent(), fout.getName());
                            boolean write = true;
                                Long lastCached = scriptCache.get(fout);
                                if (lastCached != null && lastCached == fout.lastModified()) {
                                    // Don't copy the same XSL with identical name
                                    write = false;
                                }
                            if (write) {
                                // When getXSL yields null, no stylesheet file is written.
                                String xsl = OutputXMLProvider.getXSL(xslUrl);
                                if (xsl != null) {
                                    BufferedWriter xw = null;
                                    try {
                                        xw = new BufferedWriter(new OutputStreamWriter(
                                                new FileOutputStream(fout), Charset.forName("UTF-8")), xsl.length() + 5);
                                        xw.write(xsl);
                                        xw.close();
                                    } finally {
                                        if (xw != null) {
                               try { xw.close();xw=null; } catch (IOException e) {}}
                                    }
                                    // Records the new file's timestamp now and again shortly after
                                    // on a separate thread, so the next refresh finds it unchanged
                                    // and skips the rewrite.
                                    new Thread(new TimestampRunable(fout)).start();
                                }
                            }
                        }
                    }
                }
                // Archives are written only for the final report, never on intermediate refreshes.
                if (zipFiles != null && scriptFinished) {
                    for (File zipFile : zipFiles) {
                        File dir = zipFile.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Each archive holds every file under the zip's folder, recursively,
                        // except the zip targets themselves, so the report files written above are
                        // included; an existing archive is overwritten.
                        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                if (!zipFiles.contains(f)) {
                                    addToZip(f, zos, dir);
                                }
                            }
                        }
                        zos.flush();
                        zos.finish();
                        zos.close();
                    }
                }
            } catch (TransformerConfigurationException ex) {
                // Configuration, transform and SAX errors all map to code 12.
                ex.printStackTrace();
                return 12;
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                return 11;
            } catch (IOException ex) {
                ex.printStackTrace();
                return 10;
            } catch (TransformerException ex) {
                ex.printStackTrace();
                return 12;
            } catch (SAXException ex) {
                ex.printStackTrace();
                return 12;
            } finally {

                // On Windows, give the system a chance to release the file locks
                if (System.getProperty("os.name").contains("Windows")) {
                    System.gc();
                    Utils.sleep(10);
                }
            }

            // A successful refresh resets the throttle start, so the minimum delay counts from the
            // end of generation.
            lastRefreshTime = System.currentTimeMillis();
            return 0;
        } finally {
            // Every call that got past the onexit check is counted, including the early return for
            // disabled output and failed generations.
            createCumulativeTime += System.currentTimeMillis() - time;
            createCount++;
        }
    }

    /**
     * Walks the tree recursively; files directly in home use their bare name and deeper files a
     * path relative to home, e.g. home /r and /r/img/a.png give "img/a.png". Directories add no
     * entry of their own.
     */
    private void addToZip(File f, ZipOutputStream zos, File home) throws IOException {
        if (f.isFile()) {
            byte data[] = new byte[BUF_SIZE];
            String name;
            if (f.getParentFile().equals(home)) {
                name = f.getName();
            } else {
                name = home.toURI().relativize(f.toURI()).getPath();
            }
            ZipEntry entry = new ZipEntry(name);
            zos.putNextEntry(entry);
            // The file is streamed into the entry in BUF_SIZE chunks and the entry is closed
            // before the next one starts.
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f), BUF_SIZE);
            int count;
            while((count = bis.read(data, 0, BUF_SIZE)) != -1) {
                zos.write(data, 0, count);
            }
            zos.closeEntry();
            zos.flush();
            bis.close();
        } else if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
               for (File file : files) {
                  addToZip(file, zos, home);
               }
            }
        }
    }

    /**
     * Returns null when no parameters were ever stored or parsing the "filename" value throws; the
     * stack trace is printed in that case.
     */
    private File[] getOutputFiles(ScriptingContext context) {
        if (params != null) {
            try {
                return ReportCommand.parseReportFiles(params.get("filename"), context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * With no CONTEXT_EXECUTION_DURATION key the run counts as in progress (paused or running); a
     * stop reason means stopped; otherwise exit code 0 means success and any other code failure.
     */
    private int getStatus(ScriptingContext ctx) {
        if (!ctx.containsKey("CONTEXT_EXECUTION_DURATION")) {
            return isPaused ? STATUS_CODE_PAUSED : STATUS_CODE_RUNNING;
        } else if (ctx.containsKey("CONTEXT_STOP_REASON")) {
            return STATUS_CODE_STOPPED;
        } else {
            return ctx.getExitCode() == 0 ? STATUS_CODE_SUCCESS : STATUS_CODE_FAIL;
        }
    }

    /**
     * Take and save the current status screen shot into specified file.
     *
     * @param imageName the filename of the status screen shot, ie the currentstatus.jpg
     * @param reportFiles the location where the status image will be saved. The
     * image will be saved into parent folder of each report file.
     */
    private void takeStatusScreenshot(String imageName, File[] reportFiles) {
        // One screenshot per distinct parent folder, so report.html and report.xml in the same
        // folder yield a single image; a null array does nothing.
        if (reportFiles != null) {
            List<File> l = new ArrayList<File>();
            for (File f : reportFiles) {
                File dir = f.getParentFile();
                if (!l.contains(dir)) {
                    l.add(dir);
                    takeStatusScreenshot(imageName, f);
                }
            }
        }
    }


    /**
     * Take and save the current status screen shot into specified file.
     *
     * @param imageName the name of the image, e.g. currentstate.jpg
     * @param reportFile the report file, to know where the image is to be saved
     * at. The image will be saved into the report file's parent directory.
     */
    private void takeStatusScreenshot(String imageName, File reportFile) {

        // If an image is already being saved at the moment, don't do nothing
        if (statusScreenShotInProgress) return;

        // Reads the field once so every check below works on the same context even if the field
        // changes meanwhile.
        final ScriptingContext ctx = this.ctx;
        // Screenshots are taken only while a client is connected; otherwise the call does nothing
        // and is not counted.
        if (ctx != null && ctx.getClient() != null && ctx.getClient().isConnected()) {
            String imgFile = reportFile.getParent() + File.separator + imageName;


            long time = System.currentTimeMillis();
            try {
                String ext;
                statusScreenShotInProgress = true;
                // The first attempt uses the current name's extension; an IIOException switches to
                // another format.
                try {
                    writeImage(imgFile);
                } catch (IIOException iioe) {

                    // The format is not supported; fall back to PNG, BMP or
                    // the first supported format
                    List<String> l = Utils.getSupportedImageExtensions();
                    // The fallback prefers png, then bmp, then the first supported extension, and
                    // keeps jpg when the list is empty.
                    ext = "jpg";

                    if (l.contains("png")) ext = "png";
                    else if (l.contains("bmp")) ext = "bmp";
                    else if (!l.isEmpty()) ext = l.get(0);

                    // Removes only the extension and keeps the dot, so currentstate.jpg becomes
                    // currentstate. and then currentstate.png.
                    String oldExt = Utils.getExtension(imgFile);
                    if (oldExt != null) {
                        imageName = imageName.substring(0, imageName.length() - oldExt.length());
                    }

                    // Append the extension, no dot is expected this way
                    imageName += ext;
                    imgFile = reportFile.getParent() + File.separator + imageName;

                    // Matching report status image name
                    statusImageName = imageName;
                    ctx.setVariable("_REPORT_STATUS_IMAGE_NAME", statusImageName);
                    writeImage(imgFile);
                }
            } catch (IIOException iioe) {
                String s = ApplicationSupport.getString("reportProvider.default.statusImgError"); // Status image could not be saved to {0}:{1}
                System.out.println(MessageFormat.format(s, imgFile, "Your Java distribution does not support the requested image format."));
            } catch (Exception ex) {
                String s = ApplicationSupport.getString("reportProvider.default.statusImgError"); // Status image could not be saved to {0}:{1}
                System.out.println(MessageFormat.format(s, imgFile, ex.getMessage()));
            } finally {
                statusImageCumulativeTime += System.currentTimeMillis() - time;
                statusImageCount++;
                // Cleared in finally, so a failed save does not block later screenshots.
                statusScreenShotInProgress = false;
            }
        }
    }

    /**
     * Save an image from the client to a file.
     * @param imgFile the full path to the image file.
     * @throws Exception an I/O error occurred.
     */
    private void writeImage(final String imgFile) throws Exception {
        // Writes to a sibling temp file and then renames it over the target, so the target is
        // replaced in one step; if renaming fails, the temp is copied over the target and deleted.
        BufferedOutputStream out = null;
        try {
            File fi = new File(imgFile);
            if (fi.getParentFile() != null) {
                fi.getParentFile().mkdirs();
            }
            String ext = Utils.getExtension(fi.getName());
            // The path must contain a dot; .../currentstate.jpg gives .../currentstate_temp.jpg.
            final File temp = new File(imgFile.substring(0, imgFile.lastIndexOf("."))  + "_temp." + ext);
            BufferedImage bimg = (BufferedImage) ctx.getClient().getImage();

            // If the image is not plain RGB and the desired image format
            // is a JPG, convert it to a compatible type
            if (bimg.getType() != BufferedImage.TYPE_INT_RGB &&
                (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))) {
                BufferedImage img = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_RGB);
                img.createGraphics().drawImage(bimg, null, 0, 0);
                bimg = img;
            }
            out = new BufferedOutputStream(new FileOutputStream(temp));
            ImageIO.write(bimg, ext, out);
            out.flush();
            out.close();
            out = null;

            // Try to replace the old file
            if (!temp.renameTo(fi)) {
                Utils.copyFile(temp, fi);
            temp.delete();
            }
        } finally {
            if (out != null) {
               try { out.close(); } catch (IOException e) {}
                out = null;
            }
        }
    }

    /** Copy resource images to the specified folder. */
    private void copyImages(File reportFile) throws IOException {
        // copyImage returns false when a resource can't be copied, and that result is ignored
        // here.
        for (String s : IMAGES_TO_COPY) {
            copyImage(s, reportFile);
        }
    }

    /** Copy resource image to the specified folder, based using it's name from list. */
    private boolean copyImage(String name, File reportFile) throws IOException {
        // An image already in the report folder is never overwritten.
        File fout = new File(reportFile.getParentFile(), name);
        if (!fout.exists()) {
            try {
                InputStream is = ApplicationSupport.getImageAsStream(name);
                Utils.copy(is, fout);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a HTML representation of the executed script and copy it to the report
     * location.
     *
     * @param scriptFile the script file location.
     * @param targetPath the target directory where the HTML script is to be written.
     * If it is null, the report directory is used.
     * @param ctx the scripting context, necessary for the common folder knowledge in order
     * to create the full path to the HTML script file.
     * @return true if the script to HTML conversion was successful, false otherwise.
     */
    private boolean includeScript(File scriptFile, File targetPath, ScriptingContext ctx) {

        if (scriptFile != null) {

            // Use the filename to read the file if the file has already been saved
            if (scriptCache.containsKey(scriptFile)) {
                long lastCached = scriptCache.get(scriptFile);
                if (lastCached == scriptFile.lastModified()) {
                    return true;
                }
            }
            String scriptName = scriptFile.getName() + ".html";
            File outFile;
            if (targetPath == null) {
                // Without a target folder, the name is assembled against the _REPORT_DIR setting
                // by the script manager.
                outFile = new File(ctx.getScriptManager().assembleFileName(scriptName, ctx, "_REPORT_DIR"));
            } else {
                outFile = new File(targetPath, scriptName);
            }

            // Resolve the script file against the installation directory if it
            // isn't absolute
            if (!scriptFile.isAbsolute()) {
                scriptFile = new File(Utils.getInstallPath(), scriptFile.getPath());
            }
            PrintWriter wr = null;
            try {
                URI uri = scriptFile.toURI();
                // HTML is written only for a script whose URI matches an active test script; with
                // no match nothing is written and true is still returned.
                for (Object o : ctx.getScriptManager().getActiveTestScripts()) {
                    TestScriptInterpret ti = (TestScriptInterpret) o;

                    // If the URL is one of the executed scripts, use the
                    // script to generate the HTML
                    if (uri.equals(ti.getURI())) {
                        wr = new PrintWriter(new OutputStreamWriter(
                            new FileOutputStream(outFile), Charset.forName("UTF-8")));
                        Utils.exportScriptToHtml(wr, ti.getDocument(), true);
                        // Marks the script file with its current timestamp so the next refresh
                        // skips the export.
                        new Thread(new TimestampRunable(scriptFile)).start();
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception yields false; the callers in create ignore the result.
                return false;
            } finally {
                if (wr != null) {
                    try { wr.close(); } catch (Exception e) {}
                }
            }
        }
        return true;
    }

    /**
     * Dispatches on the timer that fired: status timer ticks save screenshots, while refresh timer
     * ticks run an intermediate refresh with the stored context and parameters.
     */
    public void actionPerformed(ActionEvent e) {

        // Update the status file during the test run
        if (e.getSource().equals(statusUpdateTimer) && ctx != null) {
            final ScriptingContext ctx = this.ctx;
            if (ctx != null) {
                takeStatusScreenshot(statusImageName, getOutputFiles(ctx));
                System.gc();  // Helps to release used images
            }
        } else if (e.getSource().equals(refreshTimer)) {
            create(ctx, params, false);
        }
    }

    public void scriptEvent(ScriptEvent event) {
        // Scripts run in parallel through one manager (schedule tasks) must not end or refresh
        // each other's reports; commandEvent filters by the context the same way
        if (ctx != null && event.getContext() != ctx) {
            return;
        }
        // Only these event types change state; all others fall through the switch unhandled.
        switch (event.getType()) {

            // A stop only clears the pause flag; the final report is built on the finish event.
            case ScriptEvent.SCRIPT_EXECUTION_STOPPED:
                isPaused = false;
                break;

            case ScriptEvent.SCRIPT_EXECUTION_FINISHED:
                try {
                    isPaused = false;
                    // The field is nulled before stopping so that ticks already queued no longer
                    // match in actionPerformed.
                    Timer t = statusUpdateTimer;
                    statusUpdateTimer = null;
                    if (t != null) {
                        t.stop();
                    }
                    if (debug) System.out.println("REPORT: SCRIPT_EXECUTION_FINISHED received, duration present=" + ctx.containsKey("CONTEXT_EXECUTION_DURATION"));

                    // First create the report file, set the exit variables etc, and then complete the status image
                    ScriptingContext ctx = event.getContext();
                    // The report is written first so the exit variables are in place, and the last
                    // screenshot follows; null parameters reuse the stored ones and the true flag
                    // lets zip targets be written.
                    create(ctx, null, true);
                    takeStatusScreenshot(statusImageName, getOutputFiles(ctx));
                    if (event.getScriptManager().isConsoleMode()) {

                        // If the output is disabled, let the user know the report file is missing withput presenting it as an error
                        String outParam = System.getProperty(ScriptManager.OUTPUT_DISABLED_FLAG);
                        boolean outputDisabled = outParam != null && outParam.equals("true");
                        if (!outputDisabled) {
                            // Prints the path of the first report target only.
                            System.out.println(MessageFormat.format(ApplicationSupport.getString("reportProvider.default.cliMsgReportAvailable"), Utils.getFullPath(getOutputFiles(ctx)[0]))); // Report available at: {0}
                        } else {
                            System.out.println(ApplicationSupport.getString("reportProvider.default.cliMsgReportOff")); // Test report generation is disabled by user
                        }
                    }
                } finally {
                    // Listeners are removed in finally, so they go away even if report creation
                    // throws.
                    event.getScriptManager().removeScriptListener(this);
                    event.getScriptManager().removeCommandListener(this);
                    event.getContext().getConfiguration().removeConfigurationListener(this);
                }
                break;

            case ScriptEvent.SCRIPT_EXECUTION_PAUSED:
            case ScriptEvent.SCRIPT_EXECUTION_RESUMED:
                // Pause and resume share this branch: the flag follows the event type and the
                // reason is replaced by the event's custom object.
                isPaused = event.getType() == ScriptEvent.SCRIPT_EXECUTION_PAUSED;
                pauseReason = (String)event.getCustomObject();
                // Status changes refresh at once, without the minimum refresh delay, as the
                // refreshDelay preference describes.
                create(event.getContext(), null, false);
                break;

            case 15:
                // Reads the pause state from the interpreter, clears any reason and refreshes at
                // once.
                isPaused = event.getContext().getInterpret().isPause();
                pauseReason = null;
                create(event.getContext(), null, false);
                break;
        }
    }

    public void commandEvent(CommandEvent e) {

        // Check the preferences for the current settings about when to refresh the report
        // An optimalisation for fast tests - don't refresh the report on a command basis
        // if this is disabled
        if (e.getActionCode().equals("OUTPUT_CHANGED_EVENT") && ctx.equals(e.getContext())) {
            Object o = e.getCustomObject();
            if (o instanceof OutputObject) {
                OutputObject oo = (OutputObject)o;

                UserConfiguration cfg = UserConfiguration.getInstance();
                boolean create = true; // Update report by default
                // Each listed output type consults its own doNotRefresh preference, where null
                // means refresh; other types always refresh.
                switch (oo.getType()) {
                    case 1:
                        Boolean b = cfg.getBoolean("reportProvider.enterprise.doNotRefreshOnScreenshot");
                        create = b == null || !b;
                        break;

                    case 11:
                    case 12:
                        b = cfg.getBoolean("reportProvider.enterprise.doNotRefreshOnTextOutput");
                        create = b == null || !b;
                        break;

                    case StepInfo.TYPE_STEP:
                        b = cfg.getBoolean("reportProvider.enterprise.doNotRefreshOnStep");
                        create = b == null || !b;
                        break;

                    case ScriptInfo.TYPE_SCRIPT:
                        b = cfg.getBoolean("reportProvider.enterprise.doNotRefreshOnScript");
                        create = b == null || !b;
                        break;
                }

                // The throttle is checked only when a refresh is wanted; when it returns false,
                // the refresh timer performs it later through actionPerformed.
                if (create && checkRefreshTimeout()) {
                    create(e.getContext(), params, false);
                }
            }
        }
    }

    /**
     * When the delay is set to zero or less while a deferred refresh is pending, the timer is
     * cancelled and the report refreshed at once; the new value is unboxed, so it must be set.
     */
    public void configurationChanged(ConfigurationChangeEvent evt) {
        if ("reportProvider.enterprise.refreshDelay".equals(
                evt.getPropertyName())) {
            if (refreshTimer != null && refreshTimer.isRunning() &&
                    ((UserConfiguration)evt.getSource()).getInteger("reportProvider.enterprise.refreshDelay") <= 0) {
                stopRefreshTimer();
                create(ctx, params, false);
            }
        }
    }

    /**
     * Keys defined here are read back in create, commandEvent and configurationChanged; each
     * dependent option is set to the entry before it, chaining useCustomXsl, xsl, filesToCopy and
     * doNotCopyXsl.
     */
    public List<Preference> getPreferences() {
        List prefs = new ArrayList<Preference>();
        Preference pref = new Preference("reportProvider.enterprise.useCustomXsl", 3, "Use custom XSL report template",
            "<html><body>Enterprise Report Provider allows to customize the report through an external XSL file." +
            "<br>For more details on see the " +
            "<a href=\"http://localdoc/api/" + this.getClass().getPackage().getName().replace(".", "/") +
            "/" + getClass().getSimpleName() + ".html\">" + getClass().getSimpleName() + "</a> documentation." +
            "<br><br>The file may specified either through a URL or a file. Relative file path will be resolved against" +
            "<br>the installation directory. For further settings see the <a href=\"http://preferences/reportProvider.default.pluginName\">" +
            ApplicationSupport.getString("reportProvider.default.pluginName") + " panel.</a>" +
            "</body></html>");
        pref.setPreferredContainerName("Report Settings");
        prefs.add(pref);

        pref = new Preference("reportProvider.enterprise.xsl", 8, "XSL File", null);
        pref.setPreferredContainerName("Report Settings");
        pref.setAcceptedFileExtensions(new String[]{"xsl", "xslt"}, "XML Style Sheets (.xsl, .xslt)");
        pref.setDependentOption("reportProvider.enterprise.useCustomXsl");
        pref.setAcceptEmptyValue(true);
        prefs.add(pref);

        pref = new Preference("reportProvider.enterprise.filesToCopy", 11, "Files To Copy",
            "<html><body>This option allows to specify a list of custom files to be copied" +
            "<br>to the report folder such as custom images, CSS files, etc.</body></html>");
        pref.setPreferredContainerName("Report Settings");
        pref.setDependentOption("reportProvider.enterprise.xsl");
        prefs.add(pref);


        pref = new Preference("reportProvider.enterprise.doNotCopyXsl", 3, "Do not copy the XSL template to the report folder",
            "<html><body>When the output format is set to XML, the XSL file is automatically" +
            "<br>copied to the report folder and linked to XML. If you are linking the XSL file from" +
            "<br>a central location through a URL, switch on this flag to prevent it.</body></html>");
        pref.setPreferredContainerName("Report Settings");
        pref.setDependentOption("reportProvider.enterprise.filesToCopy");
        prefs.add(pref);

        // Create a comment table
        pref = new Preference("reportProvider.enterprise.createCommentTable", 3, ApplicationSupport.getString("report.enterprise.commentCheckBox"), null);
        pref.setPreferredContainerName("Report Settings");
        prefs.add(pref);

        pref = new Preference("reportProvider.enterprise.includeStepsInReportBody", 3,
            ApplicationSupport.getString("report.enterprise.includeSteps"), null);
        pref.setPreferredContainerName("Report Settings");
        prefs.add(pref);

        pref = new Preference("reportProvider.enterprise.collateScripts", 3,
            "Collate results belonging to a single script", null);
        pref.setPreferredContainerName("Report Settings");
        prefs.add(pref);

        // Limit the script association to the same script run only
        pref = new Preference("reportProvider.enterprise.limitScriptToFile", 3,
            "Make the Script association valid in a single script file", null);
        pref.setPreferredContainerName("Report Settings");
        prefs.add(pref);

        // Always copy the screen shots to the report folder
        pref = new Preference("reportProvider.enterprise.copyScreenshots", 3,
            "Copy the screen shots created in other locations to the report folder", null);
        pref.setHint("Copy Screenshots", "The report generator by default makes a copy of all the screen shots "
                + "that are not located in the report folder. This is intended to create standalone "
                + "relocatable reports. To make the report link to the screen shots instead deselect "
                + "this option.");
        pref.setPreferredContainerName("Report Settings");
        prefs.add(pref);

        // Limit report update for test execution performance optimization
        pref = new Preference("dummy", 99, "", "To improve the performance do not refresh report on:");
        pref.setPreferredContainerName("Performance Settings");
        prefs.add(pref);
        pref = new Preference("reportProvider.enterprise.doNotRefreshOnScreenshot", 3, "Screenshot", null);
        pref.setPreferredContainerName("Performance Settings");
        prefs.add(pref);
        pref = new Preference("reportProvider.enterprise.doNotRefreshOnTextOutput", 3, "Text output (warning, log, ...)", null);
        pref.setPreferredContainerName("Performance Settings");
        prefs.add(pref);
        pref = new Preference("reportProvider.enterprise.doNotRefreshOnTestSuite", 3, "TestSuite start or end definition", null);
        pref.setPreferredContainerName("Performance Settings");
        prefs.add(pref);
        pref = new Preference("reportProvider.enterprise.doNotRefreshOnScript", 3, "Script/TestCase start or end definition", null);
        pref.setPreferredContainerName("Performance Settings");
        prefs.add(pref);
        pref = new Preference("reportProvider.enterprise.doNotRefreshOnStep", 3, "Step result", null);
        pref.setPreferredContainerName("Performance Settings");
        prefs.add(pref);
        // Range 0 to 999999 seconds; at the top end checkRefreshTimeout computes 999,999,000 ms,
        // which still fits in an int.
        pref = new Preference("reportProvider.enterprise.refreshDelay", 1, "Minimum refresh timeout (zero disables)",
            "This option allows you to set a minimum time elapsed between report updates.\n" +
            "It doesn't apply to execution status changes, such as pause, stop or finish.");
        pref.setPreferredContainerName("Performance Settings");
        pref.setMinValue(0);
        pref.setMaxValue(999999);
        pref.setLabelAfter("sec");
        prefs.add(pref);
        return prefs;
    }

    public String getCode() {
        // The code matches the middle segment of the reportProvider.enterprise preference keys
        // used throughout this class.
        return "enterprise";
    }

    public String getDisplayName() {
        return ApplicationSupport.getString("report.enterprise.name");
    }

    public String getDescription() {
        return "";
    }

    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    public int[] getVersion() {
        return Utils.getVersion();
    }

    public Class getImplementedInterface() {
        return ReportProvider.class;
    }

    /**
     * Plugin changes take effect only after a restart.
     */
    public boolean requiresRestart() {
        return true;
    }

    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    public Date getDate() {
        return Utils.getReleaseDate();
    }

    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
        // Nothing here
    }

    public String getUniqueId() {
        return "native_report_provider_default_legacy_v1.x_compatible_ee"; // EE - Enterprise Edition
    }

    public int[] getLowestSupportedVersion() {
        // Same as getVersion, so only the current version is declared supported.
        return Utils.getVersion();
    }

    public String getMessageBeforeInstall() {
        return null;
    }

    public String getMessageAfterInstall() {
        return null;
    }

    /**
     * Settings are read through UserConfiguration.getInstance() instead of the configuration
     * passed in.
     */
    public void setConfiguration(UserConfiguration cfg) {
        // No configuration used
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public List<String> getParameters() {
        return Arrays.asList(new String[]{PARAM_ONEXIT});
    }

    public List getParameterValues(String parameterName) {
        if (PARAM_ONEXIT.equalsIgnoreCase(parameterName)) {
            return Arrays.asList(new String[]{"true", "false"});
        }
        return null;
    }

    /**
     * onExit is reset to false on every call; a missing key keeps false, "true" or "false" in any
     * case are accepted, and anything else throws IllegalArgumentException.
     */
    public void setParameters(Map<String, String> paramsAndValues) {
        onExit = false;
        if (paramsAndValues != null) {
            String s;
            if ((s = paramsAndValues.get(PARAM_ONEXIT)) != null) {
                if (s.equalsIgnoreCase("true")) {
                    onExit = true;
                } else if (!s.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException("Illegal \"" + PARAM_ONEXIT + "\" value of \"" + s + "\"");
                }
            }
        }
    }

    /**
     * Offers onexit as a single option with a default of false.
     */
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        Preference p = new Preference(PARAM_ONEXIT, 3, "Dont't refresh until the script finishes (fast)",
            null);
        p.setDefaultValue(false, false);
        l.add(p);
        return l;
    }

    public String getShortDescription() {
        return getDisplayName();
    }
    public String getLongDescription() {
        return getDescription();
    }

    /**
     * Records a file's lastModified into scriptCache when constructed and again about 10 ms later
     * on its own thread.
     */
    private class TimestampRunable implements Runnable {
        File f;

        TimestampRunable(File f) {
            this.f = f;
            scriptCache.put(f, f.lastModified());
        }

        public void run() {
            try {
                 Thread.currentThread().sleep(10);
                 scriptCache.put(f, f.lastModified());
            } catch (Exception ex) {
                ex.printStackTrace(); // Unlikely to happen
            }
        }
    }

    /**
     * Does nothing once the log is closed; with onexit off and more than 60000 ms spent on either
     * reports or screenshots, e.g. 75000 ms of report creation, a tuning hint is appended.
     */
    private void logStats(ScriptLogger log) {
        if (!log.isClosed()) {
            StringBuilder b = new StringBuilder();
            b.append("Report stats: report refreshed ").append(createCount).append(" times (");
            b.append(Utils.getTimePeriodForDisplay(createCumulativeTime, false)).append(")");
            if (statusImageCount > 0) {
                b.append(", status screen shot taken ").append(statusImageCount).append(" times (");
                b.append(Utils.getTimePeriodForDisplay(statusImageCumulativeTime, false)).append(")");
            }
            b.append(".");
            if (onExit == false && (createCumulativeTime > 60000 || statusImageCumulativeTime > 60000)) {
                b.append(" If the times are too high please use the <b>" + PARAM_ONEXIT + "</b> Report parameter or ");
                b.append("optimize the report frequency in the Report Command preferences.");
            }
            log.logInfo(b.toString());
        }
    }

    /**
     * Receives events from the log listener registered in create; only the log closing event
     * triggers the statistics entry.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() instanceof ScriptLogger) {
            if (ScriptLogger.PROPERTY_CHANGE_LOG_CLOSING.equals(evt.getPropertyName())) {
                logStats((ScriptLogger)evt.getSource());
            }
        }
    }
}
