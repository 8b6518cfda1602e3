package com.draroren.robot.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.components.NewScriptAction;
import com.draroren.robot.gui.components.TPPImportComponent;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.stubs.tpm.TpmServerStub;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the test management connector against its stand-in: a new script with the steps
 * of a script of the server, and the results of a run exported after the run ("tplan.autoExport")
 * and from its report (the Export dialog).
 */
class ConnectorJobsTest {

    /**
     * One stub serves every test and its result list only grows, so the tests count new results
     * from the size they find first.
     */
    private static final TpmServerStub SERVER = new TpmServerStub();
    private static String url;

    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        SERVER.start(0, "tpm", "secret", null);
        // The URL takes the port the stub reports after start, not the 0 passed to it.
        url = "http://127.0.0.1:" + SERVER.getPort() + "/soa";
        // Script 12 has one step with input and expected results and one with a name only, so both
        // shapes of generated step are checked.
        SERVER.putScript("12", "<ArrayOfScriptInstruction xmlns=\"" + TpmServerStub.NS + "\">"
                + "<ScriptInstruction><Name>Login</Name><InputData>Sign in</InputData>"
                + "<ExpectedResults>The start page</ExpectedResults></ScriptInstruction>"
                + "<ScriptInstruction><Name>Search</Name></ScriptInstruction></ArrayOfScriptInstruction>");
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    /**
     * A new map on each call, because tests add their own keys to it.
     */
    private static Map<String, Object> importOptions() {
        Map<String, Object> o = new HashMap<>();
        o.put(IntegrationConstants.TPLAN_PARAM_SOA, url);
        o.put(IntegrationConstants.TPLAN_PARAM_USER, "tpm");
        o.put(IntegrationConstants.TPLAN_PARAM_PASSWORD, "secret");
        o.put(IntegrationConstants.TPLAN_PARAM_IMPORT_SCRIPT_NUMBER, "12");
        return o;
    }

    @Test
    void importsTheStepsOfAScriptIntoANewScript() throws Exception {
        Map<String, Object> o = importOptions();
        o.put(IntegrationConstants.TPLAN_PARAM_SCRIPT_NAME, "Demo");
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        File f = new File(dir, "new.tpr");
        ti.setURI(f.toURI(), false);
        new NewScriptAction(null, o).rewriteTestScript(ti);
        String s = ScriptTestSupport.read(f);
        // The name option appears on both the start and end lines; the Java test below passes no
        // name and gets none.
        assertTrue(s.contains("script 12 start name=\"Demo\"\n"), s);
        // Each step gets a pass line with a commented fail line below it for the user to swap.
        assertTrue(s.contains("\nStep \"Login\" pass instruct=\"Sign in\" expected=\"The start page\"\n"
                + "# Step \"Login\" fail"), s);
        assertTrue(s.contains("\nStep \"Search\" pass\n"), s);
        assertTrue(s.contains("\nscript 12 end name=\"Demo\"\n"), s);
    }

    @Test
    void importsTheStepsIntoANewJavaScript() throws Exception {
        JavaTestScriptInterpret ti = new JavaTestScriptInterpret();
        File f = new File(dir, "MyTestScript.java");
        ti.setURI(f.toURI(), false);
        new NewScriptAction(null, importOptions()).rewriteTestScript(ti);
        String s = ScriptTestSupport.read(f);
        // In the Java form the step's quotes are escaped inside the run string.
        assertTrue(s.contains("    public void test() {\n        run(\"Script 12 start\");\n"), s);
        assertTrue(s.contains("\n        // the Step commands generated below to indicate the result.\n        \n"
                + "        run(\"Step Login result=pass instruct=\\\"Sign in\\\" expected=\\\"The start page\\\"\");\n"
                + "        // run(\"Step Login result=fail"), s);
        assertTrue(s.contains("\n        run(\"Step Search result=pass\");\n        // run(\"Step Search result=fail\");\n"
                + "        // >>>>> END: Step \"Search\" <<<"), s);
        assertTrue(s.contains("\n        run(\"Script 12 end\");\n        \n    }\n}\n"), s);
        ScriptTestSupport run = new ScriptTestSupport();
        // The generated Java script must also compile and run, ending with exit code 0.
        assertEquals(0, run.run(dir, "Run.java", s), run.output);
    }

    @Test
    void exportsTheResultsOfARun() throws Exception {
        Map<String, Object> overrides = UserConfiguration.getInstance().getOverrideTable();
        // Counting from n keeps the checks valid whatever order the tests run in.
        int n = SERVER.getResults().size();
        ScriptTestSupport s = new ScriptTestSupport();
        try {
            int code = s.run(dir, "s.tpr", "Report results.xml\nScript 12 start\nStep \"Login\" pass\nStep \"Search\" fail\nScript 12 end\n",
                    "-o", "tplan.autoExport=true", "-o", "tplan.url=" + url, "-o", "tplan.user=tpm", "-o", "tplan.password=secret");
            assertEquals(0, code, s.output);
        } finally {
            // Strips every tplan key from the JVM-wide override table so this run's options cannot
            // reach the other tests.
            overrides.keySet().removeIf(k -> k.startsWith(IntegrationConstants.TPLAN_PREFIX));
        }
        List<String> l = SERVER.getResults();
        // Auto export sends exactly one result once the run ends.
        assertEquals(n + 1, l.size(), "exported after the run");
        String xml = l.get(n);
        assertTrue(xml.contains("<ScriptNumber>12</ScriptNumber>"), xml);
        // (?s) lets .* cross line breaks and \s* allows whitespace between the Name and Result
        // elements; pass maps to TSTandP, fail to TSTandF.
        assertTrue(xml.matches("(?s).*<Name>Login</Name>\\s*<Result>" + IntegrationConstants.TPLAN_RESULT_TSTandP + "</Result>.*"), xml);
        assertTrue(xml.matches("(?s).*<Name>Search</Name>\\s*<Result>" + IntegrationConstants.TPLAN_RESULT_TSTandF + "</Result>.*"), xml);

        // The Export dialog's way: the report file with the parameters entered
        PreferenceContainer c = new PreferenceContainer();
        c.setString(IntegrationConstants.TPLAN_PARAM_SOA, url);
        c.setString(IntegrationConstants.TPLAN_PARAM_USER, "tpm");
        c.setString(IntegrationConstants.TPLAN_PARAM_PASSWORD, "secret");
        c.setString(IntegrationConstants.TPLAN_PARAM_DATABASE, "qa");
        // The exporter reads the report file written by the run; the value it returns is expected
        // to be n + 2, the stub's count after this second upload.
        assertEquals(String.valueOf(n + 2), ResultExporter.export(new File(dir, "results.xml"), c));
        // The database entered in the dialog reaches the server as a Database attribute.
        assertTrue(SERVER.getResults().get(n + 1).contains("Database=\"qa\""));
    }

    /** The import part of the New Test Script dialog keeps the stored password, so the import logs in. */
    @Test
    void importLogsInWithTheStoredPassword() throws Exception {
        // The credentials go only into the override table; the container holds just the script
        // number, so the login works only if loading and saving the component carries the password
        // into it.
        Map<String, Object> overrides = UserConfiguration.getInstance().getOverrideTable();
        try {
            overrides.put(IntegrationConstants.TPLAN_PARAM_SOA, url);
            overrides.put(IntegrationConstants.TPLAN_PARAM_USER, "tpm");
            overrides.put(IntegrationConstants.TPLAN_PARAM_PASSWORD, "secret");
            PreferenceContainer c = new PreferenceContainer();
            c.setString(IntegrationConstants.TPLAN_PARAM_IMPORT_SCRIPT_NUMBER, "12");
            TPPImportComponent p = new TPPImportComponent();
            p.loadPreferences(c);
            p.savePreferences(c);
            SOAClient cl = new SOAClient();
            cl.setCredentials(c);
            // The text of the returned document holds the step inputs, which proves the call
            // logged in.
            String s = cl.getScriptInstructions("12").getDocumentElement().getTextContent();
            assertTrue(s.contains("Sign in"), s);
        } finally {
            overrides.keySet().removeIf(k -> k.startsWith(IntegrationConstants.TPLAN_PREFIX));
        }
    }
}
