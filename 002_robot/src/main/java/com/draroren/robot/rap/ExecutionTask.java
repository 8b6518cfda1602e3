package com.draroren.robot.rap;

import com.draroren.robot.remotecontrol.RemoteControlClient;
import com.draroren.robot.remotecontrol.RemoteControlConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handles the execution of a workitem or executable package.
 * 
 */
class ExecutionTask extends AbstractRequest {

    private final File unzipDir;
    private File schedule;
    private File projectHome;
    private File reportFile;
    private File projectZip;
    private final WorkItemBean workItem;
    private final QueueItemBean queueItem;
    private final ScheduleEventConsumer listener;
    private final boolean executablePackage;
    private Integer result;
    private RAP3Constants.RAPResultType rapResult = RAP3Constants.RAPResultType.Fail;
    private List<ParamBean> outputParams;
    private Document scheduleDoc;
    private StringBuilder errorOutput;
    private StringBuilder standardOutput;
    private boolean stop;
    private static final boolean INJECT_PARAMS_AS_SESSION_VARIABLES = false;
    private boolean restoreWorkitemOnCleanup = false;
    private StringBuilder originalXML;
    /** Exit code returned by the CLI mode when the schedule is empty.*/
    public static final int EXIT_CODE_EMPTY_SCHEDULE = 501;
    /** Exit code returned by the CLI mode when the script is missing.*/
    public static final int EXIT_CODE_MISSING_SCRIPT = 502;
    /** Exit code returned by the CLI mode when some parameters are missing.*/
    public static final int EXIT_CODE_MISSING_PARAM = 503;
    public static final int EXIT_CODE_CRON_FAILURE = 504;
    
    public ExecutionTask(ScheduleEventConsumer listener, File unzipDir, WorkItemBean workItem, QueueItemBean queueItem, boolean executablePackage) {
        this.unzipDir = unzipDir;
        this.workItem = workItem;
        this.queueItem = queueItem;
        this.listener = listener;
        this.executablePackage = executablePackage;
    }
    
    /**
     * Returns a merged parameters bean where any parameter set on the
     * RAP level has a priority over the parameter set on the work item level.
     * @return the merged parameters
     */
    ParamsBean getInputParameters() {
        ParamsBean pb = new ParamsBean();
        pb.input = new ArrayList<ParamBean>();
        pb.output = new ArrayList<ParamBean>();
        // RAP-level parameters are copied first; below, a work item parameter is added only if no
        // parameter with the same name is already there.
        ParamsBean qb = (queueItem == null ? null : queueItem.getParameters());
        if (qb != null) {
            if (qb.input != null) {
                pb.input.addAll(qb.input);
            }
            if (qb.output != null) {
                pb.output.addAll(qb.output);
            }
        }
        try {
            WorkItemMLBean m = workItem.getWorkitemML();
            if (m != null && m.param != null && m.param.input != null) {
                for (ParamBean p : m.param.input) {
                    boolean contains = false;
                    for (ParamBean p2 : pb.input) {
                        // Assumes every RAP-level input parameter has a non-null name; a null one
                        // throws and is caught below, leaving the rest of the work item parameters
                        // unmerged.
                        if (p2.name.equals(p.name)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        pb.input.add(p);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pb;
    }

    void prepareSchedule() throws IOException {
        // Find the project directory where the schedule is at
        File projectHome = Tools.getInstance().findDirContainingFile(unzipDir, "tprproject.xml");
        if (projectHome == null) {
            throw new IOException("Invalid package of work item id #" + workItem.id + ": project not found!");
        }
        this.projectHome = projectHome;

        // Work out the schedule name
        File schedule = null;
        // Executable packages always use workitem.xml. Other packages take the name from the
        // "schedule" metadata entry and search the project tree if it is not under schedules.
        if (executablePackage || workItem.getMetadata() != null) {
            // Retrieve the name
            String scheduleName = executablePackage ? "workitem.xml" : (String)workItem.getMetadata().get("schedule");
            if (scheduleName == null) {
                throw new IOException("Invalid meta data of work item id #" + workItem.id + ": " + "schedule name not found!");
            }
            schedule = new File(projectHome, "schedules" + File.separator + scheduleName);
            // Not found? Search for it first
            if (!schedule.exists()) {
                File dir = Tools.getInstance().findDirContainingFile(projectHome, scheduleName);
                if (dir != null) {
                    schedule = new File(dir, scheduleName);
                }
            }
        } else if (workItem instanceof LocalWorkItemBean) {
            schedule = ((LocalWorkItemBean) workItem).getFile();
            // Only a local work item's own file is edited in place, so only it is backed up and
            // restored in cleanup().
            restoreWorkitemOnCleanup = true;
        } else {
            throw new IOException("Unknown executable: not an executable package, RAP or a local workitem!");
        }

        // Does it contain the schedule?
        if (!schedule.canRead()) {
            throw new IOException("The " + schedule.getName() + " schedule in the work item id #"
                    + workItem.id + " package was not found or can not be read!");
        }
        this.schedule = schedule;

        // Is it the executables package?
        if (executablePackage) {
            // The package's project.zip is what gets passed to -r when the robot starts.
            File f = new File(unzipDir, "project.zip");
            if (f.exists()) {
                projectZip = f;
            } else {
                throw new IOException("Corrupted executable package: missing " + f);
            }
        }

        // Create report location
        File dir = new File(projectHome, "reports");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Failed to create the report dir of " + dir);
            }
        }
        final String NAME = schedule.getName();
        long ts = System.currentTimeMillis();
        // Create a directory with an extremely low chance of being amiss!
        File rf;
        do {
            rf = new File(dir, NAME + "_" + ts + ".AAAAAA");
            ts--;
        } while (rf.exists());
        // Only the summary file path is fixed here; the directory itself is not created, and
        // doctorSchedule() points the schedule's report location at rf.
        reportFile = new File(rf, "summary.xml");
        
        if (restoreWorkitemOnCleanup) {
            try {
                // Backup the original XML to restore it once RAP complete, if needed
                originalXML = Tools.read(schedule, Charset.forName("UTF-8"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
		// Remove any existing reports and add our report
		Document doc = doctorSchedule(schedule, reportFile);

		if (debug) {
                    try {
                        Tools.log("Doctored the schedule content to:\n"
                                + "-----------------------");
                        StringWriter wr = new StringWriter();
			Tools.getInstance().writeXML(doc, wr, 3);
                        System.out.println(wr.getBuffer().toString() + "\n"
                                + "-----------------------");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
		}

		// Write the schedule back to the file
		Tools.getInstance().writeXML(doc, schedule, 3);
		scheduleDoc = doc;
    }

    private Document doctorSchedule(File schedule, File reportFile) throws IOException {
		Document doc ;
        try {
            doc = Tools.getInstance().toDocument(schedule, true);
            NodeList nl = doc.getElementsByTagName("testsuite");
            // Exactly one testsuite element is required, because the new report element is
            // appended to it when the schedule has none.
            if (nl.getLength() != 1) {
                throw new IllegalArgumentException("Not a schedule - failed to find the 'testsuite' node!");
            }
            Element e;
            Node parent = nl.item(0);

            // Ensure that the start type (trigger type) is immediate. Not doing 
            // so would mean that the scheduler will pick the result up from
            // the last schedule trigger, not from the one just forced.
            nl = doc.getElementsByTagName("start");
            if (nl.getLength() == 1) {
                e = (Element) nl.item(0);
                e.setAttribute("type", "immediate");
            }

            // Configure the scheduler so that it appends the summary reports 
            // to a location of RAP work item. This not only ensures that the 
            // schedules does not write the report to any other directory, 
            // it also ensures that the summary report does not get overridden
            // and therefore loses data from previous runs.                    
            nl = doc.getElementsByTagName("report");
            if (nl.getLength() < 1) {
                e = doc.createElement("report");
                parent.appendChild(e);
            } else {
                e = (Element) nl.item(0);
                // Remove all existing locations so that schedules will write 
                // the summary exactly to the where delimited specifically by us.
                nl = e.getElementsByTagName("location");
                if (nl.getLength() > 0) {
                    // The node list is live, so remove from the end
                    for (int i = nl.getLength() - 1; i >= 0; i--) {
                        Node n = nl.item(i);
                        n.getParentNode().removeChild(n);
                    }
                }
            }

            // Append mode keeps data from earlier runs in the same summary instead of overwriting
            // it.
            e.setAttribute("append", "true");
            e.setAttribute("enabled", "true");	// Ensures that the summary reports are written
            e.setAttribute("type", "custom");

            // A single location pointing at the report directory is added after any old ones are
            // removed, so the summary is written only where the event source reads it.
            Node loc = doc.createElement("location");
            loc.setTextContent(reportFile.getParentFile().getAbsolutePath());
            e.appendChild(loc);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        } catch (SAXException ex) {
            throw new IOException(ex);
        }
        return doc;
    }

    final void prettyPrint(Document xml) throws Exception {
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        Writer out = new StringWriter();
        tf.transform(new DOMSource(xml), new StreamResult(out));
        System.out.println(out.toString());
    }

    /**
     * Finds some free port in the 5899 - 5800 range.
     * @return the free port, or -1 if none was found
     */
    private int findFreePort() {
        // Probes from 5899 down to 5800 inclusive; the first port refusing a local connection is
        // taken. Nothing reserves it, so another process may grab it before the robot binds it. If
        // all 100 ports answer, -1 is passed on as the remote control port.
        for (int i = RemoteControlConstants.DEFAULT_REMOTE_CONTROL_PORT; i > 5799; i--) {
            try {
                Socket s = new Socket("127.0.0.1", i);
                // Able to connect - not free
                s.close();
            } catch (Exception ex) {
                // Failed to connect - free
                return i;
            }
        }
        return -1;
    }
    
    @Override
    protected void perform() throws Exception {
        result = -1;
        if (debug) {
            if (executablePackage) {
                log("Executing executable package " + projectZip);
            } else {
                log("Executing schedule " + schedule);
            }
        }
        
        // Fetch the robot home
        String path = (String) getProperties().get("rap.agent.robotHome");
        if (path == null) {
            String err = Tools.getInstance().getString("agent.err.homeNotSet", Tools.getInstance().getProperty("appNameShort"));
            if (debug) {
                log(err);
            }
            throw new IllegalStateException(err);
        }

        // Get CLI mode
        boolean cliMode = false;
        Object o = getProperties().get("rap.agent.robotCliMode");
        if (o != null) {
            cliMode = Boolean.parseBoolean(o.toString());
        }
        
        // Determine the CLI arguments
        List<String> customArgs = null;
        String sargs = (String)getProperties().get("rap.agent.robotCliArgs");
        if (sargs != null && !sargs.trim().isEmpty()) {
            String[] sa = splitCli(sargs.trim());
            List<String> filtered = new ArrayList<String>();
            for (String arg: sa) {
                // -r/--run are dropped because the run target is always added below; in CLI mode
                // -n/--nodisplay are dropped too because -n is added there as well.
                if (!"-r".equals(arg) && !"--run".equals(arg)) {
                    if (!cliMode || (!"-n".equals(arg) && !"--nodisplay".equals(arg))) {
                        filtered.add(arg);
                    }
                }
            }
            if (!filtered.isEmpty()) {
                customArgs = filtered;
            }
        }
        
        // Determine the CLI options format
        String ver = (String)getProperties().get("rap.agent.robotVersion");
        // Each input parameter becomes a pair of arguments, e.g. name "A" with value "1" adds "-v"
        // and "A=1". A null value is passed as the text "null".
        String varOption = "-v";
        
        ParamsBean ps = getInputParameters();
        List<ParamBean> params = ps == null ? null : ps.input;
                    
        // Check if there are any input parameters and pass them to the schedule
        if (params != null && !params.isEmpty()) {
            if (customArgs == null) {
                customArgs = new ArrayList<String>();
            }
            for (ParamBean param : params) {
                customArgs.add(varOption);
                customArgs.add(param.name + "=" + param.value);
            }
        }
        
        File startScript;
        
        // Get the robot start script
        if (executablePackage && workItem.hasInstance()) {
            startScript = new File(projectZip.getParentFile(), 
                    Tools.isWindows() ? "start.bat" : "start.sh");
        } else {
            startScript = Tools.getInstance().getRobotStartExecutable(path);
        }
        if (!startScript.exists()) {
            String err = Tools.getInstance().getString("agent.err.robotNotFound", Tools.getInstance().getProperty("appNameShort"));
            if (debug) {
                log(err);
            }
            throw new IllegalStateException(err);
        }

        // Add the executable flag if Mac or UNIX
        // Note: On other types of system we cannot do this at the moment.
        if (!Tools.isWindows()) {
            fixExecPermissions(startScript);
            // Add execute permissions to robot.sh for robot instances if required
            if (executablePackage && workItem.hasInstance()) {
                File f = new File(startScript.getParentFile(), "robot"+File.separator+"robot.sh");
                if (f.exists()) {
                    fixExecPermissions(f);
                }
            }
        }

        List<String> cmd = Tools.getInstance().getJavaStartCommand(startScript);
        if (cmd != null && !cmd.isEmpty()) {
            // Checked before the event source and process start, so a stop request made during
            // preparation launches nothing.
            if (stop) {
                return;
            }
            // Add report listener
            ScheduleEventSource src = new ScheduleEventSource(listener,
                    queueItem, properties, schedule, reportFile);
            src.setDebug(debug);
            
            try {
                // The event source is started before the process so that it is listening for the
                // report the process writes.
                src.start();
                
                // Prepare the command
                cmd.add("-r");
                cmd.add(executablePackage ? projectZip.getAbsolutePath() : schedule.getAbsolutePath());
                if (cliMode) {
                    cmd.add("-n");
                    cmd.add("-o");
                    cmd.add("localDesktop.autoResumeTimeoutSecs=10");
                }
                cmd.add("-o");
                cmd.add("schedule.showParams=true");
                if (customArgs != null) {
                    cmd.addAll(customArgs);
                }
                if (executablePackage) {
                    // Tell the package where to write the report
                    cmd.add("--package-report");
                    cmd.add(reportFile.getAbsolutePath());
                }
                // Run remote control on a free port so that the session can be stopped
                int port = findFreePort();
                cmd.add("--remotecontrol");
                cmd.add(String.valueOf(port));

                // Add the license server if the robot license is not valid
                Properties p = Tools.getInstance().readRobotCfg();
                if (!Tools.getInstance().isRobotLicenseValid(p)) {
                    String ls = RAP3Client.getInstance().getRobotLicenseServer();
                    if (ls != null) {
                        cmd.add("--licenseserver");
                        cmd.add(ls);
                    }
                }

                String[] args = cmd.toArray(new String[cmd.size()]);
                if (debug) {
                    log("Starting the automation as " + cmd);
                }
                standardOutput = new StringBuilder();
                errorOutput = new StringBuilder();
                OSProcessThread t = new OSProcessThread(
                        Arrays.asList(args),
                        standardOutput,
                        errorOutput,
                        startScript.getParentFile());
                t.start();
                // Polls the process in 5 ms joins so a stop request is seen quickly; a stop kills
                // the session through remote control and returns without reading a result.
                while (true) {
                    if (!t.isAlive()) {
                        result = t.getExitValue();
                        if (result != 0 && debug) {
                            if (standardOutput != null && standardOutput.length() > 0) {
                                System.out.println("Process failed with the exit code of " + result + ":\nSTANDARD OUTPUT:\n=================");
                                System.out.println(standardOutput);
                            }
                            if (errorOutput != null && errorOutput.length() > 0) {
                                System.out.println("\nERROR OUTPUT:\n=================");
                                System.out.println(errorOutput);
                            }
                        }
                        break;
                    } else {
                        t.join(5);
                    }
                    if (stop) {
                        stopRobot(port, t);
                        return;
                    }
                }
            } finally {
                // Result stays null only if an exception happened before the process ended; -1
                // marks it as a failure for the checks below.
                if (result == null) {
                    result = -1;
                }
                
                // Wait - if the process has not been stopped or killed - to
                // see something in the report. This is only ever needed if 
                // the process fails to start.
                if (!stop) {
                    // Retries reading the schedule result for up to 3 seconds at 20 ms intervals,
                    // then forces a final read of whatever the report holds.
                    final long MAX_TIME = System.currentTimeMillis() + 3000;
                    boolean success = false;
                    while (true) {
                        try {
                            src.getScheduleResult();
                            success = true;
                        } catch (Exception ex) {
                            Thread.sleep(20);
                        }
                        if (success || System.currentTimeMillis() >= MAX_TIME) {
                            break;
                        }
                    }
                    if (!success) {
                        src.forceFinalRead();
                    }
                }
                
                // Stop the schedule source and wait max 5 secs. for it to complete.
                src.terminate();
                // Waits at most 5 seconds; the thread may still be alive after this.
                src.join(5000);

                try {
                    if (stop) {
                        rapResult = RAP3Constants.RAPResultType.Cancelled;
                    } else if (src.isReportMissing()) {
                        // A zero exit code with no report still counts as failure, so the result
                        // is turned into -1 before the exception.
                        if (result == 0) {
                            result = -1;
                        }
                        // Thrown only to reach the catch block below, which sets ExecutionFailed
                        // and builds the message from the exit code.
                        throw new IllegalStateException();
                    } else {
                        rapResult = src.getScheduleResult();
                        // A clean exit whose schedule reported Fail gets exit code 1, so the
                        // result code and the RAP result agree.
                        if (result == 0) {
                            switch (rapResult) {
                                case Fail:
                                    result = 1;
                                    break;
                            }
                        }

                        // Fetch output parameters
                        Map<String, String> pm = src.getOutputParams();
                        if (pm != null && !pm.isEmpty()) {
                            this.outputParams = createOutputParams(scheduleDoc, pm);
                        }
                    }
                } catch (Exception ex) {
                    if (src.isReportMissing()) {
                        rapResult = RAP3Constants.RAPResultType.ExecutionFailed;
                    } else {
                        // Reached when reading the result or output parameters failed although the
                        // report exists; the outcome then comes only from the exit code.
                        rapResult = result == 0 ? RAP3Constants.RAPResultType.Success : RAP3Constants.RAPResultType.Fail;
                    }
                    // Get standard error description for the result
                    String msg = getStdErrorDescription(result);
                    throw new IllegalStateException(msg, ex);
                }
            }
        } else {
            String err = Tools.getInstance().getString("agent.err.scriptFormatError", startScript.getAbsolutePath());
            if (debug) {
                log(err);
            }
            throw new IllegalStateException(err);
        }
    }
    
    /**
     * Returns a standard error description for the the given error code.
     * @param exitCode the process exit code
     * @return the error description
     */
    static String getStdErrorDescription(int exitCode) {
        // Codes not listed keep the generic start failure message; the exit code is always passed
        // as the message argument.
        String msg = "agent.err.failedToStart";
        switch (exitCode) {
            case EXIT_CODE_EMPTY_SCHEDULE :
                {
                    msg = "workitem.noScriptErr";
                    break;
                }
            case EXIT_CODE_MISSING_SCRIPT :    
                {
                    msg = "workitem.missingScriptErr";
                    break;
                }
            case 111 :
            case 121 :
            case 122 :
            case 191 :
            case 222 :
                {
                    msg = "agent.err.licenseError";
                    break;
                }
            case 223 :    
                {
                    msg = "agent.err.licenseGUIError";
                    break;
                }
            case EXIT_CODE_MISSING_PARAM :
                {
                    msg = "workitem.missingParamsErr";
                    break;
                }
            case 42 :
                {    
                    msg = "agent.err.safeboxError";
                    break;
                }
            case 11: 
                {
                    msg = "agent.err.guiError";
                    break;
                }
        }
        return Tools.getInstance().getString(msg, exitCode);
    }

    void cleanup() throws IOException {
        // If the package has been created locally and it's not an executable
        // package (RAP file or work item), then restore the request file.
        if (restoreWorkitemOnCleanup && originalXML != null) {
            PrintWriter wr = null;
            try {
                wr = new PrintWriter(schedule, "UTF-8");
                wr.append(originalXML);
                wr.flush();
            } finally {
                if (wr != null) {
                    wr.close();
                }
                // Cleared in finally, so a repeated cleanup never writes the file twice.
                originalXML = null;
            }
        }
    }

    private List<ParamBean> createOutputParams(Document schedule, Map<String, String> params) {
        // Creates output parameters whose "value" is populated with a value of 
        // the output parameter assigned by the script, if any.
        // It ignores any output parameters defined by the RAP script but 
        // not assigned by the schedule, unless the parameter value is not
        // null. The RAP can define one output parameter as the schedule can
        // add another, as well as it can override a parameter value set
        // in the RAP request.
        // This method is tolerant to any input parameters as well to prevent 
        // error in case user sets the output parameter by an error.
        List<ParamBean> declared = getOutputParams(schedule, "output");
        List<ParamBean> l = new ArrayList<ParamBean>();
        for (ParamBean b: declared) {
            // An assigned value replaces the declared one. A declared parameter that was never
            // assigned is kept only if it already has a value; assigned names that were never
            // declared are dropped.
            if (params.containsKey(b.name)) {
                b.value = params.get(b.name);
                l.add(b);
            } else if (b.value != null) {
                l.add(b);
            }
        }
        return l;
    }
    
    private static List<ParamBean> getOutputParams(Document schedule, String parentName) {
        List<ParamBean> l = new ArrayList<ParamBean>();
        NodeList nl = schedule.getElementsByTagName(parentName);
        // Parameters are read only when exactly one element of the given name exists; zero or
        // several give an empty list. A child tag missing or repeated gives null for that field.
        if (nl != null && nl.getLength() == 1) {
            nl = ((Element)nl.item(0)).getElementsByTagName("param");
            for (int i=0; nl != null && i<nl.getLength(); i++) {
                Element e = (Element)nl.item(i);
                ParamBean b = new ParamBean();
                NodeList t = e.getElementsByTagName("name");
                b.name = t != null && t.getLength() == 1 ? t.item(0).getTextContent(): null;
                t = e.getElementsByTagName("label");
                b.label = t != null && t.getLength() == 1 ? t.item(0).getTextContent(): null;
                t = e.getElementsByTagName("desc");
                b.desc = t != null && t.getLength() == 1 ? t.item(0).getTextContent(): null;
                t = e.getElementsByTagName("type");
                b.type = t != null && t.getLength() == 1 ? t.item(0).getTextContent(): null;
                t = e.getElementsByTagName("value");
                b.value = t != null && t.getLength() == 1 ? t.item(0).getTextContent(): null;
                t = e.getElementsByTagName("mandatory");
                b.mandatory = t != null && t.getLength() == 1 ? Boolean.valueOf(Boolean.parseBoolean(t.item(0).getTextContent())): null;
                t = e.getElementsByTagName("encrypted");
                b.encrypted = t != null && t.getLength() == 1 ? Boolean.valueOf(Boolean.parseBoolean(t.item(0).getTextContent())): null;
                l.add(b);
            }
        }
        return l;
    }
    
    /**
     * Splits the given command-line string into an array. This method applies
     * similar rules for delimiters as OS shells do: double quotes always 
     * delimit an argument value, single quotes only delimit property
     * value arguments on other OS than Windows.
     * On any platform other than Windows it also allows to escape 
     * delimiters by prepending them with a backslash \ character.
     * @param s the command-line string
     * @return the arguments
     */
    private String[] splitCli(String s) {
        boolean escapingSupported = !System.getProperty("os.name").contains("Windows");
        boolean singleQuoteSupported = !System.getProperty("os.name").contains("Windows");
        char c = 0;
        int loops = s.length();
        List<CharSequence> l = new ArrayList<CharSequence>();
        StringBuilder sb = new StringBuilder();
        l.add(sb);
        boolean inQuote = false;
        for (int i=0; i<loops; i++) {
            char prev = c;
            c = s.charAt(i);
            // With escaping, the character after a backslash replaces that backslash in the
            // current argument, e.g. a\ b gives one argument "a b". Resetting c to 0 stops an
            // escaped backslash from escaping the next character.
            if (escapingSupported && prev == '\\') {
                sb.setCharAt(sb.length()-1, c);
                c = 0;
                continue;
            }
            switch (c) {
                case '\'':
                    if (singleQuoteSupported) {
                        // Single and double quotes toggle the same flag, so a single quote can
                        // close a double-quoted part.
                        inQuote = !inQuote; 
                        break;
                    }
                    sb.append(c);
                    break;
                case '"':
                    // Double quotes are kept in the text and only stripped when they enclose a
                    // whole argument, e.g. "a b" gives a b, while x="a b" keeps its quotes.
                    sb.append("\"");
                    inQuote = !inQuote; 
                    break;
                // A space outside quotes ends the argument; repeated spaces do not make empty
                // ones. Inside quotes it falls through and is added as text.
                case ' ':
                    if (!inQuote) {
                        if (sb.length() > 0) {
                            sb = new StringBuilder();
                            l.add(sb);
                        }
                        break;
                    }
                default:
                    sb.append(c);
                    break;
            }
        }
        if (inQuote) {
            // Raised for any unbalanced quote state, single quotes included where they are
            // supported.
            throw new IllegalArgumentException("Command format error: odd number "
                + "of double quotes detected!");
        }
        List<String> ls = new ArrayList<String>();
        for (int i=0; i<l.size(); i++) {
            s = l.get(i).toString().trim();
            if (!s.isEmpty()) {
                if (s.startsWith("\"") && s.endsWith("\"")) {
                    s = s.substring(1, s.length()-1);
                }
                ls.add(s);
            }
        }
        return ls.toArray(new String[ls.size()]);
    }

    public Integer getResult() {
        return result;
    }

    public File getSchedule() {
        return schedule;
    }

    public File getProjectHome() {
        return projectHome;
    }

    public RAP3Constants.RAPResultType getRapResult() {
        return rapResult;
    }

    public List<ParamBean> getOutputParams() {
        return outputParams;
    }

    public StringBuilder getErrorOutput() {
        return errorOutput;
    }

    public StringBuilder getStandardOutput() {
        return standardOutput;
    }

    public boolean isStop() {
        return stop;
    }
    
    public void setStop(boolean stop) {
        // Prints the caller's stack to standard error each time a stop flag is set.
        Thread.dumpStack();
        this.stop = stop;
    }

    private void stopRobot(int port, OSProcessThread t) {
        try {
            String[] args = new String[]{
                "-p",
                String.valueOf(port),
                "kill-session"
            };
            RemoteControlClient rc;
            Exception e = null;
            // Attempt it 50 times!
            for (int i=0; i<50; i++) {
                try {
                    e = null;
                    rc = new RemoteControlClient(args);
                } catch (Exception ex) {
                    e = ex;
                    Thread.sleep(250);
                    continue;
                }
                break;
            }
            if (e != null) {
                throw e;
            }
            // The client throws when it cannot connect, but not on a failed command, so a
            // Robot that is still running after a while is killed here as well.
            t.join(5000);
            if (t.isAlive()) {
                t.kill();
            }
        } catch (Exception ex) {
            t.kill();
        }
    }

    private void fixExecPermissions(File script) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>();
        cmd.add("chmod");
        cmd.add("u+x");
        cmd.add(script.getAbsolutePath());
        StringBuilder output = new StringBuilder();
        if (RAP3Client.isDebug()) {
            Tools.log("Added the executable permission to " + script.getAbsolutePath());
        }
        OSProcessThread p = new OSProcessThread(cmd, output, output, script.getParentFile());
        p.start();
        // Waits at most 5 seconds for chmod; its output and exit value are not checked.
        p.join(5000);
    }
}
