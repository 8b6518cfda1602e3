package com.draroren.robot.rap;

/**
 * A REST request that stores a new execution log entry.
 * @see ExecutionLogBean
 */
class ExecutionLogRequest extends AbstractRequest {
    private final ExecutionLogBean log;
    
    public ExecutionLogRequest(ExecutionLogBean log) {
        this.log = log;
    }
    
    @Override
    protected void perform() throws Exception {
        // Failing before the URL is built means no request is sent without a log.
        if (log == null) {
            throw new IllegalStateException("The log object must be populated!");
        }
        String url = getURL(properties, "/api/v3/rap/ExecutionLog");
        // The bean is serialized to JSON and sent as a POST to the RAP3 ExecutionLog endpoint.
        postJson(url, new StringBuilder(toJson(log)), "POST", null, properties);
    }    
}
