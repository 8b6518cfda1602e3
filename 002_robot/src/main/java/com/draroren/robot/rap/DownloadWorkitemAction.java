/*
 * Downloads a list of work items from the RAP server into a target directory on a worker thread,
 * reports progress, and can undo what it fetched when stopped. actionPerformed starts run() on a
 * new thread, which calls download() because stop is still false; download() fetches each item
 * into a temporary ZIP, then either unpacks it as a project or copies it as a package, and adds a
 * local bean to downloadedItems. After setStop(), actionPerformed runs run() again on another
 * thread, which takes the clean-up branch instead.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.DescriptionProvider;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.rap.components.Stoppable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * This action downloads work items from RAP server.
 */
class DownloadWorkitemAction extends AbstractAction implements Stoppable, Runnable, Measurable, DescriptionProvider {

    final List<WorkItemBean> workitem;
    final File targetDir;
    final ActionListener listener;
    final String command;
    private final List<WorkItemBean> downloadedItems;
    private Thread downloadThread;
    /**
     * Checked between the steps of download(); nothing in this class sets it back to false.
     */
    private boolean stop = false;
    /**
     * Written by the download thread and read through getProgress() from other threads; volatile
     * makes each write visible to them.
     */
    private volatile float progress;
    /**
     * Set to the item count times TASKS_PER_ITEM when download() starts; -1 until then.
     */
    private float plannedTasks = -1;
    private float performedTasks = 0;
    /**
     * download() advances performedTasks twice per item, so with 4 items plannedTasks is 12.
     */
    private final int TASKS_PER_ITEM = 3;

    DownloadWorkitemAction(
            List<WorkItemBean> workitem,
            File targetDir,
            ActionListener listener,
            String command) {

        downloadedItems = new ArrayList<WorkItemBean>();
        this.progress = 0;

        this.workitem = workitem;
        this.targetDir = targetDir;
        this.listener = listener;
        this.command = command;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        progress = 0;
        final Thread t = new Thread(this);
        downloadThread = t;
        t.start();
        // Blocks the caller, polling every 10 ms, until the download thread ends or stop is set;
        // an interrupt of the calling thread also counts as a stop.
        while (!stop && t.isAlive()) {
            try {
                t.join(10);
            } catch (InterruptedException ex) {
                stop = true;
            }
        }
        if (stop) {
            // A stopped download hands clean-up to a second thread running run(); this method does
            // not wait for it and does not notify the listener.
            new Thread(this).start();
            progress = 1;
        } else if (listener != null) {
            // Progress is set to 1 before the listener is told, so the listener sees a finished
            // state.
            progress = 1;
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    @Override
    public void run() {
        if (stop) {

            // Stop and clean up
            final Thread t = downloadThread;
            if (t != null && t.isAlive()) {
                try {
                    // Waits for download() to return at its next stop check, so no item is added
                    // after the copy below is taken.
                    t.join();
                } catch (InterruptedException e) {
                }
            }
            final List<WorkItemBean> items = new ArrayList<WorkItemBean>(downloadedItems);
            for (WorkItemBean b : items) {
                if (b instanceof LocalWorkItemBean) {
                    LocalWorkItemBean lb = (LocalWorkItemBean) b;
                    // A package is a single file copied to targetDir, so deleting it is enough; an
                    // unpacked item is removed through its project directory.
                    if (lb.isPackage()) {
                        lb.getFile().delete();
                    } else if (lb.getProject().exists()) {
                        try {
                            Tools.delete(lb.getProject(), null, false);
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else {
            // Download
            download(workitem, targetDir, downloadedItems);
        }
    }

    void download(final List<WorkItemBean> workItems, final File targetDir, final List<WorkItemBean> out) {

        final List<String> urls = new ArrayList<String>();
        final RAP3Client client = RAP3Client.getInstance();
        // An empty list gives plannedTasks 0; the loop then never runs and progress goes straight
        // to 1.
        plannedTasks = workItems.size() * TASKS_PER_ITEM;
        for (int i = 0; i < workItems.size(); i++) {

            final WorkItemBean item = workItems.get(i);
            if (stop) {
                return;
            }
            File zip = null;
            try {

                // Download the work item to a temporary ZIP file
                performedTasks++;
                // Progress only grows and is capped at 1: with 2 items plannedTasks is 6, so the
                // two increments of the first item give about 0.17 and then 0.33.
                progress = Math.min(1, Math.max(progress, performedTasks / plannedTasks));
                zip = File.createTempFile("rapagentwi", ".zip");
                zip.deleteOnExit();
                if (stop) {
                    return;
                }
                final WorkItemPayloadRequest wr = new WorkItemPayloadRequest();
                wr.setWorkItem(item);
                wr.setTarget(zip);
                // Fills the temporary ZIP with the item's payload; its URL is recorded only if the
                // item is kept.
                client.dispatchIndependentRequest(wr);
                performedTasks++;
                progress = Math.min(1, Math.max(progress, performedTasks / plannedTasks));

                if (stop) {
                    return;
                }
                LocalWorkItemBean lw = new LocalWorkItemBean(zip);

                // A project archive is unpacked into targetDir and represented by the schedule
                // file named in the item's "schedule" metadata, under schedules beside the
                // unpacked project file.
                if (!lw.isPackage()) {

                    // Unpack the item (it may contain package as well)
                    final UnzipTask unzip = new UnzipTask(zip);
                    unzip.setTargetDir(targetDir);
                    client.dispatchIndependentRequest(unzip);
                    String scheduleName = (String) item.getMetadata().get("schedule");
                    File file = new File(unzip.getProjectFile().getParentFile(), "schedules" + File.separator + scheduleName);
                    lw = new LocalWorkItemBean(file, unzip.getProjectDir());

                } else {

                    // It's a package - copy it to the output location
                    String baseName = zip.getName();
                    // The package's name property, when present, becomes the base for a name that
                    // does not collide.
                    if (lw.getProperties() != null && lw.getProperties().getProperty("name") != null) {
                        baseName = lw.getProperties().getProperty("name");
                    }
                    File targetFile = new File(targetDir, zip.getName());
                    // If the ZIP's own name is taken in targetDir, tries baseName0, baseName1 and
                    // so on until a free name is found.
                    if (targetFile.exists()) {
                        int j = 0;
                        do {
                            targetFile = new File(targetDir, baseName + Integer.toString(j++));
                        } while (targetFile.exists());
                    }
                    Tools.copyFile(zip, targetFile);
                    lw = new LocalWorkItemBean(targetFile);
                }
                if (lw != null) {
                    out.add(lw);
                    urls.add(wr.getPayloadURL());
                }

            } catch (Exception e) {
                // Skip the failed item and continue with the next one
            } finally {
                // Raises progress to at least i times 3 over plannedTasks even after a failed
                // item; the temporary ZIP is removed because its content was already copied or
                // unpacked.
                progress = Math.min(1, Math.max(progress, i * TASKS_PER_ITEM / plannedTasks));
                if (zip != null) {
                    zip.delete();
                }
            }
        }
        progress = 1;
    }

    @Override
    public void setStop() {
        stop = true;
        Thread t = downloadThread;
        if (t != null && t.isAlive()) {
            // Also interrupts the download thread, so a step that responds to interrupts can end
            // sooner.
            t.interrupt();
        }
    }

    @Override
    public boolean isStopped() {
        return stop;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public String getProgressDescription() {
        // The count of finished items is performedTasks divided by 3 and truncated: two increments
        // show 0, the third shows 1.
        return Tools.getInstance().getString("agent.downloading", (int) (performedTasks / TASKS_PER_ITEM), workitem.size());
    }

    public List<WorkItemBean> getDownloadedItems() {
        // Returns the field itself, which the download thread fills with only the items that
        // succeeded.
        return downloadedItems;
    }
}
