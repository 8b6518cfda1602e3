/*
 * Runs an external command and collects its standard output and error text while it runs. The
 * constructor starts the process right away, so run() only supervises it. run() starts two drain
 * threads that copy the process output into the caller's buffers line by line, and polls every
 * millisecond until the process exits. It then notifies the listener and destroys the process.
 * Interrupting this thread ends the wait early, and the same cleanup follows.
 */
package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.util.ChangeListenerSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A thread executing a system process and collecting its output.
 */
class OSProcessThread extends Thread {

	Process process;
	StringBuffer stdOut;
	StringBuffer errOut;
	/**
	 * Stays -1 until run() reads a real exit code, so it is still -1 if the wait was interrupted.
	 */
	int exitValue = -1;
	ChangeListenerSupport support = new ChangeListenerSupport();

	OSProcessThread(String[] cmd, File pwd, StringBuffer stdOut, StringBuffer errOut, ChangeListener l) throws IOException {
		this.stdOut = stdOut;
		this.errOut = errOut;
		if (l != null)
			support.addListener(l);
		// exec may throw IOException here, so a failed start surfaces to the caller before any
		// thread exists.
		process = Runtime.getRuntime().exec(cmd, null, pwd);
	}

	public void run() {
		InputStreamDrain errDrain = null;
		InputStreamDrain stdDrain = null;
		try {
			errDrain = new InputStreamDrain(process.getErrorStream(), errOut);
			stdDrain = new InputStreamDrain(process.getInputStream(), stdOut);

			errDrain.start();
			stdDrain.start();

			boolean finished = false;
			do {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt leaves finished false, which skips the drain joins and goes
					// straight to notification and process.destroy().
					break;
				}
				try {
					// Wait until the process finishes
					exitValue = process.exitValue();
					// exitValue() throws IllegalThreadStateException while the process is still
					// running, so reaching this line means it has ended.
					finished = true;
				} catch (IllegalThreadStateException e) {
				}
			} while (!finished);
			if (finished) {
				try {
					// Let the readers consume the remaining output before reporting the end.
					errDrain.join();
					stdDrain.join();
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Inform about the end of the process.
		support.fireStateChanged(new ChangeEvent(this));

		// Cleanup
		process.destroy();
		// The null checks mean the streams are closed only if the drain threads were created.
		if (errDrain != null)
			try {
				process.getErrorStream().close();
			} catch (IOException e) {
			}
		if (stdDrain != null)
			try {
				process.getInputStream().close();
			} catch (IOException e) {
			}
	}

	private class InputStreamDrain extends Thread {
		private InputStream is;
		private StringBuffer output;

		public InputStreamDrain(InputStream is, StringBuffer output) {
			this.is = is;
			// With a null buffer the output goes to a private buffer, so it can be read only
			// through getOutput() or popOutput().
			this.output = output == null ? new StringBuffer() : output;
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String c;
				while ((c = br.readLine()) != null) {
					// This locks the same monitor as popOutput(), so a pop never clears a line
					// appended between its read and its clear.
					synchronized (this) {
						output.append(c).append("\n");
					}
				}
			} catch (IOException e) {
			}
		}

		public StringBuffer getOutput() {
			return output;
		}

		public synchronized String popOutput() {
			String s = output.toString();
			output.replace(0, output.length(), "");
			return s;
		}
	}
}
