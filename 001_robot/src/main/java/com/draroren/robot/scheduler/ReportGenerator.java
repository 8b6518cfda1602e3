/*
 * Builds and keeps updating a summary report for a running test suite by listening to its
 * schedule's events. The constructor registers the listener, start() clears old results and makes
 * the first report, each event stores per-task results in the shared results map and calls
 * refresh(), and close() unregisters and writes a final report. refresh() gathers one XML input
 * per task and hands them, with location, stylesheet, colours and schedule properties, to a single
 * reused SummaryReportAction. When that action delivers the summary document,
 * summaryDocumentCreated() adds task uids, paints the schedule diagram to a PNG beside the report
 * and appends a clickable table over it.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.connectors.OutputXMLProvider;
import com.draroren.robot.gui.project.ProjectPanel;
import com.draroren.robot.gui.project.SelectFileAction;
import com.draroren.robot.images.ImageLoader;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.TokenParser;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.scripting.sumreport.SummaryReportAction;
import com.draroren.robot.scripting.sumreport.SummaryReportListener;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is a {@code ScheduleListener} that creates a summary report
 * for the schedule.
 * <p>
 * It is used as both the source of data for table diagram drawing and XML summary
 * report generation purposes.
 */
class ReportGenerator implements ScheduleListener, Runnable, SummaryReportListener {
    
    /**
     * Registers itself on the schedule at once, so events arrive even before start(). The owning
     * project is the one that owns the schedule file, or the current project when the schedule is
     * unsaved; its path later supplies _PROJECT_NAME.
     */
    ReportGenerator(TestSuite suite) {
        this.suite = new WeakReference<TestSuite>(suite);
        suite.getSchedule().addScheduleListener(this);
        File f = suite.getSchedule().getFile();
        ProjectBean p = (f == null) ? ProjectBean.getCurrentProject() : ProjectBean.getFileOwner(f, false);
        if (p != null) {
            f = p.getProjectPath();
            projectOwner = f;
        } else {
            projectOwner = null;
        }
        // Kept at 1024 when no display is available, because the HeadlessException is swallowed.
        int screenWidth = 1024;
        try {
            screenWidth = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width;
        } catch (HeadlessException ex) {                
        }
        this.screenWidth = screenWidth;
    }
    
    /**
     * Held weakly, like the suite, so this listener does not keep the executor alive.
     */
    void setExecutor(TestSuiteExecutor executor) {
        this.executor = new WeakReference<TestSuiteExecutor>(executor);
    }
    
    /**
     * Called by TestSuiteExecutor when the test suite starts executing.
     */
    void start() {
        // If the suite was collected, close() finds it null as well and returns without doing
        // anything.
        TestSuite ts = (suite == null) ? null : suite.get();
        if (ts == null) {
            close();
            return;
        }
        
        // Reset results and reports for all test cases
        for (Task t : ts.getTasks()) {
            // Clearing last results stops the previous run's outcome from showing beside tasks of
            // the new run.
            t.setLastResult(null);
        }        
        ts.setLastReport(null);
        if (ts.isReportEnabled()) {
            // Computed once per start because the folder name includes the schedule start time.
            defaultLocation = createDefaultPath(ts);
            // While running is true, refresh() adds the "refresh" parameter, and close() knows a
            // final refresh is still owed.
            running = true;
            
            // Generate the initial report and select it in the project
            refresh();
            selectReportInProjectTree();
        }
    }
    
    void selectReportInProjectTree() {
        // Select the file in the project
        TestSuite ts = (suite == null) ? null : suite.get();
        if (ts != null && ts.isReportEnabled()) {
            // Hands run() to the Swing event thread, because selecting a file in the project tree
            // is UI work.
            SwingUtilities.invokeLater(this);
        }
    }
    
    /**
     * Selects the report in the project.
     */
    @Override
    public void run() {
        // sra stays null until refresh() has produced a report at least once, so in that case
        // nothing is selected.
        if (sra != null) {
            // This should open the file if not already open
            SelectFileAction sa = new SelectFileAction();
            // The action is performed only when it accepts the target file.
            if (sa.setFile(sra.getTarget())) {
                sa.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
            }
        }
    }
    
    /**
     * Called by TestSuiteExecutor when the test suite stops exexcuting.
     */
    void close() {
        // Reached from an event, from start() when the suite is gone, and from refresh() when the
        // suite is gone.
        TestSuite ts = (suite == null) ? null : suite.get();
        if (ts == null) {
            return;
        }
        Schedule s = ts.getSchedule();
        if (s != null) {
            s.removeScheduleListener(this);
        }
        
        // Clearing the flag first makes the final refresh happen once per start and leaves
        // "refresh" out of the final report's parameters.
        if (running) {
            running = false;
            refresh();
        }
        selectReportInProjectTree();
    }
    
    /**
     * Synchronized on this so that start(), close() and event callbacks rebuild the report one at
     * a time.
     */
    private synchronized void refresh() {
        String outParam = System.getProperty(ScriptManager.OUTPUT_DISABLED_FLAG);
        // Only the exact string "true" disables output; any other value or an unset property keeps
        // reporting on.
        boolean outputDisabled = (outParam != null && outParam.equals("true"));                
        
        // Report output is disabled
        if (outputDisabled) {
            return;
        }
        
        TestSuite ts = suite == null ? null : suite.get();
        boolean show = false;
        if (ts != null) {
            if (!ts.isReportEnabled()) {
                return;
            }
            List<Task> l = ts.getTasks();
            List<Object> inputs = new ArrayList<Object>();
            
            if (l == null || l.isEmpty()) {
                // empty suite
                return;
            }
            
            // Collect the XML of the tasks which already have results
            List<ScriptResult> rl = new ArrayList<ScriptResult>();
            // The snapshot is taken under the results lock; LinkedHashMap order means tasks appear
            // in the order their results were first created.
            synchronized(results) {
                executedTasks.clear();
                executedTasks.addAll(results.keySet());
                for (Task t : executedTasks) {
                    rl.add(results.get(t));
                }
            }
            // XML is read outside the lock. A result that fails is printed and left out of the
            // inputs.
            for (ScriptResult sr : rl) {
                try {
                    String xml = sr.getXML();
                    inputs.add(xml);
                    executedTasks.add(sr.task);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Now read the task list again to find the task we don't have
            // reports loaded for
            l = new ArrayList<Task>(l);
            // Tasks with no result get placeholder XML, so every scheduled task is listed. The
            // inputs end up with executed tasks first and the rest in task-list order, which
            // summaryDocumentCreated() relies on when pairing elements with tasks.
            l.removeAll(executedTasks);
            for (Task t : l) {
                try {
                    String xml = createXML(t);
                    inputs.add(xml);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                // The first successful refresh creates the action and registers this as its
                // listener; later refreshes only swap in the new inputs and reuse the same action.
                if (sra == null) {
                    sra = new SummaryReportAction(inputs, ProjectPanel.getProjectPanel());
                    sra.setSummaryReportListener(this);
                    sra.setResourcesToCopy(HEADER_IMAGES);

                    // never show the report upon first invocation
                    show = false;
                } else {
                    sra.setSources(inputs);
                }

                File reportFile = null;
                
                // Determine report location as per properties
                switch (ts.getReportLocationType()) {
                    case DEFAULT: reportFile = defaultLocation; break;
                    case CUSTOM:
                        String path = ts.getReportFile();
                        if (path == null || path.trim().isEmpty()) {
                            reportFile = defaultLocation;
                            System.err.println("The \"" + ts.getDisplayName() + "\" schedule " +
                                    "is set to save the report to a custom location " +
                                    "but the path is not specified. The report will be " +
                                    "created in the default location at " + 
                                    reportFile.getAbsolutePath());
                        } else {
                            reportFile = new File(path);
                            // A relative path is resolved against the current report path. A path
                            // without an ".xml" ending is a folder, so "nightly" becomes
                            // <report path>/nightly/summary.xml.
                            if (!reportFile.isAbsolute()) {
                                reportFile = new File(ProjectBean.getCurrentReportPath(), path);
                            }
                            // The check ignores case, so an absolute "/out/Run.XML" is used as the
                            // file itself, while "/out/run" becomes "/out/run/summary.xml".
                            if (!path.toLowerCase().endsWith(".xml")) {
                                reportFile = new File(reportFile, DEFAULT_REPORT_FILE_NAME);
                            }
                        }
                        break;
                }
                sra.setTarget(reportFile);
                // Records the target on the suite so the last report location can be looked up
                // later.
                ts.setLastReport(reportFile);

                URL xsl = null;
                // A custom stylesheet is used only when XSL is enabled and a path is set;
                // otherwise f is null and the internal one is chosen below.
                File f = !ts.isXslEnabled() || ts.getXslFile() == null ? null : new File(ts.getXslFile());
                boolean copy = ts.isCopyXsl();
                boolean relative = f != null && !f.isAbsolute();
                // A relative stylesheet path is resolved against the report path of the schedule's
                // project; with no project there is nothing to resolve against, so f is dropped.
                if (relative) {
                    File scheduleFile = ts.getSchedule().getFile();
                    ProjectBean pb = null;
                    if (scheduleFile == null) {
                        pb = ProjectBean.getCurrentProject();
                    } else {
                        pb = ProjectBean.getFileOwner(scheduleFile, false);
                    }
                    if (pb != null) {
                        f = new File(pb.getReportPath(), f.getPath());
                    } else {
                        f = null;
                    }

                }
                // A missing or unreadable stylesheet falls back to the resource beside this class,
                // which must always be copied and is never relative.
                if (f == null || !f.canRead()) {
                    // Revert to the internal stylesheet
                    xsl = getClass().getResource(INTERNAL_SCHEDULE_XSL_NAME);
                    copy = true;
                    relative = false;
                } else {
                    xsl = f.toURI().toURL();
                }

                Map<String,String> params = new HashMap<String,String>();
                // The refresh parameter is passed only while the suite runs, so the finished
                // report does not carry it.
                if (running) {
                    params.put("refresh", "20");
                }
                TokenParser parser = TokenParserImpl.getParser();
                // Each state colour is brightened twice and written as "#" plus the parser's
                // colour string.
                params.put("failColor", "#" + parser.colorToString(ScheduleRenderer.FAIL_COLOR.brighter().brighter()));
                params.put("passColor", "#" + parser.colorToString(ScheduleRenderer.PASS_COLOR.brighter().brighter()));
                params.put("pauseColor", "#" + parser.colorToString(ScheduleRenderer.PAUSE_COLOR.brighter().brighter()));
                params.put("pendingColor", "#" + parser.colorToString(ScheduleRenderer.PENDING_COLOR.brighter().brighter()));
                params.put("runningColor", "#" + parser.colorToString(ScheduleRenderer.EXECUTING_COLOR.brighter().brighter()));

                sra.setParameters(params);

                Schedule s = ts.getSchedule();

                File sf = s.getFile();

                // Schedule properties passed to the report
                Map<String,String> props = new HashMap<String,String>();
                long start = s.getStartTime();
                long end = s.getEndTime();
                // An end time of zero or less means the schedule has not ended yet, so duration is
                // measured to now: start 1000, end 0, now 61000 gives 60000 ms.
                if (end <= 0) {
                    end = System.currentTimeMillis();
                }
                long duration = end - start;
                Date startDate = new Date(start);

                props.put("_DURATION", Utils.getTimePeriodForDisplay(duration, true));
                props.put("_START_TIME", startDate.toString());
                props.put("_END_TIME", new Date(end).toString());
                props.put("_DISPLAY_DATE", DATE_FORMAT.format(startDate));
                boolean executing = s.isExecuting();
                props.put("_RUNNING", String.valueOf(executing));
                // Status mapping: no failure event gives 0 while executing and 4 otherwise; an
                // event of type 13 gives 2; types 15 and 21 give 3 with the event's object as
                // description; any other type also gives 3, with a description naming the code.
                int status = 0; // executing
                if (failureEvent == null) {
                    status = executing ? 0 : 4;
                } else {
                    switch (failureEvent.getType()) {
                        case 13: status = 2; break;
                        case 15:
                        case 21:
                            status = 3;
                            props.put("_FAILURE_DESC", failureEvent.getUserObject().toString());
                            break;
                        default: 
                            status = 3; // generic failure
                            props.put("_FAILURE_DESC", 
                                      "Unknown failure code " + failureEvent.getType() + ", reason=" + failureEvent.getUserObject());
                            break;
                    }
                }
                props.put("XSL_PARAM_STATUS", String.valueOf(status));
                // Set project name
                if (projectOwner != null) {
                    props.put("_PROJECT_NAME", projectOwner.getName());
                }
                
                // Source properties are set only for a schedule saved to a file; an unsaved one
                // passes a null source.
                if (sf != null) {
                    String src = sf.getAbsolutePath();
                    props.put("_SOURCE_FILE", src);
                    props.put("_SOURCE_URL", sf.toURI().toURL().toString());
                    props.put("_SOURCE_NAME", ts.getDisplayName());

                    sra.setSource(src);
                } else {
                    sra.setSource(null);
                }                    

                sra.setProperties(props);

                sra.setXsl(xsl, copy, relative);
                // show is never true at this point, so refresh() never opens the report in a
                // browser.
                sra.setOpenInBrowser(show);
                // Runs report generation with everything set above; any exception from this block
                // is only printed.
                sra.actionPerformed(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The suite was collected, so close() also finds it gone and returns.
            close();
        }
    }
    
    /**
     * Produces XML for a task that has no result by building an empty scripting context with only
     * _FILE set. That way the summary can still locate the task's source.
     */
    private String createXML(Task t) throws SAXException, TransformerException, TransformerConfigurationException, URISyntaxException, ParserConfigurationException, IOException {
        // This is no real run, we only generate report XML for the task
        // so that it can be included in the summary report
        ScriptingContextImpl ctx = new ScriptingContextImpl();
        ctx.setVariable("_FILE", t.getFullScriptPath()); // To find the source path in the XML
        return OutputXMLProvider.createXML(ctx, ctx.getOutputObjects(), null, null, null, false, false, true, true);
    }
    
    /**
     * Events typed 13, 15 and 21 are stored as failureEvent for refresh() to turn into a status.
     * Type 14 closes. Type 16 makes a new ScriptResult that replaces any earlier one for the task.
     * Type 17 copies the exit code into an existing result. Type 18 attaches the file named by
     * _REPORT_FILE. Every case except 14 ends with a refresh.
     */
    @Override
    public void scheduleEvent(ScheduleEvent e) {
        switch (e.getType()) {
            case 10:
            case 11:
            case 12:                        
            case 19:
            case 20:
                refresh();
                break;
            case 13:
            case 15:
            case 21:
                failureEvent = e;
                refresh();
                break;
            case 14:
                close();
                break;
            case 16:
                ScriptResult s = new ScriptResult(e.getContext(), e.getTask(), this);
                results.put(e.getTask(), s);   
                e.getTask().setLastResult(s);
                refresh();
                break;
            case 17:
                ScriptResult r = results.get(e.getTask());
                if (r != null) {
                    r.result = e.getContext().getExitCode();
                }
                refresh();
                break;
            case 18:
                ScriptResult sr = results.get(e.getTask());
                String f = e.getContext().getVariableAsString("_REPORT_FILE");
                if (sr != null && f != null) {
                    File rf = new File(f);
                    sr.setReport(rf);
                }
                refresh();
                break;
        }            
    }
    
    /**
     * Returns null for a task that has no result yet in this run.
     */
    ScriptResult getResult(Task t) {
        synchronized(results) {
            return results.get(t);
        }
    }
    
    /**
     * Places the report under the report path of the schedule's project, or the current report
     * path when there is no project. For schedule file "nightly.xml" started at time 5000 this
     * gives <report path>/nightly.xml_5000.<fixed extension>/summary.xml.
     */
    private File createDefaultPath(TestSuite ts) {
        Schedule s = ts.getSchedule();
        ProjectBean project = ProjectBean.getCurrentProject();
        if (s.getFile() != null) {
            project = ProjectBean.getFileOwner(s.getFile(), false);
        }
        File path;
        if (project == null) {
            path = ProjectBean.getCurrentReportPath();
        } else {
            path = project.getReportPath();
        }
        File scheduleFile = s.getFile();
        String fileName;
        if (scheduleFile == null) {
            fileName = "unnamed_schedule";
        } else {
            fileName = scheduleFile.getName();
        }
        // The report folder is named after the schedule file and its start time
        String baseName = fileName + "_" + s.getStartTime();
        String ext = "AAAAAA";
        return new File(path + File.separator + baseName + "." + ext + File.separator + DEFAULT_REPORT_FILE_NAME);
    }
    
    /**
     * Adds a table element under the first testcollection element, sized to the diagram image. Its
     * cells are laid out so that linked task boxes become clickable regions.
     */
    private Node appendTableData(Schedule s, Document doc, String imageName, Dimension size, Map<Task,String> links, int rows, int columns, int boxWidth, int dependencyWidth, int rowHeight) {
        NodeList testcol = doc.getElementsByTagName("testcollection");
        // A summary without a testcollection element cannot take the table, so this throws instead
        // of building a detached one.
        if (testcol.getLength() <= 0) {
            throw new IllegalArgumentException("The document doesn't contain the testcollection tag!");
        }
        
        Element root = doc.createElement(TAG_SCHEDULE_TABLE);
        ((Element)testcol.item(0)).appendChild(root);
        root.setAttribute("width", String.valueOf(size.width));
        root.setAttribute("height", String.valueOf(size.height));
        root.setAttribute("background", imageName);
        root.setAttribute("rowHeight", String.valueOf(rowHeight));
        root.setAttribute("rows", String.valueOf(rows));
        root.setAttribute("columns", String.valueOf(columns));
        // Even columns hold schedule values at boxWidth, odd columns are dependency gaps at
        // dependencyWidth. Runs of unlinked cells merge into one filler td, and colspan stays one
        // above the number of merged cells.
        for (int row = 0; row < rows; row++) {
            Element tr = doc.createElement("tr");
            root.appendChild(tr);
            int sumW = 0;
            int w = 0;
            int colspan = 1;
            Element td = null;
            for (int col = 0; col < columns; col++) {
                String link = null;
                if (col % 2 == 0) {
                    Object o = s.getValueAt(row, col);
                    if (o instanceof Task) {
                        link = links.get((Task)o);
                    } else if (o instanceof TestSuite) {
                        
                    }
                    w = boxWidth;
                } else {
                    w = dependencyWidth;
                }
                if (link == null) {
                    sumW += w;
                    colspan++;
                }
                
                // Example with 5 columns, boxes 100, gaps 40 and a link only at column 2. Columns
                // 0–1 give a filler td with colspan 2 and width 140, then a td of width 100 with
                // the href, then columns 3–4 give another filler td with colspan 2 and width 140.
                if (link != null) {
                    if (colspan > 1) {
                        td = doc.createElement("td");
                        if (colspan > 2) {
                            td.setAttribute("colspan", String.valueOf(colspan - 1));
                        }
                        td.setAttribute("width", String.valueOf(sumW));
                        tr.appendChild(td);
                    }
                    
                    td = doc.createElement("td");
                    td.setAttribute("href", link);
                    td.setAttribute("width", String.valueOf(w));
                    tr.appendChild(td);
                    sumW = 0;
                    colspan = 1;
                }
            }
            // Flushes the unlinked cells left at the end of the row. A single cell gets no colspan
            // attribute.
            if (colspan > 1) {
                td = doc.createElement("td");
                if (colspan > 2) {
                    td.setAttribute("colspan", String.valueOf(colspan - 1));
                }
                td.setAttribute("width", String.valueOf(sumW));
                tr.appendChild(td);
            }
        }
        return root;
    }

    @Override
    public void summaryDocumentCreated(Document doc) {
        TestSuite ts = suite == null ? null : suite.get();
        if (ts != null) {        
            Schedule s = ts.getSchedule();
            Map<Task,String> links = new HashMap<Task,String>();
            NodeList testsuites = doc.getElementsByTagName("testsuite");
            if (testsuites.getLength() > 0) {
                for (int i = 0; i < testsuites.getLength(); i++) {
                    String relpath = ((Element)testsuites.item(i)).getAttribute("relpath");
                    if (relpath != null && !relpath.isEmpty()) {
                        // The i-th testsuite element is paired with the i-th entry of
                        // executedTasks, which depends on refresh() listing executed tasks first.
                        links.put(executedTasks.get(i), relpath);
                    }
                }
                // The executed tasks come first, then the others in schedule order; the agent
                // joins the summary to the schedule's tasks by their uid.
                List<Task> order = new ArrayList<Task>(new LinkedHashSet<Task>(executedTasks));
                for (Task t : ts.getTasks()) {
                    if (!order.contains(t)) {
                        order.add(t);
                    }
                }
                for (int i = 0; i < testsuites.getLength() && i < order.size(); i++) {
                    ((Element)testsuites.item(i)).setAttribute("uid", String.valueOf(order.get(i).getUID(true)));
                }
            }

            SchedulerDiagram d = new SchedulerDiagram(true);
            ScheduleRenderer renderer = d.getRenderer();
            Dimension size = new Dimension();
            int cc = s.getColumnCount();
            int rc = s.getRowCount();
            int rh = renderer.getPreferredHeight();
            size.height = rc * rh;
            // Each column is given 90 pixels, and the height is rows times the renderer's row
            // height.
            size.width = cc * 90;
            d.setOpaque(false);
            d.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            d.setSize(size);
            d.setPreferredSize(size);
            d.setMinimumSize(size);
            if (!links.isEmpty()) {
                // Only tasks with a report link are underlined in the painted image.
                renderer.setUnderlines(new ArrayList<Task>(links.keySet()));
            }
            renderer.setDrawSelectionBorder(false);
            renderer.setTestSuiteBottomText(null);
            int depW = 40;
            // Box width spreads what the gaps leave over the boxes. With 5 columns, the width is
            // 450 and there are 2 gaps of 40, so (450 − 80) / 3 = 123.
            int boxW = (size.width - cc / 2 * depW) / (cc / 2 + 1);

            d.resetColumnSizes(boxW, depW);

            d.setSchedule(s);

            d.resetColumnSizes(boxW, depW);

            // Paint the diagram into an image used as the table background
            BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            d.paint(g);
            g.dispose();
            try {
                // The PNG is written beside the summary file. If writing fails, no table is
                // appended, so the document never refers to an image that is not there.
                File imgFile = new File(sra.getTarget().getParent(), DIAGRAM_IMAGE_NAME);
                ImageIO.write(bi, "png", imgFile);
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }

            appendTableData(s, doc, DIAGRAM_IMAGE_NAME, size, links, rc, cc, boxW, depW, rh);
        }
    }
    
    // The references are weak so we don't keep references making the UI unloadable
    WeakReference<TestSuite> suite;
    WeakReference<TestSuiteExecutor> executor;
    
    
    /**
     * A synchronized map in insertion order. refresh() copies it under its lock because iteration
     * is not covered by the wrapper.
     */
    final Map<Task,ScriptResult> results = Collections.synchronizedMap(new LinkedHashMap<Task,ScriptResult>());
    /**
     * Created on the first refresh that gets past the early returns, then reused. It is read by
     * run() and summaryDocumentCreated().
     */
    SummaryReportAction sra;
    
    private File defaultLocation = null;
    
    static final String DEFAULT_REPORT_FILE_NAME = "summary.xml";
    static final String INTERNAL_SCHEDULE_XSL_NAME = "schedule.xsl";
    static final String DIAGRAM_IMAGE_NAME = "schedule.png";
    
    static final String TAG_SCHEDULE_TABLE = "table";
    
    private boolean running = false;
    
    /**
     * Rebuilt on every refresh and read later by summaryDocumentCreated() to map testsuite
     * elements back to tasks.
     */
    private List<Task> executedTasks = new ArrayList<Task>();
    
    /**
     * Project path fixed at construction; null when neither an owning nor a current project was
     * found.
     */
    private final File projectOwner;
    
    /**
     * Maximum window width at construction, or 1024 without a display.
     */
    private final int screenWidth;
    
    /**
     * Passed to the action on creation as resources to copy alongside the report.
     */
    static final URL[] HEADER_IMAGES = new URL[]  {
            ImageLoader.class.getResource("header_left.png"),
            ImageLoader.class.getResource("header_right.png"),
            ImageLoader.class.getResource("header_pad.png")
    };
    /**
     * Formats the start date into the _DISPLAY_DATE property as day, short month and year.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
    
    /**
     * Holds the latest event of type 13, 15 or 21. When it is null, refresh() reports a status of
     * 0 or 4.
     */
    private ScheduleEvent failureEvent;
}
