/*
 * Runs a job on its own thread through a fixed sequence of phases, Created, Initializing,
 * Downloading, Preparing, Executing, Finishing and Completed, calling the matching subclass hook
 * for each step. When results are set through setUploadResultsOnly, the four work hooks are
 * skipped and only finish runs. Listeners, guarded by this object's monitor, get phase changes,
 * messages and a final stopped notice. Jobs with a queue item are treated as server jobs: they run
 * a watchdog and also stop when the client reports it is stopping. Failures are stored rather than
 * thrown, and cleanup runs however run ends.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.Stoppable;

import java.util.ArrayList;
import java.util.List;

/**
 * A superclass for all classes executing asynchronous tasks (jobs) on the client
 * (either local or from the server). It controls the job execution flow and
 * informs the registered job listeners about phase changes, messages and
 * the job being stopped.
 */
abstract class AbstractJob implements Job, Stoppable {

    protected QueueItemBean queueItem;
    protected WorkItemBean workItem = null;
    /**
     * Volatile because other threads read it through getPhase and isCompleted while the job thread
     * advances it. run never resets it, so a second call to run continues from the phase that was
     * reached.
     */
    private volatile Phase phase = Phase.Created;
    private Exception error;
    private List<JobListener> listeners;
    private ParameterMap properties;
    private boolean running = false;
    private boolean stop = false;
    private volatile boolean cancelled = false;
    protected int id;
    protected ExecutedItem results = null;
    
    /**
     * Local jobs get negative ids below the lowest negative id ExecutedItems knows. For example,
     * if that lowest id is -5, the first job gets -6 and the next one -7.
     */
    private static int counter = ExecutedItems.getInstance().getLowestNegativeId()-1;

    AbstractJob() {
        id = counter--;
    }
    
    @Override
    public void setProperties(ParameterMap props) {
        this.properties = props;
    }
    
    @Override
    public ParameterMap getProperties() {
        return properties;
    }

    @Override
    public void setQueueItem(QueueItemBean queueItem) {
        this.queueItem = queueItem;
        // A queue item replaces the generated id with the item's id. Passing null leaves the id as
        // it is, but the job then counts as local.
        if (queueItem!=null) {
            this.id = queueItem.id;
        }
    }
    
    @Override
    public QueueItemBean getQueueItem() {
        return queueItem;
    }
    
    /**
     * Synchronized on this, the same monitor the notification loops hold, so the list cannot
     * change while listeners are being called. A listener that is already registered is not added
     * twice.
     */
    @Override
    public synchronized void addJobListener(JobListener l) {
        if (listeners==null) {
            listeners = new ArrayList();
        }
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }
    
    @Override
    public synchronized boolean removeJobListener(JobListener l) {
        if (listeners!=null) {
            return listeners.remove(l);
        } else {
            return false;
        }
    }
    
    @Override
    public Thread start() {
        // Set before the thread starts, so isRunning is already true when start returns.
        running = true;
        Thread t = new Thread(this, "Job #" + getId());
        t.start();
        return t;
    }
    
    @Override
    public void run() {
        QueueItemWatchdog dog = null;
        // The watchdog is created only for server jobs that still have real work to do;
        // upload-only jobs skip it.
        if (!isLocal() && results==null) {
            dog = new QueueItemWatchdog(this);
            dog.start();
        }
        running = true;
        // Clears any earlier stop request, so a new call to run is not cut short by it.
        stop = false;
        try {
            // Each pass performs one phase step and then moves to the next phase. The stop check
            // sits between steps, so a stop request takes effect only after the current hook
            // returns.
            phases:
            while (phase!=Phase.Completed) {
                if (isStopped()) {
                    if (RAP3Client.getInstance().isDebug()) {
                        System.out.println("*****************\n" +
                                "*** RAP3 Job #" + getId() + " stopped at phase '" + phase.name() +"'\n" +
                                "*****************\n");
                    }
                    // The finally block still runs, so cleanup, clearing running and the stopped
                    // notice happen on a stopped job too.
                    return;
                }
                switch (phase) {
                    case Created:
                        setPhase(Phase.Initializing);
                        break;
                    case Initializing:
                        if (results==null) {
                            initialize();
                        }
                        setPhase(Phase.Downloading);
                        break;
                    case Downloading:
                        if (results==null) {
                            download();
                        }
                        setPhase(Phase.Preparing);
                        break;
                    case Preparing:
                        if (results==null) {
                            prepare();
                        }
                        setPhase(Phase.Executing);
                        break;
                    case Executing:
                        if (results==null) {
                            execute();
                        }
                        setPhase(Phase.Finishing);
                        break;
                    case Finishing:
                        if (dog!=null) {
                            dog.close();
                        }
                        finish();
                        setPhase(Phase.Completed);
                        break;
                    case Completed:
                        break phases;
                }
                if (RAP3Client.getInstance().isDebug()) {
                    System.out.println("*****************\n" +
                            "*** RAP3 Job #" + getId() + " changed phase to '" + phase.name() +"'\n" +
                            "*****************\n");
                }
            }
        } catch (Exception ex) {
            if (RAP3Client.getInstance().isDebug()) {
                System.out.println("*****************\n" +
                        "*** RAP3 Job #" + getId() + " phase '" + phase.name() +"' crashed for " + ex.getClass().getSimpleName()+ ": " + ex.getMessage() + "\n" +
                        "*****************\n");
                ex.printStackTrace(System.out);
            }
            // The phase still names the step that failed, because setPhase is never reached. A
            // later run that canResume allows therefore retries that same hook.
            error = ex;
        } finally {
            try {
                // A failing cleanup is only printed, so running is still cleared and listeners
                // still get their stopped notice.
                cleanup();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            running = false;
            if (dog!=null) {
                dog.close();
            }
            // jobStopped is delivered on a separate thread, so run returns without waiting for the
            // listeners.
            new Thread() {
                @Override
                public void run() {
                    fireStopped();
                }
            }.start();
        }

    }
    
    /**
     * Checks if this job runs locally, i.e. queueItem is null.
     */
    protected boolean isLocal() {
        return queueItem==null;
    }
    
    /**
     * Listeners hear only real changes; setting the same phase again fires nothing. Notification
     * happens on the job thread while it holds this object's monitor.
     */
    private void setPhase(Phase phase) {
        Phase old = this.phase;
        if (old==null || !old.equals(phase)) {
            this.phase = phase;
            if (listeners!=null) {
                synchronized (this) {
                    for (JobListener l : listeners) {
                        l.jobPhaseChanged(this, old, phase);
                    }
                }
            }
        }
    }
    
    protected void fireMessage(String message) {
        if (listeners!=null) {
           synchronized (this) {
                for (JobListener l : listeners) {
                    l.jobMessage(this, message);
                }
           }
        }
    }
    
    protected void fireStopped() {
         if (listeners!=null) {
           synchronized (this) {
                for (JobListener l : listeners) {
                    l.jobStopped(this);
                }
           }
        }
    }
    
    protected void dispatchRequest(AbstractRequest request) throws Exception {
        dispatchRequest(request, getProperties());
    }
    
    private void dispatchRequest(
            AbstractRequest request, 
            ParameterMap properties) throws Exception {
        RAP3Client cl = RAP3Client.getInstance();
        request.setDebug(RAP3Client.isDebug());
        cl.dispatchIndependentRequest(request, properties);
    }

    abstract void initialize() throws Exception;
    abstract void download() throws Exception;
    abstract void prepare() throws Exception;
    abstract void execute() throws Exception;
    abstract void finish() throws Exception;
    abstract void cleanup() throws Exception;
    
    @Override
    public Phase getPhase() {
        return phase;
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setStop() {
        stop = true;
    }
    
    @Override
    public boolean isStopped() {
        // A local job stops only through its own flag. A server job also stops when the client as
        // a whole is stopped.
        if (isLocal()) {
            return stop;
        } else {
            if (stop) {
                return true;
            } else {
                return RAP3Client.getInstance().isStopped();
            }
        }
    }
    
    @Override
    public boolean isCompleted() {
        return phase==Phase.Completed;
    }

    @Override
    public boolean canResume() {
        // Example: a job that failed with a RecoverableIOException while Downloading, and is
        // neither running nor stopped, returns true; any other stored error returns false.
        return !running && !stop && phase!=Phase.Completed && (error==null || error instanceof RecoverableIOException);
    }
    
    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public synchronized void setCancelled() {
        this.cancelled = true;
    }

    @Override
    public int getId() {
        return id;
    }
    
    /**
     * When the results of an already executed item are set, the initializing,
     * downloading, preparing and executing steps are skipped and only the
     * finishing step is performed.
     * @param item the executed item whose results should be uploaded
     */
    @Override
    public void setUploadResultsOnly(ExecutedItem item) {
        results = item;
    }
}
