package com.draroren.robot.rap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the ZIP packages in the application package directory and passes them to a listener.
 */
class LocalPackageRunnable implements Runnable, FilenameFilter, PropertyChangeListener
{
    /**
     * The property change notified at the end of this runner node.
     */
    static final String PROPERTY_LIST_AVAILABLE = "packagesRetrieved";
    
    /**
     * The list of all items detected by the last run
     */
    private List<WorkItemBean> items;
    
    /**
     * The listener notified of the detected items.
     */
    private final PropertyChangeListener listener;
    
    /**
     * If the popup should be triggered. The popup is always suppressed if this runner 
     * is running for the first time since the application start.
     */
    private boolean triggerPopup = true;
    
    /**
     * Shared across instances; it stays true until a run finishes for a listener other than
     * SystemTraySupport.
     */
    private static boolean first = true;
    
    /**
     * The mode used by the LocalWorkItem in the discovery thread.
     */
    private int mode = LocalWorkitemDiscoveryThread.MODE_STORAGE;
    
    /**
     * Creates a new local package runnable node. 
     */
    public LocalPackageRunnable(PropertyChangeListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void run()
    {
        // Stays null when the directory is missing or holds no ZIP files; the listener then gets
        // an empty list.
        items = null;
        try
        {
            if (RAP3Constants.APP_PACKAGE_DIR.exists())
            {
                File[] files = RAP3Constants.APP_PACKAGE_DIR.listFiles(this);
                if (files != null && files.length > 0)
                {
                    items = new ArrayList<WorkItemBean>();
                    for (File file : files) 
                    {
                        items.add(new LocalWorkItemBean(file));
                    }
                }
                
                // traverse the local packages synchronously, the result to be passed to the listener 
                new LocalWorkitemDiscoveryThread(this, mode).run();
            }
        }
        finally
        {
            if (listener != null) 
            {
                // The listener is notified from finally, so it is called even if the scan throws.
                listener.propertyChange(new PropertyChangeEvent(this, PROPERTY_LIST_AVAILABLE, null, 
                        items == null ? new ArrayList<WorkItemBean>() : items));
            }
            if (!(listener instanceof SystemTraySupport)) first = false;
        }
    }
    
    public List<WorkItemBean> getItems() 
    {
        return items;
    }

    @Override
    public boolean accept(File dir, String name)
    {
        return name.toLowerCase().endsWith(".zip");
    }

    public boolean isTriggerPopup() 
    {
        // Popups are suppressed until the first non-tray run has completed.
        return !first && triggerPopup;
    }
    
    public void setTriggerPopup(boolean triggerPopup) 
    {
        this.triggerPopup = triggerPopup;
    }
    
    public static boolean isFirst() {
        return first;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if ("workitemAvailable".equals(evt.getPropertyName()))
        {
            // items is null when no ZIP files were listed, so a discovery event in that case would
            // throw.
            items.add((LocalWorkItemBean)evt.getNewValue());
        }
    }
    
    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }
}
