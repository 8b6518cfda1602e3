package com.draroren.robot.gui.dialogs;

import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.ScriptingContextImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The tree table model of the result manager. Its nodes are {@link ResultObject}s: one for each
 * XML report given, with the elements of the report (test cases, steps, screenshots, timers...)
 * below it; the scripts of a schedule report have the elements of their own reports below them.
 * The columns are the result and its date. The parsed report documents are kept, so that
 * deleted elements are left out when a report is saved again.
 */
class ResultTreeTableModel extends AbstractTreeTableModel {

    private static final String[] COLUMNS = {"Result", "Date"};

    /** The type of objects of report elements without a type attribute. */
    private static final int ELEMENT = -3;

    /**
     * One parsed document per file. Every node of a report uses this instance, so deletions show
     * up when it is saved.
     */
    private final Map<File, Document> documents = new HashMap<>();
    /**
     * Children of each parent, built lazily by getChildren. Only the root's list is filled in the
     * constructor.
     */
    private final Map<Object, List<ResultObject>> children = new HashMap<>();
    /**
     * Element map of each node that has children. A Node-valued object without an entry here is a
     * leaf.
     */
    private final Map<ResultObject, Map<Node, Object>> branches = new HashMap<>();

    /**
     * Creates the model of XML reports.
     * @param files the report files.
     */
    ResultTreeTableModel(File[] files) {
        super("Results");
        List<ResultObject> l = new ArrayList<>();
        for (File f : files) {
            // Each report gets its own context, handed to the hierarchy builder and kept by the
            // report's node.
            ScriptingContext ctx = new ScriptingContextImpl();
            try {
                Document doc = getDocument(f);
                // Any testcollection element marks the report as a schedule.
                boolean schedule = doc.getElementsByTagName("testcollection").getLength() > 0;
                ResultObject ro = new ResultObject(schedule ? ResultObject.SCHEDULE : ResultObject.CONTEXT, ctx, null, f, this);
                branches.put(ro, OutputXMLProvider.buildOutputHierarchyFromXML(f, doc, ctx));
                l.add(ro);
            } catch (Exception ex) {
                // An unreadable report stays as a leaf whose text is the error (value null), so
                // one bad file does not stop the others.
                l.add(new ResultObject(ELEMENT, ctx, "Failed to read " + f + ": " + ex.getMessage(), null, this));
            }
        }
        // Required: getChildren casts its parent to ResultObject, which the root is not.
        children.put(root, l);
    }

    /**
     * Returns the document of a report, parsed at the first call.
     * @param f the report file.
     * @return the document.
     */
    Document getDocument(File f) throws ParserConfigurationException, SAXException, IOException {
        Document d = documents.get(f);
        if (d == null) {
            d = OutputXMLProvider.toDocument(f, true);
            documents.put(f, d);
        }
        return d;
    }

    /**
     * Removes a node from the tree.
     * @param path the path of the node.
     */
    void remove(TreePath path) {
        Object child = path.getLastPathComponent();
        List<ResultObject> l = getChildren(path.getParentPath().getLastPathComponent());
        int i = l.indexOf(child);
        // Removes by index so that the same index is reported to the listeners.
        l.remove(i);
        // Keeps the tree table rows in step with the list.
        modelSupport.fireChildRemoved(path.getParentPath(), i, child);
    }

    /** Returns the children of a node, created at the first call. */
    @SuppressWarnings("unchecked")
    private List<ResultObject> getChildren(Object parent) {
        List<ResultObject> l = children.get(parent);
        if (l == null) {
            l = new ArrayList<>();
            ResultObject p = (ResultObject) parent;
            Map<Node, Object> m = branches.get(p);
            // A File value without branches marks a schedule script. Its report is read only when
            // it is first expanded.
            if (m == null && p.value instanceof File) {
                // A script of a schedule: the elements of its own report
                try {
                    m = OutputXMLProvider.buildOutputHierarchyFromXML((File) p.value, getDocument((File) p.value), p.context);
                } catch (Exception ex) {
                    l.add(new ResultObject(ELEMENT, p.context, "Failed to read " + p.value + ": " + ex.getMessage(), null, this));
                }
            }
            if (m != null) {
                for (Map.Entry<Node, Object> e : m.entrySet()) {
                    ResultObject ro;
                    if (e.getValue() instanceof ScriptingContext) {
                        ScriptingContext c = (ScriptingContext) e.getValue();
                        // The script's context names its own report in _REPORT_FILE. That report
                        // is read when this node is expanded.
                        ro = new ResultObject(ResultObject.SCHEDULE_SCRIPT, c, null, new File(c.getVariableAsString("_REPORT_FILE")), this);
                    } else {
                        String type = ((Element) e.getKey()).getAttribute("type");
                        // An empty type gives ELEMENT (-3). Any other value must parse as an
                        // integer, or getChildren throws.
                        ro = new ResultObject(type.isEmpty() ? ELEMENT : Integer.parseInt(type), p.context, null, e.getKey(), this);
                        // A Map value means the element has children of its own.
                        if (e.getValue() instanceof Map) {
                            branches.put(ro, (Map<Node, Object>) e.getValue());
                        }
                    }
                    l.add(ro);
                }
            }
            // Cached even when empty or failed, so a broken report is not read again on every
            // call.
            children.put(parent, l);
        }
        return l;
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(Object node, int column) {
        // Column 0 returns the node itself for the tree renderer. Dates exist only for element
        // nodes; other nodes show a blank.
        if (column == 0 || !(node instanceof ResultObject) || !(((ResultObject) node).value instanceof Node)) {
            return column == 0 ? node : null;
        }
        ResultObject ro = (ResultObject) node;
        return ro.toMap(ro.value).get("date");
    }

    @Override
    public Object getChild(Object parent, int index) {
        return getChildren(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return getChildren(parent).size();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return getChildren(parent).indexOf(child);
    }

    /** Elements without children and failed reports are leaves. */
    @Override
    public boolean isLeaf(Object node) {
        // The root is hidden but must not count as a leaf, or its reports would not show.
        if (node == root) {
            return false;
        }
        ResultObject ro = (ResultObject) node;
        // File nodes are never leaves here, so schedule scripts get a handle before their report
        // is read.
        return ro.value == null || (ro.value instanceof Node && !branches.containsKey(ro));
    }
}
