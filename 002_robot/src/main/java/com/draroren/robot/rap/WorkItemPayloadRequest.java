package com.draroren.robot.rap;

import java.io.File;
import java.text.MessageFormat;

/**
 * Allows to download the workitem payload (schedule ZIP package).
 * <p>The target to download to is given with {@link #setTarget}.
 */
class WorkItemPayloadRequest extends AbstractRequest {
    private static final String NEW_DOWNLOAD_BEHAVIOR_VERSION = "3.0.3.5554";
    
    protected WorkItemBean workItem;
    protected File target;
    private String payloadURL;

    @Override
    protected void perform() throws Exception {
        // Always false, so the URL is built directly and the lookup branch does not run.
        boolean legacy = false;
        // A URL set through setPayloadURL skips building one, and is then reused if the request
        // runs again.
        if (payloadURL == null) {
            if (legacy) {
                // Ask the server for the download URL first
                String url = getURL(properties, MessageFormat.format("/api/v3/rap/WorkitemPayloads/{0}", workItem.workitemPayloadId)); 
                StringBuilder s = postJson(url, null, "GET", null, properties);
                WorkItemPayloadResponseBean b = fromJson(s.toString(), WorkItemPayloadResponseBean.class);
                if (b.data != null) {
                    payloadURL = b.data;
                }
            } else {
                // Download the ZIP directly from the payload endpoint
                payloadURL = getURL(properties, MessageFormat.format("/api/v3/rap/WorkitemPayloads/{0}", workItem.workitemPayloadId))
                + "?method=file";
            }
        }
        // In the legacy path a response with no data leaves the URL null, and nothing is
        // downloaded.
        if (payloadURL != null) {
            if (debug) Tools.log("Downloading workitem #" + workItem.id + 
                    " payload from: " + payloadURL);
            download(payloadURL, target, "GET", null, true, properties);
        }
    }

    public WorkItemBean getWorkItem() {
        return workItem;
    }

    public void setWorkItem(WorkItemBean workItem) {
        this.workItem = workItem;
    }

    public File getTarget() {
        return target;
    }

    /**
     * Sets the target the ZIP is downloaded to.
     * @param target the download target.
     */
    public void setTarget(File target) {
        this.target = target;
    }

    public String getPayloadURL() {
        return payloadURL;
    }

    /**
     * Use this method to force the payload URL.
     * @param payloadURL the payload URL.
     */
    public void setPayloadURL(String payloadURL) {
        this.payloadURL = payloadURL;
    }

}
