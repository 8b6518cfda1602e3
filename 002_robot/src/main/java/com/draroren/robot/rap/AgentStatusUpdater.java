/*
 * Keeps the agent status alive on the server. setAgentStatus sends a new status at once and lazily
 * starts one background thread. That thread wakes every two seconds and resends the last status
 * once a minute has passed since the previous send. stop ends the thread and clears the stored
 * status, so the next status set is sent even if unchanged.
 */
package com.draroren.robot.rap;

import java.util.Date;

/**
 * A thread that periodically re-sends the agent status in order to keep
 * the session active on the server.
 * 
 */
class AgentStatusUpdater implements Runnable, RAP3Constants {
    
    private AgentStatus status = null;
    /**
     * Written under the lock by senders but read without it by the polling loop.
     */
    private volatile long lastUpdateTime = 0L;
    private long startTime; 
    
    private boolean stop;
    
    private static final long SLEEP_TIME_MS = 2 * 1000;
    private static final long UPDATE_PERIOD_MS = 60 * 1000;
    
    private static final boolean debug = false;
    
    private volatile Thread currentThread;
    
    /**
     * Creates a thread only when none is running, so repeated calls from each send are harmless.
     */
    synchronized void start() {
        Thread t = currentThread;
        if (t == null) {
            startTime = System.currentTimeMillis();
            log("Starting");
            stop = false;
            lastUpdateTime = 0L;
            t = new Thread(this);
            t.start();
            currentThread = t;
        }
    }
    
    /**
     * Waits at most 100 ms for the thread to end.
     */
    synchronized void stop() {
        log("Called stop()");
        Thread t = currentThread;
        if (t != null) {
            stop = true;
            currentThread = null;
            status = null;
            t.interrupt();
            try {
                t.join(100L);
            } catch (InterruptedException e) {}
        }
    }
    
    void log(String msg) {
        if (debug) {
            System.out.println(new Date() + ": +" + (System.currentTimeMillis() - startTime) + "ms: " + msg);
        }
    }

    /**
     * Sends the status to the server if it has changed and starts the updater thread.
     * 
     * @param status
     * @throws Exception 
     */
    void setAgentStatus(AgentStatus status) throws Exception {
        // Null and an unchanged status send nothing here; periodic resending is left to run().
        if (status != null && (status != this.status)) {
            this.status = status;
            sendAgentStatus(status);
        }
    }
    
    private synchronized void sendAgentStatus(AgentStatus status) throws Exception {
        start();
        log("Sending status=" + status);
        AgentStatusChangeRequest ac = new AgentStatusChangeRequest();
        ac.setStatus(status);
        // Stamped before dispatch, so a failed send also delays the next retry by a full period.
        lastUpdateTime = System.currentTimeMillis();
        RAP3Client.getInstance().dispatchIndependentRequest(ac);
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                Thread.sleep(SLEEP_TIME_MS);
            } catch (InterruptedException ex) {
                log("Exiting because interrupted");
                return;
            }
            if (stop) {
                log("Exiting because stop=true");
                return;
            }
            // If the last send was at 0 ms, checks at 2 s intervals resend on the first one after
            // 60000 ms, for example at about 62 s.
            if (status != null && System.currentTimeMillis() > (lastUpdateTime + UPDATE_PERIOD_MS)) {
                try {
                    sendAgentStatus(status);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
