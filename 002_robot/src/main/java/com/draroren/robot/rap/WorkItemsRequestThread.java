package com.draroren.robot.rap;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A thread that retrieves work items from CI/RAP asynchronously so that
 * the GUI is not blocked.
 */
class WorkItemsRequestThread extends AbstractGUIThread {
    /** Event fired when work items are available in RAP */
    static final String PROPERTY_RAP_WORKITEMS_AVAILABLE = "rapWorkitemsAvailable";
    private final Boolean includeArchived;
    private final Boolean latest;
    
    WorkItemsRequestThread(PropertyChangeListener l, Boolean includeArchived, Boolean latest) {
        this.includeArchived = includeArchived;
        this.latest = latest;
        setListener(l);
    }
    
    /**
     * Both filters are null, so the server defaults apply.
     */
    WorkItemsRequestThread(PropertyChangeListener l) {
        this(l, null, null);
    }
    
    @Override
    public void run() {
        fireStart();
        progress = 0.05F; // 5% until the response arrives
        
        try {
            List<WorkItemBean> l = RAP3Client.getInstance().getWorkItems(includeArchived, latest).getWorkItems();
            // Results are dropped when the thread was stopped, so listeners never get a late list.
            if (l != null && !isStopped()) {
                fire(PROPERTY_RAP_WORKITEMS_AVAILABLE, null, l);
            }
        } catch (Exception ex) {
            fireFailure(ex);
        } finally {
            fireFinish();
            progress = 1f;
        }
    }
}
