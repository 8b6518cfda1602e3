package com.draroren.robot.rap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Represents a single workitem execution task on this agent i.e. a history entry
 * of a job executed on this agent. It contains the job result but also cached
 * input and output parameters, links to files and other cached information
 * which mirrors a single entry displayed in the history. 
 * <p/>
 * Because instances of this class are serialized to a file in the test project
 * directory any removal of fields or changing the serialVersionUID would break
 * the ability to read history stored previously.
 * <p/>
 * Adding new fields is OK as they will initiate with a default value.
 */
class ExecutedItem implements Serializable {

    public static final long serialVersionUID = 4242341098L;
    
    private static final String SERIALIZED_ITEM_FILE_NAME = ".rapagent_info";
 
    /** The workitem execution task ID (from the queue) */
    private int queueItemId = -1;
    /** The workitem ID (from the server) */
    private int workitemId;
    /** The run ID assigned to this job */
    private Integer runId;
    /** GUID of the workitem package or null if the workitem isn't a package */
    private String packageUID;
    /** Label or name of the workitem */
    private String workitemName;
    /** Type of the workitem */
    private WorkItemBean.TYPE workitemType;
    /** Whether the job has been uploaded to the server */
    private boolean uploaded;
    /** Time the item was passed to the agent */
    private long time;
    /** Job report file */
    private File reportFile;
    /** The executed work item file */
    private File workitemFile;
    /** Test project file located in the working directory */
    private File projectFile;
    /** Result of the schedule execution */
    private Integer result;
    /** Contents of the error output as obtained from the schedule execution */
    private String errorOutput;
    /** Contents of the standard output (log messages) as obtained from the schedule execution */
    private String standardOutput;
    /** Whether the execution is currently running */
    private boolean executing = true;
    /** The occurred error */
    private Exception error;
    private boolean pendingRestart;
    
    private List<ParamBean> inputParams;
    
    private List<ParamBean> outputParams;
    
    /** A timestamp assigned to this instance when created (used for sorting). */
    private final transient long createdOn = System.currentTimeMillis() + cnt++;
    private static int cnt = 0;
    
    /** Result of the job executed in RAP (job may be successful on an agent but canceled on RAP) */
    private RAP3Constants.RAPResultType rapResult; 
    
    /**
     * Transient, so this flag is false on every instance read back from the history file.
     */
    private transient boolean stored;
    
    public ExecutedItem() {
    }
        
    /**
     * Only server workitems carry a meaningful id. For a local workitem, workitemId keeps its
     * previous value. The write at the end only persists once executing is false and a project
     * directory is known.
     */
    void update(WorkItemBean wb) {
        if (!wb.isLocal()) {
            setWorkitemId(wb.id);
        }
        setWorkitemName(wb.getLabel());
        setWorkitemType(wb.getType());
        setPackageUID(wb.getPackageUID());
        write();
    }
    
    /**
     * Copies the final state of the execution and clears the executing flag before writing, so
     * this is the call that makes the item eligible for persistence.
     */
    void update(ExecutionTask et) {
        setErrorOutput(et.getErrorOutput() == null? null : et.getErrorOutput().toString());
        setStandardOutput(et.getStandardOutput() == null? null : et.getStandardOutput().toString());
        setResult(et.getResult());
        setRapResult(et.getRapResult());
        setWorkitemFile(et.getSchedule());
        setProjectFile(et.getProjectHome());
        setError(et.error);
        ParamsBean pb = et.getInputParameters();
        setInputParams(pb == null? null : pb.input);
        setOutputParams(et.getOutputParams());
        // Must be cleared before write(), which skips persisting while the job is still executing.
        executing = false;
        write();
    }

    /**
     * Writes this bean to the test project directory, into a file {@linkplain #SERIALIZED_ITEM_FILE_NAME}.
     * This is done only when the job is no longer executing.
     */
    void write() {
        // Each project directory holds a single history file. Writing replaces any earlier item
        // stored in the same project.
        if (!executing && getProjectFile() != null) {
            ObjectOutputStream out = null;
            File f = new File(getProjectFile(), SERIALIZED_ITEM_FILE_NAME);
            try {
                out = new ObjectOutputStream(new FileOutputStream(f));
                out.writeObject(this);
                System.out.println("Wrote exec item Id=" + queueItemId+ ", RunId="+runId + " to file "+f);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The stream is closed outside the try block so that a failed writeObject still
            // releases the file handle. Close failures are ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    
    /**
     * Restores an instance of this bean from a test project directory containing
     * a file {@linkplain #SERIALIZED_ITEM_FILE_NAME}.
     * @param dir The directory which or subdirectory of which is the test
     *            project home directory.
     * @return The restored instance of this class or null.
     */
    static ExecutedItem read(File dir) {
        // Returns null when no directory up the tree holds the history file, when the file is
        // unreadable, or when deserialization fails.
        ExecutedItem ei = null;
        try {
            File projectHome = Tools.getInstance().findDirContainingFile(dir, SERIALIZED_ITEM_FILE_NAME);
            if (projectHome != null) {
                File f = new File(projectHome, SERIALIZED_ITEM_FILE_NAME);
                if (f.canRead()) {
                    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                    ei = (ExecutedItem) ois.readObject();
                    // projectFile is replaced by the directory where the file was actually found.
                    // This keeps the item valid if the project was moved after it was written.
                    ei.setProjectFile(projectHome);
                    ois.close();
                } else {
                    if (RAP3Client.isDebug()) {
                        System.out.println("Skipping prospective executed item: " +
                                "Failed to read " + f);
                    }
                }
            } else {
                if (RAP3Client.isDebug()) {
                    System.out.println("Skipping prospective executed item: " +
                            "Failed to find project home in " + dir);
                }
            }
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ei;
    }

    /**
     * A null queue item or a null run ID leaves the current runId untouched, so an assigned run ID
     * is never cleared here.
     */
    void update(QueueItemBean q) {
        if (q != null && q.runId != null) {
            runId = q.runId;
        }
    }

    void update(JobReportRequest rs) {
        this.reportFile = rs.getReportFile();
        setUploaded(rs.isUploaded());
        executing = false;
        write();
    }
    
    /**
     * The project home is resolved in steps, starting from the report's parent directory as a
     * fallback. The project given by the request takes precedence. Otherwise the report path
     * <ProjectHome>/reports/<ReportBase>/<ReportBase>.html is walked up three levels, and the
     * result is accepted only if tprproject.xml exists there.
     */
    void crash(JobReportRequest rs) {
        reportFile = rs.getReportFile();
        // Find out the project home
        projectFile = reportFile == null ? null : reportFile.getParentFile();
        if (rs.getProject() != null) {
            projectFile = rs.getProject();
        } else if (rs.getReportFile() != null) {
            // The file is something like 
            // <ProjectHome>/reports/<ReportBase>/<ReportBase>.html
            File f = rs.getReportFile().getParentFile();
            if (f != null) {
                f = f.getParentFile();
                if (f != null && f.getName().equals("reports")) {
                    f = f.getParentFile();
                    if (f != null && new File(f, "tprproject.xml").exists()) {
                        projectFile = f;
                    }
                }
            }
        }
        // Makes sure the chosen directory contains tprproject.xml, creating an empty one if
        // needed. A failure to create it is ignored and the write still proceeds.
        File f = new File(projectFile, "tprproject.xml");
        if (projectFile != null && !f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException ex) { }
        }
        setUploaded(rs.isUploaded());
        executing = false;
        write();
    }

    /**
     * Used when only the report file is known. The item is persisted only if a project file was
     * already set.
     */
    void crash(File reportFile) {
        this.reportFile = reportFile;
        this.executing = false;
        write();
    }

    public int getQueueItemId() {
        return queueItemId;
    }

    public void setQueueItemId(int queueItemId) {
        this.queueItemId = queueItemId;
    }

    public long getTime() {
        return time;
    }

    public Integer getResult() {
        return result;
    }

    public String getErrorOutput() {
        return errorOutput;
    }

    public String getStandardOutput() {
        return standardOutput;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setErrorOutput(String errorOutput) {
        this.errorOutput = errorOutput;
    }

    public void setStandardOutput(String standardOutput) {
        this.standardOutput = standardOutput;
    }

    public File getReportFile() {
        return reportFile;
    }

    public File getWorkitemFile() {
        return workitemFile;
    }

    public void setWorkitemFile(File workitemFile) {
        this.workitemFile = workitemFile;
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    public boolean isExecuting() {
        return executing;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public boolean isPendingRestart() {
        return pendingRestart;
    }

    public void setPendingRestart(boolean pendingRestart) {
        this.pendingRestart = pendingRestart;
    }

    public RAP3Constants.RAPResultType getRapResult() {
        return rapResult;
    }

    public void setRapResult(RAP3Constants.RAPResultType rapResult) {
        this.rapResult = rapResult;
    }

    public List<ParamBean> getInputParams() {
        return inputParams;
    }

    public void setInputParams(List<ParamBean> inputParams) {
        this.inputParams = inputParams;
    }

    public List<ParamBean> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ParamBean> outputParams) {
        this.outputParams = outputParams;
    }
    
    /**
     * This removes the parent of the project directory, not the project directory itself. The
     * existence check guards the delete, not a null project file.
     */
    void delete() {
        if (getProjectFile().exists()) {
            try {
                File home = getProjectFile().getParentFile();
                Tools.delete(home, null, false);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public int getWorkitemId() {
        return workitemId;
    }

    public void setWorkitemId(int workitemId) {
        this.workitemId = workitemId;
    }

    public String getWorkitemName() {
        return workitemName;
    }

    public void setWorkitemName(String workitemName) {
        this.workitemName = workitemName;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public WorkItemBean.TYPE getWorkitemType() {
        return workitemType;
    }

    public void setWorkitemType(WorkItemBean.TYPE workitemType) {
        this.workitemType = workitemType;
    }

    public String getPackageUID() {
        return packageUID;
    }

    public void setPackageUID(String packageUID) {
        this.packageUID = packageUID;
    }
    
    @Override
    public String toString() {
        // Serializes the whole bean with Gson for logging, including the transient fields as Gson
        // treats them.
        return AbstractRequest.GSON_PRETTY.toJson(this);
    }

    public Integer getRunId() {
        return runId;
    }

    public void setRunId(Integer runId) {
        this.runId = runId;
    }
}
