/*
 * Runs as a background thread that asks the server every ten seconds whether a job's queue item
 * still exists, and cancels the job when the request reports it cancelled. It holds the job only
 * weakly and ends when the job is gone, completed or stopped, when close sets the stop flag, or
 * when the thread is interrupted.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.Stoppable;

import java.lang.ref.WeakReference;

class QueueItemWatchdog extends Thread {
    
    private static final int POLL_PERIOD_MS = 10 * 1000;
    
    private boolean stop = false;
    /**
     * Weak reference, so this thread does not keep the job alive; once the job is collected, get
     * returns null and the loop ends.
     */
    private final WeakReference<Job> job;
    
    public QueueItemWatchdog(Job job) {
        this.job = new WeakReference<>(job);
    }
    
    @Override
    public void run() {
        while(!stop) {
            final Job job = this.job.get();
            // If the job is no longer reachable, or completed, quit
            if (job == null || job.isCompleted() || (job instanceof Stoppable && ((Stoppable) job).isStopped())) {
                break;
            }
            final RAP3Client client = RAP3Client.getInstance();
            // Check only while the client is running
            if (client.isRunning()) {
                int id = job.getQueueItem().id;
                final QueueItemRequest request = new QueueItemRequest(job.getQueueItem().id);
                try {
                    client.dispatchIndependentRequest(request);
                    // Per the log text, a cancelled request means the queue item no longer exists
                    // on the server.
                    if (request.isCancelled()) {
                        if (RAP3Client.isDebug()) {
                            Tools.log(getClass().getName() + ": Queue item #" + id + " was cancelled (does not exist), stopping the job");
                        }
                        // The job is marked cancelled before the client is asked to cancel it, and
                        // the loop then ends since there is nothing left to watch.
                        job.setCancelled();
                        client.cancelJob(id);
                        break;
                    } else if (RAP3Client.isDebug()) {
                        Tools.log(getClass().getName() + ": Queue item #" + id + " still exists, next check in " + (POLL_PERIOD_MS / 1000) + " seconds");
                    }
                } catch (Exception e) {
                    // Ignored, the check is repeated in the next cycle
                }
            }
            // Waits out the poll period in 1 ms sleeps, so close takes effect within about a
            // millisecond instead of after up to ten seconds.
            final long next = System.currentTimeMillis() + POLL_PERIOD_MS;
            while (true) {
                try {
                    sleep(1);
                } catch (InterruptedException ex) {
                   // Interruption ends the thread at once, without another check.
                   return;
                }
                if (stop) {
                    break;
                }
                if (next <= System.currentTimeMillis()) {
                    break;
                }
            }
        }
    }

    public boolean isStop() {
        return stop;
    }
    
    /**
     * Only sets the flag; run notices it in the wait loop or at the start of the next cycle.
     */
    public void close() {
        stop = true;
    }
    
}
