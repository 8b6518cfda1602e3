package com.draroren.robot.rap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Executes the [agent root dir]/packages directory file system change monitor.
 * Whenever a file inside the directory changes, the instance notifies the
 * registered listener. A <code>.zip</code> file changes typically a few
 * times when a new file is created or modified. Therefore changes aren't announced
 * with every file system event; rather there is a delay between the last file
 * change event and the zip file access validity check.
 */
class LocalPackageWatchDog implements Runnable, ChangeListener {

    // Instances per directory
    private static final Map<File, LocalPackageWatchDog> instances = new HashMap<File, LocalPackageWatchDog>();
    
    // If true, the instance stops monitoring
    private boolean stop = false;
    
    // A flag indicating if the instance should be monitoring the directory
    private volatile boolean enabled = true;

    // Listeners to state changes
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    // The directory to monitor
    private File dir;
    
    // Runnables withholding package updates for a delay
    private final Map<File, FileRunnable> updates = Collections.synchronizedMap(new HashMap<File, FileRunnable>());

    /**
     * Creates and starts a new instance or adds the specified listener to the
     * existing instance to monitor the specified directory for file system
     * changes. When a file is created or modified, the listener is notified
     * after a delay; if the file is a ZIP file, the agent validates it
     * periodically to hold the event until the ZIP file is successfully
     * verified or the verification times out.
     * 
     * @param dir the directory to watch.
     * @param l the file system change listener.
     */
    static synchronized void start(File dir, ChangeListener l) {
        // A null listener is rejected up front because both notification loops call every
        // registered listener without a null check.
        if (l == null)
            throw new IllegalArgumentException("The change listener can't be null!");
        LocalPackageWatchDog instance = instances.get(dir);
        if (instance == null) {
            instance = new LocalPackageWatchDog(dir, l);
            Thread t = new Thread(instance);
            t.setDaemon(true);
            t.start();
            instances.put(dir, instance);
        } else {
            // Removing before adding keeps a listener registered at most once, so calling start
            // twice with the same listener still notifies it once per change.
            instance.listeners.remove(l);
            instance.listeners.add(l);
        }
    }
    
    /**
     * Stops the monitoring instance monitoring the given directory.
     * 
     * @param dir the monitored directory.
     */
    static synchronized void stop(File dir) {
        LocalPackageWatchDog instance = instances.remove(dir);
        if (instance != null) {
            // Only raises the flag; the loop in run() sees it within one 10 ms poll cycle and then
            // cancels the watch key. The instance leaves the map, so a later start for the same
            // directory creates a new instance and starts a new thread.
            instance.stop = true;
            instance = null;
        }
    }
    
    /**
     * Enables or disables the monitoring instance for the specified directory.
     * @param dir the monitored directory.
     * @param b true to enable, false to disable.
     */
    static synchronized void setEnabled(File dir, boolean b) {
        LocalPackageWatchDog instance = instances.get(dir);
        // Writing only on a real change keeps repeated calls with the same value from touching the
        // volatile field.
        if (instance != null && instance.enabled != b) {
            instance.enabled = b;
        }
    }
    
    private LocalPackageWatchDog(File dir, ChangeListener l) {
        listeners.add(l);
        this.dir = dir;
    }
    
    /**
     * Runs the directory monitor.
     */
    public void run() {
        WatchKey watchKey = null;
        try {
            // The directory must exist before register() is called, or registering the path throws
            // and the monitor thread ends at once.
            if (!dir.exists()) // Create an empty packages directory
                dir.mkdirs();
            WatchService watchService = FileSystems.getDefault().newWatchService();
            Path path = dir.toPath();
            path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            do {
                // poll() returns at once instead of blocking, so the stop flag is checked on every
                // pass; the 10 ms sleep below keeps the loop from spinning.
                watchKey = watchService.poll();
                if (watchKey != null) { // Files submitted
                    // While disabled, events are drained by the reset below and then dropped, so
                    // changes made during that time are never reported.
                    if (enabled) {
                        boolean delete = false;
                        // Get the events
                        for (WatchEvent evt : watchKey.pollEvents()) {
                            WatchEvent.Kind<?> kind = evt.kind();
                            // OVERFLOW carries no file name, so there is nothing to track for it.
                            if (kind == StandardWatchEventKinds.OVERFLOW) {
                                continue;
                            }
                            if (evt.context() instanceof Path) {
                                Path p = (Path)evt.context();
                                File file = p.toFile();
                                if (!file.isAbsolute())
                                    file = new File(dir, file.getPath());
                                if (kind == StandardWatchEventKinds.ENTRY_DELETE) { // A file removed
                                    // Remove a runnable updating it
                                    FileRunnable r = updates.remove(file);
                                    if (r != null)
                                        r.cancel(); // Stops the delay and prevents the listener from being notified
                                    delete = true;
                                } else if (kind == StandardWatchEventKinds.ENTRY_CREATE || kind == StandardWatchEventKinds.ENTRY_MODIFY) { 
                                    // A new file was added or an existing updated
                                    FileRunnable r = updates.get(file);
                                    // The first event for a file starts a 1 s delay thread. Later
                                    // events push its end back to 500 ms from now, so a file
                                    // written in many chunks is reported once, about 0.5 s after
                                    // its last write.
                                    if (r == null) { // A new file or file changed the last time
                                        r = new FileRunnable(file, this); // Create a new runnable for the file
                                        updates.put(file, r);
                                    } else 
                                        r.addDelay(500); // Add extra 0.5 secs if the file's already in pending updates
                                }
                            }
                            // This check runs inside the event loop, so once a delete is seen,
                            // listeners are notified again for that event and for each one after
                            // it in the same key.
                            if (delete && listeners != null) { // One or more packages deleted 
                                for (ChangeListener l : listeners) // Notify the listeners accordingly.
                                    l.stateChanged(new ChangeEvent(this));
                            }
                        }
                    }
                    // Without reset() the key is not queued again and no further events arrive for
                    // the directory.
                    watchKey.reset();
                }
                if (enabled)
                    Thread.sleep(10);
            } while (!stop);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (watchKey != null)
                watchKey.cancel();
            // Runnables still pending stay alive after this and can still call stateChanged, but
            // the stop flag makes that call do nothing.
            updates.clear();
        }
    }
    
    public File getDir() {
        return dir;
    }
    
    /**
     * Executed by the <code>FileRunnable</code> if a project file is changed or
     * added to the directory being monitored and its delay (and, for an
     * executable package, the validity check) is over.
     * @param e the change event.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Listeners are notified only while the monitor is both enabled and not stopped, so
        // pending file checks that finish after stop() or during a disable are dropped.
        if (listeners != null && enabled && !stop) {
            for (ChangeListener l : listeners) 
                l.stateChanged(new ChangeEvent(this));
        }
    }
    
    /**
     * The runnable notifying the listener when a file change occurs.
     */
    private class FileRunnable extends Thread {

        long endTime;
        /**
         * A weak reference keeps a pending file thread from holding the monitor in memory; if the
         * monitor has been collected, the notification is skipped.
         */
        final WeakReference<ChangeListener> owner;
        final File file;
        boolean stop = false;

        public FileRunnable(File file, ChangeListener owner) {
            this.owner = new WeakReference<ChangeListener>(owner);
            this.file = file;
            endTime = System.currentTimeMillis() + 1000;
            setDaemon(true);
            start();
        }
        /**
         * Adds a delay to a file update. This is useful if a new file is added
         * to the package directory but it wasn't written yet. Adding a delay to
         * a file whose delay is already over won't have any effect, and the
         * method returns false. Otherwise the delay end is reset to the given
         * time from now, and the method returns true.
         * 
         * @param ms the delay in milliseconds, counted from now.
         * @return true if the file was still waiting for its delay to end.
         */
        boolean addDelay(long ms) {
            // Once run() has passed its delay, endTime is -1, so any later call is ignored and the
            // notification time is not moved.
            if (endTime > 0) {
                endTime = System.currentTimeMillis() + ms;
                return true;
            }
            return false;
        }
        
        /**
         * Cancels any delay, interrupts the sleep and prevents the listener 
         * from being notified after the file is verified as a package.
         */
        void cancel() {
            stop = true;
            interrupt();
        }
        
        public void run() {
            long now = System.currentTimeMillis();
            try {
                // Polls every 1 ms rather than sleeping until endTime, so a delay moved by
                // addDelay takes effect almost at once.
                while (!stop && System.currentTimeMillis() < endTime) {
                    try { Thread.sleep(1); } catch (InterruptedException ex) { return; }
                }
                endTime = -1;
                boolean isZip = file.getName().toLowerCase().endsWith(".zip");
                if (isZip && !stop) { // Only verify for zip files (executable packages)
                    // The zip is checked once a second for at most 30 s. The listener is still
                    // notified when the timeout is reached without a readable package.
                    long maxTime = System.currentTimeMillis() + 30000;
                    long delay = 500;
                    boolean ok = false;
                    do {
                        // Loop until the zip file can be read, but no longer than 30 s
                        try {
                            // An unreadable zip leaves the properties null instead of throwing, so
                            // a null result is turned into an exception to force a retry.
                            LocalWorkItemBean b = new LocalWorkItemBean(file); // Reads the properties, null if unreadable
                            if (b.getProperties() == null)
                                throw new IOException("Execution package properties not available");
                            ok = true;
                        } catch (Throwable e) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                // An interrupt comes from cancel(), which also sets stop, so the
                                // finally block skips the notification.
                                return;
                            }
                        }
                    } while (!stop && !ok && maxTime > System.currentTimeMillis());
                }
            } finally {
                // The file is removed from the pending map first, so the next event for it starts
                // a new delay thread rather than extending this one.
                updates.remove(file);
                ChangeListener l = owner.get();
                if (l != null && !stop) // The monitor is alive
                    l.stateChanged(new ChangeEvent(this));
            }
        }
    }
}
