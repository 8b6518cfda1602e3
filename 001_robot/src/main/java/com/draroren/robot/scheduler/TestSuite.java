package com.draroren.robot.scheduler;

import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParser;
import com.draroren.robot.scripting.TokenParserImpl;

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
 * Represents a test suite whose main purpose is to contain tasks that are 
 * (possibly dependant) test scripts and some additional test execution and
 * reporting settings. 
 */
public class TestSuite extends AbstractScheduleElement implements PropertyChangeListener {

    /**
     * XML names.
     */
    final static String TAG_TESTSUITE = "testsuite";
    final static String TAG_START = "start";
    final static String TAG_REPORT = "report";
    final static String TAG_LOCATION = "location";
    final static String TAG_XSL = "xsl";
    final static String ATTR_NAME = "name";
    final static String ATTR_ENABLED = "enabled";
    final static String ATTR_COPY = "copy";
    final static String ATTR_APPEND = "append";
    /**
     * Synchronized list, but every loop and every multi-step change still locks on the list
     * itself. importFromXML, exportToXML, getTasks, removeTask and getElementByUID all do this.
     */
    private final List<Task> tasks = Collections.synchronizedList(new ArrayList<Task>());
    private String name;

    public static enum StartType {
        
        IMMEDIATE, DELAYED, CRON, DATE;
    }
    private StartType startType = StartType.IMMEDIATE;

    /**
     * Represents the start time, either a String that can be parsed by SCL
     * TokenParser#parseTime(java.lang.String, java.lang.String) for DELAYED
     * start, a cron entry for CRON start or a date in "dd/MM/yyyy HH:mm"
     * format for start type DATE.
     */
    private String startData;

    public static enum ReportLocType {
        
        DEFAULT, CUSTOM;
    }
    private boolean reportEnabled = true;
    private ReportLocType reportLocationType = ReportLocType.DEFAULT;
    private String reportFile;
    private boolean xslEnabled = false;
    private String xslFile;
    private boolean copyXsl = true;
    private boolean appendReport = true;
    static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";
    static final DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    private File lastReport;
    private WeakReference<Schedule> schedule;

    /**
     * Creates a new test suite with no name for the given schedule owner. 
     * 
     * @param schedule the owner schedule
     */
    TestSuite(Schedule schedule) {
        this(schedule, null);
    }

    /**
     * Creates a new test suite for the given schedule owner.
     * 
     * @param schedule the owner schedule
     * @param name the test suite name
     */
    TestSuite(Schedule schedule, String name) {
        super(schedule);
        if (schedule == null) {
            throw new IllegalArgumentException  ("Construction of the " + getClass().getSimpleName() +
                                                 " instance requires a valid schedule!");
        }
        this.name = name;
        this.schedule = new WeakReference<Schedule>(schedule);
    }

    /**
     * Imports given XML DOM node into this test suite. The imported node 
     * represents a TAG_TESTSUITE XML tag.
     * 
     * @param node the XML node to import
     */
    synchronized void importFromXML(Node node) {
        String s;
        Element e = (Element)node, ee;
        NodeList elements;
        // The task list and the name are replaced under the list lock, so getTasks sees either the
        // old list or the full new list, never a partly built one.
        synchronized (tasks) {
            tasks.clear();
            name = e.getAttribute(ATTR_NAME);
            // getElementsByTagName matches "task" elements at any depth below the suite element,
            // not only direct children.
            elements = e.getElementsByTagName("task");
            for (int j=0; j < elements.getLength(); j++) {
                Task t = new Task(this);
                t.importFromXML(elements.item(j));
                // Each imported task reports property changes to this suite through a weak
                // reference. propertyChange then re-fires them as events of the suite.
                t.addPropertyChangeListener(new WeakReference<PropertyChangeListener>(this));
                tasks.add(t);
            }
        }

        // Start type
        elements = e.getElementsByTagName(TAG_START);
        // More than one start tag is rejected. With no start tag, the start type stays as it was,
        // which is IMMEDIATE for a new suite.
        if (elements.getLength() > 1) {
            throw new IllegalArgumentException("The test suite contains more than one <"+ TAG_START + "> tag!");
        } else if (elements.getLength() == 1) {
            ee = (Element)elements.item(0);
            s = ee.getAttribute("type");
            if (s != null && !s.trim().isEmpty()) {
                // The type is upper-cased so "delayed" matches DELAYED. An unknown name makes
                // valueOf throw IllegalArgumentException.
                StartType st = StartType.valueOf(s.toUpperCase());
                s = ee.getTextContent();
                // Blank text skips setStartType completely. An exported IMMEDIATE start, which has
                // no text, therefore keeps the current start type on import.
                if (s != null && !s.trim().isEmpty()) {
                    // Validation is on, so bad DELAYED, CRON or DATE data aborts the import. By
                    // then the tasks and the name have already been replaced.
                    setStartType(st, s, true);
                }
            }
        }

        // Report
        elements = e.getElementsByTagName(TAG_REPORT);
        if (elements.getLength() > 1) {
            throw new IllegalArgumentException("The test suite contains more than one <"+ TAG_REPORT + "> tag!");
        } else if (elements.getLength() == 1) {
            ee = (Element)elements.item(0);
            
            // Enabled
            s = ee.getAttribute(ATTR_ENABLED);
            // A missing or blank attribute keeps the current value. Both flags default to true.
            if (s != null && !s.trim().isEmpty()) {
                setReportEnabled(Boolean.parseBoolean(s));
            }

            // Append
            s = ee.getAttribute(ATTR_APPEND);
            if (s != null && !s.trim().isEmpty()) {
                setAppendReport(Boolean.parseBoolean(s));
            }

            // Type
            ReportLocType rt = ReportLocType.DEFAULT;
            s = ee.getAttribute("type");
            String repFile = null;
            if (s != null && !s.trim().isEmpty()) {
                rt = ReportLocType.valueOf(s.toUpperCase());
            }
            
            // Location
            elements = ee.getElementsByTagName(TAG_LOCATION);
            if (elements.getLength() > 1) {
                throw new IllegalArgumentException("The test suite contains more than one <"+ TAG_LOCATION + "> tag!");
            } else if (elements.getLength() == 1) {
                repFile = ((Element)elements.item(0)).getTextContent();
            }
            // This is always called, so a report element without a location tag resets reportFile
            // to null.
            setReportLocationType(rt, repFile);
            
            // XSL element
            elements = ee.getElementsByTagName(TAG_XSL);
            if (elements.getLength() > 1) {
                throw new IllegalArgumentException("The test suite contains more than one <"+ TAG_XSL + "> tag!");
            } else if (elements.getLength() == 1) {
                Element exsl = (Element)elements.item(0);

                // XSL enabled
                s = exsl.getAttribute(ATTR_ENABLED);
                if (s != null && !s.trim().isEmpty()) {
                    setXslEnabled(Boolean.parseBoolean(s));
                }

                // XSL copy
                s = exsl.getAttribute(ATTR_COPY);
                if (s != null && !s.trim().isEmpty()) {
                    setCopyXsl(Boolean.parseBoolean(s));
                }

                // setXslFile turns blank text into null.
                s = exsl.getTextContent();
                setXslFile(s);
            }
        }
    }

    /**
     * Exports this test suite into an XML node.
     * 
     * @param doc the XML document to create the node with.
     * 
     * @return the node representing this test suite
     */
    Node exportToXML(Document doc) {
        Element e = doc.createElement(TAG_TESTSUITE);
        if (name != null) {
            e.setAttribute(ATTR_NAME, name);
        }
        Element st = doc.createElement(TAG_START);
        // Written in lower case. importFromXML upper-cases it again before calling valueOf.
        st.setAttribute("type", startType.name().toLowerCase());
        // Blank start data is left out. On import, an empty start element then leaves the start
        // type unchanged.
        if (startData != null && !startData.trim().isEmpty()) {
            st.setTextContent(startData);
        }
        e.appendChild(st);

        Element rep = doc.createElement(TAG_REPORT);
        rep.setAttribute(ATTR_ENABLED, Boolean.toString(reportEnabled));
        rep.setAttribute(ATTR_APPEND, Boolean.toString(appendReport));
        rep.setAttribute("type", reportLocationType.name().toLowerCase());
        e.appendChild(rep);

        // The location is written only when it is not blank, and it is nested inside the report
        // element.
        if (reportFile != null && !reportFile.trim().isEmpty()) {
            st = doc.createElement(TAG_LOCATION);
            st.setTextContent(reportFile);
            rep.appendChild(st);
        }
        
        // The xsl element is always written inside the report element, even when XSL is disabled
        // or no file is set.
        st = doc.createElement(TAG_XSL);
        st.setAttribute(ATTR_ENABLED, Boolean.toString(xslEnabled));
        st.setAttribute(ATTR_COPY, Boolean.toString(copyXsl));
        if (getXslFile() != null) {
            st.setTextContent(getXslFile());
        }
        rep.appendChild(st);
        
        synchronized (tasks) {
            if (tasks != null && !tasks.isEmpty()) {
                for (Task t : tasks) {
                    e.appendChild(t.exportToXML(doc));
                }
            }
        }
        return e;
    }

    /**
     * Returns the schedulable element name.
     * 
     * @return the name of this element
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name to display to user. If the name is null, the returned
     * value is the name of the associated schedule file.
     * 
     * @return the name to display to the user
     */
    public String getDisplayName() {
        String s = name;
        // Blank names count as missing. The fallback order is the name, then the schedule file
        // name, then "<unnamed>".
        if (s == null || s.trim().isEmpty()) {
            File f = getSchedule().getFile();
            if (f == null) {
                s = "<unnamed>";
            } else {
                s = f.getName();
            }
        }
        return s;
    }
    /**
     * Sets the name of this schedulable element.
     * 
     * @param name the name to set
     */
    void setName(String name) {
        this.name = name;
        setChanged();
    }

    /**
     * Returns a copy of the list of tasks of this test suite. This operaion
     * is synchronized.
     * 
     * @return list of tasks
     */
    public List<Task> getTasks() {
        synchronized (tasks) {
            // The copy is made under the lock, so callers can iterate it without holding the lock
            // or risking concurrent modification.
            return new ArrayList<Task>(tasks);
        }
    }

    /**
     * Adds a task to this test suite. The method does not validate the addition
     * and it is up to the caller to ensure that the task is <b>not</b> added
     * to another test suite.
     * 
     * @param t the task to add
     */
    void addTask(Task t) {
        // No check for duplicates or for membership in another suite.
        tasks.add(t);
    }

    /**
     * Removes a task from this test suite.
     * <p>
     * This operation also alters dependencies of any tasks with dependencies
     * on the removed task. In case when the removed task has dependencies and 
     * the first dependency is specified, each direct child will be set the
     * first dependency. Please note that action occurs only on direct children 
     * of this task.
     * <p>
     * If the removed task has no dependency specified, all children become
     * independent.
     * <p>
     * Note that the dependencies are not validated so it is up to the caller
     * to ensure the removal of the task does not produce any unwanted
     * behaviour (removal of that task could introduce cycles in dependencies).
     * 
     * @param t the task to remove
     * 
     * @return true if the removed task did belong to this test suite and was
     * removed.
     */
    boolean removeTask(Task t) {

        // Handle task dependencies of the removed task
        synchronized (tasks) {
            if (tasks.contains(t)) {
                // With a null map, getChildren returns null when the task has no children.
                Map<Task, Dependency> children = getChildren(t, null);
                if (children != null && !children.isEmpty()) {
                    Dependency parentTask = null;
                    // Only the first dependency of the removed task is passed on to its children.
                    if (t.hasDependencies()) {
                        parentTask = t.getDependencies().get(0);
                    }
                    for (Task child : children.keySet()) {
                        Dependency d = children.get(child);
                        if (parentTask != null) {
                            // The child keeps its own Dependency object and type but now points at
                            // the removed task's first parent.
                            d.setDependencyUID(parentTask.getDependencyUID());
                        } else {
                            // With no parent to pass on, the child loses this dependency entirely.
                            child.getDependencies().remove(d);
                        }
                    }
                }
                return tasks.remove(t);
            } else {
                return false;
            }
        }
    }

    /**
     * Finds all direct children (tasks with a dependency on the given task).
     * 
     * @param t    the parent task
     * @param map  the map to possibly populate (if null, new Map is created
     *             only when any child is found)
     * 
     * @return a map of direct children (tasks with Dependency on the given task)
     *         or null if no children exist.
     */
    Map<Task, Dependency> getChildren(Task t, Map<Task, Dependency> map) {
        // No own lock here. removeTask calls this while already holding the list lock, and
        // getElementByUID takes the same lock again, which is allowed because the lock is
        // reentrant.
        for (Task task : tasks) {
            if (!task.equals(t) && task.hasDependencies()) {
                for (Dependency d : task.getDependencies()) {
                    AbstractScheduleElement o = getElementByUID(d.getDependencyUID());
                    if (o != null && o.equals(t)) {
                        if (map == null) {
                            map = new LinkedHashMap<Task, Dependency>();
                        }
                        // A child with several dependencies on the same parent keeps only the last
                        // matching Dependency in the map.
                        map.put(task, d);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Finds the task of this test suite with the specified unique ID.
     * 
     * @param uid  the unique ID to look for
     * 
     * @return a task matching the given unique ID or null if it is not assigned
     *         to any task of this test suite.
     */
    AbstractScheduleElement getElementByUID(int uid) {
        synchronized (tasks) {
            // Returns the first task with a matching UID.
            for (Task t : tasks) {
                if (t.getUID(false) == uid) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Returns the type of start of this test suite.
     * 
     * @return the type of start
     */
    public StartType getStartType() {
        return startType;
    }

    /**
     * Sets the type of start of this test suite.
     * 
     * @param startType  the type of start
     * @param startData  data describing when the test suite starts
     *                   <ul>
     *                   <li>{@link StartType#IMMEDIATE} - the startData must
     *                                                     be null or empty</li>
     *                   <li>{@link StartType#DELAYED} - the startData must be a 
     *                                                   valid time value parsable
     *                                                   by 
     *                                                   {@link TokenParser#parseTime(java.lang.String, java.lang.String)}
     *                   <li>{@link StartType#CRON} - the startData must be a 
     *                                                cron entry</li>
     *                   <li>{@link StartType#DATE} - the startData must be a 
     *                                                date in format
     *                                                "dd/MM/yyyy HH:mm" dictating
     *                                                a date and time when to
     *                                                start this test suite.
     *                   </ul>
     * @param validate validates the startData correctness
     * 
     * @throws <ul>
     *         <li>NullPointerException if the startType is null</li>
     *         <li>IllegalArgumentException if the startData does not match the
     *                                      expected type of startData or when
     *                                      the IMMEDIATE start type contains
     *                                      defined startData</li>
     *         </ul>
     */
    void setStartType(StartType startType, String startData, boolean validate) {

        // With validate off, the data is stored unchecked, and a null startType is stored without
        // the NullPointerException that the switch would throw.
        if (validate) {
            switch (startType) {

                case IMMEDIATE:
                    if (startData != null && !startData.trim().isEmpty()) {
                        throw new IllegalArgumentException
                            ("The IMMEDIATE start type doesn't support any data!");
                    }
                    break;
                case DELAYED:
                    if (startData != null && !startData.trim().isEmpty()) {
                        TokenParser parser = TokenParserImpl.getParser();
                        try {
                            // Parsed only to validate. The result is discarded and parsed again in
                            // getStartDataAsMillis.
                            parser.parseTime(startData, "startData");
                        } catch (Exception ex) {
                            throw new IllegalArgumentException
                                ("Invalid time value of DELAYED start type:\n" + ex.getMessage(), ex);
                        }
                    } else {
                        throw new IllegalArgumentException("The DELAYED start type requires a valid time value!");
                    }
                    break;

                case CRON:
                    if (startData != null && !startData.trim().isEmpty()) {
                        try {
                            // Compiled only to check the cron syntax. The compiled result is not
                            // kept.
                            CronFacade.compile(startData);
                        } catch (Exception ex) {
                            throw new IllegalArgumentException
                            ("Invalid entry of the CRON start type:\n" + ex.getMessage(), ex);
                        }
                    } else {
                        throw new IllegalArgumentException("The CRON start type requires a valid cron entry!");
                    }
                    break;

                case DATE:
                    if (startData != null && !startData.trim().isEmpty()) {
                        try {
                            // DateFormat.parse(String) need not consume the whole text, and
                            // SimpleDateFormat is lenient by default, so trailing text is accepted
                            // and a day value of 32 rolls into the next month.
                            dateFormat.parse(startData);
                        } catch (Exception ex) {
                            throw new IllegalArgumentException
                            ("Invalid date of the DATE start type:\n" + ex.getMessage(), ex);
                        }
                    } else {
                        throw new IllegalArgumentException(
                            "The DATE start type requires a valid date in the '" + DATE_FORMAT + "' format!");
                    }
                    break;
            }
        }
        // Reached only after validation passes, so a rejected value leaves the previous start type
        // and data in place.
        this.startType = startType;
        this.startData = startData;
        setChanged();
    }

    /**
     * Returns the startData as String. The caller is responsible for
     * the parsing when needed.
     * 
     * @return the startData as String
     */
    String getStartData() {
        return startData;
    }
    
    /**
     * Returns the startData as Date. This operation may be used when the startType
     * is StartType.DATE otherwise the resulted ParseException is always thrown.
     * 
     * @return the startData as java.util.Date
     * 
     * @throws ParseException if the startData cannot be parsed by the
     *         SimpleDateFormat with format
     */
    Date getStartDataAsDate() throws ParseException {
        if (startData != null) {
            return dateFormat.parse(startData);
        } else {
            // Null data is reported as a ParseException with empty text and offset 0. Non-date
            // data fails inside parse instead.
            throw new ParseException("", 0);
        }
    }

    /**
     * Returns the startData as a long value of milliseconds. This operation
     * may be used when the start tyoe is StartType.DELAYED.
     * 
     * @return the startData as a long value of milliseconds
     * 
     * @throws ParseException if the startData does not contain a valid time
     *                        value
     */
    long getStartDataAsMillis() throws ParseException {
        TokenParser parser = TokenParserImpl.getParser();
        try {
            // Only SyntaxErrorException is turned into a ParseException. Its text is the raw start
            // data and its offset is always 0.
            return parser.parseTime(startData, "startData").longValue();
        } catch (SyntaxErrorException e) {
            throw new ParseException(startData, 0);
        }
    }
    
    /**
     * Indicates whether the report should be generated.
     * 
     * @return true when the report should be generated
     */
    public boolean isReportEnabled() {
        return reportEnabled;
    }

    /**
     * Enables or disables report generation for this test suite
     * 
     * @param reportEnabled  whether to enable/disable report
     */
    public void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
        setChanged();
    }

    /**
     * Returns the report location type
     * 
     * @return the report location type
     */
    public ReportLocType getReportLocationType() {
        return reportLocationType;
    }

    /**
     * Sets the report location.
     * 
     * @param reportLocationType  the report location type
     * @param reportFile the location of the report when the location type is
     *                        CUSTOM. Note this value might be relative to the
     *                        schedule file
     */
    public void setReportLocationType(ReportLocType reportLocationType, String reportFile) {
        this.reportLocationType = reportLocationType;
        // The file is stored whatever the type, so a DEFAULT type can still carry and export a
        // location.
        this.reportFile = reportFile;
        setChanged();
    }

    /**
     * Returns the report file location for location type CUSTOM.
     * 
     * @return the report location
     */
    public String getReportFile() {
        return reportFile;
    }

    /**
     * Returns the XSL file specified for this test suite.
     * 
     * @return the XSL file for this tes suite
     */
    public String getXslFile() {
        return xslFile;
    }

    /**
     * Sets an XSL file to use for this test suite.
     * 
     * @param xslFile the file name/path to set
     */
    public void setXslFile(String xslFile) {
        // Blank input is normalised to null, so getXslFile never returns a blank string and export
        // writes no text for it.
        if (xslFile == null || xslFile.trim().isEmpty()) {
            xslFile = null;
        }
        this.xslFile = xslFile;
        setChanged();
    }

    /**
     * Indicates whether the XSL file should be used to transform the report.
     * 
     * @return true to use the XSL file associated with this test.
     */
    public boolean isXslEnabled() {
        return xslEnabled;
    }

    /**
     * Enables/disables the usage of the XSL file associated with this test
     * suite.
     * 
     * @param xslEnabled true to use the XSL file
     */
    public void setXslEnabled(boolean xslEnabled) {
        this.xslEnabled = xslEnabled;
        setChanged();
    }

    /**
     * Indicates whether to copy the XSL file with the report.
     * 
     * @return true if the XSL file associated with this test should be copied
     * with the report
     */
    public boolean isCopyXsl() {
        return copyXsl;
    }

    /**
     * Sets whether to copy the XSL file with the report.
     * 
     * @param copyXsl true if the XSL file should be copied with the report
     */
    public void setCopyXsl(boolean copyXsl) {
        this.copyXsl = copyXsl;
        setChanged();
    }

    /**
     * Indicates whether to append the report.
     * @return true to append the report file, false otherwise.
     */
    boolean isAppendReport() {
        return appendReport;
    }

    /**
     * Sets whether to append the report.
     * 
     * @param appendReport true to append the report
     */
    void setAppendReport(boolean appendReport) {
        this.appendReport = appendReport;
        setChanged();
    }

    /**
     * Returns the file that has been generated as the report file during the
     * last execution.
     * 
     * @return the File representing the last report file
     */
    public File getLastReport() {
        return lastReport;
    }

    /**
     * Maintains the report file that will be return with getLastReport()
     * method call until another file is set.
     * 
     * @param f the <code>File</code> to remember
     */
    void setLastReport(File f) {
        // Runtime state only. It does not call setChanged and is not written by exportToXML.
        lastReport = f;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChangeEvent(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }
}
