package com.draroren.robot.rap.schedule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class stores data for a schedule test suite. A test suite holds the
 * start properties, report settings and parameters of the schedule
 * and encloses the schedule tasks.
 * 
 */
class TestSuite extends AbstractScheduleElement implements PropertyChangeListener {

	/*-------------------------------------------------------------------------------*
	 | XML tag identifiers.														     |				  
	 *-------------------------------------------------------------------------------*/	
	static final String TAG_TESTSUITE = "testsuite";
	static final String TAG_START = "start";
	static final String TAG_REPORT = "report";
	static final String TAG_LOCATION = "location";
	final static String TAG_INPUT_PARAMS = "input";
	final static String TAG_OUTPUT_PARAMS = "output";
	final static String TAG_PARAMETER = "param";
	final static String TAG_XSL = "xsl";

	/*-------------------------------------------------------------------------------*
	 | XML attribute identifiers.						     					  		 |				  
	 *-------------------------------------------------------------------------------*/	
	static final String ATTR_NAME = "name";
	static final String ATTR_ENABLED = "enabled";
	static final String ATTR_COPY = "copy";
	static final String ATTR_APPEND = "append";
	static final String ATTR_REPEAT = "repeat";

	/**
	 * The list is synchronized for single calls, but iteration and compound steps must hold its
	 * lock, as importFromXML, exportToXML, getTasks and removeTask do.
	 */
	private final List<Task> tasks = Collections.synchronizedList(new ArrayList<Task>());
	private String name;
	private StartType startType = null;
	private String startData;
	private boolean reportEnabled = true;
	private ReportLocType reportLocationType = ReportLocType.DEFAULT;
	private String reportFile;
	private boolean xslEnabled = false;
	private String xslFile;
	private boolean copyXsl = true;
	private boolean appendReport = true;
	
	/* This is the date format used to persist task start times as string instances. */
	static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by every test suite;
	 * concurrent parses through getStartDataAsDate need outside locking.
	 */
	static final DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	
	private File lastReport;
	/**
	 * Held weakly so that a suite does not keep its schedule alive; the constructors reject a null
	 * schedule, but the referent may still be collected later.
	 */
	private WeakReference<Schedule> schedule;
	private int executionCount = 1;

	private final List<ScheduleParameter> inParams = new ArrayList<>();
	private final List<ScheduleParameter> outParams = new ArrayList<>();
	
	public static enum StartType {
	    	IMMEDIATE,
	    	DELAYED,
	    	CRON,
	    	DATE
		}
	public static enum ReportLocType {
		DEFAULT,
		CUSTOM	}
	
	TestSuite(Schedule schedule) {
		this(schedule, null);
	}
	
	TestSuite(Schedule schedule, String name) {
		super(schedule);
		if (schedule == null) {
			throw new IllegalArgumentException("Construction of the " + getClass().getSimpleName() + " instance requires a valid schedule!");
		}
		this.name = name;
		this.schedule = new WeakReference<>(schedule);
	}
	
	/**
	 * Replaces the whole state from a <testsuite> element. More than one <start>, <report>,
	 * <location>, <xsl>, <input> or <output> tag raises IllegalArgumentException, as do unknown
	 * enum names and a non-numeric repeat value; tasks are cleared before any of those checks, so
	 * a failed import leaves a partial state.
	 */
	synchronized void importFromXML(Node node) {
		// Convert node to element
		Element e = (Element) node;

		// Import the tasks.
		synchronized (tasks) {
			tasks.clear();
			name = e.getAttribute(ATTR_NAME);
			// getElementsByTagName searches all descendants, so nested task elements are picked up
			// too, in document order.
			NodeList r = e.getElementsByTagName("task");
			for (int j = 0; j < r.getLength(); j++) {
				Task t = new Task(this);
				t.importFromXML(r.item(j));
				// The suite relays each task's property changes through propertyChange; the
				// listener is passed as a weak reference so a task does not keep the suite alive.
				t.addPropertyChangeListener(new WeakReference<>(this));
				tasks.add(t);
			}
		}

		// Import start
		NodeList r = e.getElementsByTagName(TAG_START);
		if (r.getLength() > 1) {
			throw new IllegalArgumentException("The test suite contains more than one <" + TAG_START + "> tag!");
		} else if (r.getLength() == 1) {
			Element ee = (Element) r.item(0);
			String s = ee.getAttribute("type");
			// Without a type attribute the start data and type stay unchanged; the value is
			// upper-cased so "cron" maps to CRON.
			if (s != null && !s.trim().isEmpty()) {
				StartType st = StartType.valueOf(s.toUpperCase());
				s = ee.getTextContent();
				setStartType(st, s, true);
			}
			// Execution count
			s = ee.getAttribute(ATTR_REPEAT);
			if (s != null && !s.trim().isEmpty()) {
				executionCount = Integer.parseInt(s);
			}
		}

		// Import Reports & XSL
		r = e.getElementsByTagName(TAG_REPORT);
		if (r.getLength() > 1) {
			throw new IllegalArgumentException("The test suite contains more than one <" + TAG_REPORT + "> tag!");
		}	else if (r.getLength() == 1) {
			Element ee = (Element) r.item(0);
			String s = ee.getAttribute(ATTR_ENABLED);
			if (s != null && !s.trim().isEmpty()) {
				setReportEnabled(Boolean.parseBoolean(s));
			}
			s = ee.getAttribute(ATTR_APPEND);
			if (s != null && ! s.trim().isEmpty()) {
				setAppendReport(Boolean.parseBoolean(s));
			}
			// A missing type attribute falls back to DEFAULT, and a missing <location> passes
			// null, so any earlier custom report file is cleared.
			ReportLocType rt = ReportLocType.DEFAULT;
			s = ee.getAttribute("type");
			String repFile = null;
			if (s != null && !s.trim().isEmpty()) {
				rt = ReportLocType.valueOf(s.toUpperCase());
			}
			r = ee.getElementsByTagName(TAG_LOCATION);
			if (r.getLength() > 1) {
				throw new IllegalArgumentException("The test suite contains more than one <" + TAG_LOCATION + "> tag!");
			} else if (r.getLength() == 1) {
				repFile = ((Element) r.item(0)).getTextContent();
			}
			setReportLocationType(rt, repFile);
			r = ee.getElementsByTagName(TAG_XSL);
			if (r.getLength() > 1) {
				throw new IllegalArgumentException("The test suite contains more than one <" + TAG_XSL + "> tag!");
			} else if (r.getLength() == 1) {
				Element exsl = (Element) r.item(0);
				// XSL enabled
				s = exsl.getAttribute(ATTR_ENABLED);
				if (s != null && !s.trim().isEmpty()) {
					setXslEnabled(Boolean.parseBoolean(s));
				}
				// Copy
				s = exsl.getAttribute(ATTR_COPY);
				if (s != null && !s.trim().isEmpty()) {
					setCopyXsl(Boolean.parseBoolean(s));
				}
				// XSL file
				s = exsl.getTextContent();
				setXslFile(s);
			}
		}
		
		// Import parameters
		inParams.clear();
		List<ScheduleParameter> lp = importParameters(e, TAG_INPUT_PARAMS);
		if (lp != null)
			inParams.addAll(lp);
		outParams.clear();
		lp = importParameters(e, TAG_OUTPUT_PARAMS);
		if (lp != null)
			outParams.addAll(lp);
	}
	
	/**
	 * Returns null, not an empty list, when the tag is absent or holds no <param> children;
	 * callers check for null.
	 */
	private List<ScheduleParameter> importParameters(Element parent, String name) {
		List<ScheduleParameter> l = null;
		NodeList r = parent.getElementsByTagName(name);
		if (r.getLength() > 1) {
			throw new IllegalArgumentException("The test suite contains more than one <" + name + "> tag!");
		} else if (r.getLength() == 1) {
			Element ee = (Element) r.item(0);
			r = ee.getElementsByTagName(TAG_PARAMETER);
			if (r != null && r.getLength() > 0) {
				l = new ArrayList<>(r.getLength() + 1);
				for (int i = 0; i < r.getLength(); i++) {
					ScheduleParameter p = new ScheduleParameter();
					p.importFromXML(r.item(i));
					l.add(p);
				}				
			}
		}
		return l;
	}
	
	/**
	 * Writes the same structure importFromXML reads. <start> is written only when a start type is
	 * set, while <report> and its <xsl> child are always written so the report defaults survive a
	 * round trip.
	 */
	Node exportToXML(Document doc) {
		Element e;
		// Create elements
		e = doc.createElement(TAG_TESTSUITE);
		
		// Write name attribute
		if (name != null)
			e.setAttribute(ATTR_NAME, name);
		
		// Write start
		if (startType != null) {
			Element st = doc.createElement(TAG_START);
			st.setAttribute("type", startType.name().toLowerCase());
			if (startData != null && !startData.trim().isEmpty()) {
				st.setTextContent(startData);
			}
			// Execution count
			st.setAttribute(ATTR_REPEAT, String.valueOf(executionCount));
			e.appendChild(st);
		}
		
		// Write report flag, location type, file and XSL
		Element rep = doc.createElement(TAG_REPORT);
		rep.setAttribute(ATTR_ENABLED, Boolean.toString(reportEnabled));
		rep.setAttribute(ATTR_APPEND, Boolean.toString(appendReport));
		rep.setAttribute("type", reportLocationType.name().toLowerCase());
		e.appendChild(rep);
		// Custom location
		if (reportFile != null && !reportFile.trim().isEmpty()) {
			Element st = doc.createElement(TAG_LOCATION);
			st.setTextContent(reportFile);
			rep.appendChild(st);
		}
		// XSL configuration
		Element st = doc.createElement(TAG_XSL);
		st.setAttribute(ATTR_ENABLED, Boolean.toString(xslEnabled));
		st.setAttribute(ATTR_COPY, Boolean.toString(copyXsl));
		if (getXslFile() != null) {
			st.setTextContent(getXslFile());
		}
		rep.appendChild(st);

		// Write input and output parameters
		exportParams(e, TAG_INPUT_PARAMS, getInParams());
		exportParams(e, TAG_OUTPUT_PARAMS, getOutParams());
		
		// Export tasks
		synchronized (tasks) {
			if (tasks != null && !tasks.isEmpty()) {
				for (Task t : tasks) {
					e.appendChild(t.exportToXML(doc));
				}
			}
		}
		
		// Done
		return e;
	}
	
	/**
	 * Adds the wrapper element only when at least one parameter exists; the returned node is null
	 * otherwise.
	 */
	private Node exportParams(Element parent, String name, List<ScheduleParameter> params) {
		Element n = null;
		if (params != null && !params.isEmpty()) {
			n = parent.getOwnerDocument().createElement(name);
			for (ScheduleParameter p : params) {
				Node pn = p.exportToXML(parent.getOwnerDocument(), TAG_PARAMETER);
				if (pn != null) {
					n.appendChild(pn);
				}
			}
		}
		if (n != null)
			parent.appendChild(n);
		return n;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns the name under which the test suite is displayed.
	 *
	 * @return If this instance doesn't have a name, then it returns the name of
	 * the schedule file with the extension removed or a locale-specific label
	 * saying that the schedule is untitled.
	 */
	public String getDisplayName() {
		// Falls back to the schedule's file name, with a trailing ".xml" removed
		// case-insensitively, e.g. "Nightly.XML" shows as "Nightly".
		String s = name;
		if (s == null || s.trim().isEmpty()) {
			// getSchedule is resolved through the base class; this dereferences it directly and
			// will fail if it returns null.
			File f = getSchedule().getFile();
			if (f == null) {
				s = ApplicationSupport.getString("schedule.untitled");
			} else {
				s = f.getName();
				if (s.toLowerCase().endsWith(".xml"))
					s = s.substring(0, s.length() - 4);
			}
		}
		return s;
	}
	
	void setName(String name) {
		this.name = name;
		setChanged();
	}

	/**
	 * This control switch defines how many times this test-suite should be run in each global
	 * schedule iteration. The default value is 1.
	 * @return The execution count. 
	 */
	public int getExecutionCount() {
		return executionCount;
	}

	/**
	 * Defines how many times this test-suite should be run in each global
	 * schedule iteration.
	 * @param executionCount The new execution count value.
	 */
	public void setExecutionCount(int executionCount) {
		if (this.executionCount != executionCount) {
			this.executionCount = executionCount;
			setChanged();
		}
	}

	public List<Task> getTasks() {
		synchronized (tasks) {
			return new ArrayList<>(tasks);
		}
	}
	
	void addTask(Task t) {
		tasks.add(t);
	}
	
	/**
	 * Before removal, tasks that depended on t are re-pointed to t's first dependency, so a chain
	 * A <- t <- B becomes A <- B; if t has no dependency, those links are dropped instead.
	 */
	boolean removeTask(Task t) {
		synchronized (tasks) {
			if (tasks.contains(t)) {
				// Fix children after removal
				Map<Task, Dependency> children = getChildren(t, null);
				if (children != null && !children.isEmpty()) {
					Dependency parentTask = null;
					if (t.hasDependencies()) {
						// Get the first parent dependency UID 
						parentTask = t.getDependencies().get(0);
					}

					// Replace dependencies to now removed task
					for (Task child : children.keySet()) {
						Dependency d = children.get(child);
						if (parentTask != null) {
							// If task had a master task as dependency, then rewrite all dependencies UID's to the parent UID
							d.setDependencyUID(parentTask.getDependencyUID());
						} else {
							// Otherwise cancel each dependency found
							child.getDependencies().remove(d);
						}
					}
				}
				
				// Remove the task itself
				return tasks.remove(t);
			} else {
				return false;
			}
		}
	}

	/**
	 * Get all child-tasks from a supplied parent task.
	 *
	 * @param t The parent task whose children are looked up.
	 * @param map The map to which all children are appended.
	 * @return The input map filled with all found children or a new map
	 * if the input map was null and there are any children.
	 * A null value is returned if the input map was null and there are no children.
	 * 
	 */
	public Map<Task, Dependency> getChildren(Task t, Map<Task, Dependency> map) {
		// Iterates without holding the list lock, so callers must hold it (removeTask does) to
		// avoid concurrent modification.
		for (Task task : tasks) {
			if (!task.equals(t)) {
				if (task.hasDependencies()) {
					for (Dependency d : task.getDependencies()) {
						// Only tasks are looked up, so dependencies naming other element kinds
						// never match.
						Object o = getElementByUID(d.getDependencyUID());
						if (o != null && o.equals(t)) {
							if (map == null)
								map = new LinkedHashMap<>();
							map.put(task, d);
						}
					}
				}
			}
		}
		return map;
	}

	AbstractScheduleElement getElementByUID(int uid) {
		synchronized (tasks) {
			for (Task t : tasks) {
				// Matches by UID without generating one; this assumes getUID(false) never returns
				// null for tasks in the list.
				if (t.getUID(false).intValue() == uid)
					return t;
			}
		}
		return null;
	}

	public StartType getStartType() {
		return startType;
	}
	
	void setStartType(StartType startType, String startData, boolean validate) {
	}

	String getStartData() {
		// Start data is reported only while a start type is set.
		return (startType == null ? null : startData);
	}
	
	Date getStartDataAsDate() throws ParseException {
		String startData = getStartData();
		if (startData == null) {
			// Missing start data is reported as a parse failure at offset 0 so callers handle it
			// like malformed data.
			throw new ParseException("", 0);
		} else {
			return dateFormat.parse(startData);
		}
	}
	
	public boolean isReportEnabled() {
		return reportEnabled;
	}
	
	public void setReportEnabled(boolean reportEnabled) {
		this.reportEnabled = reportEnabled;
		setChanged();
	}

	public ReportLocType getReportLocationType() {
		return reportLocationType;
	}

	public void setReportLocationType(ReportLocType reportLocationType, String reportFile) {
		this.reportLocationType = reportLocationType;
		this.reportFile = reportFile;
		setChanged();
	}

	public String getReportFile() {
		return reportFile;
	}

	public String getXslFile() {
		return xslFile;
	}

	public void setXslFile(String xslFile) {
		// Blank names are normalized to null so export omits the text content.
		if (xslFile == null || xslFile.trim().isEmpty()) {
			xslFile = null;
		}
		this.xslFile = xslFile;
		setChanged();
	}

	public boolean isXslEnabled() {
		return xslEnabled;
	}

	public void setXslEnabled(boolean xslEnabled) {
		this.xslEnabled = xslEnabled;
		setChanged();
	}

	public boolean isCopyXsl() {
		return copyXsl;
	}

	public void setCopyXsl(boolean copyXsl) {
		this.copyXsl = copyXsl;
		setChanged();
	}

	boolean isAppendReport() {
		return appendReport;
	}

	void setAppendReport(boolean appendReport) {
		this.appendReport = appendReport;
		setChanged();
	}

	public File getLastReport() {
		return lastReport;
	}

	void setLastReport(File lastReport) {
		// Unlike the other setters this does not mark the suite changed, so it is not treated as
		// an edit to the schedule.
		this.lastReport = lastReport;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
	}

	/**
	 * The live mutable lists are returned; changes by callers affect the suite directly and do not
	 * mark it changed.
	 */
	public List<ScheduleParameter> getInParams() {
		return inParams;
	}

	public List<ScheduleParameter> getOutParams() {
		return outParams;
	}
}
