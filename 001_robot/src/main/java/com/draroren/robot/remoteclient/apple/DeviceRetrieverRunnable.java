package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.remoteclient.nativeutils.MacUtils;
import com.draroren.robot.remoteclient.nativeutils.NativeUtils;
import com.draroren.robot.util.ListenerArrayList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/** The runnable used by the {@link DeviceListWindow} to retrieve the list
 * of devices in the background. */
class DeviceRetrieverRunnable implements Runnable {

    private final ActionListener listener;
    private final String actionName;
    private final List<String> devices;
    private final boolean all;
    
    /**
     * Switches run() to its second phase; one instance is used for a single scan.
     */
    private boolean phaseTwo = false;

    /**
     * Creates a new runnable for a given {@code listener}, {@code actionName},
     * device list {@code devices} and setting for all vs. only the iOS devices.
     * @param listener the listener to notify when devices are retrieved
     * @param actionName the action name to set on the event sent along with the
     *        notification to the listener
     * @param devices the list to store the connected devices
     * @param all if {@code false}, only the iOS devices are retrieved
     */
    DeviceRetrieverRunnable(ActionListener listener, String actionName,
            List<String> devices, boolean all) {
        this.listener = listener;
        this.actionName = actionName;
        this.devices = devices;
        this.all = all;
    }

    public void run() {

        // Phase 1 (run in background):
        // 1. Stores the list of devices to {@code devices}
        // 2. Queues another invocation via invokeLater
        // Phase 2 (run on EDT):
        // 3. Fires the ActionListener notification
        if (!phaseTwo) {

            ListenerArrayList<String> d =  getDevices(all);
            // Off Mac d is null and the list is left as it was, but the listener is still
            // notified.
            if (d != null) {
                // Locks the shared list while its contents are swapped, so readers that lock it
                // see the old or new list, never a partial one.
                synchronized (devices) {
                    devices.clear();
                    devices.addAll(d);
                }
            }
            phaseTwo = true;
            SwingUtilities.invokeLater(this);
            
        } else {
            
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionName));
            
        }
    }

    /**
     * Scans media devices provided by Mac OS and returns the names of those
     * that are iOS devices, or of all devices if {@code showAll} is set.
     * @param showAll whether to include all media devices
     * @return the list of device names or null if not running on Mac OS
     */
    private ListenerArrayList<String> getDevices(boolean showAll) {

        ListenerArrayList<String> l;
        NativeUtils nu = NativeUtils.getInstance();

        if (nu instanceof MacUtils) {

            l = new ListenerArrayList<>();
            MacUtils mu = (MacUtils) nu;
            Map<String, Map<String, String>> devs = mu.getMediaDeviceNames();

            if (devs != null) {
                // A device is listed as iOS when its modelUniqueID contains "iOS"; devices without
                // that entry appear only when showAll is set.
                for (String dev : devs.keySet()) {
                    String id = devs.get(dev).get("modelUniqueID");
                    if (showAll || (id != null && id.contains("iOS"))) {
                        l.add(dev);
                    }
                }
            }
        } else {
            l = null;
        }
        return l;
    }
}
