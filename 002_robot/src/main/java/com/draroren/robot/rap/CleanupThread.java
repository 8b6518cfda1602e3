package com.draroren.robot.rap;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Cleanup thread cleaning out old logs/projects. These are:
 * 
 *<ul>
 * <li>Log files (*.log) in the log directories whose names start with the name of their directory
 * <li>Any files named rap3agent*.zip located in the temp directory on the agent
 * <li>Any subdirectories within the work item directory and the legacy work item directory older than the
 *     relevant maximum age (rap.maxAge.result)
 *</ul>
 * 
 */
class CleanupThread extends Thread {
    /**
     * Milliseconds in one day, 1000 * 60 * 60 * 24 = 86,400,000. The operands are ints but the
     * product fits, so no overflow occurs before widening to long.
     */
    private static final long DAY_MS = 1000 * 60 * 60 * 24;
    private static final int SLEEP_TIME_SECS = 3600;
    private boolean wakeUp = false; // Let agent config changes wake the cleanup thread up, but don't make it too instant
    private boolean firstRun = true; // On the first run do more cleanup than on (typically) recurring ones
    private long maxLogAgeDays = 30;
    private long maxProjectAgeDays = 30;
    private WeakReference<ChangeListener> listener;
    /**
     * Created eagerly when the class loads, so the constructor's parameter lookups run at that
     * moment and need RAP3Client to be ready by then.
     */
    private static final CleanupThread INSTANCE = new CleanupThread();
    private static final boolean DRY_RUN = false; // Use with caution :-)
    
    /**
     * Return the single cleanup thread instance.
     * 
     * @return The single cleanup thread instance.
     */
    static CleanupThread getInstance() {
        return INSTANCE;
    }
    
    /**
     * The constructor for the single instance.
     */
    private CleanupThread() {
        // Daemon so this endless loop never keeps the JVM alive; minimum priority so file scanning
        // yields to the agent's real work.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        // A missing or non-numeric value keeps the default of 30 days. A value of 0 or below
        // disables that kind of cleanup in run().
        String s = (String) RAP3Client.getInstance().getParameters().get("rap.maxAge.log");
        if (s != null) {
            try {
                maxLogAgeDays = Long.parseLong(s);
            } catch (Exception ex) {}
        }
        s = (String) RAP3Client.getInstance().getParameters().get("rap.maxAge.result");
        if (s != null) {
            try {
                maxProjectAgeDays = Long.parseLong(s);
            } catch (Exception ex) {}
        }
    }
    
    @Override
    public void run() {
        try {
            // Short delay before the first pass so cleanup does not compete with agent startup.
            Thread.sleep(3000);
            if (RAP3Client.isDebug())
                Tools.log("Starting the cleanup routine...");
            do {
                // Cleared before the pass so a setter call made during the pass still wakes the
                // next sleep early.
                wakeUp = false;
                List<File> toDelete = new ArrayList<>();
                boolean refreshStoredProjects = false;
                // Local copies keep one pass consistent even if a setter changes the fields while
                // it runs.
                long logAge = maxLogAgeDays;
                long projectAge = maxProjectAgeDays;

                if (logAge > 0 || projectAge > 0) {
                    if (logAge > 0) { // We delete logs older than x days
                        // The days-to-ms product overflows only for absurdly large day counts, for
                        // example above about 10^11 days.
                        toDelete.addAll(getOldLogs(logAge * DAY_MS));
                    }
                    if (projectAge > 0) {
                        // Temp ZIPs are scanned only once per agent run, on the first pass with
                        // project cleanup enabled; later passes skip them.
                        if (firstRun) {
                            toDelete.addAll(getOldWorkitemZIPs(projectAge * DAY_MS));
                            firstRun = false;
                        }
                        List<File> l = getOldUnzippedProjects(projectAge * DAY_MS);
                        toDelete.addAll(l);
                        // Only deletions of unzipped projects change the stored item list, so only
                        // they trigger a reload.
                        refreshStoredProjects = !l.isEmpty();
                    }
                    if (RAP3Client.isDebug())
                        Tools.log("Found " + toDelete.size() + " temp files/dirs to delete");
                    if (!toDelete.isEmpty()) {
                        for (File f : toDelete) {
                            // Checked again because a file listed earlier may already be gone, for
                            // example a log removed together with its directory.
                            if (f.exists()) {
                                try {
                                    if (RAP3Client.isDebug())
                                        Tools.log("Deleting " + f);
                                    if (!DRY_RUN)
                                        Tools.delete(f, null, false);
                                } catch (Exception ex) { // We'll ignore all types of exceptions here - just keep going                        
                                }
                            }
                        }
                        // Reload the list of stored projects to execute (if it changed) to avoid irrelevant exceptions in the log
                        if (refreshStoredProjects && !DRY_RUN) {
                            if (RAP3Client.isDebug())
                                Tools.log("Reloading stored items");
                            // Runs only after all deletions, so the reload sees the final state of
                            // the work item directories.
                            ExecutedItems.getInstance().reloadStoredItems();
                        }
                        // Notify the configuration pane to update the statistics
                        ChangeListener cl = getListener();
                        // The listener may already have been garbage collected, in which case
                        // getListener() returns null and no notice is sent.
                        if (cl != null && !DRY_RUN)
                            cl.stateChanged(new ChangeEvent(this));
                    }
                }
                
                // Sleep - but be responsive if config changed
                for (int i = 0; i < SLEEP_TIME_SECS; i++) {
                    if (wakeUp) {
                        wakeUp = false;
                        // The extra 2 s lets several quick setter calls fold into one cleanup
                        // pass.
                        Thread.sleep(2000); // Just a little nap to group possibly multiple user interaction changes
                        if (RAP3Client.isDebug())
                            Tools.log("Woken up by parameter changes");
                        break;
                    } else {
                        Thread.sleep(1000);
                    }
                }
            } while(true); // endless loop until agent termination
        } catch (InterruptedException ex) {
            // Interruption is the only way out of the loop and ends the thread.
            return;
        }
    }
    
    /**
     * Find log files old enough to be deleted.
     * 
     * @param maxAgeMs    The maximum age in milliseconds of a file to be returned by this method.
     * 
     * @return A list of files that should be deleted.
     */
    private List<File> getOldLogs(long maxAgeMs) {
        List<File> toDelete = new ArrayList<>();
        File[] dirs = ErrorLog.getLogDirectories();
        long now = System.currentTimeMillis();
        // Get a list of log files for each log directory
        for (final File dir : dirs) {
            if (dir.canRead()) {
                // Matches only files named like their directory and ending in .log, so a log dir
                // "agent" yields "agent2024.log" but not "other.log".
                File[] f = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isFile() && file.getName().startsWith(dir.getName()) && file.getName().endsWith(".log"))
                            return now - file.lastModified() > maxAgeMs;
                        else
                            return false;                    }
                });
                // listFiles returns null on an I/O error, which is treated like an empty
                // directory.
                if (f != null && f.length > 0)
                    toDelete.addAll(Arrays.asList(f));
            }
        }
        return toDelete;        
    }
    
    /**
     * Find ZIP files within the temp directory older than the specified number of days and return their list.
     * 
     * @param maxAgeMs    The maximum age in milliseconds.
     * 
     * @return The list of files to be deleted.
     */
    private List<File> getOldWorkitemZIPs(long maxAgeMs) {
        List<File> toDelete = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Only the top level of the temp directory is scanned; subdirectories are not searched.
        File dir = new File(System.getProperty("java.io.tmpdir"));
        if (dir.canRead()) {
            File[] f = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile() && file.getName().startsWith("rap3agent") && file.getName().endsWith(".zip"))
                        return now - file.lastModified() > maxAgeMs;
                    else
                        return false;                    }
            });
            if (f != null && f.length > 0)
                toDelete.addAll(Arrays.asList(f));
        }
        return toDelete;        
    }
    
    /**
     * Find the directories within the workitems or workitems (legacy) folder older than 
     * the specified number of days and return their list.
     * 
     * @param maxAgeMs    The maximum age in milliseconds.
     * 
     * @return The list of files to be deleted.
     */
    private List<File> getOldUnzippedProjects(long maxAgeMs) {
        List<File> toDelete = new ArrayList<>();
        long now = System.currentTimeMillis();
        File[] paths = new File[] {
            RAP3Constants.APP_WORKITEM_DIR, 
            RAP3Constants.APP_LEGACY_WORKITEM_DIR
        };
        for (File dir : paths) {
            if (dir.canRead()) {
                // Each child of the item folder counts as one work item, and the whole child is
                // deleted if its newest content is too old.
                File[] dirs = dir.listFiles();
                for (File d : dirs) { 
                    if (d.canRead()) { 
                        File[] f2 = d.listFiles();
                        File newestFile = null;
                        // An empty folder is aged by its own modification time.
                        if (f2 == null || f2.length == 0) { // Empty directory!
                            newestFile = d;
                        } else {
                            // Now depending on whether this is the single project of the workitem or a legacy workitem, find the latest modified
                            // file.
                            // - if there is a single subfolder within the item folder, it must be the project - so iterate through its reports subfolder
                            // - otherwise iterate through the whole item folder
                            if (f2.length == 1 && f2[0].isDirectory()) {
                                // When reports does not exist, the whole item folder is searched
                                // instead.
                                File d2 = new File(f2[0], "reports");
                                newestFile = findNewestFile(d2.exists() ? d2 : d, null);
                            } else {
                                newestFile = findNewestFile(d, null);
                            }
                        }
                        // Add the project to be deleted if its newest file is older than the specified number of days
                        if (newestFile != null && now - newestFile.lastModified() > maxAgeMs)
                            toDelete.add(d);
                    }
                }
            }
        }
        return toDelete;        
    }
    
    /**
     * Recursive method returning the most recently modified file or directory.
     * 
     * @param f      The file to be tested.
     * @param last   The most recently modified file tested so far.
     */
    File findNewestFile(File f, File last) {
        // Recurses depth first. Ties keep the earlier-found file, because the comparison is
        // strict.
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null)
                for (File d : files)
                    last = findNewestFile(d, last);
        }
        // The directory itself also competes, so adding or removing an entry refreshes its age.
        if (last == null || last.lastModified() < f.lastModified())
            return f;
        else
            return last;
    }

    /**
     * Returns the maximum agent log age in days in which logs of older age should be deleted.
     * 
     * @return The maximum agent log age in days in which logs of older age should be deleted.
     */
    public long getMaxLogAgeDays() {
        return maxLogAgeDays;
    }

    /**
     * Sets the maximum agent log age in days in which logs of older age should be deleted.
     * 
     * @param maxLogAgeDays The maximum agent log age in days in which logs of older age should be deleted.
     */
    public void setMaxLogAgeDays(long maxLogAgeDays) {
        if (maxLogAgeDays != this.maxLogAgeDays) {
            this.maxLogAgeDays = maxLogAgeDays;
            // The pending change is picked up by the sleep loop in run(), which starts a new pass
            // within about 3 s.
            wakeUp = true;
        }
    }
    
    /**
     * Returns the maximum number of days in which resources will be kept
     * in the execution directory in which older items should be deleted.
     * 
     * @return The maximum number of days in which resources will be kept
     * in the execution directory in which older items should be deleted.
     */
    public long getMaxProjectAgeDays() {
        return maxProjectAgeDays;
    }

    /**
     * Sets the maxiumum number of days in which resources will be kept
     * in the execution directory in which older items should be deleted.
     * 
     * @param maxProjectAgeDays The maxiumum number of days in which resources will be kept
     * in the execution directory in which older items should be deleted.
     */
    public void setMaxProjectAgeDays(long maxProjectAgeDays) {
        if (maxProjectAgeDays != this.maxProjectAgeDays) {
            this.maxProjectAgeDays = maxProjectAgeDays;
            // Same wake-up path as setMaxLogAgeDays; setting an unchanged value does not wake the
            // thread.
            wakeUp = true;
        }
    }

    /**
     * The listener to be notified upon any cleanup actions.
     * <p>
     * A weak reference to the listener is held by the class and so is not preventing 
     * it from being garbage-collected.
     * 
     * @return The listener to be notified upon any cleanup actions.
     */
    public ChangeListener getListener() {
        WeakReference<ChangeListener> wl = listener;
        if (wl != null)
            return wl.get();
        else
            return null;
    }

    /**
     * Sets the listener to be notified upon any cleanup actions.
     * <p>
     * A weak reference to the listener is held by the class and so is not preventing 
     * it from being garbage-collected.
     * 
     * @param listener The listener to be notified upon any cleanup actions.
     */
    public void setListener(ChangeListener listener) {
        // Weak reference, so a closed configuration pane can be collected without ever
        // unregistering.
        this.listener = listener == null ? null : new WeakReference<>(listener);
    }
}
