package com.draroren.robot.rap;

import com.draroren.robot.rap.components.Stoppable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The RAP 3 mutithreaded client core class. Manages a task thread and a set of execution threads.
 */
class RAP3Client implements RAP3Constants, Runnable, Stoppable, JobListener
{
	static
	{
        try
        {
            ErrorLog.install();
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                if ("true".equals(System.getProperty("rap.debug")))
                {
                    Tools.log("The log was written to "+ErrorLog.getCurrentLogFile());
                }
                ErrorLog.shutDown();
            }
        });
	}

	// <editor-fold defaultstate="collapsed" desc="Property Event Names">
	
	static final String EVENT_MESSAGE = "message";
	static final String EVENT_CONNECTED = "connected";
	static final String EVENT_PROCESSING_STARTED = "processingStart";
	static final String EVENT_QUEUE_REFRESHED = "queue";
	static final String EVENT_DISCONNECTED = "disconnected";
	static final String EVENT_AUTOMATION_STARTED = "started";
	static final String EVENT_AUTOMATION_COMPLETED = "completed";
	static final String EVENT_PROCESSING_COMPLETED = "processingEnd";
	static final String EVENT_CONFIG_REFRESHED = "config";
	static final String EVENT_RESOURCE_RETRIEVED = "resource";
	//</editor-fold>

	/** Thread synchronization flag. */
    private boolean stop = false;
	
	/** Initialization parameters. Loaded from a file. */
	private ParameterMap params;
	
	/** 
	 * A clone of initialization parameters for an active task. Contains some of
	 * the values from params but can be changed by access tokens, etc.
	 */
	private ParameterMap activeParams;
	
	/** The current task thread. */
	private Thread currentThread;
	
	/** Singleton instance. */
	static RAP3Client instance;
	
	/**
	 * Returns the RAP client singleton instance.
	 * @return RAP3Client
	 */
	static synchronized RAP3Client getInstance()
	{
		if (instance == null)
		{
			instance = new RAP3Client();
		}
		return instance;
	}
	
	/** 
	 * Indicates if the agent is running and connected to the RAP server. 
	 */
	private volatile boolean started = false;
	
	/** Listeners supported. */
	private final PropertyChangeSupport listenerSupport = new PropertyChangeSupport(this);
	
	/** True if the dryRun mode is active. */
	private boolean dryRun = false;
	
	/** The RAP Queue beans. */
	private volatile List<QueueItemBean> queueItems;
	
	/** The queue command execution automation tasks. */
	private final List<Job> jobs = Collections.synchronizedList(new ArrayList<Job>());
	
	/** The current status of the agent as set on RAP. */
	private AgentStatus status = AgentStatus.Offline;
	
	/**
	 * Returns the RAP parameter map used while polling/registration.
	 * @return ParameterMap
	 */
	ParameterMap getParameters()
	{
		// Loaded lazily once. Command-line values are applied over the file values, and
		// originalParams captures the merged state before any later edits.
		if (params == null)
		{
			ParameterMap m = new ParameterMap();
			m.loadParams();
			if (cliParams != null)
			{
				m.setStatelessParams(cliParams);
			}
			originalParams = new HashMap<String, Object>();
			originalParams.putAll(m);
			params = m;
		}
		return params;
	}

	/** Contains a copy of the parameters as they were originally loaded. */
	private Map<String, Object> originalParams;
	
	/** A parameter map containing command line parameters. */
	private static Map<String, Object> cliParams;
	
	/**
	 * Returns the parameters as they were originally loaded.
	 * @return Map
	 */
	Map<String, Object> getOriginalParameters()
	{
		getParameters();
		return originalParams;
	}
	
	/**
	 * Returns true if the agent is running and polling the RAP Server.
	 * @return boolean
	 */
	boolean isRunning()
	{
		return started;
	}
	
	/**
	 * Starts the polling thread.
	 */
	synchronized void startPolling()
	{
		// Any earlier polling thread is stopped and joined first, so at most one thread runs this
		// loop.
		stopPolling();
        currentThread = new Thread(this);
		currentThread.setDaemon(true); // The thread dies when JVM dies
        currentThread.start();
		started = true;
	}
	
	/**
	 * Stops this thread and waits for it to die.
	 */
	void stopPolling()
	{
		Thread t = currentThread;
		if (t != null)
		{
            // Setting stop ends run() at its next check. The flag is cleared after join so the
            // next thread starts clean. If join is interrupted, the flag stays set.
            stop = true;
			try
			{
				t.join();
		        stop = false;
			} catch (InterruptedException ex) 
			{
			}
		}
	}
	
	/**
	 * Allows external clients to wait for the thread completion.
	 */
	void join()
	{
		Thread t = currentThread;
		if (t != null)
		{
			try
			{
				t.join();
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	
	/**
	 * A lock to be used in internal queue item execution.
	 */
	private final ReentrantLock execLock = new ReentrantLock();
	
	/**
	 * Returns the subclass-specific locking.
	 * @return Lock
	 */
	ReentrantLock getExecutionLock()
	{
		return execLock;
	}
	
	boolean isProcessing()
	{
		// True while any thread holds the lock, including a local execution outside the poll
		// thread.
		return execLock.isLocked();
	}
	
	/**
	 * Adds a PropertyChangeListener to this class.
	 * @param l PropertyChangeListener the listener to add
	 */
	void addListener(PropertyChangeListener l)
	{
		// Removing the listener first keeps each listener registered only once, so it never
		// receives duplicate events.
		listenerSupport.removePropertyChangeListener(l);
		listenerSupport.addPropertyChangeListener(l);
	}
	
	/**
	 * Removes s PropertyChangeListener from this class.
	 * @param l PropertyChangeListener the listener to remove
	 */
	void removeListener(PropertyChangeListener l)
	{
		listenerSupport.removePropertyChangeListener(l);
	}
	
	/**
	 * Returns true if the system propety <code>rap.debug</code> is set to <code>true</code>.
	 * @return boolean
	 */
	public static boolean isDebug()
	{
		return "true".equals(System.getProperty("rap.debug"));
	}

	/**
	 * Sets the debug switch for this thread.
	 * @param debug boolean
	 */
	public void setDebug(boolean debug)
	{
		System.setProperty("rap.debug", Boolean.toString(debug));
	}
	
	/**
	 * A private method.
	 * @param event The event name
	 * @param value an object
	 */
	private void fire(String event, Object value)
	{
		// The old value is always null, so PropertyChangeSupport fires every event, even when the
		// same value repeats.
		listenerSupport.firePropertyChange(event, null, value);
	}
	
	/**
	 * Fires a status message.
	 * @param message String
	 */
	private void fireMessage(String message)
	{
		fire(EVENT_MESSAGE, message);
	}

	/**
	 * Runs a request in a standalone mode. If the agent is not running, the request
	 * is preceded by authorization and registration.
	 * @param r AbstractRequest
	 * @throws Exception
	 * @throws IllegalStateException If the request cannot be executed right now.
	 */
	void dispatchIndependentRequest(AbstractRequest r) throws Exception, LockedException
	{
		dispatchIndependentRequest(r, null);
	}
	
	/**
	 * Runs a request in a standalone mode. If the agent is not running, the request
	 * is preceded by authorization and registration.
	 * @param r AbstractRequest
	 * @param m The parameter map that will be used to run the request
	 * @return The map object used to run the request
	 */
	ParameterMap dispatchIndependentRequest(AbstractRequest r, ParameterMap m) throws Exception, LockedException
	{
		// A token is created for this call only when the agent is not running. It is deleted in
		// the finally block so no short-lived agent-licensed token is left behind.
		boolean mustRelease = false;
		if (isRunning())
		{
			// While polling runs, the caller's map is ignored and the live run map with its
			// current token is used.
			m = activeParams;
		} else
		{
			mustRelease = true;
			// The client must run authorization and registration first
			m = new ParameterMap();
			m.copy(getParameters());
			ResourceBean resource;
			dispatchRequest(new AuthorizationRequest(), m);
			ResourceRequest rr = new ResourceRequest();
			dispatchRequest(rr, m);
			resource = rr.getResource();
			if (resource == null)
			{
				RegistrationRequest reg = new RegistrationRequest();
				reg.setResources(rr.getResponse());
				dispatchRequest(reg, m);
				// A GUID assigned by registration is written back to the stored parameters and
				// saved so later runs reuse the same registration.
				if (m.containsKey("rap.agent.guid"))
				{
					getParameters().put("rap.agent.guid", m.get("rap.agent.guid"));
					getParameters().saveParams();
				}
				resource = reg.getResponse();
				if (resource == null)
				{
					throw new IllegalStateException(Tools.getInstance().getString("agent.registrationError"));
				}
			}
		}
		try
		{
			dispatchRequest(r, m);
		} finally
		{
			if (mustRelease)
			{
				// Only tokens whose user has the agent license type are deleted. Other token types
				// are left in place.
				AuthResponseBean ab = (AuthResponseBean) m.get("tokenBean");
				if (ab != null && ab.getUser() != null)
				{
					AuthUserBean u = ab.getUser();
					if ("agent".equalsIgnoreCase(u.getLictype()))
					{
						dispatchRequest(new DeleteTokenRequest(), m);
					}
				}
			}
		}
		return m;
	}
	
	/**
	 * Returns the parameter map that is currently being used by RAP Server calls,
	 * or null if no such map is available.
	 * @return ParameterMap
	 */
	ParameterMap getActiveParameterMap()
	{
		return activeParams;
	}
	
	/**
	 * Dispatches an AbstractRequest and waits for its completion.
	 * @param r AbstractRequest
	 */
	private void dispatchRequest(AbstractRequest r, ParameterMap properties) throws Exception
	{
		// The request runs on its own thread while this thread busy-waits in 1 ms steps. Errors
		// the request recorded are rethrown here on the caller's thread.
		r.setProperties(properties);
		r.setDebug(isDebug());
		Thread t = new Thread(r);
		t.start();
		while (!r.isDone())
		{
			Thread.sleep(1);
		}
		if (r.getError() != null)
		{
			throw r.getError();
		}
	}
	
	/**
	 * Returns the poll time in milliseconds. The parameter value is in seconds.
	 * If the parameter is not set, 10 seconds is used.
	 * @return long
	 */
	private long getPollTimeMillis()
	{
		// The default is in seconds and is multiplied by 1000 below. A parameter value of "10"
		// gives 10000 ms. A non-numeric value is logged and the default is kept.
		long pollTimeSecs = DEFAULT_POLL_TIME_SECONDS;
		try
		{
			// Despite the key name, the value is read as seconds.
			String s = (String) getParameters().get("rap.agent.pollTimeMillis");
			if (s != null)
			{
				pollTimeSecs = Integer.parseInt(s);
			}
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Convert to ms
		return pollTimeSecs * 1000;
	}
	
	/**
	 * Sleeps until the latest poll time.
	 * @throws InterruptedException
	 */
	private void sleep() throws InterruptedException
	{
		long sleepStart = System.currentTimeMillis();
		long secondsToEnd = -1;
		do
		{
			// The poll time is re-read on every 10 ms tick, so a parameter change takes effect
			// during the current sleep.
			long endTime = sleepStart+getPollTimeMillis();
			long now = System.currentTimeMillis();
			if (now >= endTime)
			{
				break;
			}
			long oldSecs = secondsToEnd;
			// The remaining time is rounded down to whole seconds. With a 10 s poll and 2500 ms
			// left, this gives 2, and a new message fires only when that second count changes.
			secondsToEnd = Math.abs((endTime-now)/1000);
			if (oldSecs != secondsToEnd)
			{
				fireMessage(Tools.getInstance().getString("agent.nextPoll", secondsToEnd));
			}
			// Sleeps in 10 ms steps so that a stop request ends the wait within about 10 ms
			// instead of after the full poll time.
			Thread.sleep(10);
		} while(!stop);
	}
	
	/** 
	 * The active WorkItemBean used in the single item mode. 
	 * Filled by the performSingleItem() method, reset in the thread method.
	 */
	private WorkItemBean singleItem;
	
	/**
	 * Sets the single item mode. When running, the agent sends the provided
	 * item to RAP and gets it back for execution right a way instead of
	 * polling the queue. After the item is executed, the results are 
	 * uploaded to RAP.
	 * @param b WorkItemBean must not be null
	 * @param results ExecutedItem must not be null
	 */
	void performSingleItem(WorkItemBean b, ExecutedItem results)
	{
		stopPolling();
		singleItem = b;
		singleItemResults = results;
		startPolling();
	}
	
	/**
	 * Returns the address of the Robot License Server to use this while executing tests. 
	 * The address is retrieved from a RAP system property named "rap.robotLicenseServer".
	 * The returned value may be <CODE>null</CODE>.
	 * @return String
	 */
	String getRobotLicenseServer()
	{
		String ls = (String) getParameters().get("rap.robotLicenseServer");
		if (ls == null)
		{
			Object url = getParameters().get("rap.agent.url");
			Object user = getParameters().get("rap.agent.user");
			Object pass = getParameters().get("rap.agent.password");
			if (url != null && user != null && pass != null)
			{
				try
				{
					// Obtain token and delete it at one go
					ParameterMap m = new ParameterMap();
					m.putAll(getParameters());
					// Any failure is logged only in debug mode, and null is returned.
					getInstance().dispatchRequest(new AuthorizationRequest(), m);
					getInstance().dispatchRequest(new DeleteTokenRequest(), m);
					String s = m.getDefaultRobotLicenseServerAddress();
					if (s != null)
					{
						getParameters().put("rap.robotLicenseServer", s);
						ls = s;
					}
				} catch(Exception ex)
				{
					if (isDebug())
					{
						Tools.log("Failed to get the Robot License Server from RAP for: "+ex.getMessage());
					}
				}
			}
		}
		return ls;
	}
	
	/** The destination object for single-item results. */
	private ExecutedItem singleItemResults;
	
	/**
	 * The thread implementation.
	 */
	public void run()
	{
		// If true, the agent executes the WorkItem provided in the singleItem variable
		boolean SINGLE_ITEM_MODE = singleItem != null;
		stop = false;
		ParameterMap params = new ParameterMap();
		activeParams = params;
		QueueItemStatusChangeRequest qcr = null;
		String err = "";
		try
		{
			params.copy(getParameters());
			fireMessage(Tools.getInstance().getString("agent.authenticate"));
			dispatchRequest(new AuthorizationRequest(), params);
			AuthResponseBean ab = (AuthResponseBean) params.get("tokenBean");
			if (ab != null)
			{
				// The license server reported at authorization is cached for
				// getRobotLicenseServer().
				String s = params.getDefaultRobotLicenseServerAddress();
				if (s != null)
				{
					getParameters().put("rap.robotLicenseServer", s);
				}
				fire(EVENT_CONNECTED, ab);
			}
			fireMessage(Tools.getInstance().getString("agent.verifyingRegistration"));

			ResourceBean resource;
			ResourceRequest rr = new ResourceRequest();
			dispatchRequest(rr, params);
			resource = rr.getResource();
			if (resource == null)
			{
				fireMessage(Tools.getInstance().getString("agent.registering"));
				RegistrationRequest reg = new RegistrationRequest();
				reg.setResources(rr.getResponse());
				dispatchRequest(reg, params);
				if (params.containsKey("rap.agent.guid")) // The GUID was set, save it
				{
					getParameters().put("rap.agent.guid", params.get("rap.agent.guid"));
					getParameters().saveParams();
				}
				resource = reg.getResponse();
				if (resource == null)
				{
					throw new IllegalStateException(Tools.getInstance().getString("agent.registrationError"));
				}
			} else
			{
				// Update the resource if necessary
				ResourceBean update = new ResourceBean();
				update.robotName = (String) params.get("rap.agent.robotName");
				update.robotVersion = (String) params.get("rap.agent.robotVersion");
				update.createMetaData();
				// The resource is updated only when the local metadata differs from what the
				// server holds.
				if (update.metadata != null && !update.metadata.equals(resource.metadata))
				{
					update.id = resource.id;
					ResourceUpdateRequest rur = new ResourceUpdateRequest(update);
					dispatchRequest(rur, params);
				}
			}
			
			fire(EVENT_RESOURCE_RETRIEVED, resource);

			// Get the configuration
			ConfigRequest cfg = new ConfigRequest();
			dispatchRequest(cfg, params);
			fire(EVENT_CONFIG_REFRESHED, cfg.getConfig());

			// Get the event types
			EventRequest r = new EventRequest();
			dispatchRequest(r, params);
			
			// Start polling and processing
			do
			{
				boolean sleep = true;
				
				// The params may be outdated, update them from the parameters map
				params.putAll(getParameters());
				
                // tryLock lets a local execution that holds execLock suspend polling without
                // blocking this thread. The lock is released in the finally block below on every
                // path, including continue and break.
                if (execLock.tryLock())
                {
					fire(EVENT_PROCESSING_STARTED, true);
					fireMessage(Tools.getInstance().getString("agent.polling"));
					processing:
					try
					{
						List<Job> toDo = new ArrayList<Job>();
						try
						{
							setAgentStatus(AgentStatus.Idle);
						} catch (RecoverableIOException re)
						{
							if (isDebug())
							{
								System.err.println("Recoverable I/O error when setting the agent status");
							}
						}

						if (!SINGLE_ITEM_MODE)
						{
							QueueRequest qr = new QueueRequest();
							try
							{
								dispatchRequest(qr, params);
							} catch(RecoverableIOException re)
							{
								if (isDebug())
								{
									System.err.println("Recoverable I/O error when querying the queue items");
								}
								sleep();
								// Skips the rest of this cycle after the wait. The finally block
								// still releases execLock before the loop condition is checked.
								continue;
							}

							queueItems = qr.getPendingBeans();

							// Get the jobs that can be resumed
							synchronized (jobs)
							{
								for (Job job : jobs)
								{
									if (job.canResume())
									{
										toDo.add(job);
									}
								}
							}
							if (queueItems != null && !queueItems.isEmpty())
							{
								// Iterates over a copy because items are removed from queueItems
								// inside the loop.
								List<QueueItemBean> lq = new ArrayList<QueueItemBean>(queueItems);
								for (QueueItemBean b : lq)
								{
									boolean remove = false;
                                    // An Executing item is hidden unless one of this agent's
                                    // resumable jobs owns it. A matching job gets the fresh bean
                                    // and the item is flagged for restart.
                                    if (QueueItemStatus.Executing.name().equals(b.status))
                                    {
                                        remove = true;  // remove, is executing by a different agent
                                        for (Job job : toDo)
                                        {
                                            if (Objects.equals(b.id, job.getQueueItem().id))
                                            {
                                                job.setQueueItem(b); // update each job with new properties
                                                b.executedByThisAgent = true;
                                                b.pendingRestart = true;
                                                remove = false;
                                                break;
                                            }
                                        }
                                    }
									if (remove)
									{
										queueItems.remove(b);
									}
								}
							}
							fire(EVENT_QUEUE_REFRESHED, queueItems);
						} else
						{
							// Single WorkItem execution. Send the WorkItem and execute it.
							QueueItemCreateRequest qr = new QueueItemCreateRequest();
							qr.setWorkItem(singleItem);
							dispatchRequest(qr, params);
							QueueItemBean qb = qr.getQueueItem();
							queueItems = new ArrayList<QueueItemBean>();
							queueItems.add(qb);
						}

						// Dry run mode allows to see the queue items without executing
						if (isDryRun())
						{
							break processing;
						}

						// Resume the pending job
						if (!toDo.isEmpty() && !SINGLE_ITEM_MODE)
						{
							boolean jobsCompleted = true;
							for (Job job : toDo)
							{
								if (isDebug())
								{
									Tools.log("**********\n* Resuming job for queue item #" + job.getQueueItem().id + "\n***********");
								}
								Thread t = job.start();
								// The queue item may contain a stale property
								ExecutedItems.getInstance().setPendingRestart(job.getQueueItem().id, false);
								t.join();
								if (!job.isCompleted())
								{
									jobsCompleted = false;
								}
							}
							if (jobsCompleted)
							{
								sleep = false;
							}
						}

						if (queueItems != null && !queueItems.isEmpty())
						{
							// If there is something to do, get the first PENDING queue item and execute it
							QueueItemBean q = null;
							if (!SINGLE_ITEM_MODE)
							{
								for (QueueItemBean b : queueItems)
								{
									if (QueueItemStatus.Pending.name().equals(b.status))
									{
										// Items already recorded as executed locally are skipped,
										// even if the server still lists them as Pending.
										if (ExecutedItems.getInstance().get(b.id) != null)
										{
											// Reject the queue items that have already been executed
											continue;
										}
										q = b;
										break;
									}
								}
							} else
							{
								// Single item mode executes the created queue item
								q = queueItems.get(0);
							}
							if (q != null)
							{
								fireMessage(Tools.getInstance().getString("agent.queueItemPreparing", 
										Integer.toString(q.id)));
								
								qcr = new QueueItemStatusChangeRequest();
								qcr.setQueueItem(q);

								Job job = null;
								try
								{	// Mark the queue item as being processed
									job = JobFactory.getInstance().createJob(q);
									// A null job means the factory cannot run this item. The item
									// is then left untouched and the loop sleeps normally.
									if (job != null)
									{
										qcr.setStatus(QueueItemStatus.Executing);
										// The server is told the item is Executing before any
										// local record is created. A recoverable failure here
										// retries on a later cycle without leaving a local record.
										dispatchRequest(qcr, params);
										q.executedByThisAgent = true;
										// Link the results to the queue item
										if (singleItemResults != null)
										{
											singleItemResults.setQueueItemId(q.id);
										}

										// Create an item record and notify the listeners
										ExecutedItems.getInstance().createItem(q);
										q.status = QueueItemStatus.Executing.name();
										fire(EVENT_QUEUE_REFRESHED, queueItems);

										job.setProperties(params);
										job.addJobListener(this);
										if (singleItemResults != null)
										{
											// When results are supplied, the job only uploads them
											// instead of running the automation, so no
											// automation-started event is fired.
											job.setUploadResultsOnly(singleItemResults);
										}
										jobs.add(job);
										// Start execution
										if (singleItemResults == null)
										{
											fire(EVENT_AUTOMATION_STARTED, q);
										}
										Thread t = job.start();
										// Execution is synchronous: the poll thread waits for the
										// job to finish before polling again.
										t.join();
										if (job.getError() != null)
										{
											throw job.getError();
										} else
										{
											// After a successful run the next poll starts
											// immediately instead of sleeping.
											sleep = false;
										}
									}
								} catch (RecoverableIOException ex)
								{
									if (isDebug())
									{
										System.err.println("Recoverable I/O error when setting the queue item #" + q.id + " status to '" + QueueItemStatus.Executing.name() + "'");
									}
									sleep();
									fire(EVENT_QUEUE_REFRESHED, queueItems);
									continue;
								} catch (Exception ex)
								{
									if (isDebug())
									{
										Tools.log("Error when executing queue item #" + q.id + ". The item will be set to the " + QueueItemStatus.ExecutionFailed.name() + " state.");
										ex.printStackTrace();
									}
									if (qcr != null)
									{
										// Reports the failure to the server and uploads a crash
										// report. An exception thrown from here escapes to the
										// outer handler and ends the polling thread.
										crashJob(qcr.getQueueItem(), params, ex);
										if (job != null)
										{
											// Crashed jobs should not try to resume
											jobs.remove(job);
										}
									}
								}
							}
						}
					} finally
					{
						execLock.unlock();
						fire(EVENT_PROCESSING_COMPLETED, true);
					}
					// Manual mode stops after one cycle, before dead jobs are pruned and before
					// any sleep.
					if (manualMode) // Manual mode runs a single poll cycle only
					{
						break;
					}
					
					// Remove the dead jobs
					synchronized (jobs)
					{
						ArrayList<Job> l = new ArrayList<Job>(jobs);
						for (Job job : l)
						{
							// Only jobs that completed or were cancelled are dropped. Jobs that
							// can resume stay so the next poll can pick them up.
							if (job.isCompleted() || job.isCancelled())
							{
								jobs.remove(job);
							}
						}
					}
					
					if (SINGLE_ITEM_MODE)
					{
						// Single item mode, terminate after that queue item
						fireMessage("");
						break;
					}
					
					// Otherwise sleep until next poll cycle
					if (sleep)
					{
						sleep();
						if (stop)
						{
							// Stop was requested while sleeping
							break;
						}
					}
				} else
				{
					fireMessage("Suspended for local execution...");
					// Polls for the lock again every 100 ms while a local execution holds it.
					Thread.sleep(100);
				}
			} while(!stop);
		} catch(InterruptedException ex)
		{
			fireMessage(Tools.getInstance().getString("agent.notConnected"));
		} catch(Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null)
			{
				msg = "Internal error: "+ex.getClass().getName();
			}
			err = msg;
			fireMessage(msg);
			if (isDebug())
			{
				ex.printStackTrace();
			}
		} finally
		{
			// These are reset on every exit path, so a later startPolling() runs in normal queue
			// mode unless performSingleItem is called again.
			singleItem = null;
			singleItemResults = null;
			// Set the agent status to offline
			try
			{
				setAgentStatus(AgentStatus.Offline);
			} catch(Exception ex)
			{
			}
			try
			{
				statusUpdate.stop();
			} catch(Exception ex) {}

			// Delete the token
			try
			{
				AuthResponseBean ab = (AuthResponseBean) params.get("tokenBean");
				if (ab != null && ab.getUser() != null)
				{
					AuthUserBean u = ab.getUser();
					if ("agent".equalsIgnoreCase(u.getLictype()))
					{
						// The token is deleted through a standalone request. started is still true
						// here, so the request reuses activeParams, which is the map holding that
						// token.
						dispatchIndependentRequest(new DeleteTokenRequest());
					}
				}
			} catch(Exception ex) {}
			// This runs after the thread work is done. startPolling() sets started to true only
			// after start(), so a very short run can leave the flag true.
			started = false;
			if (err == null)
			{
				err = "";
			}
			fire(EVENT_DISCONNECTED, err);
			activeParams = null;
		}
	}

	/**
	 * Crashes a job, finalizes it in the RAP server, set the agent status
	 * to idle and other cleanups.
	 *
	 * @param q QueueItemBean
	 * @param params ParameterMap
	 * @param ex Exception
	 * @throws Exception
	 */
	private void crashJob(QueueItemBean q, ParameterMap params, Exception ex) throws Exception
	{
		QueueItemStatusChangeRequest qcr = new QueueItemStatusChangeRequest();
		qcr.setQueueItem(q);
		// Builds the output parameters for a failed execution from the exception before the status
		// change is sent.
		qcr.createMandatoryOutputParams(1, RAPResultType.ExecutionFailed, ex);
		setAgentStatus(AgentStatus.Executing);
		fireMessage(Tools.getInstance().getString("agent.queueItemUploading"));
		try
		{
			qcr.setStatus(RAPResultType.Fail);
			dispatchRequest(qcr, params);
		} finally
		{
			// Runs even if the status upload fails, so the local view marks the item Failed and a
			// crash report is still attempted.
			q.status = QueueItemStatus.Failed.name();
			fire(EVENT_QUEUE_REFRESHED, queueItems);

			// Create a crash result file tree and upload it to RAP
			File reportDir = null;
			ExecutedItem e = ExecutedItems.getInstance().get(q.id);
			if (e != null)
			{
				if (e.getReportFile() != null)
				{
					reportDir = e.getReportFile().getParentFile();
				}
				if (reportDir == null && e.getProjectFile() != null)
				{
					reportDir = new File(e.getProjectFile(), "reports");
				}
			}
			if (reportDir == null)
			{
				reportDir = RAP3Constants.APP_WORKITEM_DIR;
			}
			JobReportRequest rs = new JobReportRequest();
			rs.setQueueItem(qcr.getQueueItem());
			rs.setCrashReport(createCrashReport(reportDir, ex));
			// The cut-off is set 1 ms in the future so the crash report created just before it is
			// included.
			rs.setCutOffTime(System.currentTimeMillis()+1);
			try
			{
				dispatchRequest(rs, params);
			} finally
			{
				// The item is recorded as crashed and removed from the visible queue even if the
				// report upload throws.
				ExecutedItems.getInstance().crash(q.id, rs);
				queueItems.remove(q);
				fire(EVENT_QUEUE_REFRESHED, queueItems);
				setAgentStatus(AgentStatus.Idle);
			}
		}
	}
	
	/**
	 * Creates a crash report directory with a summary XML and an accompanying XSL.
	 * @param home File the parent directory
	 * @param ex Exception the root cause
	 * @return File the crash report directory
	 */
	static File createCrashReport(File home, Exception ex) throws IOException, SAXException, TransformerConfigurationException
	{
		long time = System.currentTimeMillis();
		File topDir;
		do
		{
			topDir = new File(home, "crash_"+time+".AAAAAA");
			time++;
		} while(topDir.exists());

		topDir.mkdirs();
		
		// Expected exceptions are thrown from here on
		File stylesheet = new File(topDir, "schedule.xsl");
		BufferedWriter wr = new BufferedWriter(new FileWriter(stylesheet));
		wr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsl:stylesheet\n    version=\"1.0\"\n    xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" >\n    <xsl:output method=\"html\" encoding=\"UTF-8\"/>\n    <xsl:template match=\"/content\">\n       <html>          <head>\n             <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>\n             <title>\n                <xsl:value-of select=\"title/text()\"/>\n             </title>\n          </head>\n          <body style=\"font-family:Arial, Helvetica, sans-serif; font-size:12px; color:#000000\">\n\t         <h1><xsl:value-of select=\"title/text()\"/></h1>\n          <p><xsl:value-of select=\"message/text()\"/></p>\n          </body>       </html>\n    </xsl:template>\n</xsl:stylesheet>");
		wr.flush();
		wr.close();
		SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		TransformerHandler h = stf.newTransformerHandler();
		h.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		h.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter out = new StringWriter();
		StreamResult streamResult = new StreamResult(out);
		h.setResult(streamResult);
		AttributesImpl a = new AttributesImpl();
		h.startDocument();
        // The stylesheet link uses the bare file name, so summary.xml must stay in the same
        // directory as schedule.xsl.
        h.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\""+stylesheet.getName()+"\"");
		h.startElement("", "", "content", a);
			h.startElement("", "", "title", a);
				String s = Tools.getInstance().getString("error");
				h.characters(s.toCharArray(), 0, s.length());
			h.endElement("", "", "title");
			h.startElement("", "", "message", a);
				// Exceptions without a message are reported by their class name
				String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
				h.characters(msg.toCharArray(), 0, msg.length());
			h.endElement("", "", "message");
		h.endElement("", "", "content");
		h.endDocument();
		out.flush();
		StringBuffer xml = out.getBuffer();
		File report = new File(topDir, "summary.xml");
		wr = new BufferedWriter(new FileWriter(report));
		wr.append(xml);
		wr.flush();
		wr.close();
		return topDir;
	}
	
	/**
	 * Transforms an XML source with the given XSLT template, and returns the result as a String.
	 * @param xmlData Source representing the XML data
	 * @param xsltTemplate Source representing the stylesheet
	 * @param parameters A map with parameters to set for the Transformer (can be null)
	 * @return String
	 */
	private static String transform(Source xmlData, Source xsltTemplate, Map<String, Object> parameters)
	{
		String xml = null;
		try
		{
			StringWriter sw = new StringWriter();
			Result result = new StreamResult(sw);
			TransformerFactory tf = TransformerFactory.newInstance();
			// indent-number is an attribute specific to the factory implementation. A factory that
			// rejects it throws, and the error is caught below, giving a null result.
			tf.setAttribute("indent-number", 4);
			Transformer t = tf.newTransformer(xsltTemplate);
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			if (parameters != null)
			{
				for (String key : parameters.keySet())
				{
					t.setParameter(key, parameters.get(key));
				}
			}
			t.transform(xmlData, result);
			xml = sw.toString();
			System.out.println("==== Transformed XML ====\n" +xml +"\n ==== END Of Transformed XML ====");
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return xml;
	}
	
	/**
	 * Returns the RAP configuration, or null if the configuration could not be loaded.
	 * @return RAPConfig
	 * 
	 * @throws Exception 
	 */
	public RAPConfig getConfiguration() throws Exception
	{
		ConfigRequest cfg = new ConfigRequest();
		dispatchIndependentRequest(cfg);
		fire(EVENT_CONFIG_REFRESHED, cfg.getConfig());
		return cfg.getConfig();
	}
	
	/** A request updating the agent status to the backend. */
	private final AgentStatusUpdater statusUpdate = new AgentStatusUpdater();
	
	/**
	 * Sets the agent status through the status updater.
	 * @param status AgentStatus
	 * @throws Exception
	 */
	private void setAgentStatus(AgentStatus status) throws Exception
	{
		statusUpdate.setAgentStatus(status);
	}
	
	/**
	 * Returns a WorkItemsResponseBean containing information of RAP's WorkItems.
	 * @param includeArchived Boolean can be  null
	 * @param latest Boolean can be null
	 * @return WorkItemsResponseBean
	 * @throws Exception 
	 */
	WorkItemsResponseBean getWorkItems(Boolean includeArchived, Boolean latest) throws Exception
	{
		WorkItemsRequest r = new WorkItemsRequest();
		r.setIncludeArchived(includeArchived);
		r.setLatest(latest);
		dispatchIndependentRequest(r);
		return r.response;
	}

	/**
	 * Returns a WorkItemsResponseBean containing information of RAP's WorkItems.
	 * The archived and latest-only fields are not filtered out.
	 * @return WorkItemsResponseBean
	 * @throws Exception 
	 */
	WorkItemsResponseBean getWorkItems() throws Exception
	{
		return getWorkItems(null, null);
	}
	
	/**
	 * Creates and executes a WorkItemImportRequest. If this method is called while
	 * the RAP Reporting thread is active, it uses the current credentials and server
	 * connection settings for the request. If passed null as target, does not change
	 * it. Otherwise appends the items retrieved from the server to the target.
	 * @param projectZips List 
	 * @param items List 
	 * @param target List
	 * @throws Exception 
	 */
	void exportWorkItems(List<File> projectZips, List<LocalWorkItemBean> items, List<WorkItemBean> target) throws Exception
	{
		WorkItemImportRequest r = new WorkItemImportRequest();
		r.setFiles(projectZips);
		r.setLocals(items);
		try
		{
			dispatchIndependentRequest(r);
		} finally
		{
			// The imported items are collected even when the request fails, so partial results
			// still reach the target.
			List<WorkItemBean> t = r.getImportedWorkItems();
			if (t != null && target != null)
			{
				target.addAll(t);
			}
		}
	}
	
    /** True if the client must not loop the poll thread. */
    private boolean manualMode = false;
    
    /**
     * Returns the manual mode switch. If true, the client will stop polling
     * after the latest queue item is executed.
     * @return boolean
     */
    public boolean isManualMode()
    {
        return manualMode;
    }

    /**
     * Sets the manual mode switch. If true, the client will stop polling
     * after the latest queue item is executed.
     * @param manualMode boolean
     */
    public void setManualMode(boolean manualMode)
    {
        this.manualMode = manualMode;
    }
	
	/**
	 * Returns the a current list of AgentQueueItems, or null if no items has been
	 * retrieved yet or the retrieval has failed. 
	 * @return List
	 */
	public List<QueueItemBean> getQueueItems()
	{
		return queueItems;
	}

	/**
	 * Returns the dry run mode. If true, the agent displays a queue but does
	 * not execute it.
	 * @return boolean
	 */
	public boolean isDryRun()
	{
		return dryRun;
	}

	/**
	 * Sets the dry run mode. If true, the agent displays a queue but does
	 * not execute it.
	 * @param dryRun boolean
	 */
	public void setDryRun(boolean dryRun)
	{
		this.dryRun = dryRun;
	}
	
	/**
	 * Set the stop flag for the thread.
	 */
	public void setStop()
	{
		stop = true;
	}

	/**
	 * Returns the stop flag.
	 * @return boolean
	 */
	public boolean isStopped()
	{
		return stop;
	}
	
	/**
	 * Returns the current agent status by examining the current phases of
	 * the running jobs.
	 * @return AgentStatus
	 */
	private AgentStatus calculateAgentStatus()
	{
		AgentStatus status = AgentStatus.Idle;
		synchronized(jobs)
		{
			for (Job job : jobs)
			{
				AgentStatus jobStatus = AgentStatus.Idle;
				switch(job.getPhase())
				{
					case Initializing:
					case Downloading:
					case Preparing:
						jobStatus = AgentStatus.Pending;
						break;
					case Executing:
					case Finishing:
						jobStatus = AgentStatus.Executing;
						break;
				}
				// Takes the higher-ordinal status across all jobs, so the result depends on the
				// declaration order of AgentStatus. A Pending job with an Executing job yields
				// Executing if Executing is declared later. Phases outside the switch count as
				// Idle.
				status = AgentStatus.values()[Math.max(status.ordinal(), jobStatus.ordinal())];
			}
		}
		return status;
	}
	
	/**
	 * Event delivered by an executing automation job.
	 * @param job Job
	 * @param oldPhase Job.Phase
	 * @param newPhase Job.Phase
	 */
	public void jobPhaseChanged(Job job, Job.Phase oldPhase, Job.Phase newPhase)
	{
		try
		{
			setAgentStatus(calculateAgentStatus());
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		job.getQueueItem().phase = newPhase;
		fire(EVENT_QUEUE_REFRESHED, queueItems);
		switch(newPhase)
		{
		case Initializing:
			fireMessage(Tools.getInstance().getString("agent.queueItemPreparing", 
										Integer.toString(job.getQueueItem().id)));
			break;
		case Preparing:
			fireMessage(Tools.getInstance().getString("agent.queueItemEnv"));
			break;
		case Executing:
			fireMessage(Tools.getInstance().getString("agent.queueItemExecuting"));
			break;
		case Finishing:
			fireMessage(Tools.getInstance().getString("agent.queueItemUploading"));
			break;
		}
	}
	

	/**
	 * Sends a message originating from an executing job.
	 * @param job Job sending the message
	 * @param message String the message
	 */
	public void jobMessage(Job job, String message)
	{
		fireMessage(message);
	}
	
	/**
	 * Event delivered upon automation completion.
	 * @param job Job that executed an automation task
	 */
	public void jobStopped(Job job)
	{
		QueueItemBean q = job.getQueueItem();
		if (isDebug())
		{
			Tools.log("***********\n* Job #"+q.id+" stopped at phase "+job.getPhase()+"\n************");
		}
		// Indicate execution is completed, but the queue item must not have been uploaded yet
		if (job.isCompleted())
		{
			q.executedByThisAgent = false;
		}
		fire(EVENT_AUTOMATION_COMPLETED, q);
		fire(EVENT_QUEUE_REFRESHED, queueItems);
		q.pendingRestart = job.canResume();
		ExecutedItems.getInstance().setPendingRestart(q.id, job.canResume());
	}
	
	/**
	 * Cancels a job with a given queue item id.
	 * @param queueId int
	 */
	void cancelJob(int queueId) throws Exception
	{
		Job job = null;
		synchronized(jobs)
		{
			for (Job j : jobs)
			{
				// If several running jobs share the id, the last match is cancelled.
				if (j.isRunning() && j.getQueueItem().id == queueId)
				{
					job = j;
				}
			}
		}
		if (job != null && job instanceof Stoppable)
		{
			setAgentStatus(AgentStatus.Cancelling);
			((Stoppable)job).setStop();
		}
	}
	
	/**
	 * Stops/detaches a job with a given queue item id.
	 * @param queueId int
	 */
	void stopAutomation(int queueId) throws Exception
	{
		Job job = null;
		synchronized(jobs)
		{
			for (Job j : jobs)
			{
				// A job matches when its id equals queueId and it is either running or resumable.
				if (!j.isRunning() && !j.canResume() || j.getQueueItem().id != queueId)
				{
					continue;
				}
				job = j;
			}
		}
		if (job != null && job instanceof Stoppable)
		{
			job.stopAutomation();
		}
	}
	
	/**
	 * Sets the command line parameters.
	 * @param m Map
	 */
	static void setCliParams(Map<String, Object> m)
	{
		cliParams = m;
	}
}
