/*
 * Helpers run from main to set up server-side test data. createQueueItem authorizes, looks up this
 * resource and registers it if it is missing, finds a work item by schedule file name, and posts a
 * new job-queue entry that links the work item to the resource. clearExecutingItems does the same
 * setup steps and then sends a queue request. enableWorkItems links every listed work item to the
 * resource id returned by the client. Every request goes through dispatchRequest, which runs with
 * debug on and throws the error the request recorded.
 */
package com.draroren.robot.rap;

import java.util.List;

/**
 * Development helpers intended for tests of the server-side logic.
 *
 */
public class DevFeatures {
    
    static final String MY_SCHEDULE = "RAP3Test.xml";
    
    public static void main(String[] args) throws Exception {
        createQueueItem(
            MY_SCHEDULE
        );
    }
    
    static void clearExecutingItems() throws Exception {
        ParameterMap params = new ParameterMap();
        params.loadParams();

        // Authorization
        AuthorizationRequest r = new AuthorizationRequest();
        dispatchRequest(r, params);

        // Resource info
        ResourceRequest rr = new ResourceRequest();
        dispatchRequest(rr, params);
        
        ResourceBean resource = rr.getResource();
        
        if (resource == null) {
            // Let's register the resource
            RegistrationRequest reg = new RegistrationRequest();
            reg.setResources(rr.getResponse());
            dispatchRequest(reg, params);

            if (params.containsKey("rap.agent.guid")) {
                // The value has to be reloaded after a resource registration request performed
                params.put("rap.agent.guid", params.get("rap.agent.guid"));
                params.saveParams();
            }
            resource =  reg.getResponse();
            if (resource == null)
                throw new IllegalStateException(Tools.getInstance().getString("agent.registrationError"));
        }
        
        // Queue items
        QueueRequest q = new QueueRequest();
        dispatchRequest(q, params);
    }
    
    static int enableWorkItems() throws Exception {
        WorkItemsRequest r = new WorkItemsRequest();
        // The returned parameter map provides the resource id and is passed to each later link
        // request.
        ParameterMap m = RAP3Client.getInstance().dispatchIndependentRequest(r, null);
        List<WorkItemBean> l = r.response.getWorkItems();
        Integer resourceId = (Integer) m.get("resid");
        // Returns 0 when there are no work items; otherwise it returns the number of items for
        // which a link request was sent.
        if (l == null || l.isEmpty())
            return 0;
        else {
            for (WorkItemBean b : l) {
                WorkItemResourceRequest rr = new WorkItemResourceRequest(b.id, resourceId);
                RAP3Client.getInstance().dispatchIndependentRequest(rr, m);
            }
            return l.size();
        }
    }
        
    static void createQueueItem(String pattern) throws Exception {
        ParameterMap params = new ParameterMap();
        params.loadParams();

        // Authorization
        AuthorizationRequest r = new AuthorizationRequest();
        dispatchRequest(r, params);

        // Resource info
        ResourceRequest rr = new ResourceRequest();
        dispatchRequest(rr, params);
        
        ResourceBean resource = rr.getResource();
        
        // No resource returned means this agent is not registered yet; registration uses the
        // resources list from the lookup response.
        if (resource == null) {
            // Let's register the resource
            RegistrationRequest reg = new RegistrationRequest();
            reg.setResources(rr.getResponse());
            dispatchRequest(reg, params);

            if (params.containsKey("rap.agent.guid")) {
                // The value has to be reloaded after a resource registration request performed
                params.put("rap.agent.guid", params.get("rap.agent.guid"));
                params.saveParams();
            }
            resource =  reg.getResponse();
            if (resource == null)
                throw new IllegalStateException(Tools.getInstance().getString("agent.registrationError"));
        }
        
        // Work item list
        WorkItemListRequest wl = new WorkItemListRequest();
        dispatchRequest(wl, params);
        // Takes the first work item whose name or metadata contains the pattern; for example,
        // "RAP3Test.xml" matches the name "Nightly RAP3Test.xml".
        WorkItemBean wb = wl.findItem(pattern);
        if (wb == null)
            throw new IllegalStateException("Work item for the \"" + pattern + "\" not found!");
        
        // Queue item
        ResourceBean res = resource;
        // The queue item takes its provider and resource ids from the resource and its work item
        // id from the matched work item.
        QueueItemBean b = new QueueItemBean();
        b.providerId = res.providerId;
        b.workitemId = wb.id;
        b.resourceId = resource.id;
        CreateQueueItemRequest pr = new CreateQueueItemRequest();
        pr.setProperties(params);
        pr.setDebug(true);
        pr.setBean(b);
        // Runs directly instead of through dispatchRequest, so an error it records is not thrown
        // here.
        pr.run();
    }
    
    static void dispatchRequest(AbstractRequest r, ParameterMap params) throws Exception {
        r.setProperties(params);
        r.setDebug(true);
        r.run();
        // A request records its failure instead of throwing it; this turns that error into an
        // exception so the calling sequence stops.
        if (r.getError() != null)
            throw r.error;
    }
    
    private static class WorkItemListRequest extends AbstractRequest {
        WorkItemResponseBean items;
        @Override
        protected void perform() throws Exception {
            StringBuilder b = postJson(getURL(properties, "/api/v3/rap/Workitems"), null, "GET", null, properties);
            items = GSON.fromJson(b.toString(), WorkItemResponseBean.class);
        }
        
        WorkItemBean findItem(String scheduleFileName) {
            if (items != null && items.data != null) {
                for (WorkItemBean b : items.data) {
                    // Checks for a substring, not equality, in both the name and the metadata.
                    if (b.name.contains(scheduleFileName) || b.metadata.contains(scheduleFileName))
                        return b;
                }
            }
            return null;
        }
    }
    
    /** Request creating a queue item from the set bean. */
    private static class CreateQueueItemRequest extends AbstractRequest {
        private QueueItemBean bean;
        @Override
        protected void perform() throws Exception {
            if (bean == null)
                throw new IllegalStateException("Queue item bean not set!");
            // The bean is serialized to JSON, printed to stdout, and then posted as the request
            // body.
            String s = GSON.toJson(bean);
            System.out.println(s);
            postJson(getURL(properties, "/api/v3/rap/JobQueue"), new StringBuilder(s), "POST", null, properties);
        }
        public void setBean(QueueItemBean bean) {
            this.bean = bean;
        }
    }
    
    
}
