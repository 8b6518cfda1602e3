package com.draroren.robot.connectors;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ExecutionListener;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.report.XSLReportProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exports test results to the test management server. It keeps the scripting contexts of the
 * script runs finished in this session and, when the parameter "tplan.autoExport" is true,
 * exports the results of each run when it finishes. Listed in
 * META-INF/services/com.draroren.robot.scripting.ExecutionListener.
 * <p>
 * The results are read from an XML report (see {@link OutputXMLProvider}): the steps of each
 * test case (a <code>Script &lt;number&gt; start</code> ... <code>end</code> block) are sent as
 * the step results of that script of the server; steps outside a Script block go to the script
 * of the parameter "tplan.scriptNumber", if set.
 */
public class ResultExporter implements ExecutionListener, ScriptListener, IntegrationConstants {

    /** The XML namespace of the server's documents. */
    private static final String NS = "http://schemas.datacontract.org/2004/07/TPlan.SOA";

    /** The report attributes of a step and the elements of a step result they go to. */
    private static final String[][] STEP_ELEMENTS = {{"name", "Name"}, {"result", "Result"},
        {"instruct", "InputData"}, {"expected", "ExpectedResults"}, {"actual", "ActualResults"},
        {"notes", "Notes"}, {"date", "Date"}};

    /**
     * XML reports created by {@link #getOrCreateReportFile(ScriptingContext)} for contexts without
     * an XML report of their own.
     */
    public static Map<ScriptingContext, File> contextReports = Collections.synchronizedMap(new HashMap<ScriptingContext, File>());

    /**
     * Contexts are added for every finished run and never removed here. Iterating over this list
     * needs a lock on it.
     */
    private static final List<ScriptingContext> contexts = Collections.synchronizedList(new ArrayList<ScriptingContext>());

    /** The script managers listened to. */
    private final Map<ScriptManager, Boolean> managers = Collections.synchronizedMap(new WeakHashMap<ScriptManager, Boolean>());

    /**
     * Returns the contexts of the script runs finished in this session.
     * @return the modifiable collection of the contexts.
     */
    public static Collection<ScriptingContext> getContexts() {
        return contexts;
    }

    /**
     * Returns the XML report of a script run: its own report when it wrote one, or else one
     * written into a new temporary folder (and kept in {@link #contextReports}).
     * @param ctx the context of the run.
     * @return the report file.
     * @throws IOException when the report can not be written.
     */
    public static File getOrCreateReportFile(ScriptingContext ctx) throws IOException {
        String s = ctx.getVariableAsString("_REPORT_FILE");
        // The run's own report is used only when it is an existing .xml file, case ignored. An
        // HTML report leads to a generated XML one.
        if (s != null && s.toLowerCase().endsWith(".xml") && new File(s).isFile()) {
            return new File(s);
        }
        File f = contextReports.get(ctx);
        // The cached report is written again when its file was deleted meanwhile.
        if (f == null || !f.isFile()) {
            // Every report is written to a new temporary folder, which is not deleted here.
            f = new File(Files.createTempDirectory("results").toFile(), "results.xml");
            XSLReportProvider provider = new XSLReportProvider();
            provider.setOfflineMode(true);
            Map<String, Object> params = new HashMap<>();
            params.put("filename", f.getAbsolutePath());
            int code = provider.create(ctx, params);
            // Nothing is cached on failure, so the next call tries to write the report again.
            if (code != 0 || !f.isFile()) {
                throw new IOException("Failed to write the report " + f + " (error " + code + ").");
            }
            contextReports.put(ctx, f);
        }
        return f;
    }

    /**
     * Exports the results of an XML report to the test management server.
     * @param report the XML report.
     * @param params the connector parameters: "tplan.url", "tplan.user", "tplan.password",
     * "tplan.database", "tplan.scriptNumber" and "tplan.debug".
     * @return the id the server gave the results.
     * @throws Exception when the report can not be read, holds no results of a test script or the
     * server refuses them.
     */
    public static String export(File report, UserConfiguration params) throws Exception {
        Document rep = OutputXMLProvider.toDocument(report, true);
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        out.appendChild(out.createElementNS(NS, "ArrayOfScriptResult"));
        Map<String, Element> scripts = new LinkedHashMap<>();
        // The first pass creates a ScriptResult for every test case, in document order and even
        // without steps. Steps outside a test case then add their script at the end.
        NodeList l = rep.getElementsByTagName("testcase");
        for (int i = 0; i < l.getLength(); i++) {
            Element tc = (Element) l.item(i);
            getScriptResult(out, scripts, tc.getAttribute("number"), tc.getAttribute("name"));
        }
        l = rep.getElementsByTagName("step");
        for (int i = 0; i < l.getLength(); i++) {
            Element step = (Element) l.item(i);
            Node p = step.getParentNode();
            // This climbs to the nearest enclosing testcase. At the top the parent is the
            // Document, not an Element, so the loop ends there.
            while (p instanceof Element && !"testcase".equals(((Element) p).getTagName())) {
                p = p.getParentNode();
            }
            // getAttribute gives "" for a missing number, so such steps, and steps outside a test
            // case when "tplan.scriptNumber" is unset, are skipped below.
            String number = p instanceof Element ? ((Element) p).getAttribute("number") : params.getString(TPLAN_PARAM_SCRIPT_NUMBER);
            if (number == null || number.trim().isEmpty()) {
                continue;
            }
            // StepResults is always the last child, since getScriptResult appends it last.
            Element results = (Element) getScriptResult(out, scripts, number, null).getLastChild();
            Element sr = add(results, "StepResult", null);
            for (String[] e : STEP_ELEMENTS) {
                String v = step.getAttribute(e[0]);
                if ("result".equals(e[0])) {
                    // A step without a result counts as passed.
                    v = getResultId(v.isEmpty() ? "pass" : v);
                }
                // Empty attributes get no element at all, not an empty one.
                if (!v.isEmpty()) {
                    add(sr, e[1], v);
                }
            }
        }
        // This check comes before the client is made, so a report without script results never
        // reaches the server.
        if (scripts.isEmpty()) {
            throw new IOException("The report " + report.getName() + " holds no results of a test script: mark them with "
                    + "Script <number> start/end in the script or set the script number (" + TPLAN_PARAM_SCRIPT_NUMBER + ").");
        }
        SOAClient cl = new SOAClient();
        // A missing setting (null) turns debugging off.
        cl.setDebug(Boolean.TRUE.equals(params.getBoolean(TPLAN_PARAM_DEBUG)));
        cl.setCredentials(params);
        return cl.putScriptResults(OutputXMLProvider.toString(out));
    }

    /** Returns the ScriptResult element of a script, created with its StepResults when new. */
    private static Element getScriptResult(Document out, Map<String, Element> scripts, String number, String name) {
        // Numbers are keyed trimmed, so " 12" and "12" share one ScriptResult.
        number = number.trim();
        Element e = scripts.get(number);
        if (e == null) {
            e = add(out.getDocumentElement(), "ScriptResult", null);
            add(e, "ScriptNumber", number);
            // The name is set only when the element is created. Steps create it without a name,
            // and later names are ignored.
            if (name != null && !name.isEmpty()) {
                add(e, "Name", name);
            }
            add(e, "StepResults", null);
            scripts.put(number, e);
        }
        return e;
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(NS, name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    /** Maps a Step result (pass, fail, nt, na) to the server's result id. */
    private static String getResultId(String result) {
        // Case is ignored, and any unknown value maps to passed. For example, "FAIL" gives TSTandF
        // and "error" gives TSTandP.
        switch (result.toLowerCase()) {
            case "fail":
                return TPLAN_RESULT_TSTandF;
            case "nt":
                return TPLAN_RESULT_TSNotT;
            case "na":
                return TPLAN_RESULT_TSNA;
            default:
                return TPLAN_RESULT_TSTandP;
        }
    }

    /** Listens to the script manager of the run. */
    @Override
    public void executionStarted(ScriptingContext context) {
        ScriptManager sm = context == null ? null : context.getScriptManager();
        // put returns null only on the first run of a manager, so each manager gets one listener.
        if (sm != null && managers.put(sm, Boolean.TRUE) == null) {
            sm.addScriptListener(new WeakReference<ScriptListener>(this));
        }
    }

    /** Keeps the context of a finished run and exports its results when "tplan.autoExport" is true. */
    @Override
    public void scriptEvent(ScriptEvent event) {
        ScriptingContext ctx = event.getContext();
        if (event.getType() != ScriptEvent.SCRIPT_THREAD_FINISHED || ctx == null) {
            return;
        }
        // The context is kept before the export, so it stays listed even when the export fails.
        contexts.add(ctx);
        UserConfiguration cfg = UserConfiguration.getInstance();
        // The setting is read at each finish, so a change applies from the next run on.
        if (Boolean.TRUE.equals(cfg.getBoolean(TPLAN_PARAM_AUTO_EXPORT))) {
            try {
                String id = export(getOrCreateReportFile(ctx), cfg);
                System.out.println("The results were exported to the test management server as result " + id + ".");
            } catch (Exception ex) {
                // A failed export is only printed. It does not affect the run or its exit code.
                System.out.println("Failed to export the results to the test management server: " + ex.getMessage());
            }
        }
    }
}
