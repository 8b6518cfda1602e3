package com.draroren.robot.scripting.interpret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.text.Element;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Run, Include and Pause commands, comment lines and the executed-line event of .tpr scripts.
 */
class TprRunIncludePauseTest {

    /**
     * Each test gets a fresh directory, so the log.html read by log() and the files it writes
     * never come from another test.
     */
    @TempDir
    File dir;

    private final ScriptTestSupport s = new ScriptTestSupport();

    private ScriptingContext context() {
        return s.manager.getActiveTestScripts().get(0).getExecutionContext();
    }

    /**
     * Strips the HTML tags and collapses whitespace, so the assertions can match plain text that
     * the report splits across markup.
     */
    private String log() throws Exception {
        return ScriptTestSupport.read(new File(dir, "log.html")).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ");
    }

    @Test
    void includeMakesProceduresAndVariablesAvailable() throws Exception {
        Files.writeString(new File(dir, "lib.tpr").toPath(), "Var v=lib\nprocedure incproc {\n  Log \"in incproc {v}\"\n}\n");
        assertEquals(0, s.run(dir, "main.tpr", "Include lib.tpr\nincproc\n"), s.output);
        assertTrue(log().contains("in incproc lib (lib.tpr line 3)"), log());
    }

    @Test
    void aJavaScriptCallsTheProceduresOfAnIncludedScript() throws Exception {
        Files.writeString(new File(dir, "lib.tpr").toPath(), "procedure libproc {\n  Log \"in libproc\"\n  Exit 3\n}\n");
        assertEquals(3, s.run(dir, "J.java", "public class J extends com.draroren.robot.scripting.DefaultJavaTestScript {\n"
                + "    public void test() {\n        run(\"Include \\\"lib.tpr\\\"\");\n        run(\"libproc\");\n    }\n}\n"), s.output);
        assertTrue(log().contains("in libproc (lib.tpr line 2)"), log());
    }

    @Test
    void runNestsTheOtherScriptInTheReport() throws Exception {
        Files.writeString(new File(dir, "other.tpr").toPath(), "Script 2 start\nLog \"in other\"\nExit 3\n");
        assertEquals(3, s.run(dir, "main.tpr", "Run other.tpr\n"), s.output);
        // Adds "e" for objects whose map has end=TRUE, so the start and end entries of the same
        // object can be told apart.
        List<Object> types = context().getOutputObjects().stream().map(o -> o.getType() + (o.toMap().get("end") == Boolean.TRUE ? "e" : ""))
                .collect(Collectors.toList());
        // The outer and inner objects open first and close in reverse order. The entry at index 1
        // is the same object as the one at index 3, which the index 0 entry is not.
        assertEquals(List.of("61", "61", "52", "61e", "61e"), types);
        List<OutputObject> l = context().getOutputObjects();
        assertEquals(l.get(1), l.get(3));
        assertFalse(l.get(0).equals(l.get(3)));
        assertTrue(log().contains("in other (other.tpr line 2)"), log());
    }

    @Test
    void warningTracesListTheCallersOfRunScripts() throws Exception {
        Files.writeString(new File(dir, "a.tpr").toPath(), "Run b.tpr\nLog \"back in a\" level=warning\n");
        Files.writeString(new File(dir, "b.tpr").toPath(), "Var X=1\n");
        assertEquals(0, s.run(dir, "main.tpr", "Run a.tpr\nLog \"back in main\" level=warning\n"), s.output);
        // Non-breaking spaces are turned into spaces. The split on "WARNING: " leaves the warning
        // from a.tpr at index 1 and the one from main.tpr at index 2.
        String[] traces = log().replaceAll("(&#160;)+", " ").split("WARNING: ");
        // The trace lists the running callers, main.tpr then a.tpr. b.tpr has already returned, so
        // it must not appear.
        assertTrue(traces[1].contains("at main.tpr line 1: Run a.tpr at a.tpr line 2") && !traces[1].contains("b.tpr"), traces[1]);
        assertFalse(traces[2].contains("at a.tpr"), traces[2]);
    }

    @Test
    void pauseWaitsUntilResumed() throws Exception {
        // An array, so the lambda can hand the exit code back to the test thread.
        int[] code = {-1};
        Thread t = new Thread(() -> {
            try {
                code[0] = s.run(dir, "p.tpr", "Pause \"check it\"\nVar after=1\n");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        t.start();
        TestScriptInterpret ti = null;
        // Polls for up to 200 × 50 ms = 10 s until the interpreter reports the pause. The manager
        // may still be null before run() creates it.
        for (int i = 0; i < 200 && (ti == null || !ti.isPause()); i++) {
            Thread.sleep(50);
            ti = s.manager == null || s.manager.getExecutingTestScripts().isEmpty() ? null : s.manager.getExecutingTestScripts().get(0);
        }
        // Gives the script time to get past Pause if it were not blocking, so a null "after" shows
        // that it waits.
        Thread.sleep(200);
        assertNull(ti.getExecutionContext().getVariable("after"));
        ti.setPause(this, false, "resumed");
        t.join(5000);
        assertEquals(0, code[0], s.output);
        assertEquals("1", context().getVariable("after"));
    }

    @Test
    void missingFilesAreSyntaxErrorsAtTheirLines() throws Exception {
        assertEquals(1, s.run(dir, "m.tpr", "Log \"a\"\nInclude nolib.tpr\nRun no.tpr\n"));
        assertTrue(s.output.contains("at line 2: File " + new File(dir, "nolib.tpr").getPath() + " does not exist."), s.output);
        assertTrue(s.output.contains("at line 3: File " + new File(dir, "no.tpr").getPath() + " does not exist."), s.output);
        // A file named through a variable is known only while running, so the error shows up in
        // the log rather than at a syntax-check line.
        assertEquals(1, s.run(dir, "n.tpr", "Var f=no.tpr\nRun {f}\n"));
        assertTrue(log().contains("no.tpr does not exist"), log());
    }

    @Test
    void slashCommentsAreComments() throws Exception {
        assertEquals(0, s.run(dir, "c.tpr", "// Insert the failure handling code here\n  // indented\nLog \"x\"\n"), s.output);
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        ti.getDocument().insertString(0, "// c\nLog \"x\"\n", null);
        // Offset 1 lies inside "// c". Offset 6 lies inside the Log line, which starts at offset
        // 5.
        assertTrue(ti.isComment(1));
        assertFalse(ti.isComment(6));
    }

    @Test
    void firesTheExecutedLineEvent() throws Exception {
        ScriptManagerImpl m = new ScriptManagerImpl(true);
        List<String> lines = new ArrayList<>();
        m.addScriptListener(e -> {
            if (e.getType() == ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED) {
                lines.add(DocumentUtils.getElementText((Element) e.getContext().get(ScriptingContext.CONTEXT_CURRENT_ELEMENT)).trim());
            }
        });
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        ti.getDocument().insertString(0, "# c\nVar a=1\nprocedure p {\n  Var b=2\n}\np\n", null);
        ti.setScriptManager(m);
        assertEquals(0, ti.execute(m.createDefaultContext(ti)));
        // The comment line, the procedure header and the closing brace fire no event. The
        // procedure body fires only when "p" calls it, so it comes after "p".
        assertEquals(List.of("Var a=1", "p", "Var b=2"), lines);
    }
}
