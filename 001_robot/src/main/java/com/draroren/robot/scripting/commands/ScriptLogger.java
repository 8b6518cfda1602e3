/*
 * Keeps the HTML log of one script execution and tracks where the script is running. Each message
 * must pass a minimum level read from user configuration. It is then turned into an HTML line,
 * appended through a java.util.logging handler to a temporary file, cached as the last log and
 * announced to property change listeners. A stack of script locations follows calls between script
 * files, and the first position recorded writes the start banner. close() writes the exit summary,
 * then copies the whole temporary log, wrapped in html and body tags, to the output directory and
 * to every report attachment directory. The saved exit point makes any later close() call do
 * nothing.
 */
package com.draroren.robot.scripting.commands;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.impl.ReportCommand;
import com.draroren.robot.scripting.interpret.ScriptLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class holds the script log, current position, and the exit point. Each context should have an instance of
 * this class to isolate the logs of separate scripts. The logs can have the following levels:<br>
 * <ul>
 * 	<li>SEVERE - for severe errors
 * 	<li>WARNING - for warnings
 * 	<li>INFO - for high level information, such as start and end.
 * 	<li>CONFIG - for commands
 * 	<li>FINE - for fine information
 * 	<li>FINER - for finer information
 * 	<li>FINEST - for finest information
 * </ul>
 */
public class ScriptLogger implements OutputObject {

	/**
	 * How the execution ended; close() picks its summary message from this value, which starts as
	 * END_REACHED.
	 */
	public enum ExitType {END_REACHED, EXIT, STOPPED, CRASHED};
	
	/**
	 * Creation time of the logger, reported by getDate() and toMap().
	 */
	private Date date; 

	/**
	 * Call stack of locations: the bottom is the entry script and the top is the running frame. It
	 * stays null until a position is first read or written, and is then created holding one blank
	 * frame.
	 */
	private Stack<ScriptLocation> position;
	/**
	 * Copy of the first recorded location, taken by firstLog().
	 */
	private ScriptLocation entryPoint;
	/**
	 * Copy of the top frame taken by close(); a non-null value is what marks the logger as closed.
	 */
	private ScriptLocation exitPoint;
	private ExitType exitType;
	private String exitDescription;
	/**
	 * Held weakly; close() skips the summary and the file output when the context is no longer
	 * reachable.
	 */
	private WeakReference<ScriptingContext> context;

	/**
	 * Named from the context's class and hash code, so separate contexts get separate loggers.
	 */
	private Logger logger;
	private BufferedOutputStream htmlStream;
	/**
	 * Collects the HTML lines written so far; close() reads it back and then deletes it.
	 */
	private File temporaryFile;
	/**
	 * HTML form of the latest message that passed canLog(), also sent as the new value of the
	 * logAdded event.
	 */
	private String lastLog;
	/**
	 * Builds lastLog; the handler is given its own formatter instance, so the two never share
	 * reusable state.
	 */
	private final HtmlLogFormatter formatter = new HtmlLogFormatter();
	private StreamHandler htmlHandler;
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	
	/**
	 * Fired after each accepted line, with that HTML line as the new value.
	 */
	public static String PROPERTY_CHANGE_NEW_LOG = "logAdded";
	/**
	 * Fired once at the start of close(), with this logger as the old value and before anything
	 * else is written.
	 */
	public static String PROPERTY_CHANGE_LOG_CLOSING = "logClosing";
	public static String PROPERTY_CHANGE_LOG_CLOSED = "logClosed";
    public static String LOG_FILE_NAME="log.html";

	/**
	 * Turns one message into one HTML line, reusing its date, argument array and MessageFormat
	 * between calls.
	 */
	private class HtmlLogFormatter extends Formatter {
		private Date date = new Date();
		private final String format = "{0,date} {0,time}";
		private MessageFormat formatter;
		private Object[] args = new Object[1];
		private String lev;

		@Override
		public String format(LogRecord record) {
			return format(record.getMillis(), record.getLevel(), record.getMessage());
		}
		
		/**
		 * Format the given message to an HTML log line.
		 *
		 * @param time  time of the message in milliseconds
		 * @param level level of the message
		 * @param msg   Message to write to the stream
		 * @return the formatted record
		 */
		public String format(long time, Level level, String msg) {
			// Example: a WARNING with msg "a\nb" becomes "<i>date time</i> <b><font
			// color=\"#FFA500\">WARNING</font></b>: a<br/>b<br/>" followed by a newline.
			StringBuilder sb = new StringBuilder();

			// Minimize memory allocations here.
			date.setTime(time);
			args[0] = date;

			// The MessageFormat is created on first use and then kept.
			if (formatter == null) {
				formatter = new MessageFormat(format);
			}
			sb.append("<i>").append(formatter.format(args)).append("</i> ");

			lev = level.getName();
			
			sb.append("<b>");
			if (Level.SEVERE.equals(level)) 
				sb.append("<font color=\"red\">").append(lev).append("</font>");
			else if (Level.WARNING.equals(level)) 
				sb.append("<font color=\"#FFA500\">").append(lev).append("</font>");
			else
				sb.append(lev);
			sb.append("</b>");
			sb.append(": ");
			// A message that starts with <html> loses its html and body tags, so it can sit inside
			// the single page that close() builds.
			if (msg.startsWith("<html>")) 
				msg = msg.replace("<html>", "").replace("</html>", "").replace("<body>", "").replace("</body>", "");;
			if (msg.contains("\n"))
				msg = msg.replace("\n", "<br/>");
			sb.append(msg).append("<br/>\n");
			return sb.toString();
		}
	}

	/**
	 * Sends every log record to a fresh temporary file; all level filtering happens earlier, in
	 * canLog().
	 */
	public ScriptLogger(ScriptingContext ctx) {
		date = new Date();
		exitType = ExitType.END_REACHED;
		logger = Logger.getLogger(ctx.getClass().getName() + "@" + ctx.hashCode());
		// Keeps records out of the parent loggers' handlers, so they go only to the HTML file.
		logger.setUseParentHandlers(false);
		try {			
			temporaryFile = File.createTempFile("tprexeclog", ".htm");
			// Covers the case where close() never runs and the file is not deleted there.
			temporaryFile.deleteOnExit();
			htmlStream = new BufferedOutputStream(new FileOutputStream(temporaryFile));
		} catch (IOException e) {
			e.printStackTrace();
		}		
		htmlHandler = new StreamHandler(htmlStream, new HtmlLogFormatter());
		htmlHandler.setLevel(Level.ALL);
		logger.addHandler(htmlHandler);
		// Level ALL lets every message accepted by canLog() reach the handler.
		logger.setLevel(Level.ALL);

		context = new WeakReference<ScriptingContext>(ctx);

	}
	
	/**
	 * Returns a list of ordered log levels supported by the logger.
	 */
	public static List<Level> getSupportedLogLevels() {
		// Ordered from lowest to highest, matching the order of Level.intValue().
		return Arrays.asList(new Level[] {
			Level.FINEST,
			Level.FINER,
			Level.FINE,
			Level.CONFIG,
			Level.INFO,			
			Level.WARNING,
			Level.SEVERE
		});
	}

	public String getLastLog() {
		return lastLog;
	}
	
	public void addHtmlLogListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	public void removeHtmlLogListener(PropertyChangeListener l) {
		support.removePropertyChangeListener(l);
	}
	
	/* (non-Javadoc)
	 * @see com.draroren.robot.scripting.commands.OutputObject#getType()
	 */
	@Override
	public int getType() {
		return 61;
	}

	/* (non-Javadoc)
	 * @see com.draroren.robot.scripting.commands.OutputObject#getCode()
	 */
	@Override
	public String getCode() {
		return "status";
	}

	/* (non-Javadoc)
	 * @see com.draroren.robot.scripting.commands.OutputObject#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Script status.";
	}

	/* (non-Javadoc)
	 * @see com.draroren.robot.scripting.commands.OutputObject#getDate()
	 */
	@Override
	public Date getDate() {
		return date;
	}

	/* (non-Javadoc)
	 * @see com.draroren.robot.scripting.commands.OutputObject#toMap()
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("date", date);
		map.put("type", getType());
		// Reading the position creates the stack if it is absent. exitFile and exitLine are left
		// out when the file is null or the zero-based index is negative.
		ScriptLocation position = getCurrentPosition();
		if (position != null) {
			if (position.scriptFile != null)
				map.put("exitFile", position.scriptFile.getAbsolutePath());
			if (position.lineIndex >= 0)
				map.put("exitLine", position.lineIndex);
		}
		return map;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + hashCode() + ":" + toMap().toString();
	}
	
	/**
	 * Never returns null: a missing stack is created on demand with one blank frame, and that
	 * frame is returned.
	 */
	public synchronized ScriptLocation getCurrentPosition() {
		if (position == null) {
			position = new Stack<ScriptLocation>();
			position.push(new ScriptLocation());
		}
		return position.peek();
		
	}

	/**
	 * Records the line about to run. Compilation contexts are ignored, and the first recorded
	 * position triggers the start banner.
	 */
	public synchronized void setCurrentPosition(ScriptingContext ctx, Object scriptFile, int lineIndex, String line) {
		if (ctx.isCompilationContext())
			return;
		
		// Measured before getCurrentPosition() creates the stack, so only the very first call sees
		// true.
		boolean first = position == null;
		ScriptLocation sl = getCurrentPosition();
		
		// A different script file means a call boundary. If the new file equals the file of
		// the frame just below the top (a return to the caller), the top is popped; otherwise a
		// new blank frame is pushed for the new file.
		if (sl.scriptFile != null && !sl.scriptFile.equals(scriptFile)) {
			// It's a call from a library command
			if (position.size() > 1 && scriptFile != null && scriptFile.equals(position.get(position.size() - 2).scriptFile)) {
				// Example: with stack [a.tpr, lib.tpr], a line from a.tpr pops back to a.tpr's
				// frame, while a line from c.tpr pushes a third frame.
				popCurrentPosition(ctx);
			} else {
				pushCurrentPosition(ctx);
			}
			sl = getCurrentPosition();
		}
		
		// A File goes to scriptFile. Any other object, including null, goes to source and leaves
		// the frame's scriptFile unchanged.
		if (scriptFile instanceof File)
			sl.scriptFile = (File) scriptFile;
		else
			sl.source = scriptFile;
		sl.lineIndex = lineIndex;
		sl.command = line;

		if (first)
			firstLog(sl, ctx);
	}
	
	/**
	 * Saves a copy of the entry location, then logs the start banner and the connection state at
	 * INFO. Under the default INFO minimum, both lines pass canLog().
	 */
	private void firstLog(ScriptLocation sl, ScriptingContext ctx) {
		entryPoint = sl.createCopy();
		StringBuilder sb = new StringBuilder(ApplicationSupport.APPLICATION_NAME);
		sb.append(" v" ).append(ApplicationSupport.APPLICATION_VERSION).append(": Starting execution of ");

		if (sl.scriptFile == null) {
			if (sl.source != null)
				sb.append(sl.source);
			else
				sb.append("[Unnamed Script]");
		} else {
			String fs = Utils.getFullPath(sl.scriptFile);
			if (hasRef(sl))
				sb.append("<a href=\"file://").append(fs).append("\">").append(sl.scriptFile.getName()).append("</a> (").append(fs).append(")");			
			else
				sb.append(sl.scriptFile.getName()).append(" (").append(fs).append(")");			
		}
		logRaw(Level.INFO, sb.toString());
		
		// Log the connected environment
		if (ctx != null) {
			RemoteDesktopClient client = ctx.getClient();
			if (client != null && client.isConnected())
				logRaw(Level.INFO, "Connected to test environment " + client.getConnectString());
			else
				logRaw(Level.INFO, "No test environment is connected.");			
		}
	}
	
	public synchronized void pushCurrentPosition(ScriptingContext ctx) {
		if (ctx.isCompilationContext())
			return;

		// When no stack exists, creating it supplies the first frame, so no second frame is
		// pushed.
		boolean first = position == null;
		if (first) 
			getCurrentPosition();
		else 
			position.push(new ScriptLocation());	
	}
	
	public synchronized void popCurrentPosition(ScriptingContext ctx) {
		if (ctx.isCompilationContext())
			return;
		
		// The bottom frame is never popped, so getCurrentPosition() always has a frame to return.
		if (position.size() > 1)
			position.pop();
	}
	
	/**
	 * Sets an exit type of the execution - whether it was due to a crash, a stop, the end of script or after the
	 * script reached the Exit command.
	 */
	public synchronized void setExitType(ExitType type, String details) {
		exitType = type;
		exitDescription = details;
		// Flushes so every line logged so far is in the temporary file.
		htmlHandler.flush();
	}
	
	/**
	 * Returns an exit type. This is the last one as set through {@link #setExitType(ExitType, String)}. By default it is set to <code>ExitType.END_REACHED</code>.
	 * @return value of the exit type.
	 */
	public ExitType getExitType() {
		return exitType;
	}
	
	public synchronized boolean canLog(Level level) {
		// Read on every call, so a configuration change applies to the next message.
		String s = UserConfiguration.getInstance().getString("LogCommand.minimumLevel");
		Level minimum = Level.INFO;
		if (s != null && !s.isEmpty()) {
			try {
				// A missing, empty or unparsable value leaves INFO as the minimum. Example: with
				// minimum FINE (500), CONFIG (700) passes but FINER (400) does not.
				minimum = Level.parse(s);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return level.intValue() >= minimum.intValue();
	}
	
	/**
	 * Logs a message directly without remapping into HTML.
	 */
	public synchronized void logRaw(Level level, String message) {
		if (canLog(level)) {
			// Formatted here separately from the handler's own formatting of the same record.
			lastLog = formatter.format(System.currentTimeMillis(), level, message);
			logger.log(level, message);
			// Flushed after each message so the temporary file holds every accepted line at once.
			htmlHandler.flush();		
			// With a null old value the event fires for every accepted line, even one identical to
			// the previous line.
			support.firePropertyChange(PROPERTY_CHANGE_NEW_LOG, null, lastLog);
		}
	}
	
	public synchronized void log(Level level, String message) {
		logRaw(level,
			message + (level.intValue() >= Level.WARNING.intValue() ? 
				"<br/>" + getStackTrace(false, true) :			
				" (" + getLineReference(null) + ")"));
	}
	
	public synchronized void logSevere(String message, boolean closeLog) {
		// Records the message as the crash description. With closeLog, the message shows up in the
		// close() summary instead of as a separate line.
		setExitType(ExitType.CRASHED, message);
		if (closeLog)
			close();
		else
			log(Level.SEVERE, message);
	}
	
	public void logWarning(String message) {
		log(Level.WARNING, message);
	}

	public void logSevere(String message) {
		logSevere(message, false);
	}

	public void logFine(String message) {
		log(Level.FINE, message);
	}

	public void logFiner(String message) {
		log(Level.FINER, message);
	}
	
	public void logFinest(String message) {
		log(Level.FINEST, message);
	}

	public void logConfig(String message) {
		// Goes through logRaw(), so CONFIG messages carry no location suffix.
		logRaw(Level.CONFIG, message);
	}

	public void logInfo(String message) {
		log(Level.INFO, message);
	}

	public StringBuilder getStackTrace() {
		return getStackTrace(true, false);
	}
	
	/**
	 * Lists frames from the bottom of the stack to the top, showing one-based line numbers.
	 * useHead puts the top frame's file name first, and useHTML switches to HTML spacing and
	 * separators.
	 */
	public synchronized StringBuilder getStackTrace(boolean useHead, boolean useHTML) {
		
		StringBuilder sb = new StringBuilder();
		
		if (useHead) {
			ScriptLocation loc = getCurrentPosition();
			if (loc.scriptFile == null)
				sb.append("<Unnamed Script>:\n");
			else
				sb.append(getCurrentPosition().scriptFile.getName()).append(':');
		}
		// With useHead, the head lookup has already created the stack, so the unknown-location
		// text appears only without a head.
		if (position == null) {
			if (useHTML)
				sb.append("&nbsp;&nbsp;&nbsp;at [Unknown location]<br>");
			else
				sb.append("  at [Unknown location]\n");
			
		} else {
			for (int i=0; i < position.size(); i++) {
				ScriptLocation sl = position.get(i);
				if (useHTML)
					sb.append("&nbsp;&nbsp;&nbsp;at ");
				else
					sb.append("  at ");
				boolean hasRef = hasRef(sl);

				if (sl.scriptFile == null) {					
					if (sl.source != null)
						sb.append(sl.source.toString());
					else
						sb.append("[Unnamed script]");
				} else if (hasRef) {
					sb.append(sl.scriptFile.getName());
				} else {
					String fs = Utils.getFullPath(sl.scriptFile);
					sb.append("<a href=\"file://").append(fs).append("#line").append(sl.lineIndex + 1);
					sb.append("\">").append(sl.scriptFile.getName());
				}

				sb.append(" line ").append(sl.lineIndex + 1);
				
				if (useHTML) {
					if (!hasRef)
						sb.append("</a>");
					sb.append(": <code>").append(sl.command).append("</code>");
					// No <br/> follows the last frame, so callers decide what comes after it.
					if (i < position.size() - 1)
						sb.append("<br/>");
				} else 
					sb.append(": ").append(sl.command).append('\n');
	
			}
		}
		return sb;
	}
	
	private synchronized StringBuilder getLineReference(ScriptLocation location) {
		StringBuilder sb = new StringBuilder();
		ScriptLocation sl = location == null ? getCurrentPosition() : location;
		
		boolean hasRef = hasRef(sl);
		if (sl.scriptFile == null) {
			if (sl.source != null)
				sb.append(sl.source.toString());
			else
				sb.append("[Unnamed script]");
		} else {
			if (hasRef) {
				String fs = Utils.getFullPath(sl.scriptFile);
				sb.append("<a href=\"file://").append(fs).append("#line").append(sl.lineIndex + 1);
				sb.append("\">");
			}
			sb.append(sl.scriptFile.getName());
		}
		
		sb.append(" line ").append(sl.lineIndex + 1);

		if (hasRef)
			sb.append("</a>");

		return sb;
		
	}
	
	/**
	 * Returns true if the specified script location has a file reference.
	 */
	private boolean hasRef(ScriptLocation sl) {
		// Only a file whose name ends in .class counts as having no reference; a null file counts
		// as having one.
		return sl.scriptFile == null || !sl.scriptFile.getName().endsWith(".class");
	}
	
	public void printStackTrace() {
		// Prints to standard output; the text is the plain, headed form of getStackTrace().
		if (position != null)
			System.out.println(getStackTrace().toString());
		else
			System.out.println("No stack trace data available.");
	}
	
	/**
	 * Returns the current position if this logger is open or the last position at log closure if the
	 * log/execution is finished.
	 */
	public synchronized ScriptLocation getExitPoint() {
		return exitPoint == null ? getCurrentPosition() : exitPoint;
	}

	public synchronized ScriptLocation getStartPoint() {
		return entryPoint;
	}
	
	public synchronized boolean isClosed() {
		// True exactly once close() has stored the exit point.
		return exitPoint != null;
	}
	
	public synchronized void close() {
		// exitPoint is set before the summary is logged, so isClosed() already returns true while
		// closing runs.
		if (exitPoint == null) {
			support.firePropertyChange(PROPERTY_CHANGE_LOG_CLOSING, this, null);
			exitPoint = getCurrentPosition().createCopy();

			ScriptingContext ctx = context == null ? null: context.get();
			if (ctx != null) {
				// Log exit type
				String duration = "";
				// The duration is measured from the context's start date; without one, the summary
				// omits it.
				Date startDate = (Date) ctx.get("CONTEXT_EXECUTION_START_DATE");
				if (startDate != null) {
					duration = " after " + Utils.getTimePeriodForDisplay(System.currentTimeMillis() - startDate.getTime(), false);
				}
				// Every summary except END_REACHED appends the HTML call stack; CRASHED is the
				// only one logged as SEVERE.
				switch (exitType) {
					case END_REACHED: logRaw(Level.INFO, "<b>Script finished" + duration + " with the exit code of " + ctx.getExitCode() + " (end of script reached)</b>"); break;
					case CRASHED: logRaw(Level.SEVERE, "<b>Script failed" + duration + " for a runtime error" + (exitDescription == null ? "</b>" : ":</b> " + exitDescription) + "<br/>" + getStackTrace(false, true)); break;
					case STOPPED: logRaw(Level.INFO, "<b>Script stopped" + duration + (exitDescription == null ? "</b>" : ":</b> " + exitDescription) + "<br/>" + getStackTrace(false, true)); break;
					case EXIT: logRaw(Level.INFO, "<b>Script terminated" + duration + " through Exit (code=" + ctx.getExitCode() + ")" + (exitDescription == null ? "</b>" : ":</b> " + exitDescription) + "<br/>" + getStackTrace(false, true)); break;
				}

				// Write to files as attachments
				String outputDisabled = System.getProperty(ScriptManager.OUTPUT_DISABLED_FLAG);
				// Files are written only when the flag property is absent or exactly "false".
				if (outputDisabled == null || outputDisabled.equals("false")) {
					List<String> locations = new ArrayList<String>();
					// The context's output directory always comes first in the list of targets.
					locations.add(ctx.getOutputDir().getAbsolutePath());

					// Add all report attachments locations
					@SuppressWarnings("unchecked")
					LinkedHashMap<Element, Object[]> reportElements = (LinkedHashMap<Element, Object[]>) ctx.get("CONTEXT_REPORT_ELEMENT_LIST");
					// Index 1 of each element's value array is parsed into files. Each non-ZIP
					// file's parent directory is added once, and a failing element is printed and
					// skipped.
					if (reportElements != null) {
						Collection<Element> elements = Collections.unmodifiableCollection(reportElements.keySet());

						for (Element e: elements) {
							try {
								File[] files = ReportCommand.parseReportFiles(reportElements.get(e)[1], ctx);
								for (File file: files) {
									// Exclude ZIP report files
									if (!file.getName().toLowerCase().endsWith(".zip")) {
										String s = file.getParentFile().getAbsolutePath();
										if (!locations.contains(s)) 
											locations.add(s);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					try {
						// Closing the buffered stream writes out any remaining bytes before the
						// file is read back.
						htmlStream.close();

						// Wrap the logged content with the html and body tags
						Charset cs = Charset.forName("UTF-8");
						String html = "<html>\n<body>\n" +
							FileUtils.read(temporaryFile, cs) + 
							"\n</body>\n</html>";
						// The temporary file is deleted once its text is in memory, before any
						// copies are written.
						temporaryFile.delete();

						// Write the log to the directories
						for (String location: locations) {
							File logFile = new File(location, LOG_FILE_NAME);
							File outDir = logFile.getParentFile();
							try {
								if (outDir.exists() || outDir.mkdirs()) {
									File f = new File(outDir, LOG_FILE_NAME);
									Writer writer = new OutputStreamWriter(new FileOutputStream(f), cs);
									// Links are remapped per directory, because relative targets
									// depend on where each copy lives.
									String log = remapScriptLinks(html, outDir);

									// Add charset information
									String head = "<html>";
									// The UTF-8 meta tag is inserted only when the remapped text
									// starts with <html>.
									if (log.startsWith(head))
										log = head + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>" +
											log.substring(head.length());
								
									writer.append(log);
									writer.flush();
									writer.close();
								} else {
									throw new IOException("Failed to create the " + outDir.getAbsolutePath() + " directory!");
								}
							} catch (IOException ex) {
								// A failure for one directory is logged, and the remaining
								// directories are still written.
								logSevere("Failed to write the execution log to " + Utils.getFullPath(logFile) + ": " + ex.getMessage());							
							}
						}
					} catch (IOException ex) {
						logSevere("Failed to write the execution log to " + Utils.getFullPath(temporaryFile) + ": " + ex.getMessage());
					}				
				}
			}
			// Fired even when the context was no longer reachable and nothing was written.
			support.firePropertyChange(PROPERTY_CHANGE_LOG_CLOSED, this, null);
		}
	}
	
	/**
	 * Changes links to the scripts in attachment folders to relative links.
	 */
	private String remapScriptLinks(String html, File outputDir) {
		// Parses the log with Swing's HTML kit, rewrites file: links as names relative to
		// outputDir, and serializes the document back. On any exception it returns the input
		// unchanged.
		try {
			JEditorPane pane = new JEditorPane();
			pane.setText(html);
			HTMLDocument doc = new HTMLDocument();
			HTMLEditorKit kit = new HTMLEditorKit();
			kit.read(new StringReader(html), doc, 0);
			// Uses the full path, so that comparing parent directories works on normalized paths.
			outputDir = new File(Utils.getFullPath(outputDir));			

			HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A);
			SimpleAttributeSet s;
			String link;

			File outParent = outputDir.getParentFile();
			while (it.isValid()) {
				// The attribute set is changed in place, and kit.write() later serializes those
				// changes.
				s = (SimpleAttributeSet) it.getAttributes();
				link = (String) s.getAttribute(HTML.Attribute.HREF);
				if (link != null) {
					if (link.startsWith("file:/")) {
						try {
							StringBuilder fragment = new StringBuilder();
							File f = Utils.getFileFromURL(link, fragment);

							if (TestScriptInterpretFactory.isTestScript(f)) {
								// A test script links to its HTML copy in the output directory,
								// named as the script name plus .html (test.tpr gives
								// test.tpr.html). Any fragment is kept after #.
								File htmlFile = new File(outputDir, f.getName() + ".html");
								if (htmlFile.exists() && htmlFile.isFile()) {
									// Exists, change the URL
									s.removeAttribute(HTML.Attribute.HREF);
									link = htmlFile.getName();
									if (fragment.length() > 0)
										link += "#" + fragment;
									s.addAttribute(HTML.Attribute.HREF, link);
								}
							} else if (outParent != null && f.isFile() && outParent.equals(f.getParentFile())) {
								// Exists somewhere in the parent dir, but they should be accessible through the output dir (copied there)
								s.removeAttribute(HTML.Attribute.HREF);
								link = f.getName();
								if (fragment.length() > 0)
									link += "#" + fragment;
								s.addAttribute(HTML.Attribute.HREF, link);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (link.startsWith("http://menuaction")) {
					}
				}
				it.next();
			}

			// Serializes the whole document, including the rewritten links.
			StringWriter sw = new StringWriter(doc.getLength() + 1);
			kit.write(sw, doc, 0, doc.getLength());
			sw.flush();
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return html;
		}
	}

	private StringBuilder stripHTML(String msg, StringBuilder sb) {
		boolean copy = true;
		Character ch;
		StringBuilder tag = new StringBuilder();
		for (char c: msg.toCharArray()) {
			ch = Character.valueOf(c);
			if (ch.charValue() == '<') {
				copy = false;
				tag = new StringBuilder();
			} else if (ch.charValue() == '>') {
				copy = true;				
				String stag = tag.toString().trim();
				if (stag.equals("br") || stag.equals("br/")) 				
					sb.append("\n");				
				continue;
			}
			if (copy)
				sb.append(ch);			
			else
				tag.append(ch);			
		}
		return sb;
	}

	/**
	 * Returns the frames with the running one first: addAll copies them bottom to top, and the
	 * reverse flips that order. The ScriptLocation objects themselves are not copied.
	 */
	public Stack<ScriptLocation> getStackCopy() {
		Stack<ScriptLocation> s = new Stack<ScriptLocation>();
		s.addAll(position);
		Collections.reverse(s);
		return s;
	}
}
