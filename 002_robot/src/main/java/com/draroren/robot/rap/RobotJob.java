package com.draroren.robot.rap;

import java.io.File;
import java.io.IOException;

/**
 * A RAP agent job implementation class that manages a workitem/payload download, workitem payload
 * extraction/preparation and workitem execution.
 * 
 */
public class RobotJob extends AbstractJob implements RAP3Constants, ScheduleEventConsumer {

    private File    payload = null;
    private File    projectDir = null;
    private ExecutionTask et = null;
    private long    execStartTime;
    private final boolean simulateError = false;
 
    final static String WORKITEM_FILE_PREFIX = "rap3agent";
    final static String WORKITEM_FILE_POSTFIX = ".zip";
        
    @Override
    void initialize() throws Exception {
        // Ensure the agent can be started
        if (workItem == null || !workItem.hasInstance()) {
            // The query runs on its own thread but is joined at once, so this stays synchronous.
            // The version it finds is kept in static fields of RobotVersionQueryThread, not in the
            // thread instance.
            RobotVersionQueryThread t;
            String path = (String)getProperties().get("rap.agent.robotHome");
            if ( path == null) {
                String err = Tools.getInstance().getString("agent.err.homeNotSet", Tools.getInstance().getProperty("appNameShort"));
                if (RAP3Client.isDebug()) {
                    Tools.log(err);
                }
                throw new IllegalStateException(err);
            }
            t = new RobotVersionQueryThread(path, null);
            t.start();
            t.join();
            // A null version means the query for this robot home failed. Any error the thread
            // recorded is rethrown in place of the generic message.
            if (RobotVersionQueryThread.getVersion() == null) {
                if (t.getErr() != null) {
                    if (t.getErr() instanceof Exception) {
                        // Exceptions are rethrown unchanged. Any other Throwable, such as an
                        // Error, is wrapped in an IOException so the method's signature still
                        // holds.
                        throw (Exception) t.getErr();
                    } else {
                        throw new IOException(t.getErr());
                    }
                } else {
                    throw new IOException(Tools.getInstance().getString("agent.err.homeNotSet", Tools.getInstance().getProperty("appNameShort")));
                }
            }
        } 
    }
    
    @Override
    void download() throws Exception {        
        WorkItemRequest w = null;
        
        // If the agent is in the local mode ...
        if (isLocal()) {
            // The work item is already a local file, ..
            if( workItem.isLocal() ) {
                // A local work item file is used in place and is not copied. prepare() skips
                // deleting it, because it is the user's own source.
                payload = ((LocalWorkItemBean)workItem).getFile();
            } else { // this file does not exist, so obtain it
                w = new WorkItemRequest();
                w.setWorkItemId(workItem.id);
            }
        // ... otherwise, the work item is received from the server
        } else {
            w = new WorkItemRequest();
            w.setQueueItem(queueItem);
        }
        
        // For the local and remote mode, send the workItemRequest in case it needs to be sent
        if (w != null) {
            w.setDebug(RAP3Client.isDebug());
            w.setSimulateRandomRecoverableError(false);

            // The request replaces workItem with the bean it returns. Everything after this point
            // uses that returned work item.
            dispatchRequest(w);
            workItem = w.getWorkItem();
            if (workItem == null ) {
                throw new IllegalStateException("Internal error: missing work item!");
            }

            // Download the payload. 
            // The job could be stopped in the meantime
            if (isStopped()) {
                return;
            }
            
            // The payload goes to a temp directory
            File file = File.createTempFile(WORKITEM_FILE_PREFIX, WORKITEM_FILE_POSTFIX);
            // This is a fallback only. prepare() normally deletes the payload, but it may never
            // run if the job stops or fails first.
            file.deleteOnExit();

            Thread t;
            WorkItemPayloadRequest pr = new WorkItemPayloadRequest();
            pr.setDebug(RAP3Client.isDebug());
            pr.setWorkItem(workItem);
            pr.setTarget(file);
            pr.setSimulateRandomRecoverableError(false);
            // The download runs on a separate thread so this loop can keep polling isStopped() and
            // return early. Exceptions cannot leave run(), so they are stored on the request and
            // rethrown below on the job's thread.
            t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        dispatchRequest(pr);
                    } catch (Exception ex) {
                        pr.error = ex;
                    }
                }
            });
            // The thread is a daemon so an abandoned download does not keep the JVM alive after a
            // stop.
            t.setDaemon(true);
            t.start();
            String msg;
            int progress = 0, percent;
            // While the download is in progress, send back the model of the transfer progress
            while (!pr.isDone()) {
                percent = progress * 100;
                if( progress < percent ) {
                    msg = Tools.getInstance().getString("agent.queueItemDownloading", Integer.valueOf(Math.min(100, percent)));
                    fireMessage(msg);
                }
                // Check for the cancellation
                if (isStopped()) {
                    // Returning here leaves payload unset. The temp file then stays until the JVM
                    // exits.
                    return;
                }
                // The join waits at most 1 ms, which makes the loop check pr.isDone() and the stop
                // flag about once per millisecond.
                t.join(1);
            }
            // Check for the error and return
            if (pr.getError() != null) {
                // This rethrows the download failure captured on the worker thread.
                throw pr.getError();
            } else {
                payload = file;
                if (RAP3Client.isDebug()) {
                    Tools.log("Downloaded to " + payload);
                }
            }
        }        
    }
    
    @Override
    void prepare() throws Exception {
        try {
            // If the payload is a .zip file, extract it. Otherwise, use it as is.
            if (payload.getName().endsWith(".zip")) {
                UnzipTask unzip = new UnzipTask(payload);
                // If it's the local mode, just unzip locally
                if (isLocal()) {
                    unzip.perform();
                } else {
                    // In the remote mode, dispatch the unzip task
                    dispatchRequest(unzip);
                }            
                // The project directory is read from the unzip task in both modes, so a dispatched
                // unzip must fill it in as well.
                projectDir = unzip.getProjectDir();                
            } else {
                // In the local scenario when the work item was uploaded as a .rbs or .rbp, the source points
                // directly at the payload
                projectDir = Tools.getProject(payload);
            }
            
            // Don't continue, if the job has been cancelled
            if (isStopped()) {
                // Returning here leaves et null. finish() then reports either the stored results
                // or a Cancelled status.
                return;
            }
            // isPackage() is derived from the payload file itself, whether it is an archive or a
            // direct script or project.
            LocalWorkItemBean b = new LocalWorkItemBean(payload);
            et = new ExecutionTask(this, projectDir, workItem, queueItem, b.isPackage());
            et.setProperties(getProperties());
            et.setDebug(RAP3Client.isDebug());
            et.prepareSchedule();
            
        // Delete the local work item payload
        } finally {
            // The finally block runs on success, failure and cancellation, so a downloaded payload
            // never outlives this step. Delete errors are printed and not propagated.
            try {
                // In the local mode the payload is only a user's source
                if(!workItem.isLocal()) {
                    payload.delete();
                }
                if (RAP3Client.isDebug()) {
                    Tools.log("Deleted " + payload);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void execute() throws Exception {
        // This timestamp becomes the report cut-off time in finish().
        execStartTime = System.currentTimeMillis();
        et.setSimulateRandomRecoverableError(false);
        ExecutedItems.getInstance().createItem(getId());            
        ExecutedItems.getInstance().update(getId(), workItem);            

        // Update the queue item, if any
        if( queueItem != null ) {
            ExecutedItems.getInstance().update(queueItem);
        }
        try {
            // In the local mode, just execute the schedule
            if (isLocal()) {
                et.perform();
            } else {
                // Dispatch it to the server for the execution
                dispatchRequest(et);
            }
        } finally {
            // At the end of the execution, update the executed items
            ExecutedItems.getInstance().update(getId(), et);            
        }
    }

    @Override
    void finish() throws Exception {
        // If a work item was a queue-based one, then we need to notify the server about the status change - even
        // in the case of the error or the cancellation!.
        if (!isLocal()) {
            // The status change is sent before the stop check below. That way the server learns
            // the outcome even when the job was cancelled. Priority is et, then the stored
            // results, then Cancelled.
            QueueItemStatusChangeRequest qcr = null;
            qcr = new QueueItemStatusChangeRequest();
            qcr.setQueueItem(queueItem);
            if (et != null) {
                qcr.setOutputParams(et.getOutputParams());
                qcr.setStatus(et.getRapResult());
                qcr.createMandatoryOutputParams(et.getResult(), et.getRapResult(), null);
            } else if (results != null) {
                qcr.setOutputParams(results.getOutputParams());
                qcr.setStatus(results.getRapResult());
                qcr.createMandatoryOutputParams(results.getResult(), results.getRapResult(), null);
            } else {
                qcr.setStatus(RAPResultType.Cancelled);
            }
            qcr.setSimulateRandomRecoverableError(false);
            dispatchRequest(qcr);
        }
        
        // Don't continue, if the job has been cancelled
        if (isStopped()) {
            // When stopped, the queue status above is the only thing reported, and the job report
            // is skipped.
            return;
        }

        if (et != null || results != null) {
            JobReportRequest rs = new JobReportRequest();
            rs.setQueueItem(queueItem);
            rs.setSimulateRandomRecoverableError(false);

            // Determine whether the result should be uploaded
            boolean uploadResult;
            // Local runs and runs based on stored results always upload. Remote runs ask
            // isResultUploadEnabled().
            if (isLocal() || results != null) {
                uploadResult = true;
            } else {
                uploadResult = isResultUploadEnabled(et.getResult());
            }
            if (isStopped()) {
                return;
            }
            if (uploadResult) {
                if (et != null) {
                    rs.setSchedule(et.getSchedule());
                    rs.setProject(et.getProjectHome());
                    // Only files from this run's start onward belong in the report.
                    rs.setCutOffTime(execStartTime);
                } else if (results != null) {
                    rs.setSchedule(results.getWorkitemFile());
                    rs.setProject(results.getProjectFile());
                    // A cut-off of 0 means stored results are taken in full, with no time filter.
                    rs.setCutOffTime(0);
                }
            }
            
            // If neither branch above set a schedule or project, the report is sent without them.
            try {
                if (isLocal()) {
                    rs.populateReportProperties();
                } else {
                    dispatchRequest(rs);
                }
            } finally {
                // The executed item records the report request even if populating or dispatching
                // it fails.
                ExecutedItems.getInstance().update(getId(), rs);            
            }
        }
    }
    
    @Override
    void cleanup() throws Exception {
        // et is read once so the null check and the call use the same reference, even if another
        // thread changes the field.
        ExecutionTask t = et;
        if (t != null) {
            t.cleanup();
        }
    }

    /**
     * Determines if the result of the finished job should be uploaded.
     * @param workitemResult The schedule's result
     * @return always true
     * @throws Exception 
     */
    private boolean isResultUploadEnabled(int workitemResult) throws Exception {
        // This method currently always returns true, whatever the result.
        return true;
    }

    @Override
    public void scheduleStarted(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView) {
        if (RAP3Client.isDebug()) {
            Tools.log("Workitem "+schedule+" STARTED");
        }
        // The HTML view argument is passed as null, not forwarded.
        logSchedule(q, params, schedule.getName(), null, RAPEventType.RAP_STARTWI, null);
    }

    @Override
    public void schedulePaused(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView) {
        if (RAP3Client.isDebug()) {
            Tools.log("Workitem " + schedule + " PAUSED");
        }
        logSchedule(q, params, schedule.getName(), null, RAPEventType.RAP_PAUSEWI, null);
    }

    @Override
    public void scheduleResumed(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView) {
        if (RAP3Client.isDebug()) {
            Tools.log("Workitem " + schedule + " RESUMED");
        }
        logSchedule(q, params, schedule.getName(), null, RAPEventType.RAP_RESUMEWI, null);
    }

    @Override
    public void scheduleFinished(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView, RAPResultType result) {
        if (RAP3Client.isDebug()) {
            Tools.log("Workitem " + schedule + " FINISHED with the result of '"+result+"'");
        }
        logSchedule(q, params, schedule.getName(), null, RAPEventType.RAP_FINISHWI, result);
    }

    @Override
    public void scriptStarted(QueueItemBean q, ParameterMap params, File scriptFile, String scheduleHtmlView, String script) {
        if (RAP3Client.isDebug()) {
            Tools.log("Script " + scriptFile + " STARTED");
        }
        logScript(q, params, script, scheduleHtmlView, null, RAPEventType.RAP_STARTSC, null);
    }

    @Override
    public void scriptFinished(QueueItemBean q, ParameterMap params, File scriptFile, String scheduleHtmlView, String script, RAPResultType result, String exitDesc) {
        if (RAP3Client.isDebug()) {
            Tools.log("Script " + scriptFile + " FINISHED with the result of '"+result+"'");
        }
        logScript(q, params, script, scheduleHtmlView, exitDesc, RAPEventType.RAP_FINISHSC, result);
    }

    @Override
    public void stepCompleted(QueueItemBean q, ParameterMap params, File schedule, String scheduleHtmlView, String script, RAPResultType result, String name, String desc) {
        if (RAP3Client.isDebug()) {
            Tools.log("Step '" + name + "' COMPLETED with the result of '" + result + "'");
        }
        logStep(q, params, name, scheduleHtmlView, desc, RAPEventType.RAP_FINISHST, result);
    }

    /**
     * Reports the specified event to the server (if logging is enabled for the event). No exception will be thrown back
     * and only the errors will be logged to the console.
     * 
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param schedule      The schedule name.
     * @param scheduleHtmlView The full path to the HTML view of the schedule.
     * @param type          A constant value that denotes the event type.
     * @param result        A value from the RAP3Constants.RAPResultType for the "finish" events, or null for other events
     */
    private void logSchedule(QueueItemBean q, ParameterMap params, String schedule, String scheduleHtmlView, RAPEventType type, RAPResultType result) {
        // Nothing is sent without a queue item, so local runs without one log nothing to the
        // server.
        if (q != null && canLogSchedule(params)) {
            ExecutionLogBean b = new ExecutionLogBean();
            b.populate(q, params, schedule, type, result);
            ExecutionLogRequest r = new ExecutionLogRequest(b);
            try {
                dispatchRequest(r);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Reports the specified event to the server (if logging is enabled for the event). No exception will be thrown back
     * and only the errors will be logged to the console.
     * 
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param script        The script name.
     * @param scheduleHtmlView The full path to the HTML view of the schedule.
     * @param exitDesc      The script exit description.
     * @param type          A constant value that denotes the event type.
     * @param result        A value from the RAP3Constants.RAPResultType for the "finish" events, or null for other events
     */
    private void logScript(QueueItemBean q, ParameterMap params, String script, String scheduleHtmlView, String exitDesc, RAPEventType type, RAPResultType result) {
        if (q != null && canLogScript(params)) {
            ExecutionLogBean b = new ExecutionLogBean();
            b.populate(q, params, script, type, result);
            b.resultDetails = exitDesc;
            ExecutionLogRequest r = new ExecutionLogRequest(b);
            try {
                dispatchRequest(r);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reports the specified step event to the server (if logging is enabled for the event). No exception will be thrown 
     * back and only the errors will be logged to the console.
     * 
     * @param q             The queue item of the executed schedule.
     * @param params        The execution parameters.
     * @param step          The full identification of the step.
     * @param scheduleHtmlView The full path to the HTML view of the schedule.
     * @param desc          The step description.
     * @param type          A constant value that denotes the event type.
     * @param result        A value from the RAP3Constants.RAPResultType for the "finish" events, or null for other events
     */
    private void logStep(QueueItemBean q, ParameterMap params, String step, String scheduleHtmlView, String desc,
            RAPEventType type, RAPResultType result)
    {
        if (q != null && canLogStep(params)) {
            ExecutionLogBean b = new ExecutionLogBean();
            b.populate(q, params, step, type, result);
            b.resultDetails = desc;
            ExecutionLogRequest r = new ExecutionLogRequest(b);
            try {
                dispatchRequest(r);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Log levels nest. Full logs steps, scripts and workitems. WorkitemsAndScripts logs scripts
     * and workitems. WorkitemsOnly logs workitems only.
     */
    boolean canLogSchedule(ParameterMap params) {    
        switch (params.getLogLevel()) {
            case Full:
            case WorkitemsOnly:
            case WorkitemsAndScripts:
                return true;
            default:
                return false;
        }
    }

    boolean canLogScript(ParameterMap params) {    
        switch (params.getLogLevel()) {
            case Full:
            case WorkitemsAndScripts:
                return true;
            default:
                return false;
        }
    }

    boolean canLogStep(ParameterMap params) {    
        switch (params.getLogLevel()) {
            case Full:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setStop() {
        // The automation is stopped before the base class flag is set. Once the task exists,
        // stopping it is what ends execution.
        stopAutomation();
        super.setStop();
    }

    @Override
    public void stopAutomation() {
        ExecutionTask task = et;
        if (task != null) {
            if (RAP3Client.isDebug()) {
                Tools.log("Stopping job #"+getId());
                Thread.dumpStack();
            }
            task.setStop(true);
        } else {
            // The execution task has not been created yet. Finish the job to notify the server about
            // the cancellation and mark the executed item as cancelled
            super.setStop();
            try {
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The item is marked cancelled after finish() so that the cancelled state is the last
            // update.
            ExecutedItems.getInstance().cancel(getId());
        }
        
    }

    @Override
    public void setWorkItem(WorkItemBean workitem) {
        workItem = workitem;
    }

    @Override
    public WorkItemBean getWorkItem() {
        return workItem;
    }

}
