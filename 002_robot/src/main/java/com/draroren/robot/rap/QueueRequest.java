package com.draroren.robot.rap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is a helper class that reads the data from a queue and provides them in 
 * a pre-processed format.
 * 
 * Note: This implements Comparator to allow sorting of the queue
 *       item beans in the method {@link #getPendingBeans() getPendingBeans}.
 */
class QueueRequest extends AbstractRequest implements Comparator<QueueItemBean> {

    protected QueueResponse response;    
    
    protected boolean filterByResource = true;
    
    @Override
    protected void perform() throws Exception {
        String url = getURL(properties, RAP3Constants.ENDPOINT_QUEUE);
        // GET /api/v3/rap/JobQueue
        StringBuilder b = postJson(url, /* content */ null,  /* HTTP method */ "GET", /* error handler - default */ null, properties);
        response = fromJson(b.toString(), QueueResponse.class);
    }
    
    /**
     * Gets a list of {@link com.draroren.robot.rap.QueueItemBean} instances 
     * reported in this request, sorted by ascending priority value, 
     * ready for processing.
     * @return a list of queue item beans for the configured resource, or <code>null</code>.
     * @throws IOException 
     */
    List<QueueItemBean> getPendingBeans() throws IOException {
		// Returns null, not an empty list, both before perform() has run and when nothing matches.
		if(response == null || response.data == null) {
			return null;
		}
		List<QueueItemBean> l = new ArrayList<>();
		
		// Filter the beans for the required resource
		Integer resid = (Integer) properties.get(RAP3Constants.PROPERTY_RESOURCE_ID);
		for (QueueItemBean b : response.data) {
                    // Only Pending and Executing items are returned.
                    if ((!filterByResource || (filterByResource && b.resourceId.intValue() == resid.intValue()))
                        && (RAP3Constants.QueueItemStatus.Pending.name().equals(b.status)
                        ||  RAP3Constants.QueueItemStatus.Executing.name().equals(b.status))) {
			// The item belongs to this resource, and is ready for processing
			l.add(b);
                    }
		}
		
		// Sort the items in the correct order
		if (!l.isEmpty()) {
                    Collections.sort(l, this);
                    return l;
		}
		return null;
	}

	QueueResponse getResponse() {
		return response;
	}

    /**
     * Orders by ascending priority. The subtraction stays correct only while the priority
     * difference fits in an int, and a null priority throws.
     */
    @Override
    public int compare(QueueItemBean o1, QueueItemBean o2) {
        // Just compare the priorities, nothing else
        return o1.priority.intValue() - o2.priority.intValue();
    }

    /**
     * Indicates whether this request should filter the table for the resource 
     * ID specified in the "resid" configuration parameter. The default value is 
     * <code>true</code>, which is the behavior needed normally.
     * 
     */
    public boolean isFilterByResource() {
        return filterByResource;
    }

    /**
     * Enables or disables the filtering by resource. The default value is 
     * <code>true</code>, which is the behavior needed normally.
     */
    public void setFilterByResource(boolean filterByResource) {
        this.filterByResource = filterByResource;
    }
    

}
