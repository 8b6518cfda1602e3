package com.draroren.robot.rap.schedule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * A schedule or work item read from its XML file, as a collection of {@linkplain TestSuite}s.
 * Because the class inherits {@linkplain DefaultTableModel} it can be displayed as a diagram
 * table thanks to an internal {@linkplain ScheduleTreeModel}.
 */
public class Schedule extends DefaultTableModel {
    
    /** The tag used as the root element in schedule XML files. */
    static final String TAG_SCHEDULE = "tprschedule";
    
    /** The root attribute that carries the identifier of a work item. */
    static final String ATTR_UID = "uid";
    
    /** The test suites of this schedule. New schedules are created with one empty test suite. */
    private final List<TestSuite> suites = Collections.synchronizedList(new ArrayList<TestSuite>());
    
    /** The tree model that lays the tasks out in rows and columns. */
    private final ScheduleTreeModel tree = new ScheduleTreeModel();
    
    /** The file where this schedule is stored on the disk. */
    private File file;
    
    /** The list of listeners. */
    private final List<ScheduleListener> listeners = new CopyOnWriteArrayList<>();
    
    /** False when the last read XML was a work item, i.e. its root element has a uid. */
    private boolean schedule = true;
    
    /** Constructs a schedule with a single, empty test suite. */
    public Schedule() {
        // A schedule built this way always has at least one suite, so getTestSuite() can index 0.
        suites.add(new TestSuite(this));
    }
    
    /** 
     * Reads the schedule from an XML file and sets the file of this schedule.
     * @param descriptor the XML file.
     */
    public void read(File descriptor) throws ParserConfigurationException, SAXException, IOException {
        // Same restricted parser as for string input.
        DocumentBuilder db = createDocumentBuilder();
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
     * Reads the schedule from an XML string. The file of this schedule is left unchanged.
     * @param xml the XML text.
     */
    public void read(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder db = createDocumentBuilder();
        // Unlike reading from a file, this leaves the file field unchanged.
        Document doc = db.parse(new InputSource(new StringReader(xml)));
        read(doc);
    }
    
    /**
     * Creates a parser that resolves no external entities and fetches no external DTD,
     * so only the given XML is read.
     */
    private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // setFeature throws ParserConfigurationException when a feature is unsupported, so reading
        // fails instead of going on without the setting.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return dbf.newDocumentBuilder();
    }
    
    /**
     * Replaces the content of this schedule with the test suites of the document.
     * A document without any testsuite element leaves the list empty.
     * @param doc the document to read from.
     */
    private synchronized void read(Document doc) {
        // Locks this, then the suite list; any other code that takes both must lock them in the
        // same order.
        synchronized (suites) {
            suites.clear();
            // Emptying the tree makes getTree() rebuild it from the new suites on next access.
            tree.removeAllChildren();
            // Searches the whole document, so testsuite elements at any depth become suites, in
            // document order.
            NodeList r = doc.getElementsByTagName(TestSuite.TAG_TESTSUITE);
            TestSuite t;
            for (int j = 0; j < r.getLength(); j ++) {
                t = new TestSuite(this);
                t.importFromXML(r.item(j));
                suites.add(t);
            }
            // A work item carries its identifier in the uid attribute of the root element.
            Element root = doc.getDocumentElement();
            // getAttribute returns "" for a missing uid, so a root without a uid or with uid=" "
            // stays a schedule.
            schedule = !(root != null && TAG_SCHEDULE.equals(root.getTagName()) 
                    && !root.getAttribute(ATTR_UID).trim().isEmpty());
        }
    }
    
    /**
     * Returns the first {@linkplain TestSuite} of this schedule.
     * @return the first test suite; throws IndexOutOfBoundsException when there is none.
     */
    public TestSuite getTestSuite() {
        // After reading a document without testsuite elements the list is empty and this throws.
        return suites.get(0);
    }
    
    /**
     * Returns the live list of test suites included in this schedule.
     * @return the list of test suites.
     */
    List<TestSuite> getSuites() {
        // A synchronized list: callers must hold its lock while iterating over it.
        return suites;
    }
    
    /** 
     * Returns the tree model that represents this schedule, loading it on first access.
     * @return the tree model.
     */
    private ScheduleTreeModel getTree() {
        // Loaded lazily. While the tree has children it is returned as is; read() empties it.
        if (tree.getChildCount() == 0) {
            if (!suites.isEmpty()) {
                tree.load(this);
            }
        }
        return tree;
    }
    
    @Override
    public int getRowCount() {
        // tree is null only while the DefaultTableModel constructor runs. Tree rows are
        // interleaved with blank spacer rows: 3 tree rows give 5 table rows, and tree row r
        // lands on table row 2r.
        return tree == null ? 0 : 2 * getTree().getRows() - 1;
    }
    
    @Override
    public int getColumnCount() {
        // Columns use the same interleaving, with at least 3: 2 tree columns give 3, and 4 give 7.
        return tree == null ? 0 : Math.max(3, 2 * getTree().getColumns() - 1);
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            // Column 0 shows only tree cell (0, 0), the test suite, placed on the middle table row.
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
    
    /**
     * Returns the table cell of an element, in the layout of {@link #getValueAt(int, int)}.
     * @param e the test suite or task.
     * @return {row, column}, or null when the element is not in the diagram.
     */
    int[] getElementRowAndColumn(AbstractScheduleElement e) {
        if (e instanceof TestSuite) {
            // Matches column 0 of getValueAt, which shows the suite on table row getRows() - 1.
            return new int[] {getTree().getRows() - 1, 0};
        }
        int[] c = getTree().getElementRowAndColumn(e);
        if (c != null) {
            // The inverse of the halving in getValueAt: tree cell (2, 1) becomes table cell (4,
            // 2).
            c[0] = 2 * c[0];
            c[1] = 2 * c[1];
            return c;
        }
        return null;
    }
    
    /**
     * Returns the file that stores this schedule.
     * @return the file, possibly null.
     */
    public File getFile() {
        return file;
    }
    
    /** 
     * Sets this schedule's file. Notifies listeners (event 2) when the file changes.
     * @param f the file where this schedule is stored.
     */
    public void setFile(File f) {
        // Null-safe in both directions: null to null fires nothing, while a file to null and null
        // to a file both fire.
        if (f != null && !f.equals(this.file) || this.file != null && !this.file.equals(f)) {
            this.file = f;
            fireScheduleEvent(2);
        }
    }
    
    /**
     * Returns whether this schedule is being executed. The agent only displays schedules and never
     * executes them, so this is always false.
     * @return false.
     */
    public boolean isExecuting() {
        return false;
    }
    
    /**
     * Returns whether the last read XML was a plain schedule rather than a work item.
     * @return true for a schedule, false for a work item (a root element with a uid).
     */
    public boolean isSchedule() {
        return schedule;
    }
    
    /**
     * Adds a listener.
     * @param l the {@link ScheduleListener} to add.
     */
    public void addScheduleListener(ScheduleListener l) {
        // Adding the same listener twice means it is notified twice; remove takes out one
        // occurrence.
        listeners.add(l);
    }
    
    /**
     * Removes a listener.
     * @param l the {@link ScheduleListener} to remove.
     */
    public void removeScheduleListener(ScheduleListener l) {
        listeners.remove(l);
    }
    
    /**
     * Notifies listeners of an event related to this schedule. An exception thrown by a listener
     * is printed and not passed on.
     * @param type the event code.
     */
    private void fireScheduleEvent(int type) {
        ScheduleEvent e = new ScheduleEvent(this, type);
        // Iterates over a snapshot, so listeners may add or remove listeners during the event.
        for (ScheduleListener l : listeners) {
            try {
                l.scheduleEvent(e);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /** 
     * Notifies listeners (event 2) that the schedule was changed.
     */
    void setChanged() {
        // The same event code that setFile uses for a change of file.
        fireScheduleEvent(2);
    }
}
