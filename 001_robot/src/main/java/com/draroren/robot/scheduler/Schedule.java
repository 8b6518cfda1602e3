package com.draroren.robot.scheduler;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.scripting.interpret.RefactoringCapable;
import com.draroren.robot.scripting.interpret.RefactoringTask;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.GenericListener;
import com.draroren.robot.util.GenericListenerSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides representation of a test schedule as a collection of {@linkplain TestSuite}s.
 * Because the class inherits {@linkplain DefaultTableModel} it can be displayed in a table
 * or JTree thanks to an internal {@linkplain ScheduleTreeModel}.
 * <br><br>
 * A schedule has a representation in an XML file and the class provides methods for reading 
 * and writing the file.
 * It also provides ability to execute an entire schedule and therefore it supports starting, 
 * stopping, pausing and un-pausing the execution.
 */
public class Schedule extends DefaultTableModel implements 
    GenericListener<ScheduleListener>, ScriptedExecutable, RefactoringCapable {
    
    /** The tag used as the root element in scheduler XML files. */
    static final String TAG_SCHEDULE = "tprschedule";
    
    /**
     * The name of the directory where the Scheduler files are stored. It is placed in the
     * current project folder or, if there is no project, in the user's home folder.
     */
    public static final String SCHEDULER_HOME_DIR_NAME = "schedules";

    /**
     * Suffix used for the schedule report directory.
     */
    public static final String SCHEDULER_REPORT_DIR_SUFFIX = "AAAAAA";
    
    /** 
     * The list of {@linkplain TestSuite}s that this schedule carries. New schedules
     * are created with one empty test suite.
     */
    private final List<TestSuite> suites = Collections.synchronizedList(new ArrayList<TestSuite>());
    
    /** The tree model that represents this schedule. When this schedule is shown in the
     * GUI it is shown as a JTree so the tree model is kept up to date. */
    private final ScheduleTreeModel tree = new ScheduleTreeModel();
    
    /** The file where this schedule is stored on the disk. */
    private File file;

    /** The thread that executes this schedule. */
    private volatile ScheduleExecutor thread;

    /** The script manager holding scripts required for schedule execution. */
    private ScriptManager scriptManager;

    /** The object that is used to synchronize start of the schedule. */
    private final Object execLock = new Object();
    
    /** The list of listeners. */
    private final GenericListenerSupport<ScheduleListener> listeners = new GenericListenerSupport<>();

    /** Indication of a pause state of the current test suite. */
    private boolean pause = false;
    
    /** Indication that the the schedule has been changed since last load/save. */
    private boolean changed = false;
    
    /** The start time of the current execution. */
    private long startTime;
    
    /** The end time of the current execution. */
    private long endTime;

    /** The stream for log output. */
    private PrintStream logStream;
    
    /** The count of the current execution. Used to set meaningful names for the executing thread. */
    private int execCnt = 0;

    /** Construct a schedule with a single suite and name "My Test Suite". */
    public Schedule() {
        this("My Test Suite");
    }
    
    /** Construct a schedule with a single, empty suite.
     * @param name the name of the initial test suite. */
    public Schedule(String name) {
        // Suites are only added here and in read(Document). A schedule built this way always has
        // at least one suite, so getTestSuite() and execute() can index 0.
        suites.add(new TestSuite(this, name));
    }

    /** 
     * Read the schedule configuration from an XML file.
     * @param descriptor the XML file.
     */
    public void read(File descriptor) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // These three features keep the parser from resolving external entities or fetching an
        // external DTD, so only the given file is read. read(InputStream) sets the same three, and
        // both must stay in step.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc;
        // Let the parser pick the encoding from the XML declaration
        try (InputStream in = new FileInputStream(descriptor)) {
            doc = db.parse(new InputSource(in));
        }
        // The file is recorded only after parsing succeeded. A parse error leaves the previous
        // file and suites untouched.
        file = descriptor;
        read(doc);
    }
    
    /** 
     * Read the schedule configuration from an XML stream.
     * @param stream the XML input stream.
     */
    void read(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new InputSource(stream));
        // Unlike read(File), this leaves the schedule's file unchanged.
        read(doc);
    }
    
    /**
     * Read the schedule configuration from the specified document.
     * Used by {@linkplain #read(File)} and {@linkplain #read(java.io.InputStream)}.
     * @param doc the document to read from.
     */
    private synchronized void read(Document doc) {
        // Replaces the whole content. A document without any testsuite element leaves the list
        // empty. After that, getTestSuite() and execute() fail with IndexOutOfBoundsException.
        synchronized (suites) {
            suites.clear();
            // Emptying the tree makes getTree() rebuild it from the new suites on next access.
            tree.removeAllChildren();
            NodeList r = doc.getElementsByTagName("testsuite");
            TestSuite t;
            for (int j = 0; j < r.getLength(); j ++) {
                t = new TestSuite(this);
                t.importFromXML(r.item(j));
                suites.add(t);
            }
            // A freshly read schedule counts as unchanged, and no event is fired here.
            changed = false;
        }
    }

    /**
     * Translate the specified {@linkplain Document} to an XML string.
     * It uses {@linkplain OutputFormat} with indenting (1 character) to
     * render the output.
     * 
     * @param doc the {@linkplain Document} to translate.
     * @return an indented XML string representing the passed {@linkplain Document}.
     */
    public static String toString(Document doc) throws IOException {
        OutputFormat of = new OutputFormat("XML","UTF-8",true);
        of.setIndent(1);
        of.setIndenting(true);
        StringWriter wr = new StringWriter(1024);
        XMLSerializer serializer = new XMLSerializer(wr,of);
        serializer.setNamespaces(true);
        serializer.serialize(doc);
        return wr.toString();
    }

    /** 
     * Export the configuration to an XML document.
     * @return an XML document with the schedule configuration.
     */
    public Document toXML() {
        Document d = new DocumentImpl();
        Element e = d.createElement(TAG_SCHEDULE);
        d.appendChild(e);
        
        // Iterating a synchronized list needs an explicit lock on it. The list's own add and
        // remove methods lock the same monitor.
        synchronized (suites) {
            for (TestSuite ts : suites) {
                e.appendChild(ts.exportToXML(d));
            }
        }
        return d;
    }
    
    /**
     * Return the only {@linkplain TestSuite} owned by this schedule. This methods assumes
     * a single suite is defined and will always return the one that is first in the {@linkplain #suites}
     * list. 
     * @return the first {@linkplain TestSuite} in the internal list. There may be more instances (or even none)
     * but this method always returns the first one.
     */
    public TestSuite getTestSuite() {
        // Throws IndexOutOfBoundsException when the list is empty.
        return suites.get(0);
    }

    /**
     * Return the list of test suites included in this schedule.
     * @return the list of test suites included in this schedule.
     */
    List<TestSuite> getSuites() {
        // Returns the live list, not a copy. Callers that iterate must synchronize on it as
        // toXML() does. ScheduleExecutor copies it instead.
        return suites;
    }

    /** 
     * Return the number of branches.
     * @return the number of branches.
     */
    public int getBranchCount() {
        return getTree().getRows();
    }

    /** 
     * Return the tree model that represents this schedule. This method calls <code>ScheduleTreeModel.load()</code>
     * if the model has not been previously loaded.
     * @return the tree model that represents this schedule.
     */
    ScheduleTreeModel getTree() {
        // Loaded lazily and only once. While the tree has children it is returned as is, so edits
        // to the suites show only after resetModel() or read() empty it.
        if (tree.getChildCount() == 0) {
            if (suites != null && !suites.isEmpty()) {
                tree.load(this);
            }
        }
        return tree;
    }
    
    /**
     * Remove all items from the schedule tree and fire a structure changed event.
     * This method is called prior to a complete reload of the model.
     */ 
    void resetModel() {
        tree.removeAllChildren();
        // This fires a structure changed event which is needed because everything
        // is going to be loaded to the table model anew.
        super.fireTableStructureChanged();
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
    
    @Override
    public int getRowCount() {
        // tree is null only while the DefaultTableModel constructor runs, before this class's
        // field initializers. Tree rows are interleaved with blank spacer rows: 3 tree rows give 5
        // table rows, and tree row r lands on table row 2r.
        return tree == null ? 0 : 2 * getTree().getRows() - 1;
    }

    @Override
    public int getColumnCount() {
        // Columns use the same interleaving, with at least 3: 2 tree columns give 3, and 4 give 7.
        return tree == null ? 0 : Math.max(3,2 * getTree().getColumns() - 1);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            // Column 0 shows only tree cell (0, 0), placed on the middle table row. With 3 tree
            // rows (5 table rows) that is row 2.
            if (rowIndex == getTree().getRows() - 1) {
                return getTree().getValueAt(0, 0);
            }
        } else {
            // Odd rows and odd columns are spacers and return null. Table cell (4, 2) maps to tree
            // cell (2, 1).
            if (rowIndex % 2 == 0) {
                if (columnIndex % 2 == 0) {
                    return getTree().getValueAt(rowIndex / 2, columnIndex / 2);
                }
            }
        }
        return null;
    }
    
    int[] getElementRowAndColumn(AbstractScheduleElement e) {
        // Must agree with getValueAt(). A suite sits in column 0 of the middle row, and other
        // elements sit at doubled tree coordinates, e.g. (1, 2) becomes (2, 4). Returns null when
        // the tree does not know the element.
        if (e instanceof TestSuite) {
            return new int[] {getTree().getRows() - 1, 0};
        }
        int[] c = getTree().getElementRowAndColumn(e);
        if (c != null) {
            c[0] = 2 * c[0];
            c[1] = 2 * c[1];
            return c;
        }
        return null;
    }
    
    /**
     * Get the file that stores this schedule.
     * @return the file that stores this schedule.
     */
    public File getFile() {
        return file;
    }
    
    /** Return a {@code File} pointing to the default schedule directory.
     * @return a {@code File} pointing to the default schedule directory.
     */
    public static File getDefaultScheduleDir() {
        ProjectBean project = ProjectBean.getCurrentProject();
        // The folder name equals SCHEDULER_HOME_DIR_NAME.
        return project != null ? new File(project.getProjectPath(), "schedules") : new File(System.getProperty("user.home"), "schedules");
    }
        
    /**
     * Save the schedule to the specified file.
     * @param target the target file.
     * @throws IOException if the file cannot be written.
     */
    public void saveAs(File target) throws IOException {
        // A relative target is resolved against the default schedule folder, e.g. "a/b.xml" goes
        // to a/b.xml inside that folder.
        if (!target.isAbsolute()) {
            target = new File(getDefaultScheduleDir(), target.toString());
        }
        File dir = target.getParentFile();
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        FileOutputStream fout = new FileOutputStream(target);
        Charset cs = Charset.forName("UTF-8");
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(fout, cs));
        String s = toString(toXML());
        wr.write(s);
        wr.close();
        // The file and the changed flag are updated only after the XML was written. The field is
        // set directly rather than via setFile(), so listeners get only event 3, not event 2.
        this.file = target;
        changed = false;
        fireScheduleEvent(3);
    }
    
    /** 
     * Set this schedule's file. Notifies listeners that the schedule file has changed.
     * @param f the file where this schedule is stored.
     */
    public void setFile(File f) {
        // Fires only on a real change. Because && binds tighter than ||, this covers null on
        // either side: null to null fires nothing, while null to a file or a file to null fires
        // event 2.
        if (f != null && !f.equals(this.file) || this.file != null && !this.file.equals(f)) {
            this.file = f;
            fireScheduleEvent(2);
        }
    }
    
    /**
     * Start executing this schedule. Use {@linkplain #setStop(Object, boolean, boolean, String)} or
     * {@linkplain #setPause(Object, boolean, String)} with a
     * <code>true</code> argument to stop or pause the schedule execution.
     * @throws IllegalStateException if the schedule is already executing.
     */
    public void execute() {
        // A previous executor whose thread has died does not block a new start.
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("The schedule is already executing. Stop it first.");
        }
        synchronized (execLock) {
            startTime = System.currentTimeMillis();
            thread = new ScheduleExecutor(this);
            execCnt ++;
            // Names the thread after the first suite and the run count, e.g. "Schedule [My Test
            // Suite] #2" for the second run. Fails when the schedule has no suites.
            thread.setName("Schedule [" + getSuites().get(0).getDisplayName() + "] #" + execCnt);
            thread.start();
        }
    }

    /** 
     * Return the thread that executes the schedule. 
     * @return the thread that executes the schedule.
     */
    public Thread getExecThread() {
        return this.thread;
    }
    
    @Override
    public boolean isExecuting() {
        // The volatile field is read once into a local, so a concurrent execute() replacing the
        // executor cannot make the null check and the call hit different objects. The other
        // delegating methods follow the same pattern.
        ScheduleExecutor t = this.thread;
        return  t != null && t.isExecuting();
    }

    
    /** 
     * Return true when the scheduler's thread is either executing or
     * still alive.
     * @return true when either the scheduler's thread is <b>executing</b> or
     * alive.
     */
    public boolean isExecutingOrFinishing() {
        ScheduleExecutor t = this.thread;
        // The executor's isExecuting() turns false at the start of its finish phase, while its
        // thread is still alive firing the final events. This method covers that window.
        return  t != null && (t.isExecuting() || t.isAlive());
    }

    /**
     * Return the status of the stop flag from the execution thread. 
     * @return the status of the stop flag from the execution thread.
     */
    @Override
    public boolean isStop() {
        ScheduleExecutor t = this.thread;
        return t != null && t.isStop();
    }

    @Override
    public void setStop(Object source, boolean stop, boolean isManual, String manualStopJustification) {
        ScheduleExecutor t = this.thread;
        if (t != null) {
            // Forwards only a change of the flag. Without an executor the call does nothing.
            if (stop != t.isStop()) {
                t.setStop(source, stop, isManual, manualStopJustification);
            }
        }
    }
    
    /**
     * Return true if the task is currently being executed.
     * @param task the task to check.
     * @return true if the task is currently being executed.
     */
    boolean isExecuting(Task task) {
        ScheduleExecutor t = this.thread;
        if (t != null) {
            return t.isExecuting(task);
        }
        return false;
    }
    
    /**
     * Return the status of the specified {@linkplain Task} as reported by the execution thread.
     * 
     * @param task the task for which the status is needed.
     * @return the status of the specified task or null if there is no execution thread.
     */
    ScriptResult getStatus(Task task) {
        ScheduleExecutor t = this.thread;
        if (t != null) {
            return t.getStatus(task);
        }
        return null;
    }
    
    @Override
    public void setPause(Object source, boolean pause, String reason) {
        ScheduleExecutor t = this.thread;
        if (t != null) {
            // Same rule as setStop(): with no executor there is no effect.
            if (pause != t.isPause()) {
                t.setPause(source, pause, reason);
            }
        }
    }
    
    @Override
    public boolean isPause() {
        ScheduleExecutor t = this.thread;
        return t != null && t.isPause();
    }
    
    /**
     * Add the specified listener to the list.
     * @param l the {@link ScheduleListener} to add.
     */
    public void addScheduleListener(ScheduleListener l) {
        listeners.addListener(l);
    }
    
    /**
     * Remove the specified listener from the list.
     * @param l the {@link ScheduleListener} to remove.
     * @return the result of the removal.
     */
    public Object removeScheduleListener(ScheduleListener l) {
        return listeners.removeListener(l);
    }
    
    /**
     * Notify listeners of an event related to this schedule.
     * @param type the event code.
     */
    void fireScheduleEvent(int type) {
        listeners.fireEvent(this, new ScheduleEvent(this, type), null);
    }
    
    /**
     * Notify listeners of an event related to this schedule.
     * @param type the event code.
     * @param userObject a custom object to be stored in the created {@linkplain ScheduleEvent}.
     */
    void fireScheduleEvent(int type, Object userObject) {
        listeners.fireEvent(this, new ScheduleEvent(this, type, userObject), null);
    }

    /**
     * Notify listeners of an exception that occurred during execution.
     * @param t the exception.
     */
    void fireScheduleEvent(Throwable t) {
        listeners.fireEvent(this, new ScheduleEvent(this, 15, t), null);
    }
    
    /**
     * Notify listeners of an event related to this schedule.
     * @param e the event.
     */
    void fireScheduleEvent(ScheduleEvent e) {
        listeners.fireEvent(this, e, null);
    }
 
    @Override
    public void genericEvent(ScheduleListener listener, EventObject event, Object customObject) {
        try {
            if (event instanceof ScheduleEvent) {
                int type = ((ScheduleEvent)event).getType();
                switch (type) {
                    // Events 10 and 14 are the ones ScheduleExecutor fires at the start and at the
                    // end of its run.
                    case 10:
                        // Clear the end time of the last execution
                        endTime = 0;
                        break;
                    case 14:
                        endTime = System.currentTimeMillis();
                        break;
                }
            }
            // A non-ScheduleEvent fails the cast here. Like any listener error, it is caught and
            // printed rather than passed back to the firing thread.
            listener.scheduleEvent((ScheduleEvent)event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /** 
     * Return the status of the schedule changed flag.
     * @return the status of the schedule changed flag.
     */
    public boolean isChanged() {
        return changed;
    }

    /** 
     * Set the schedule changed flag and notify listeners.
     */
    void setChanged() {
        this.changed = true;
        fireScheduleEvent(2);
    }
    
    /** 
     * Return the start time of the current or last execution. The time is expressed
     * as the number of milliseconds since the system epoch.
     * @return the start time of the current or last execution.
     */
    long getStartTime() {
        return startTime;
    }
    /** 
     * Return the end time of the current or last execution. The time is expressed
     * as the number of milliseconds since the system epoch.
     * @return the end time of the current or last execution.
     */
    long getEndTime() {
        return endTime;
    }
    
    /** 
     * Return the script manager. If none is set, this method returns the {@linkplain MainFrame#getScriptHandler()}
     * when the GUI is available.
     * @return the script manager, possibly null.
     */
    public ScriptManager getScriptManager() {
        ScriptManager sm = this.scriptManager;
        // The GUI fallback is looked up on every call and never stored, so a later
        // setScriptManager() still takes precedence.
        if (sm == null) {
            // Fall back to the script handler of the GUI, if any
            if (MainFrame.getInstance() != null) {
                sm = MainFrame.getInstance().getScriptHandler();
            }
        }
        return sm;
    }
    
    /** 
     * Set the script manager. 
     * @param scriptManager the script manager, possibly null.
     */
    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }
    
    public PrintStream getLogStream() {
        return logStream;
    }
    
    public void setLogStream(PrintStream logStream) {
        this.logStream = logStream;
    }
    
    List<Task> getInvalidTasks() {
        // Returns null rather than an empty list when every task's script exists.
        List<Task> l = null;
        synchronized (suites) {
            for (TestSuite ts : suites) {
                List<Task> t = ts.getTasks();
                // Locks are taken in the order suites, then each task list.
                // getFileMoveOrCopyRefactoringTasks() uses the same order.
                synchronized (t) {
                    for (Task task : t) {
                        if (!new File(task.getFullScriptPath()).exists()) {
                            if (l == null) {
                                l = new ArrayList<>();
                            }
                            l.add(task);
                        }
                    }
                }
            }
        }
        return l;
    }

    /** 
     * Validate the schedule to determine if there are any associated problems.
     * 
     * @return a list of strings (errors in HTML format) or null.
     */
    List<String> validate() {
        List<String> errors = new ArrayList<>();
        // Only the first suite is checked. An empty list is turned into null, so callers test for
        // null.
        if (getTestSuite().getReportLocationType() == TestSuite.ReportLocType.CUSTOM && getTestSuite().getReportFile() == null) {
            errors.add("The schedule is set to save the report to <b>\"Custom path\"</b> but the <b>\"Report file or folder\"</b> field is not populated. The report will be created in the default location.");
        }
        return errors.isEmpty() ? null : errors;
    }

    // --------------------- Interface RefactoringCapable -------------------
    
    @Override
    public List<RefactoringTask> getFileMoveOrCopyRefactoringTasks(Map<File, File> changes) {
        List<RefactoringTask> l = null;
        List<Task> tasks = null;
        // The map keys are the new files and the values the old ones. A task matches when its
        // current script file equals a value.
        List<File> fileChanges = new ArrayList<>(changes.keySet());
        synchronized (suites) {
            for (TestSuite ts : suites) {
                tasks = ts.getTasks();
                synchronized (tasks) {
                    for (Task t : tasks) {
                        File taskFile = new File(t.getFullScriptPath());
                        for (File target : fileChanges) {
                            File source = changes.get(target);
                            // A task matched by several entries gets one refactoring task per
                            // entry. Null is returned when nothing matches.
                            if (source.equals(taskFile)) {
                                if (l == null) {
                                    l = new ArrayList<>();
                                }
                                l.add(new ScheduleRefactoringTask(source, target, t));
                            }
                        }
                    }
                }
            }
        }
        return l;
    }
    
    @Override
    public List<File> getTemporaryFiles(File scriptFile) {
        // A schedule has no temporary files
        return null;
    }
    
    @Override
    public void refactoringCompleted() {
        try {
            // Writes the schedule back to its own file once refactoring completes. I/O errors are
            // printed and not passed on.
            saveAs(getFile());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }    
    
}
