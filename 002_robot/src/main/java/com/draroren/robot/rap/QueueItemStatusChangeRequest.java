package com.draroren.robot.rap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a request that changes the status of a Job Queue item
 * and/or send parameters back to the REST server queue items API.
 */
class QueueItemStatusChangeRequest extends AbstractRequest {

    QueueItemBean queueItem;
    private Integer queueItemId;
    protected RAP3Constants.QueueItemStatus status;
    private List<ParamBean> outputParams;

    @Override
    protected void perform() throws Exception {
        QueueItemBean data = createPayload();
        String url = getURL(properties, MessageFormat.format("/api/v3/rap/JobQueue/{0}", Integer.toString(data.id)));
        StringBuilder b = postJson(url, new StringBuilder(GSON.toJson(data)), "PUT", null, properties);
        
        // Check the server reported success
        if (getQueueItem() != null) {
            QueueItemBean q = GSON.fromJson(b.toString(), QueueItemBean.class);
            if (!"success".equals(q.status)) {
                throw new IOException("Failed to set the queue item to the '" + data.status + "' state!");
            }
            queueItem.status = data.status;
        }
    }

    /**
     * The status defaults to Executing when none is set. Output params are sent only when some
     * exist.
     */
    QueueItemBean createPayload() {
        QueueItemBean data = new QueueItemBean();
        data.id = getQueueItem() == null ? queueItemId : getQueueItem().id;
        data.status = status == null ? RAP3Constants.QueueItemStatus.Executing.name() : status.name();
        if (outputParams != null) {
            ParamsBean b = new ParamsBean();
            b.output = outputParams;
            data.setParameters(b);
        }
        return data;
    }

    public void setQueueItem(QueueItemBean queueItem) {
        this.queueItem = queueItem;
    }

    public void setStatus(RAP3Constants.QueueItemStatus status) {
        this.status = status;
    }
    
    public void setStatus(RAP3Constants.RAPResultType result) {
        this.status = convertResultToStatus(result);
    }
    
    /**
     * Skipped maps to Cancelled, and Success or any unlisted result maps to Complete. A null
     * result throws NullPointerException in the switch.
     */
    public static RAP3Constants.QueueItemStatus convertResultToStatus(RAP3Constants.RAPResultType result) {
        RAP3Constants.QueueItemStatus status = RAP3Constants.QueueItemStatus.Complete;
        switch (result) {
            case Fail:
                status = RAP3Constants.QueueItemStatus.Failed;
                break;
            case Cancelled:
                status = RAP3Constants.QueueItemStatus.Cancelled;
                break;
            case Skipped:
                status = RAP3Constants.QueueItemStatus.Cancelled;
                break;
            case ExecutionFailed:
                status = RAP3Constants.QueueItemStatus.ExecutionFailed;
                break;
            case Success:
            default:
                status = RAP3Constants.QueueItemStatus.Complete;
                break;
        }
        return status;
    }

    /**
     * This method allows to set the queue Item ID directly. It is used
     * when no queue item bean is set.
     * @param queueItemId the queue item ID.
     */
    public void setQueueItemId(Integer queueItemId) {
        this.queueItemId = queueItemId;
    }
    
    /**
     * This method returns the queue item ID set directly using
     * {@link #setQueueItemId(java.lang.Integer) setQueueItemId()}.
     * @return the queue item ID.
     */
    public Integer getQueueItemId() {
        return queueItemId;
    }
    
    public void setOutputParams(List<ParamBean> outputParams) {
        this.outputParams = outputParams;
    }
    
    /**
     * This method adds mandatory output parameters with the exit code, status
     * and reason to the parameters that are going to be sent down to the queue
     * item.
     * @param exitCode the code of the exit.
     * @param result the result type.
     * @param err the error message or the cause for the failure.
     */
    public void createMandatoryOutputParams(int exitCode, RAP3Constants.RAPResultType result, Object err) {
        addOutputParams(createRAPOutputParams(exitCode, result, err));
    }
    
    /**
     * This method adds the given output parameters to the request and replaces
     * parameters that have the same name.
     * @param params the list of parameters.
     */
    private void addOutputParams(List<ParamBean> params) {
        if (outputParams == null) {
            outputParams = params;
        } else if (params != null) {
            for (ParamBean p : params) {
                for (int i = 0; i < outputParams.size(); i++) {
                    if (outputParams.get(i).name.equals(p.name)) {
                        outputParams.remove(i);
                        break;
                    }
                }
                outputParams.add(p);
            }
        }
    }
    
    public List<ParamBean> getOutputParams() {
        return outputParams;
    }

    /**
     * This method creates a list of the standard RAP output parameters with
     * the exit code, status and reason.
     * @param exitCode the exit code of the run. If null is passed for this parameter,
     * the exit code parameter is left without a value.
     * @param result the result of the execution.
     * @param err the error reason.
     * @return the list of parameters to return to the server.
     */
    public static List<ParamBean> createRAPOutputParams(Integer exitCode, RAP3Constants.RAPResultType result, Object err) {
        List<ParamBean> l = new ArrayList<>();
        ParamBean b = new ParamBean();  // Exit code
        b.name = "_RAP_EXITCODE";
        b.type = "int";
        b.label = "Workitem exit code";
        if (exitCode != null) {
            b.value = exitCode;
        }
        l.add(b);
        
        b = new ParamBean();  // Exit status
        b.name = "_RAP_EXITSTATUS";
        b.type = "string";
        b.label = "Workitem exit status";
        if (result != null) {
            b.value = convertResultToStatus(result);
        }
        l.add(b);
        
        b = new ParamBean();  // Exit reason
        b.name = "_RAP_EXITREASON";
        b.type = "string";
        b.label = "Workitem exit reason";
        if (err != null) {
            String s = "";
            if (err instanceof Throwable) {
                Throwable t = (Throwable)err;
                s = t.getMessage();
                // A Throwable without a message falls back to its full stack trace, so the reason
                // is never empty.
                if (s == null || s.trim().isEmpty()) {
                    StringWriter sw = new StringWriter();
                    t.printStackTrace(new PrintWriter(sw));
                    s = sw.toString();
                }
            } else {
                s = err.toString();
            }
            b.value = s;
        }
        l.add(b);
        return l;
    }

    public QueueItemBean getQueueItem() {
        return queueItem;
    }

}
