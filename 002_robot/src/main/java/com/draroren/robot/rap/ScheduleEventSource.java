/*
 * Watches the report file's directory on its own thread, re-parses the XML report each time that
 * file is created or modified, and turns status changes into calls on a ScheduleEventConsumer. The
 * schedule status comes from any failing testsuite element or else from the XSL_PARAM_STATUS
 * property. Each testsuite element becomes a TestCase keyed by its testcase index and is compared
 * with the TestCase of the same index from the previous read. Once the schedule status passes
 * PAUSED, the output parameters are captured and the thread ends. terminate makes the loop exit
 * and do one last read, and the shared paused flag keeps pause and resume notices from repeating
 * across test cases.
 */
package com.draroren.robot.rap;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A helper class which monitors the schedule report file and fires notifications
 * of test script events to the registered consumers of RAPScheduleEvents.
 */
public class ScheduleEventSource extends Thread implements RAP3Constants, Runnable {
    
    /**
     * The order of these codes matters: a code at or below PAUSED means the schedule is
     * unfinished, STOPPED and above means it is finished, and a negative code means no status has
     * been read yet.
     */
    public static final int STATUS_CODE_RUNNING = 0;
    public static final int STATUS_CODE_PAUSED = 1;
    public static final int STATUS_CODE_STOPPED = 2;
    public static final int STATUS_CODE_FAIL = 3;
    public static final int STATUS_CODE_SUCCESS = 4;
    public static final int STATUS_CODE_UNKNOWN = -1;
    /**
     * Name of the report property whose value holds the schedule status code.
     */
    static final String SCHEDULE_STATUS_PROPERTY_NAME= "XSL_PARAM_STATUS";
    /**
     * Number of parse attempts readReport makes before it rethrows the last failure.
     */
    private static final int MAX_READ_ATTEMPTS= 5;
    
    private final File scheduleFile;
    private final File reportFile;
    private final ScheduleEventConsumer listener;
    private final QueueItemBean queueItem;
    private final ParameterMap properties;
    
    /**
     * Set by terminate and checked after each poll in the run loop.
     */
    private boolean stop= false;
    private boolean debug= false;
    /**
     * Shared by every TestCase.compare call, so a schedulePaused is sent only once until a
     * matching resume clears it.
     */
    private boolean paused= false;
    /**
     * Last schedule status read; starting at UNKNOWN makes the first real status fire
     * scheduleStarted.
     */
    private int scheduleStatus= STATUS_CODE_UNKNOWN;
    
    
    /**
     * Stripped from matching property names to form output keys, e.g. "_OUTPUT_PARAM_user" becomes
     * "user".
     */
    static final String OUTPUT_PARAM_NAME_PREFIX= "_OUTPUT_PARAM_";
    private Map<String,String> outputParams= new HashMap<String, String>();
    /**
     * Cleared only after a report has been parsed successfully.
     */
    private boolean reportMissing= true;
    
    /**
     * Create a new ScheduleEventSource.
     * @param listener the listener which will be notified of schedule
     * events.
     * @param q the queue item which wraps the schedule to execute; non null. 
     * @param properties properties of the schedule; non null.
     * @param scheduleFile the schedule file to execute; non null.
     * @param reportFile the schedule report to monitor; non null.
     */
    public ScheduleEventSource(ScheduleEventConsumer listener, QueueItemBean q, ParameterMap properties, File scheduleFile, File reportFile)  {
        this.queueItem= q;
        this.scheduleFile= scheduleFile;
        this.reportFile= reportFile;
        this.listener= listener;
        this.properties= properties;
    }
    
	/**
	 * poll returns at once, so the loop keeps polling until stop is set or a read reports a
	 * finished schedule, which returns straight away after storing the output parameters.
	 */
	public void run() {
		WatchKey watchKey= null;
        File reportDir;
        WatchService watchService= null;
        
		try {
            if (debug) System.out.println("Starting the schedule event source.\nWaiting for the report file of " + reportFile + " to appear."); //NOI18N
            reportDir= this.reportFile.getParentFile();
            // Setup the report directory to ensure that the schedule event source
            // won't miss events between the schedule execution and setting up
            // the watchers.
            if (!reportDir.exists()) {
                reportDir.mkdirs();
            }
            // Watch the reports directory and receive create and modify events.
            watchService= FileSystems.getDefault().newWatchService();
            Path path= reportDir.toPath();
            // Only creations and modifications are watched, since either one means new report
            // content.
            path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			// Null on the first read, so every test case is compared against UNKNOWN and fires its
			// start events.
			Map<Integer,TestCase> tcs= null;
            
            boolean done= false;
            do {
                watchKey= watchService.poll();
                if (watchKey != null) {
                    WatchEvent.Kind<?> event;
                    String fileName;
                    for (WatchEvent<?> evt : watchKey.pollEvents()) {
                        event= evt.kind();
                        // This key is registered only
                        // for ENTRY_CREATE and ENTRY_MODIFY events, but an OVERFLOW event can
                        // occur regardless if events are lost or discarded.
                        if (event == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }
                        fileName= evt.context().toString();
                        // Other files written to the same directory are ignored.
                        if (fileName.equals(this.reportFile.getName()) && (event == StandardWatchEventKinds.ENTRY_CREATE || event == StandardWatchEventKinds.ENTRY_MODIFY)) {
                            // The expected report file appeared in the report directory
                            try {
                                // readReport retries briefly in case the file is still being
                                // written.
                                Document doc= readReport();
                                reportMissing= false;
                                
                                if (this.debug) {
                                    StringWriter wr= new StringWriter();
                                    Tools.getInstance().writeXML(doc, wr, 3);
                                }
                                
                                // Schedule-level events are fired before script-level ones for the
                                // same read.
                                this.scheduleStatus= checkForChanges(scheduleStatus, getScheduleStatus(doc), listener);
                                // While running or paused the test cases are compared; once
                                // finished, the script comparison for that read is skipped and
                                // only the output parameters are kept.
                                if (this.scheduleStatus <= STATUS_CODE_PAUSED) {
                                    tcs= checkForChanges(tcs, doc, listener);
                                } else {
                                    this.outputParams= getOutputParams(doc);
                                    return;
                                }
                            } catch (Exception ex)  {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Without reset the key is not signalled again and no further changes would be
                    // seen.
                    watchKey.reset();
                }
            } while (!done && !stop);
            
            // One last read after stopping, so changes made since the previous event are still
            // reported.
            if (stop) {
                try {
                    Document doc= readReport();
                    this.scheduleStatus= checkForChanges(scheduleStatus, getScheduleStatus(doc), listener);
                    if (this.scheduleStatus <= STATUS_CODE_PAUSED) {
                        tcs= checkForChanges(tcs, doc, listener);
                    } else {
                        this.outputParams= getOutputParams(doc);
                    }
                } catch (InterruptedException ex) {
                    // Nothing.
                }
            }
		} catch (IOException ex) {
			ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
		} finally {
            if (debug) System.out.println("Exiting the schedule event source"); //NOI18N
			if (watchKey != null) {
                watchKey.cancel();
            }
            if (watchService != null) {
                try {
                    watchService.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
		}
	}
    
    /**
     * Forces read of the report file. The purpose of this method is to fire
     * all outstanding events before terminating the thread.
     */
    void forceFinalRead() {
        try {
            Document doc= readReport();
            this.scheduleStatus= checkForChanges(scheduleStatus, getScheduleStatus(doc), listener);
            if (this.scheduleStatus > STATUS_CODE_PAUSED) {
                this.outputParams= getOutputParams(doc);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Example: UNKNOWN to SUCCESS fires scheduleStarted and then scheduleFinished with Success;
     * PAUSED to FAIL fires scheduleResumed and then scheduleFinished with Fail; SUCCESS to SUCCESS
     * fires nothing. An unrecognised new code fires nothing but is still returned and stored.
     */
    int checkForChanges(int previousStatus, int newStatus, ScheduleEventConsumer listener)  {
        switch (newStatus) {
            case STATUS_CODE_PAUSED: {
                if (previousStatus < 0) { // No code has been read yet
                    listener.scheduleStarted(queueItem, properties, scheduleFile, null);
                } else if (previousStatus == STATUS_CODE_RUNNING) {
                    listener.schedulePaused(queueItem, properties, scheduleFile, null);
                } // else the schedule has been already paused so don't repeat the notification.
            } break;
            case STATUS_CODE_RUNNING: {
                if (previousStatus < 0) { // No code has been read yet
                    listener.scheduleStarted(queueItem, properties, scheduleFile, null);
                } else if (previousStatus == STATUS_CODE_PAUSED) {
                    listener.scheduleResumed(queueItem, properties, scheduleFile, null);
                } // else the schedule is already running
            } break;
            case STATUS_CODE_STOPPED:
            case STATUS_CODE_FAIL:
            case STATUS_CODE_SUCCESS: {
                if (previousStatus < 0) { // No code has been read yet
                    listener.scheduleStarted(queueItem, properties, scheduleFile, null);
                } else if (previousStatus == STATUS_CODE_PAUSED) { // the test has been paused
                    listener.scheduleResumed(queueItem, properties, scheduleFile, null);
                }
                // True for UNKNOWN, RUNNING and PAUSED, so a finish is reported at most once.
                if (previousStatus < STATUS_CODE_STOPPED) { // The schedule was not finished yet
                    listener.scheduleFinished(queueItem, properties, scheduleFile, null, getResultType(newStatus));
                }
            } break;
            default: {}
        }
        return newStatus;
    }
	
    /**
     * Builds a fresh map in document order for each read. A test case missing from a later report
     * fires nothing, and a testsuite without exactly one testcase makes populate throw, ending the
     * pass after earlier cases have already fired their events. With a null listener the map is
     * built without any events.
     */
    Map<Integer,TestCase> checkForChanges(Map<Integer,TestCase> previous, Document doc, ScheduleEventConsumer listener)  {
        Map<Integer,TestCase> m= new LinkedHashMap<Integer,TestCase>();
        org.w3c.dom.NodeList nl= doc.getElementsByTagName("testsuite");
        if (nl != null && nl.getLength() > 0) {
            for (int i= 0; i<nl.getLength(); i++)  {
                org.w3c.dom.Element n= (org.w3c.dom.Element)nl.item(i);
                TestCase tc= new TestCase();
                tc.populate(n);
                // Matching is by testcase index, not by position or file name.
                TestCase tc2= (previous == null ? null : previous.get(tc.index));
                if (listener != null) tc.compare(tc2, listener);
                m.put(tc.index, tc);
            }
        }
        return m;
    }

    /**
     * Throws IllegalArgumentException unless the schedule has reached STOPPED, FAIL or SUCCESS.
     */
    RAPResultType getScheduleResult()  {
        return getResultType(scheduleStatus);
    }
    
    /**
     * Empty until a read has reported a finished schedule.
     */
    Map<String,String> getOutputParams()  {
        return this.outputParams;
    }
    
    private Map<String,String> getOutputParams(Document doc)  {
        Map<String,String> m= new HashMap<String, String>();
        org.w3c.dom.NodeList nl= doc.getElementsByTagName("property");
        for (int i= 0; nl != null && i<nl.getLength(); i++)  {
            org.w3c.dom.Element e= (org.w3c.dom.Element)nl.item(i);
            String name= e.getAttribute("name");
            if (name.startsWith(OUTPUT_PARAM_NAME_PREFIX))  {
                name= name.substring(OUTPUT_PARAM_NAME_PREFIX.length());
                m.put(name, e.getAttribute("value"));
            }
        }
        return m;
    }
    
    /**
     * Only the three finished codes have a result type; any other code throws.
     */
    private RAPResultType getResultType(int status)  {
        switch (status) {
            case ScheduleEventSource.STATUS_CODE_SUCCESS: return RAPResultType.Success;
            case ScheduleEventSource.STATUS_CODE_FAIL: return RAPResultType.Fail;
            case ScheduleEventSource.STATUS_CODE_STOPPED: return RAPResultType.Cancelled;
            default: throw new IllegalArgumentException("Illegal result: " + status); //NOI18N
        }
    }
    
    /**
     * Returns one of the STATUS_CODE.
     * @param doc the report document; non-null
     */
    int getScheduleStatus(Document doc)  {
        org.w3c.dom.NodeList nl= doc.getElementsByTagName("testsuite");
        for (int i= 0; nl != null && i<nl.getLength(); i++)  {
            org.w3c.dom.Element e= (org.w3c.dom.Element)nl.item(i);
            try  {
                int v= Integer.parseInt(e.getAttribute("status"));
                if (v == STATUS_CODE_FAIL) return STATUS_CODE_FAIL;
            } catch (Exception e1)  {
            }
        }
        nl= doc.getElementsByTagName("property");
        for (int i= 0; nl != null && i<nl.getLength(); i++)  {
            org.w3c.dom.Element e= (org.w3c.dom.Element)nl.item(i);
            if (SCHEDULE_STATUS_PROPERTY_NAME.equals(e.getAttribute("name")))  {
                return Integer.parseInt(e.getAttribute("value"));
            }
        }
        return STATUS_CODE_UNKNOWN;
    }
	
    /**
     * Up to MAX_READ_ATTEMPTS parses with a 3 ms sleep between them; the sleep can throw
     * InterruptedException when the thread is interrupted.
     */
    Document readReport() throws Exception {
        // Try to parse the file several times until parsing succeeds or until the 
        // maximum number of attempts is reached.
        for (int i=0; i<MAX_READ_ATTEMPTS; i++)  {
            try {
                return Tools.getInstance().toDocument(reportFile, true);
            } catch (Exception ex)  {
                if (i >= MAX_READ_ATTEMPTS-1)  {
                    throw ex;
                }
                // Waiting for the next update
                Thread.sleep(3L);
            }
        }
        // Reached only if MAX_READ_ATTEMPTS is zero or less.
        throw new Exception();
    }
    
    /**
     * A thread does not interrupt itself, so calling this from inside run only sets the flag.
     */
    void terminate()  {
        stop= true;
        if (!Thread.currentThread().equals(this)) interrupt();
    }


	public void setDebug(boolean debug) {
		this.debug= debug;
	}
    
    /**
     * Returns true until the report file has been found and read.
     * @return true when the schedule report file is missing; false if the report has been read.
     */
    public boolean isReportMissing()  {
        return reportMissing;
    }
	
	/**
	 * Snapshot of one testsuite element from one read of the report.
	 */
	private class TestCase  {
		int index;
		int status;
        String relativeReport;
        String fileName;
		
		void populate(org.w3c.dom.Element n) {
			org.w3c.dom.NodeList nl2= n.getElementsByTagName("testcase");
			// The index comes from the single testcase child, while file name, status and report
			// path come from the testsuite element itself.
			if (nl2.getLength() == 1)  {
				org.w3c.dom.Element e= (org.w3c.dom.Element)nl2.item(0);
				this.index= Integer.parseInt(e.getAttribute("index"));
				this.fileName= n.getAttribute("filename");
				this.status= Integer.parseInt(n.getAttribute("status"));
				this.relativeReport= n.getAttribute("relpath");
			} else  {
				throw new IllegalArgumentException("Illegal schedule report format: failed to find the 'testcase' child node!"); //NOI18N
			}
		}
		
		/**
		 * tc is the snapshot of the same index from the previous read, or null. Events fire only
		 * when the status changed; e.g. UNKNOWN to SUCCESS fires scriptStarted and then
		 * scriptFinished with Success.
		 */
		void compare(TestCase tc, ScheduleEventConsumer listener)  {
			int prev= tc == null ? ScheduleEventSource.STATUS_CODE_UNKNOWN : tc.status;
			if (prev != status)  {
                // Listeners get only the last path component of the script's file name.
                String script= new File(fileName).getName();
                // Never assigned, so scriptFinished always receives a null exit description from
                // this method.
                String exitDesc= null;
				switch (prev)  {
					// The previous script code couldn't have been RUNNING so in case of
					// a non-RUNNING code, do BOTH STARTING and FINISHED notifications
					case ScheduleEventSource.STATUS_CODE_UNKNOWN : {
						switch (status) {
							case ScheduleEventSource.STATUS_CODE_RUNNING: { // Run
								listener.scriptStarted(queueItem, properties, scheduleFile, null, script);
								if (paused) {
									paused= false;
									listener.scheduleResumed(queueItem, properties, scheduleFile, null);
								}
							} break;
							case ScheduleEventSource.STATUS_CODE_PAUSED: { // Paused
								listener.scriptStarted(queueItem, properties, scheduleFile, null, script);
								if (!paused) {
									paused= true;
									listener.schedulePaused(queueItem, properties, scheduleFile, null);
								}
							} break;
                            case ScheduleEventSource.STATUS_CODE_STOPPED: {  // Skipped
								paused= false;
								listener.scriptStarted(queueItem, properties, scheduleFile, null, script);
								listener.scriptFinished(queueItem, properties, scheduleFile, null, script, getResultType(status), exitDesc);
                            } break;
							case ScheduleEventSource.STATUS_CODE_FAIL:
							case ScheduleEventSource.STATUS_CODE_SUCCESS: { // Skipped
								paused= false;
								listener.scriptStarted(queueItem, properties, scheduleFile, null, script);
								listener.scriptFinished(queueItem, properties, scheduleFile, null, script, getResultType(status), exitDesc);
                            } break;
						}
					} break;
					// A running script that pauses fires only a schedule-level pause, not a script
					// event.
					case ScheduleEventSource.STATUS_CODE_RUNNING : {
						switch (status)  {
							case ScheduleEventSource.STATUS_CODE_PAUSED : {
								if (!paused)  {
									paused= true;
									listener.schedulePaused(queueItem, properties, scheduleFile, null);
								}
							} break;
							case ScheduleEventSource.STATUS_CODE_FAIL : // failed
							case ScheduleEventSource.STATUS_CODE_STOPPED: // stopped
							case ScheduleEventSource.STATUS_CODE_SUCCESS : { // passed
                                paused= false;
								listener.scriptFinished(queueItem, properties, scheduleFile, null, script, getResultType(status), exitDesc);
                            } break;
						}
					} break;
					case ScheduleEventSource.STATUS_CODE_PAUSED : {
						switch (status) {
							case ScheduleEventSource.STATUS_CODE_RUNNING: { // Run
								if (paused)  {
									paused= false;
									listener.scheduleResumed(queueItem, properties, scheduleFile, null);
								}
							} break;
							case ScheduleEventSource.STATUS_CODE_FAIL: // failed
							case ScheduleEventSource.STATUS_CODE_STOPPED: { // stopped
								paused= false;
								listener.scriptFinished(queueItem, properties, scheduleFile, null, script, getResultType(status), exitDesc);
                            } break;
							case ScheduleEventSource.STATUS_CODE_SUCCESS: { // passed
								paused= false;
								listener.scriptFinished(queueItem, properties, scheduleFile, null, script, getResultType(status), exitDesc);
                            } break;
						}
					} break;
					// A change away from a finished code is only logged.
					default: {
						System.err.println("Illegal status change from " + prev + " to " + status); //NOI18N
					}
				}
            }
        }        
	}
}
