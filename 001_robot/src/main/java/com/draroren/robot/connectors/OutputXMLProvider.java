package com.draroren.robot.connectors;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scheduler.Schedule;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.commands.impl.RunInfo;
import com.draroren.robot.scripting.commands.impl.ScriptInfo;
import com.draroren.robot.scripting.commands.impl.StepInfo;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.report.XSLReportProvider;
import com.draroren.robot.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Builds XML test reports from output objects, transforms them through XSL templates, and reads
 * reports back into statuses, source files and node hierarchies.
 */
public class OutputXMLProvider {

    /**
     * getStatus returns every value except MALFORMED.
     */
    public enum Status {
        RUNNING, STOPPED, PASSED, FAILED, PAUSED, UNKNOWN, MALFORMED};

    /**
     * Controls only the printout in transform. Other methods take their own debug argument.
     */
    private static boolean debug = false;

    /**
     * Accessed only inside the synchronized getXSL.
     */
    private static final Map<URL, String> xslMap = new HashMap();

    /**
     * Context key under which the display name of a schedule is stored.
     */
    public static final String SCHEDULE_NAME = "THIS_IS_SCHEDULE";

    /**
     * Pretty-prints the document as UTF-8 with an indent of one space per level.
     */
    public static String toString(Document doc) throws IOException {
        OutputFormat format = new OutputFormat("XML", "UTF-8", true);
        format.setIndent(1);
        format.setIndenting(true);
        StringWriter writer = new StringWriter(1024);
        XMLSerializer serializer = new XMLSerializer(writer, format);
        serializer.setNamespaces(true);
        serializer.serialize(doc);
        return writer.toString();
    }

    /**
     * Converts XML contained in the given string to a DOM document.
     * @param xmlContent The content to convert.
     * @param nameSpaceAware Supported name spaces flag.
     * @return  The DOM <code>Document</code> representation of the given XML string.
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public static Document toDocument(String xmlContent, boolean nameSpaceAware)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new InputSource(new StringReader(xmlContent)));
    }

    public static Document toDocument(File f, boolean nameSpaceAware)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The parser is given characters already decoded as UTF-8, so an encoding named in the XML
        // declaration has no effect.
        return db.parse(new InputSource(new InputStreamReader(new FileInputStream(f), Charset.forName("UTF-8"))));
    }

    public static Document createOutputDocument(
            ScriptingContext ctx, List<OutputObject> objects,
            List<Integer> objectTypes, Map<String, Object> parameters,
            URL xsl, boolean doTransformation, boolean relativeXsl,
            boolean addVariables, boolean debug) throws
            TransformerConfigurationException,
            SAXException, TransformerException, URISyntaxException,
            ParserConfigurationException, IOException {
        String xml = createOutputXML(ctx, objects, objectTypes, parameters, xsl,
                doTransformation, relativeXsl, addVariables, debug);
        return toDocument(xml, true);
    }

    /**
     * Determines the execution status from the properties _EXIT_CODE and
     * XSL_PARAM_STATUS of the given report document.
     *
     * @param doc The report document.
     * @param exitCode Optional array to store the exit code to (first element).
     * @return The status, or UNKNOWN if it cannot be determined.
     */
    public static Status getStatus(Document doc, int[] exitCode) {
        // An XSL_PARAM_STATUS property wins over _EXIT_CODE. The exit code decides only when no
        // status property exists. For example, _EXIT_CODE 1 with status 4 gives PASSED, while
        // _EXIT_CODE 1 alone gives FAILED and _EXIT_CODE 0 alone gives PASSED.
        Integer result = null;
        Integer status = null;
        NodeList properties = doc.getElementsByTagName("property");
        // Errors while parsing the property values are ignored
        try {
            for (int j=0; j<properties.getLength(); j++) {
                Element e = (Element) properties.item(j);
                String name = e.getAttribute("name");
                if ("_EXIT_CODE".equals(name)) {
                    result = Integer.parseInt(e.getAttribute("value"));
                    // Stop if the status is already known
                    if (status != null) {
                        break;
                    }
                } else if ("XSL_PARAM_STATUS".equalsIgnoreCase(name)) {
                    status = Integer.parseInt(e.getAttribute("value"));
                    // Stop iterating only if the status is known.
                    // Do not stop iterating if the status is 0 or 1 and we don't
                    // know the exit code yet.
                    if (status > XSLReportProvider.STATUS_CODE_PAUSED && (result != null || exitCode == null)) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {}
        // Return the exit value if available
        if (result != null) {
            if (exitCode != null && exitCode.length > 0) {
                exitCode[0] = result;
            }
            if (status == null) {
                if (result == 0) {
                    return Status.PASSED;
                } else {
                    return Status.FAILED;
                }
            }
        }
        // Return the status value if available
        if (status != null) {
            // Status values outside 0 to 4 fall through to UNKNOWN.
            switch (status.intValue()) {
                case XSLReportProvider.STATUS_CODE_RUNNING:
                    return Status.RUNNING;
                case XSLReportProvider.STATUS_CODE_PAUSED:
                    return Status.PAUSED;
                case XSLReportProvider.STATUS_CODE_STOPPED:
                    return Status.STOPPED;
                case XSLReportProvider.STATUS_CODE_FAIL:
                    return Status.FAILED;
                case XSLReportProvider.STATUS_CODE_SUCCESS:
                    return Status.PASSED;
            }
        }
        // If there is no identifiable status, return UNKNOWN.
        return Status.UNKNOWN;
    }

    /**
     * Returns the source file mentioned by attribute 'source' of node
     * testcollection or by attribute 'name' of node testsuite. For schedules,
     * if the file is not readable, it looks in the default schedule directory
     * for a file with the given name. If exactly one file is found, it is
     * returned. Otherwise null is returned.
     * @param doc   The report document.
     * @param fileName  File name to search for in the default schedule directory.
     * @return The source file or null.
     */
    public static File getSource(Document doc, String fileName) {
        // Any exception, such as a malformed file URI, ends the search and gives null.
        File source = null;

        try {
            NodeList nl = doc.getElementsByTagName("testcollection");
            // Handle schedules
            if (nl != null && nl.getLength() > 0) {
                Element n = (Element) nl.item(0);
                String s = n.getAttribute("source");
                if (s != null) {
                    File f = new File(s);
                    if (f.canRead()) {
                        source = f;
                    }
                }
                if (source == null) {
                    // The directory fallback is accepted only for exactly one match. No match or
                    // several matches give null.
                    List<File> l = Utils.findFile(Schedule.getDefaultScheduleDir(), fileName, null, false, false, null, null);
                    if (l != null && l.size() == 1) {
                        source = l.get(0);
                    }
                }
            // Handle individual script runs
            } else {
                nl = doc.getElementsByTagName("testsuite");
                if (nl != null && nl.getLength() > 0) {
                    Element n = (Element) nl.item(0);
                    String s = n.getAttribute("name");
                    if (s != null) {
                        File f;
                        // Script reports may store the script location as a file URI rather than a
                        // path.
                        if (s.startsWith("file:/")) {
                            f = new File(new URI(s));
                        } else {
                            f = new File(s);
                        }
                        if (f.canRead()) {
                            source = f;
                        }
                    }
                }
            }
        } catch (Exception ex) {}

        return source;
    }

    /**
     * Returns a DefaultMutableTreeNode ancestor script of the given child
     * node.
     *
     * @param node  The child node containing the <code>ScriptInfo</code> in its
     *              ancestor hierarchy.
     * @param scriptNumber  Script number to get the parent for. Can be null.
     */
    private static DefaultMutableTreeNode getScriptParent(
            DefaultMutableTreeNode node, String scriptNumber) {
        // The search starts at node itself and climbs to the first ScriptInfo whose number equals
        // scriptNumber. A null scriptNumber never matches.
        while (node != null && node instanceof DefaultMutableTreeNode) {
            if (node.getUserObject() instanceof ScriptInfo) {
                if (((ScriptInfo) node.getUserObject()).getNumber().equals(scriptNumber)) {
                    return node;
                }
            }
            node = (node.getParent() instanceof DefaultMutableTreeNode) ? (DefaultMutableTreeNode) node.getParent() : null;
        }
        return null;
    }

    /**
     * Returns the nearest node, starting at node itself, whose user object is exactly of class
     * clazz. Subclasses do not match.
     */
    private static DefaultMutableTreeNode getParent(
            DefaultMutableTreeNode node, Class clazz) {
        while (node != null && node instanceof DefaultMutableTreeNode) {
            if (node.getUserObject() != null && node.getUserObject().getClass().equals(clazz)) {
                return node;
            }
            node = (node.getParent() instanceof DefaultMutableTreeNode) ? (DefaultMutableTreeNode) node.getParent() : null;
        }
        return null;
    }

    /**
     * Builds a simple hierarchy of the script nodes of a schedule report.
     * Each testsuite node is mapped to a new scripting context holding its
     * exit code, file name and report file.
     *
     * @param sourceXML The source schedule report file.
     * @param doc   Document to use as a source. If null, it is parsed from
     *  the parameter sourceXML.
     * @param context The scripting context to set parameters exported by
     *          the given <code>sourceXML</code> to.
     * @return  The map of testsuite nodes and their contexts.
     *
     * @throws  ParserConfigurationException, SAXException, IOException
     * @see #buildOutputHierarchyFromXML(java.io.File, org.w3c.dom.Document, com.draroren.robot.scripting.ScriptingContext)
     */
    public static LinkedHashMap<Node, Object> buildScheduleHierarchyFromXML(
            File sourceXML, Document doc, ScriptingContext context)
            throws ParserConfigurationException, SAXException, IOException {
        if (doc == null) {
            doc = toDocument(sourceXML, true);
        }
        LinkedHashMap<Node, Object> hierarchy = new LinkedHashMap<Node, Object>();
        String name = "Schedule";
        NodeList nl = doc.getElementsByTagName("testcollection");
        File source = null;
        if (nl != null && nl.getLength() > 0) {
            Element e = (Element) nl.item(0);
            source = new File(e.getAttribute("source"));
            name += " " + source.getName();
        }
        // The schedule name is stored with put under SCHEDULE_NAME, not as a script variable.
        context.put(SCHEDULE_NAME, name);
        if (sourceXML != null) {
            context.setVariable("_REPORT_FILE",
                    Utils.getFullPath(sourceXML));
        }

        // Properties are applied after _REPORT_FILE, so a property with that name replaces it.
        nl = doc.getElementsByTagName("property");
        for (int j=0; j<nl.getLength(); j++) {
            Element e = (Element) nl.item(j);
            context.setVariable(e.getAttribute("name"), e.getAttribute("value"));
        }

        nl = doc.getElementsByTagName("testsuite");
        for (int j=0; j<nl.getLength(); j++) {
            Element e = (Element) nl.item(j);
            // This marks each testsuite in the document itself.
            e.setAttribute("type", Integer.toString(0));
            ScriptingContext ctx = MainFrame.getInstance().getScriptHandler().createDefaultContext(null);
            int status = Integer.parseInt(e.getAttribute("status"));
            String fname = e.getAttribute("filename");
            // Only status 4 counts as success; every other status becomes exit code 1.
            ctx.setVariable("_EXIT_CODE", status == 4 ? 0 : 1);
            ctx.setVariable("_FILENAME", fname);
            String report = e.getAttribute("relpath");
            File f = new File(report);
            // A relative path is resolved against the schedule report's folder. For example,
            // "run1/report.xml" next to "/reports/schedule.xml" gives "/reports/run1/report.xml".
            // Absolute paths, and any path when sourceXML is null, are kept as given.
            if (!f.isAbsolute() && sourceXML != null) {
                f = new File(sourceXML.getParentFile(), report);
                report = Utils.getFullPath(f);
            }
            ctx.setVariable("_REPORT_FILE", report);
            hierarchy.put(e, ctx);
        }

        return hierarchy;

    }

    /**
     * Schedule reports, recognised by a testcollection element, are delegated. For a single run,
     * properties are set first and the report file variables after them, so those two win over
     * same-named properties. sourceXML must not be null on this path.
     */
    public static LinkedHashMap<Node, Object> buildOutputHierarchyFromXML(
            File sourceXML, Document doc, ScriptingContext context)
            throws ParserConfigurationException, SAXException, IOException {
        if (doc == null) {
            doc = toDocument(sourceXML, true);
        }

        LinkedHashMap<Node, Object> hierarchy = new LinkedHashMap<Node, Object>();
        // Check if it is a schedule and parse it
        NodeList sl = doc.getElementsByTagName("testcollection");
        // It is a schedule report
        if (sl != null && sl.getLength() > 0) {
            return buildScheduleHierarchyFromXML(sourceXML, doc, context);
        // It is single run report
        } else {
            // Collect the root variables. It is sufficient to set the variables
            // directly to ctx, we don't have sub-contexts for this.
            NodeList nl = doc.getElementsByTagName("property");
            for (int j=0; j<nl.getLength(); j++) {
                Element e = (Element) nl.item(j);
                context.setVariable(e.getAttribute("name"), e.getAttribute("value"));
            }
            context.setVariable("_REPORT_FILE",
                    Utils.getFullPath(sourceXML));
            context.setVariable("_REPORT_FILENAME",
                    sourceXML.getName());
            nl = doc.getElementsByTagName("testsuite");
            for (int j=0; j<nl.getLength(); j++) {
                Element e = (Element) nl.item(j);
                // Every testsuite sets _FILENAME on the same context, so the last one wins.
                String name = e.getAttribute("name");
                // The attribute name of testsuite may contain the file URI
                if (name != null && name.startsWith("file:/")) {
                    // A malformed URI leaves the full string as _FILENAME and _FILE unset.
                    try {
                        File scriptFile = new File(new URI(name));
                        name = scriptFile.getName();
                        context.setVariable("_FILE", scriptFile.getAbsolutePath());
                    } catch (Exception ex) {

                    }
                }
                context.setVariable("_FILENAME", name);

                if (e.hasChildNodes()) {
                    NodeList children = e.getChildNodes();
                    // The flag is read once per testsuite, and each testsuite gets its own
                    // pending-siblings list.
                    Boolean flag = UserConfiguration.getInstance().getBoolean("resultmgr.makeStepParent");
                    boolean makeStepParent = flag == null ? false : flag.booleanValue();
                    List siblings = new ArrayList();
                    for (int i=0; i<children.getLength(); i++) {
                        addNode(hierarchy, children.item(i), context, makeStepParent, siblings);
                    }
                }
            }
        }

        return hierarchy;
    }

    /**
     * Adds element n to map. An element with children maps to a nested LinkedHashMap, and any
     * other element maps to itself. Non-element nodes are ignored. The siblings list is shared
     * across the whole recursion as a running list of pending leaves.
     */
    static void addNode(LinkedHashMap<Node, Object> map, Node n,
            ScriptingContext ctx, boolean makeStepParent, List<Node> siblings) {
        // Only handle element nodes
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) n;
            String name = e.getTagName();
            // Include the attribute type for testcases
            if (name.equals("testcase")) {
                // This writes into the parsed document itself. 52 is the type number that
                // buildOutputHierarchy casts to ScriptInfo.
                e.setAttribute("type", String.valueOf(52));
            } else if (name.equals("properties")) {
                NodeList nl = n.getChildNodes();
                for (int j=0; j<nl.getLength(); j++) {
                    Node child = nl.item(j);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        Element property = (Element) nl.item(j);
                        ctx.setVariable(property.getAttribute("name"), property.getAttribute("value"));
                    }
                }
                return;
            }
            boolean step = name.equalsIgnoreCase("step");

            // Any child node, including whitespace text, makes the element a container. Entering a
            // container drops the pending siblings, so leaves are never moved across levels.
            if (n.hasChildNodes()) {
                siblings.clear();
                LinkedHashMap<Node, Object> childMap = new LinkedHashMap();
                map.put(n, childMap);
                NodeList nl = n.getChildNodes();
                for (int j=0; j<nl.getLength(); j++) {
                    addNode(childMap, nl.item(j), ctx, makeStepParent, siblings);
                }
                siblings.clear();
            } else if (makeStepParent && step) {
                LinkedHashMap<Node, Object> childMap = new LinkedHashMap();
                map.put(n, childMap);
                if (!siblings.isEmpty()) {
                    for (Node sibling : siblings) {
                        childMap.put(sibling, sibling);
                        map.remove(sibling);
                    }
                }
                siblings.clear();
            } else {
                siblings.add(n);
                map.put(n, n);
            }
        }
    }

    /**
     * Builds a simple nested hierarchy of nodes in the form of key-value pairs.
     * Each key can either contain a simple OutputObject, a ScriptInfo with
     * a single OutputObject entry, or a ScriptInfo with a List of OutputObjects
     * as its value.
     *
     * @param objects   List of OutputObjects to create the hierarchy from.
     * @param collateScripts  Set to true for collating identical scripts, for
     *                        false, each run will appear in its own node.
     * @param makeStepParent  Set to true to create union nodes containing steps
     *  with exception information or images. If false, the hierarchy contains
     *  only one level of a script and all child steps are on the same level
     *  regardless of linked exceptions and images.
     * @param limitScriptToFile If true, a script is closed when the run
     *                        it was started in ends.
     * @return  The tree's root map containing all nodes corresponding to the
     *          given object list.
     */
    public static LinkedHashMap<OutputObject, Object> buildOutputHierarchy(
            List<OutputObject> objects, Boolean collateScripts,
            Boolean makeStepParent, Boolean limitScriptToFile) {
        LinkedHashMap<OutputObject, Object> hierarchy = new LinkedHashMap<OutputObject, Object>();
        // Include RunInfos
        boolean includeRuns = false;
        if (collateScripts == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.collateScripts");
            collateScripts = b == null ? true : b.booleanValue();
        }

        if (makeStepParent == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("resultmgr.makeStepParent");
            makeStepParent = b == null ? false : b.booleanValue();
        }

        if (limitScriptToFile == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.limitScriptToFile");
            limitScriptToFile = b == null ? true : b.booleanValue();
        }

        // The list of objects of the script currently being processed
        List currentList = null;
        ScriptInfo currentScript = null;

        // Maps a script number to list that builds a script map
        Map<String, List> scriptMap = new HashMap();
        // Maps the script infos to run infos and vice versa
        Map<RunInfo, ScriptInfo> runToScript = new HashMap();
        Map<ScriptInfo, RunInfo> scriptToRun = new HashMap();
        Stack<RunInfo> runStack = new Stack();

        // Now we fill the lists if we are inside a script
        for (OutputObject o : objects) {

            if (o.getType() == ScriptInfo.TYPE_SCRIPT) {
                ScriptInfo si = (ScriptInfo) o;
                // Starting script
                if (si.isStart()) {
                    // With collateScripts, a restarted script number reuses the list of its first
                    // start. All of its runs then appear under the first ScriptInfo key, and later
                    // starts never become keys.
                    currentList = scriptMap.get(si.getNumber());
                    currentScript = si;
                    // Create a new list of objects belonging to this script
                    if (!collateScripts || currentList == null) {
                        currentList = new ArrayList<OutputObject>();
                        hierarchy.put(si, currentList);
                        scriptMap.put(si.getNumber(), currentList);
                    }
                    // The run enclosing this start is recorded so that the end of that run can
                    // close the script.
                    if (runStack.size() > 0) {
                        scriptToRun.put(si, runStack.peek());
                    }
                // Finishing script
                } else {
                    // An end closes the script only if its number matches the open one. Other ends
                    // are ignored, and objects keep going to the open list.
                    if (currentScript != null) {
                        if (currentScript.getNumber().equals(si.getNumber())) {
                            currentList = null;
                            currentScript = null;
                        }
                    }
                }
            } else if (o.getType() == RunInfo.TYPE_RUN) {
                // RunInfos move the open script only when limitScriptToFile is set.
                if (limitScriptToFile) {
                    RunInfo ri = (RunInfo) o;
                    if (ri.isEnd()) {
                        // Check if we are going to exit the ScriptInfo that
                        // is the current object
                        for (ScriptInfo si : scriptToRun.keySet()) {
                            if (scriptToRun.get(si).equals(ri)) {
                                currentList = null;
                                currentScript = null;
                                break;
                            }
                        }
                        if (runToScript.containsKey(ri)) {
                            currentScript = runToScript.remove(ri);
                            currentList = scriptMap.get(currentScript.getNumber());
                        }
                        // A run end without a matching start throws EmptyStackException here.
                        runStack.pop();
                    } else {
                        runStack.push(ri);
                        if (currentScript != null) {
                            runToScript.put(ri, currentScript);
                        }
                    }
                }
                // If RunInfos are to be included, and
                // if we are currently iterating objects inside a script, we add
                // each RunInfo to the current script object list. If we are
                // not positioned within a script, we add just as an object.
                if (includeRuns) {
                    if (currentList != null) {
                        currentList.add(o);
                    } else {
                        hierarchy.put(o, o);
                    }
                }
            } else if (currentList != null) {
                // The trailing OutputObjects since the last step map are moved under this step.
                // For example, [A, {S1:[..]}, B, C] followed by S2 becomes [A, {S1:[..]}, {S2:[B,
                // C]}]. The backward scan stops at the first non-OutputObject, which is a previous
                // step map, and puts it back.
                if (makeStepParent && o instanceof StepInfo) {
                    LinkedHashMap<OutputObject, Object> stepMap = new LinkedHashMap();
                    List<OutputObject> stepObjects = new ArrayList(currentList.size());
                    // Move the trailing output objects preceding the step
                    // and put them as children to the StepInfo
                    for (int i=currentList.size()-1; i>=0; i--) {
                        Object res = currentList.remove(i);
                        if (res instanceof OutputObject) {
                            stepObjects.add((OutputObject) res);
                        } else {
                            currentList.add(res);
                            break;
                        }
                    }
                    Collections.reverse(stepObjects);
                    stepMap.put(o, stepObjects);
                    currentList.add(stepMap);
                } else {
                    currentList.add(o);
                }
            } else {
                // Objects outside any script become top-level keys mapping to themselves.
                hierarchy.put(o, o);
            }
        }
        return hierarchy;
    }

    /**
     * The template text is cached per URL for the life of the class and never refreshed. The
     * method is synchronized, so parallel first calls read the URL only once. The text is decoded
     * with the platform default charset.
     */
    public static synchronized String getXSL(URL url) throws IOException {
        String cached = xslMap.get(url);
        if (cached == null) {
            Reader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder b = new StringBuilder();
                int numRead = 0;
                char[] buf = new char[1024];
                while ( (numRead = reader.read(buf)) >= 0) {
                    b.append(buf, 0, numRead);
                }
                cached = b.toString();
                xslMap.put(url, cached);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return cached;
    }

    /**
     * Tree counterpart of buildOutputHierarchy. Null options are read from user configuration with
     * the same defaults, and the root's user object is "root".
     */
    private static DefaultMutableTreeNode buildOutputHierarchyTree(
            List<OutputObject> objects, Boolean collateScripts,
            Boolean makeStepParent, Boolean limitScriptToFile,
            Boolean includeRuns) {
        if (includeRuns == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.includeRuns");
            includeRuns = b == null ? true : b.booleanValue();
        }

        if (collateScripts == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.collateScripts");
            collateScripts = b == null ? true : b.booleanValue();
        }

        if (makeStepParent == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("resultmgr.makeStepParent");
            makeStepParent = b == null ? false : b.booleanValue();
        }

        if (limitScriptToFile == null) {
            Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.limitScriptToFile");
            limitScriptToFile = b == null ? true : b.booleanValue();
        }

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode currentRoot = root;
        Map<String, DefaultMutableTreeNode> scriptMap = new HashMap();
        Map<DefaultMutableTreeNode, DefaultMutableTreeNode> nodesToRestore =
                new HashMap<DefaultMutableTreeNode, DefaultMutableTreeNode>();

        for (OutputObject o : objects) {
            DefaultMutableTreeNode n = null;

            // Start/Stop script processing
            if (o.getType() == ScriptInfo.TYPE_SCRIPT) {
                ScriptInfo si = (ScriptInfo) o;
                // Starting script
                String number = si.getNumber();
                if (si.isStart()) {
                    if (collateScripts) {
                        n = scriptMap.get(number);
                    }
                    if (n == null) {
                        n = new DefaultMutableTreeNode(si);
                        // A new script node goes beside the innermost open script rather than
                        // under it, so script nodes never nest.
                        DefaultMutableTreeNode temp = getParent(currentRoot, ScriptInfo.class);
                        if (temp != null) {
                            currentRoot = (DefaultMutableTreeNode) temp.getParent();
                        }
                        currentRoot.add(n);
                        scriptMap.put(number, n);
                    } else {
                        // A collated restart reuses the existing node and remembers where to
                        // return when that script ends.
                        nodesToRestore.put(n, currentRoot);
                    }
                    currentRoot = n;
                // Finishing script
                } else {
                    n = getScriptParent(currentRoot, si.getNumber());
                    if (n != null) {
                        DefaultMutableTreeNode temp = nodesToRestore.remove(n);
                        // Without a remembered node, the end returns to the parent of the current
                        // node.
                        currentRoot = (DefaultMutableTreeNode) (temp == null ? currentRoot.getParent() : temp);
                    }
                }
            } else if (o.getType() == RunInfo.TYPE_RUN) {
                RunInfo ri = (RunInfo) o;
                // Finishing run
                if (ri.isEnd()) {

                // Starting run
                } else {

                }
            }

        }

        return root;
    }

    public static String createXML(
            ScriptingContext ctx, List<OutputObject> objects,
            List<Integer> objectTypes, Map<String, Object> parameters,
            URL xsl, boolean doTransformation, boolean relativeXsl,
            boolean addVariables, boolean debug)
            throws TransformerConfigurationException,
            SAXException, TransformerException, URISyntaxException {

        SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

        TransformerHandler handler = stf.newTransformerHandler();

        handler.getTransformer().setOutputProperty("indent", "yes");
        StringWriter out = new StringWriter();
        StreamResult streamResult = new StreamResult(out);
        handler.setResult(streamResult);

        // The list is copied while holding its monitor, so the rest of the write iterates the
        // copy.
        if (objects == null) {
            List<OutputObject> lo = ctx.getOutputObjects();
            synchronized (lo) {
                objects = new ArrayList(lo);
            }
        }
        if (objectTypes != null) {
            objects = new ArrayList(objects);
            objects.removeIf(o -> !objectTypes.contains(o.getType()));
        }
        List<OutputObject> order = new ArrayList();
        Map<Object, List<OutputObject>> map = getScriptMap(objects, objectTypes, order);

        AttributesImpl attrs = new AttributesImpl();

        handler.startDocument();

        if (xsl != null) {
            String link;
            if (relativeXsl) {
                // A relative link keeps only the file name. For example, ".../xsl/report.xsl"
                // becomes "report.xsl", so the stylesheet has to sit beside the written XML.
                link = new File(xsl.getFile()).getName();
            } else {
                link = xsl.toURI().toString();
            }
            handler.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + link + "\"");
        }
        // The report name is the interpreter URI if there is one. Otherwise it is the _FILE
        // variable when that names an existing regular file, and otherwise "Untitled".
        TestScriptInterpret ti = ctx.getInterpret();
        URI uri = ti == null ? null : ti.getURI();
        if (uri == null) {
            String file = ctx.getVariableAsString("_FILE");
            if (file != null && !file.isEmpty()) {
                File f = new File(file);
                if (f.isFile()) {
                    uri = f.toURI();
                }
            }
        }
        attrs.addAttribute("", "", "name", "CDATA", uri == null ? "Untitled" : uri.toString());
        attrs.addAttribute("", "", "tests", "CDATA", String.valueOf(map.size()));
        double duration = -1;

        // Add duration if available
        Number durationValue = (Number) ctx.get("CONTEXT_EXECUTION_DURATION");
        if (durationValue != null) {
                duration = durationValue.doubleValue() / 1000;
        } else {
            Date date = (Date) ctx.get("CONTEXT_EXECUTION_START_DATE");
            if (date != null) {
                duration = (System.currentTimeMillis() - date.getTime()) / 1000;
            }
        }
        if (duration >= 0) {
            attrs.addAttribute("", "", "time", "CDATA", String.valueOf(duration));
        }

        handler.startElement("", "", "testsuite", attrs);
        Map<String, Integer> indices = new HashMap();

        // makeStepParent is fixed to false here, so every list holds only OutputObjects. The other
        // two options come from user configuration.
        LinkedHashMap<OutputObject, Object> hierarchy = buildOutputHierarchy(objects, null, false, null);
        writeBranch(hierarchy, handler, attrs, indices);

        // Write all variables
        if (addVariables) {
            // attrs is shared by every element written here, so it is cleared before each use.
            attrs.clear();
            handler.startElement("", "", "properties", attrs);
            Map<String, Object> vars = parameters;
            if (vars == null) {
                Map<String, Object> mv = ctx.getVariables();
                synchronized(mv) {
                    vars = new HashMap(mv);
                }
            }
            // Variable names are sorted so the property order is the same from run to run.
            String[] names = new String[vars.size()];
            names = vars.keySet().toArray(names);
            Arrays.sort(names);
            for (String var : names) {
                Object value = vars.get(var);
                attrs.clear();
                attrs.addAttribute("", "", "name", "CDATA", var);
                attrs.addAttribute("", "", "value", "CDATA", value.toString());
                handler.startElement("", "",  "property", attrs);
                handler.endElement("", "", "property");
            }
            handler.endElement("", "", "properties");
        }
        handler.endElement("", "", "testsuite");
        handler.endDocument();
        out.flush();

        return out.toString();
    }

    public static String createXMLString(
            ScriptingContext ctx, List<OutputObject> objects,
            List<Integer> objectTypes, Map<String, Object> parameters,
            URL xsl, boolean doTransformation, boolean relativeXsl,
            boolean addVariables, boolean debug)
            throws TransformerConfigurationException,
            SAXException, TransformerException, URISyntaxException {

        if (objects == null) {
            objects = ctx.getOutputObjects();
        }
        if (objectTypes != null) {
            objects = new ArrayList(objects);
            objects.removeIf(o -> !objectTypes.contains(o.getType()));
        }
        // The capacity is a size estimate, for example 1024 + 100 * 50 = 6024 characters for 50
        // objects.
        StringBuilder out = new StringBuilder(1024 + 100 * (objects == null ? 0 : objects.size()));
        List<OutputObject> order = new ArrayList();
        Map<Object, List<OutputObject>> map = getScriptMap(objects, objectTypes, order);

        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        if (xsl != null) {
            String link;
            if (relativeXsl) {
                link = new File(xsl.getFile()).getName();
            } else {
                link = xsl.toURI().toString();
            }
            out.append("<?xml-stylesheet type=\"text/xsl\" href=\"").append(link).append("\"?>\n");
        }
        URI uri = ctx.getInterpret().getURI();
        String uriName = uri == null ? "Untitled" : uri.toString();
        double duration = -1;

        // Add duration if available
        String indent = "  ";
        Number durationValue = (Number) ctx.get("CONTEXT_EXECUTION_DURATION");
        if (durationValue != null) {
                duration = durationValue.doubleValue() / 1000;
        } else {
            Date date = (Date) ctx.get("CONTEXT_EXECUTION_START_DATE");
            if (date != null) {
                duration = (System.currentTimeMillis() - date.getTime()) / 1000;
            }
        }
        out.append(indent).append("<testsuite name=\"").append(escapeXml(uriName)).append("\" tests=\"").append(map.size());
        if (duration >= 0) {
            out.append("\" time=\"").append(Double.toString(duration));
        }
        out.append("\">\n");

        Map<String, Integer> indices = new HashMap();
        LinkedHashMap<OutputObject, Object> hierarchy = buildOutputHierarchy(objects, null, false, null);
        writeBranch(hierarchy, out, indent, 2, indices);

        // Write all variables
        if (addVariables) {
            String indent2 = indent + indent;
            out.append(indent).append("<properties>\n");
            Map<String, Object> vars = parameters;
            if (vars == null) {
                vars = ctx.getVariables();
            }
            String[] names = new String[vars.size()];
            names = vars.keySet().toArray(names);
            Arrays.sort(names);
            for (String var : names) {
                Object value = vars.get(var);
                out.append(indent2).append("<property name=\"").append(escapeXml(var)).append("\" value=\"").
                        append(escapeXml(value.toString())).append("\"/>\n");
            }
            out.append(indent).append("</properties>\n");
        }
        out.append("</testsuite>");

        return out.toString();
    }

    /**
     * Builds and returns an XML string for the contents of the given
     * execution context, optionally transformed through the given XSL template.
     * @param ctx   The context to get the data from. This context must not be
     * null.
     * @param objects The output objects to put to the content XML. May be null,
     * in which case the the output objects are get from ScriptingContext.
     * @param objectTypes List of object types to include. Leave null to export
     * all types.
     * @param parameters Map of parameters to add into the XSL transformation
     * as xsl:param. Can be null.
     * @param addVariables True to add all session variables as session export
     * properties.
     * @param debug If true, the XML (and transformed XML if use is true)
     * are printed to the standard output.
     * @return The XML string (or the transformed XML) for the contents of the
     * scripting context.
     * @throws javax.xml.transform.TransformerConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws javax.xml.transform.TransformerException
     * @throws java.net.URISyntaxException
     */
    public static String createOutputXML(
            ScriptingContext ctx, List<OutputObject> objects,
            List<Integer> objectTypes, Map<String, Object> parameters,
            URL xsl, boolean doTransformation, boolean relativeXsl,
            boolean addVariables, boolean debug)
            throws TransformerConfigurationException,
            SAXException, TransformerException, URISyntaxException {
        String xml = createXML(ctx, objects, objectTypes, parameters, xsl, doTransformation, relativeXsl, addVariables, debug);

        if (debug) {
            System.out.println("==== Test Result XML ====\n" + xml + "\n ==== END Of Test Result XML ====");
        }

        // Perform transformation if use is true and XSL template is not null
        if (xsl != null && doTransformation) {
            try {
                if (debug) {
                    try {
                        System.out.println("Performing transformation, XLS template is " + xsl.toURI().toString());
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
                StringReader reader = new StringReader(xml);
                try {
                    Source xmlData = new StreamSource(reader);
                    Source xsltTemplate = null;

                    // The XSL template content is obtained as a string and cached
                    // on the first time it is accessed
                    xsltTemplate = new StreamSource(new StringReader(getXSL(xsl)));
                    xml = transform(xmlData, xsltTemplate, parameters);
                } finally {
                    reader.close();
                    reader = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return xml;
    }

    /**
     * Writes each key of m as an element. A List value leaves the element open, writes the items
     * as its children and then closes it; any other value gives an element closed at once. A
     * LinkedHashMap item is a step map and is written recursively.
     */
    private static void writeBranch(LinkedHashMap<OutputObject, Object> m,
            TransformerHandler h, AttributesImpl a, Map<String, Integer> indices)
            throws SAXException {
        boolean terminateTag = false;
        String tag = null;
        for (OutputObject o : m.keySet()) {
            Object value = m.get(o);
            terminateTag = !(value instanceof List);
            if (o instanceof OutputObject) {
                if (o instanceof ScriptInfo) {
                    ScriptInfo si = (ScriptInfo) o;
                    String scriptNumber = si.getNumber();
                    a.clear();
                    // The testcase index runs through the whole document (1, 2, 3...). Removing
                    // "step" restarts step numbering at 1 inside each testcase, while other tags
                    // keep counting across testcases.
                    int index = indices.containsKey("testcase") ? indices.get("testcase") + 1 : 1;
                    indices.put("testcase", index);
                    a.addAttribute("", "", "index", "CDATA", String.valueOf(index));
                    if (si.getName() != null) {
                        a.addAttribute("", "", "name", "CDATA", si.getName());
                    }
                    a.addAttribute("", "", "number", "CDATA", scriptNumber);
                    h.startElement("", "", "testcase", a);
                    indices.remove("step");
                    tag = "testcase";
                } else {
                    tag = writeOutputObject(o, h, a, indices, terminateTag);
                }
            }
            if (!terminateTag) {
                for (Object item : (List) value) {
                    if (item instanceof OutputObject) {
                        writeOutputObject((OutputObject) item, h, a, indices, true);
                    } else if (item instanceof LinkedHashMap) {
                        writeBranch((LinkedHashMap) item, h, a, indices);
                    }
                }
                // tag holds the element opened for this key, so it names the element to close.
                h.endElement("", "", tag);
            }
        }
    }

    /**
     * String counterpart of the handler-based writeBranch. Nested content is indented one unit
     * deeper per level.
     */
    private static void writeBranch(LinkedHashMap<OutputObject, Object> m,
            StringBuilder out, String indentUnit, int indentLevel,
            Map<String, Integer> indices) throws SAXException {
        boolean terminateTag = false;
        String tag = null;
        StringBuilder indentBuf = new StringBuilder();

        String indent = "";
        for (int i=0; i<indentLevel; i++) {
            indent += indentUnit;
        }
        for (OutputObject o : m.keySet()) {
            Object value = m.get(o);
            terminateTag = !(value instanceof List);
            if (o instanceof OutputObject) {
                if (o instanceof ScriptInfo) {
                    ScriptInfo si = (ScriptInfo) o;
                    String scriptNumber = si.getNumber();
                    int index = indices.containsKey("testcase") ? indices.get("testcase") + 1 : 1;
                    indices.put("testcase", index);
                    out.append(indent).append("<testcase index=\"").append(index).append("\" ");
                    if (si.getName() != null) {
                        out.append(" name=\"").append(escapeXml(si.getName())).append("\"");
                    }
                    out.append(" number=\"").append(scriptNumber).append("\">\n");
                    indices.remove("step");
                    tag = "testcase";
                } else {
                    tag = writeOutputObject(o, out, indentUnit, indentLevel + 1, indices, terminateTag);
                }
            }
            if (!terminateTag) {
                for (Object item : (List) value) {
                    if (item instanceof OutputObject) {
                        writeOutputObject((OutputObject) item, out, indentUnit, indentLevel + 1, indices, true);
                    } else if (item instanceof LinkedHashMap) {
                        writeBranch((LinkedHashMap) item, out, indentUnit, indentLevel + 1, indices);
                    }
                }
                out.append(indent).append("</").append(tag).append(">\n");
            }
        }
    }

    /**
     * Any failure, including a factory attribute the factory does not support, is printed and
     * gives null.
     */
    public static String transform(Source xmlData, Source xsltTemplate, Map<String, Object> parameters) {
        String xml = null;
        try {
            StringWriter sw=new StringWriter();
            Result result = new StreamResult(sw);
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute("indent-number", 4);
            Transformer t = tf.newTransformer(xsltTemplate);

            t.setOutputProperty("encoding", "UTF-8");
            t.setOutputProperty("indent", "yes");

            if (parameters != null) {
                // Each entry is passed as the xsl:param of the same name.
                for (String key : parameters.keySet()) {
                    t.setParameter(key, parameters.get(key));
                }
            }

            t.transform(xmlData, result);
            xml = sw.toString();
            if (debug) {
                System.out.println("==== Transformed XML ====\n" + xml + "\n ==== END Of Transformed XML ====");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xml;
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void debugAtt(AttributesImpl a, String tag) {
        System.out.println("Attributes of tag " + tag);
        for (int i=0; i<a.getLength(); i++) {
            System.out.println(a.getQName(i) + "=" + a.getValue(i));
        }
    }

    /**
     * Writes oo as an element named by its code. Values that are not Lists become attributes, and
     * each List value becomes child elements named after the key and numbered from 1. The index
     * counts per tag across the document. The tag is returned so the caller can close it when end
     * is false.
     */
    private static String writeOutputObject(OutputObject oo, TransformerHandler h,
            AttributesImpl a, Map<String, Integer> indices, boolean end)
            throws SAXException {
        // The caller's attribute set is left empty, and the method works on a fresh one, so
        // callers refill their own before reuse.
        a.clear();
        a = new AttributesImpl();
        Map<String, Object> attrMap = oo.toMap();
        Map<String, List> templates = new HashMap();
        String tag = oo.getCode();
        int index = indices.containsKey(tag) ? indices.get(tag) + 1 : 1;
        indices.put(tag, index);
        templates.clear();
        for (String key : attrMap.keySet()) {
            Object o1 = attrMap.get(key);
            if (o1 instanceof List) {
                templates.put(key, (List) o1);
            } else {
                a.addAttribute("", "", key, "CDATA", o1.toString());
            }
        }
        a.addAttribute("", "", "index", "CDATA", String.valueOf(index));
        h.startElement("", "", tag, a);
        for (String tmplkey : templates.keySet()) {
            int i = 1;
            for (Object tmplo : templates.get(tmplkey)) {
                a.clear();
                // File entries carry the absolute path and the plain file name. Other entries
                // carry their toString as value.
                if (tmplo instanceof File) {
                    a.addAttribute("", "", "file", "CDATA", ((File) tmplo).getAbsolutePath());
                    a.addAttribute("", "", "name", "CDATA", ((File) tmplo).getName());
                } else {
                    a.addAttribute("", "", "value", "CDATA", tmplo.toString());
                }
                a.addAttribute("", "", "index", "CDATA", String.valueOf(i++));
                h.startElement("", "", tmplkey, a);
                h.endElement("", "", tmplkey);
            }
        }
        if (end) {
            h.endElement("", "", tag);
        }
        return tag;
    }

    /**
     * Same output as the handler-based variant, built by hand into out. An object with no list
     * values and end set is written as a self-closing element.
     */
    private static String writeOutputObject(OutputObject oo, StringBuilder out,
            String indentUnit, int indentLevel, Map<String, Integer> indices,
            boolean end) throws SAXException {

        Map<String, Object> attrMap = oo.toMap();
        Map<String, List> templates = new HashMap();
        String tag = oo.getCode();
        String indent = "";
        for (int i=0; i<indentLevel; i++) {
            indent += indentUnit;
        }
        int index = indices.containsKey(tag) ? indices.get(tag) + 1 : 1;
        indices.put(tag, index);
        templates.clear();
        out.append(indent).append("<").append(tag);
        for (String key : attrMap.keySet()) {
            Object o1 = attrMap.get(key);
            if (o1 instanceof List) {
                templates.put(key, (List) o1);
            } else {
                out.append(" ").append(key).append("=\"").append(escapeXml(String.valueOf(o1))).append("\"");
            }
        }
        out.append(" index=\"").append((index));
        if (templates.isEmpty() && end) {
            out.append("\"/>\n");
            return tag;
        } else {
            out.append("\">\n");
        }

        if (templates != null && templates.size() > 0) {
            String indent2 = indent + indentUnit;
            for (String tmplkey : templates.keySet()) {
                int i = 1;
                for (Object tmplo : templates.get(tmplkey)) {
                    out.append(indent2).append("<").append(tmplkey);
                    if (tmplo instanceof File) {
                        out.append(" file=\"").append(escapeXml(((File) tmplo).getAbsolutePath())).
                                append("\" name=\"").append(escapeXml(((File) tmplo).getName()));
                    } else {
                        out.append(" value=\"").append(escapeXml(tmplo.toString()));
                    }
                    out.append("\" index=\"").append(i++).append("\"/>\n");
                }
            }
        }
        if (end) {
            out.append(indent).append("</").append(tag).append(">\n");
        }
        return tag;
    }

    /**
     * Partitions the given list of output objects into a map containing script
     * numbers as keys and output object lists as values. A new entry is created
     * in the map for each new script start and the objects following it are
     * added to its list until the script ends. Objects outside of scripts are
     * stored in the order list as single instances.
     *
     * @param o The list of objects to partition.
     * @param objectTypes Object types to include, or null to include all.
     * @param order Ordered list of the script starts and singular objects
     * which appeared between the scripts in the source list <code>o</code>.
     * @return The map of script numbers and their output objects.
     */
    private static Map<Object, List<OutputObject>> getScriptMap(
            List<OutputObject> o, List<Integer> objectTypes, List<OutputObject> order) {
        // A repeated start of the same script number reuses its list and is not added to order
        // again.
        Map<Object, List<OutputObject>> m = new HashMap();
        ScriptInfo currentScript = null;
        for (OutputObject oo : o) {
            if (objectTypes != null && !objectTypes.contains(oo.getType())) {
                continue;
            }
            if (oo instanceof ScriptInfo) {
                ScriptInfo sci = (ScriptInfo) oo;
                // Ensure there is an entry in the map for the started script
                if (sci.isStart()) {
                    currentScript = sci;
                    List<OutputObject> ls = m.get(currentScript.getNumber());
                    if (ls == null) {
                        ls = new ArrayList();
                        m.put(currentScript.getNumber(), ls);
                        if (order != null) {
                            order.add(sci);
                        }
                    }
                } else {
                    // Any script end closes the open script whatever its number, which differs
                    // from buildOutputHierarchy.
                    currentScript = null;
                }
            } else {
                if (currentScript != null) {
                    List<OutputObject> ls = m.get(currentScript.getNumber());
                    ls.add(oo);
                } else {
                    order.add(oo);
                }
            }
        }

        return m;
    }
}
