/*
 * Runs an ActionListener on a background thread, sleeping between calls. start creates a fresh
 * thread that executes run, and stop interrupts it and clears t. Before each call, and in its loop
 * test, run checks that it is still the thread held in t, so a stopped or superseded thread exits.
 */
package com.draroren.robot.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

public class SimpleTimer implements Runnable, Timer {
	/**
	 * Held weakly, so the timer does not keep the listener reachable; once it is collected, run
	 * leaves its loop.
	 */
	protected volatile WeakReference<ActionListener> listener;
	protected volatile Thread t = null;
	protected final int delay;
	protected final boolean daemon;
	protected final boolean fixedIntervals;
	protected final String name;
	/**
	 * Negative means unset, in which case the first sleep uses delay instead.
	 */
	protected volatile long initialDelay = -1;
	private boolean repeats = true;

	public SimpleTimer(ActionListener listener, String name, int delay, boolean daemon, boolean fixedIntervals) {
		this.listener = new WeakReference<ActionListener>(listener);
		this.delay = delay;
		this.daemon = daemon;
		this.fixedIntervals = fixedIntervals;
		this.name = name;
	}

	@Override
	public synchronized void stop() {
		if (t != null) {
			t.interrupt();
			t = null;
		}
	}

	@Override
	public synchronized boolean isRunning() {
		return t != null && !t.isInterrupted() && t.isAlive();
	}

	@Override
	public synchronized void start() {
		t = new Thread(this, name);
		if (daemon) {
			t.setDaemon(true);
		}
		t.start();
	}

	@Override
	public void run() {
		long initial = initialDelay;
		long nextDelay = initial >= 0 ? initial : delay;
		try {
			do {
				Thread.sleep(nextDelay);
				ActionListener l = listener.get();
				// A thread that is no longer t, because of stop or a later start, skips the call.
				if (Thread.currentThread().equals(t) && l != null 
						&& !Thread.currentThread().isInterrupted()) {
					long time = System.currentTimeMillis();

					fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

					// For example, with delay 100 and a listener taking 30 ms, the next sleep is
					// 70; a listener taking 150 ms gives max(1, -50) = 1.
					if (fixedIntervals) {
						// Subtract the time spent in the listener from the next delay
						nextDelay = Math.max(1, delay - (System.currentTimeMillis() - time));
					}
					else {
						nextDelay = delay;
					}
				}
			}
			while (repeats && listener != null && listener.get() != null && Thread.currentThread().equals(t) && !Thread.currentThread().isInterrupted());
		}
		catch (InterruptedException e) {
		}
	}
	
	public boolean fireAction(ActionEvent e) {
		ActionListener l = listener.get();
		if (l != null) {
			l.actionPerformed(e);
			return true;
		}
		return false;
	}

	@Override
	public int getInitialDelay() {
		return (int) initialDelay;
	}

	@Override
	public synchronized void setInitialDelay(int initialDelay) {
		this.initialDelay = initialDelay;
	}

	@Override
	public void setRepeats(boolean repeats) {
		this.repeats = repeats;
	}

	public void setActionListener(ActionListener listener) {
		if (listener == null) {
			this.listener = null;
		}
		else {
			this.listener = new WeakReference<ActionListener>(listener);
		}
	}

}
