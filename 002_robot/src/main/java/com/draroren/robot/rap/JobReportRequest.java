package com.draroren.robot.rap;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This request posts the workitem execution reports to the RAP server.
 * 
 */
class JobReportRequest extends AbstractRequest
{
    /**
     * The queue item.
     */
    protected QueueItemBean queueItem;
    /**
     * The schedule whose execution is to be reported.
     */
    private File schedule;
    /**
     * The project of this schedule.
     */
    private File project;
    /**
     * Execution cut-off time. Reports created before this time are ignored.
     */
    private long cutOffTime;
    /**
     * The summary.xml file, irrespective it is the standard one or created on demand after a crash.
     */
    private File reportFile;
    /**
     * The dir of the crash report if any.
     */
    private File crashReport;
    /**
     * True if the last perform() resulted in successfully uploaded
     */
    private boolean uploaded = false;
    
    /**
     * Numeric report status codes; their values match the ordinals of ScriptStatus, so 4 maps to
     * Pass.
     */
    public static final int STATUS_CODE_RUNNING = 0; 
    public static final int STATUS_CODE_PAUSED = 1;
    public static final int STATUS_CODE_STOPPED = 2;
    public static final int STATUS_CODE_FAIL = 3;
    public static final int STATUS_CODE_SUCCESS = 4;
    
    static final int JOBID_TIMEOUT_MILLIS = 60000;
    
    /**
     * This enumeration lists the available schedule and script execution statuses.
     * The value indexes match the numeric status attribute of the report.
     */
    enum ScriptStatus
    {
        Running,
        Paused,
        Stopped,
        Fail,
        Pass,
        NotExecuted
    };
    
    /**
     * Sends the Job execution results to the server.
     */
    @Override
    protected void perform() throws Exception
    {
        // Reset first so that a failure anywhere below leaves isUploaded() false rather than the
        // result of an earlier call.
        uploaded = false;
        if (queueItem == null)
            throw new IllegalArgumentException(getClass().getSimpleName() + " error: the queue item is not set!");

        // Either a schedule or a crash report directory must be set; the crash report takes
        // priority when both are present.
        if (getSchedule() == null && crashReport == null)
            throw new IllegalArgumentException(getClass().getSimpleName() + " error: the workitem report directory is not set!");

        StringBuilder json = new StringBuilder();
        // The ZIP and the JSON are built before any network call, so a missing report fails fast
        // without contacting the server.
        File payload = createReportZIP(json);
        try {
        
	        /*
	         * Wait for the server to receive notification and create the job of this ID that will 
	         * process the accompanying data.
	         */
	        long maxTime = System.currentTimeMillis() + JOBID_TIMEOUT_MILLIS;
	        // Single-element array used as an out parameter for the HTTP status returned by
	        // postJson.
	        int[] httpCode = new int[1];
	        String resultUrl = MessageFormat.format(getURL(properties, "/api/v3/rap/JobResults/{0}"), Integer.toString(queueItem.id));
	        RAP3Client client = RAP3Client.getInstance();
	        // Polls once per second for up to JOBID_TIMEOUT_MILLIS (60 s, so about 60 attempts)
	        // until the job exists; on timeout it still proceeds to upload.
	        do {
	        	postJson(resultUrl, null, "GET", httpCode, properties);
	        	if (httpCode[0] == HttpURLConnection.HTTP_OK) break;
	        	if (System.currentTimeMillis() > maxTime) {
	        		if (debug) System.out.println("WARNING: Timed out " + JOBID_TIMEOUT_MILLIS / 1000 + " secs while waiting for the JobRequest ID #" + queueItem.id + " to get created!");
	        		if (debug) System.out.println("   The agent will try to upload the workitem reports anyway. Please check the output.");
	        		break;
	        	}
	        	else if (client != null && client.isRunning() && client.isStopped()) throw new RecoverableIOException("Stopped while uploading reports");
	        	Thread.sleep(1000);
	        } while (httpCode[0] != HttpURLConnection.HTTP_OK);
	            
	        String reportUrl = MessageFormat.format(getURL(properties, "/api/v3/rap/JobReports/{0}"), Integer.toString(queueItem.id));
	        int[] code = new int[1];
	        postFileAndJSON(reportUrl, json, "reportML", code, true, properties, payload, "reportFile");
	        // Only HTTP 200 counts as uploaded; any other code leaves the flag false without
	        // throwing.
	        uploaded = code[0] == HttpURLConnection.HTTP_OK; 
        }
        finally {
        	// The temporary ZIP is removed whether or not the upload succeeded.
        	payload.delete();
        }
    }
    
    /**
     * Collects the workitem reports for a scheduled workitem. The workitem is specified
     * in the {@code schedule} field, workitem report details in {@code schedule.xml} and the
     * actual reports in the sub-directories.
     * @return a list whose first element is the workitem report directory
     * @throws Exception if the report schedule or the report directories cannot be found.
     */
    List<File> populateReportProperties() throws Exception
    {
        File workitemReportDir;
        /*
         * If there's no crash report, find the report of this schedule
         */
        if (crashReport == null) {
            workitemReportDir = Tools.getInstance().findScheduleReportDir(schedule, project, cutOffTime);
            if (debug) System.out.println("Schedule report found at: " + workitemReportDir);
        }
        else 
        {
            workitemReportDir = crashReport;
            if (debug) System.out.println("Execution failed: Crash report found at: " + workitemReportDir);
        }

        List<File> dirs = new ArrayList<File>();
        dirs.add(workitemReportDir);
        // Sets reportFile as a side effect; createReportZIP reads it right after this call.
        reportFile = new File(workitemReportDir, "summary.xml");
        return dirs;
    }

    /**
     * Creates a single ZIP file, which contains all the workitem reports of the 
     * schedule in {@link #schedule}.
     * @param json a string builder that wraps the JSON produced from the summary.xml 
     * file.
     * @return the created ZIP file
     * @throws Exception if the creation fails.
     */
    File createReportZIP(StringBuilder json) throws Exception
    {
        List<File> dirs = populateReportProperties();
        File workitemReportDir = dirs.get(0);
        
        Document doc = Tools.getInstance().toDocument(reportFile, true);
        // Script report directories are added only for a regular run; a crash report ZIP holds
        // just the crash directory.
        if (crashReport == null)
        {
            NodeList nl = doc.getElementsByTagName("testsuite");
            if (nl != null && nl.getLength() > 0)
            {
                for (int i=0; i<nl.getLength(); i++)
                {
                    Element n = (Element)nl.item(i);
                    String rep = n.getAttribute("relpath");
                    // The relpath points at a file inside the script report, so its parent
                    // directory is what gets zipped.
                    File scriptReport = new File(workitemReportDir, rep).getParentFile();
                    // Unreadable or missing script directories are skipped silently rather than
                    // failing the upload.
                    if (scriptReport.canRead())
                    {
                        scriptReport = scriptReport.getCanonicalFile();
                        dirs.add(scriptReport);
                        if (debug) System.out.println("Adding script '" + n.getAttribute("filename") + "' report from: " + scriptReport);
                    }
                }
            }
        }
        // Without a schedule there is nothing to merge with, so a crash description built from the
        // queue item is sent instead.
        if (schedule != null) 
            createWorkitemML(json, doc);
        else
        {
            CrashWorkitemMLBean b = new CrashWorkitemMLBean();
            b.init(queueItem);
            json.append(toJson(b));
        }
        // The ZIP is named after the report directory, e.g. "run1" gives "run1.zip" in the temp
        // dir; an existing file of that name is replaced.
        File target = new File(System.getProperty("java.io.tmpdir"), workitemReportDir.getName() + ".zip");
        if (target.exists()) 
            target.delete();
        // Backup cleanup in case perform() does not reach its finally block.
        target.deleteOnExit();
        Tools.getInstance().createZIP(target, dirs.toArray(new File[dirs.size()]));
        return target;
    }
    
    /**
     * Converts the reports and schedule to the server-side workitem description format. 
     * The report consists of two sources: <ul>
     * <li>the <tt>schedule</tt> - it is the XML schedule prepared at the server side with
     * the workitem description. </li>
     * <li>the <tt>report</tt> - it is the XML schedule, which gets extended by the agent 
     * and contains the script report information (<tt>filename</tt>, <tt>status</tt> 
     * and <tt>duration</tt> attributes).</li>
     * </ul>
     * This method joins them together on the script <tt>uid</tt> attribute and attempts
     * to bring them to the DTO structure obtained by the <tt>workitem.xsl</tt> transform. If 
     * the transformation fails for some reasons, the resulting <tt>json</tt> structure
     * may not be accepted by the server.
     * 
     * @param json the result of the transformation is put to a string builder.
     * @param report the report document with the script results
     * @throws Exception if the schedule cannot be read, contains no tasks or the transformation fails
     */
    void createWorkitemML(StringBuilder json, Document report) throws Exception
    {
        Document schedule = Tools.getInstance().toDocument(this.schedule, true);
        
        /*
         * Find matching elements
         */
        Map<String, Element> map = new HashMap<String, Element>();
        NodeList rl = report.getElementsByTagName("testsuite");
        NodeList nl = schedule.getElementsByTagName("task");
        // A schedule without tasks cannot produce a workitem summary, so it is rejected before
        // transformation.
        if (nl == null || nl.getLength() < 1) throw new IllegalStateException("No tasks!");
        for (int i=0; i<nl.getLength(); i++)
        {
            Element n = (Element)nl.item(i);
            String suid = n.getAttribute("uid");
            
            // Every report testsuite is compared with every task, so the cost is tasks times
            // suites; later matches overwrite earlier ones.
            for (int j=0; j<rl.getLength(); j++)
            {
                Element r = (Element)rl.item(j);
                String uid = r.getAttribute("uid");
                // The status is set as an attribute of "task" - 
                // the workitem.xsl uses it to create the workitem summary.
                
                boolean match = false;
                if (uid != null)
                {
                    match = uid.equals(suid);
                }
                if (match) {
                    int status = -1; 
                    // A missing or non-numeric status stays -1, which getStatus maps to
                    // NotExecuted.
                    try {status = Integer.parseInt(r.getAttribute("status"));} catch (Exception e) {}
                    n.setAttribute("result", getStatus(status).name());
                    // The execution time is the moment of reporting, not when the script actually
                    // ran.
                    n.setAttribute("execTime", Tools.getInstance().formatDateToISO(new Date()));
                }
            }
        }
        String scheduleXML = Tools.getInstance().toString(schedule);
        if (debug) System.out.println("=============\nDoctored Schedule XML\n===============\n" + scheduleXML);
        Source xmlSource = new StreamSource(new StringReader(scheduleXML));
        Source xslSource = new StreamSource(getClass().getResourceAsStream("workitem.xsl"));
        
        // The XSL turns the annotated schedule, with its result and execTime attributes, into the
        // JSON appended to json.
        Tools.getInstance().transform(xmlSource, xslSource, null, json); 
        
        if (debug) 
        {
            // try to format the JSON
            String s = json.toString();
            // Pretty-printing is for debug output only; if the JSON fails to parse, the raw text
            // is printed.
            try {
                Object o = GSON.fromJson(s, Object.class);
                s = GSON_PRETTY.toJson(o);
            }
            catch (Exception e) {}
            System.out.println("==================\nJSON:\n===================\n" + s);
        }
    }
    
    /**
     * Returns the schedule execution status as the enum {@link ScriptStatus}
     * @param status the numeric status index
     * @return the matching status or {@link ScriptStatus#NotExecuted} if the index is out of range
     */
    ScriptStatus getStatus(int status)
    {
        // Any value outside 0..5 (including -1 from a failed parse) yields NotExecuted.
        if (status >= 0 && status < ScriptStatus.values().length)
            return ScriptStatus.values()[status];
        return ScriptStatus.NotExecuted;
    }

    public void setQueueItem(QueueItemBean queueItem) 
    {
        this.queueItem = queueItem;
    }

    public File getSchedule() {
        return schedule;
    }

    public void setSchedule(File schedule) {
        this.schedule = schedule;
    }

    public File getProject() {
        return project;
    }

    public void setProject(File project) {
        this.project = project;
    }

    public long getCutOffTime() {
        return cutOffTime;
    }

    public void setCutOffTime(long cutOffTime) {
        this.cutOffTime = cutOffTime;
    }

    public File getReportFile() {
        return reportFile;
    }

    public File getCrashReport() {
        return crashReport;
    }

    public void setCrashReport(File crashReport) {
        this.crashReport = crashReport;
    }
    
    public boolean isUploaded()
    {
        return uploaded;
    }
}
