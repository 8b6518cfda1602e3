package com.draroren.robot.scripting.interpret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.commands.impl.ReportCommand;
import com.draroren.robot.scripting.commands.impl.ScriptInfo;
import com.draroren.robot.scripting.commands.impl.StepInfo;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TprTestScriptInterpretTest {

    @TempDir
    File dir;

    private final ScriptTestSupport s = new ScriptTestSupport();

    private ScriptingContext context() {
        return s.manager.getActiveTestScripts().get(0).getExecutionContext();
    }

    private List<Integer> types() {
        return context().getOutputObjects().stream().map(OutputObject::getType).collect(Collectors.toList());
    }

    @Test
    void runsCommentsVariablesProceduresScriptsAndExit() throws Exception {
        // "-v x=cli" overrides the script's Var x=1. Exit {n} expands to 4, and Step "never" after
        // it is not run.
        int code = s.run(dir, "a.tpr", "# header\nVar x=1 y=\"a b\" n=4\n"
                + "procedure greet {\n  Log \"hi {y} {x}\"\n  Step \"in proc\" pass\n}\n"
                + "Script 1 start name=\"First\"\ngreet\nStep \"two\" fail actual=\"bad\"\nScript 1 end\n"
                + "Timer t1 start\nWait 100ms\nTimer t1 stop\nExit {n}\nStep \"never\"\n", "-v", "x=cli");
        assertEquals(4, code, s.output);
        ScriptingContext ctx = context();
        assertEquals("cli", ctx.getVariable("x"));
        assertEquals("a b", ctx.getVariable("y"));
        assertEquals(4, ctx.getExitCode());
        // Seven output objects in execution order. The assertions below rely on indexes 1, 2, 3
        // and 5 of this list.
        assertEquals(List.of(61, 52, 51, 51, 52, 55, 61), types());
        StepInfo step = (StepInfo) ctx.getOutputObjects().get(2);
        assertEquals("in proc", step.getName());
        // A step in a procedure called between "Script 1 start" and "Script 1 end" takes script
        // number "1".
        assertEquals("1", step.getScriptNumber());
        assertFalse(((StepInfo) ctx.getOutputObjects().get(3)).isPass());
        assertEquals("First", ((ScriptInfo) ctx.getOutputObjects().get(1)).getName());
        Map<String, Object> timer = ctx.getOutputObjects().get(5).toMap();
        // The timer spans the Wait 100ms between its start and stop, so it measures at least 100.
        assertTrue(((Long) timer.get("time")) >= 100, timer.toString());
        String log = ScriptTestSupport.read(new File(dir, "log.html")).replaceAll("\\s+", " ");
        assertTrue(log.contains("hi a b cli"), log);
        assertTrue(log.contains("through Exit (code=4)"), log);
    }

    @Test
    void reportsSyntaxErrorsWithTheirLines() throws Exception {
        int code = s.run(dir, "b.tpr", "Foo\nStep\nStep \"a\" result=maybe\nTimer t1 bogus=1\nWait 5x\nLog \"m\" level=loud\n"
                + "Exit\nScript 1\nVar 1+=2\nReport r.foo\nMouse jump\nMouse click to=5,5\nClick image\nPress NoSuchKey\n"
                + "CompareTo missing.png\nWaitFor match\nScreenshot s.txt\nprocedure p {\n  Log \"x\"\n}\np arg\nLog \"unterminated\n"
                + "procedure q {\n");
        assertEquals(1, code);
        int[] lines = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 21, 22, 23};
        for (int line : lines) {
            assertTrue(s.output.contains(" at line " + line + ": "), "line " + line + ":\n" + s.output);
        }
        assertTrue(s.output.contains("at line 1: Unknown command: Foo"), s.output);
        // Syntax errors stop the script before it runs, so no log file is written.
        assertFalse(new File(dir, "log.html").exists());
    }

    @Test
    void crashesStopTheScriptWithExitCodeOne() throws Exception {
        // Mouse click without a desktop connection fails while running. Step "b" is skipped and
        // the exit code is 1.
        assertEquals(1, s.run(dir, "c.tpr", "Step \"a\"\nMouse click to=x:1,y:1\nStep \"b\"\n"));
        assertEquals(List.of(61, 51, 61), types());
        String log = ScriptTestSupport.read(new File(dir, "log.html")).replaceAll("\\s+", " ");
        assertTrue(log.contains("requires a desktop connection"), log);
        // A trailing "-v" with no name=value fails on the command line with code 1.
        assertEquals(1, s.run(dir, "e.tpr", "Step \"a\"\n", "-v"));
        assertTrue(s.output.contains("requires name=value"), s.output);
    }

    @Test
    void desktopCommandsUseTheClient() throws Exception {
        File img = new File(dir, "desk.png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", img);
        int code = s.run(dir, "d.tpr", "Screenshot shots/s1.png desc=\"first\"\nWaitFor update timeout=100\n"
                + "Var w={_EXIT_CODE}\nType \"abc\"\n", "-c", "file://" + img.getAbsolutePath());
        assertEquals(1, code, s.output);
        BufferedImage shot = ImageIO.read(new File(dir, "shots/s1.png"));
        assertEquals(20, shot.getWidth());
        assertEquals("1", context().getVariable("w"));
        assertEquals(List.of(61, 1, 61), types());
        assertEquals("first", context().getOutputObjects().get(1).toMap().get("desc"));
        assertTrue(ScriptTestSupport.read(new File(dir, "log.html")).replaceAll("\\s+", " ").contains("does not support the Type command"));
    }

    @Test
    void executesAPartAndResolvesReportFiles() throws Exception {
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        String text = "Var a=1\nprocedure p {\n  Var a=2\n}\nVar a=3\n";
        ti.getDocument().insertString(0, text, null);
        // A selection inside a procedure body may not run on its own. Code from the start up to
        // the procedure may.
        assertFalse(ti.isPartialExecutionAllowed(text.indexOf("  Var"), text.indexOf("}"), null));
        assertTrue(ti.isPartialExecutionAllowed(0, text.indexOf("procedure"), null));
        s.manager = new com.draroren.robot.scripting.ScriptManagerImpl(true);
        ti.setScriptManager(s.manager);
        ScriptingContext ctx = s.manager.createDefaultContext(ti);
        ctx.setVariable("_REPORT_DIR", dir.getPath());
        // Only Var a=3 runs. Report file paths are then resolved against _REPORT_DIR.
        ti.setSelection(text.indexOf("Var a=3"), text.length());
        assertEquals(0, ti.execute(ctx));
        assertEquals("3", ctx.getVariable("a"));
        assertEquals(new File(dir, "r/x.html").getAbsoluteFile(), ReportCommand.parseReportFiles("r/x.html", ctx)[0]);
    }

    @Test
    void supportsTheEditor() throws Exception {
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        javax.swing.text.StyledDocument doc = ti.getDocument();
        doc.insertString(0, "# header\nStep \"a b\" pass notes=x\nprocedure p {\n  Log \"in\"\n}\n", null);
        java.util.LinkedHashMap<String, Object> m = new java.util.LinkedHashMap<>();
        // The Step handler fills the map with its argument, a valueless "pass" mapped to null, and
        // notes.
        assertEquals("STEP", ti.getCommandHandlerForElement(doc.getText(0, doc.getLength()).indexOf("Step"), m).getCommandNames()[0].toUpperCase());
        assertEquals("{argument=a b, pass=null, notes=x}", m.toString());
        m.put("notes", "y z");
        int[] c = new int[2];
        // Offset 12 lies in the Step line, which starts after the 9 characters of "# header\n".
        ti.modifyOrInsert(12, true, "step", m, c);
        // Uncomments the header, then comments the Log line inside the procedure.
        ti.toggleComment(1, false);
        ti.toggleComment(ti.getDocument().getText(0, doc.getLength()).indexOf("Log"), true);
        ti.setOutputPath("{_PROJECT_REPORT_UNIQUE_DIR}", -1);
        m.clear();
        m.put("argument", "results.xml");
        ti.setReport(-1, m);
        // setOutputPath and setReport with -1 put the Var _REPORT_DIR and Report lines at the top.
        // The notes value with a space is written in quotes.
        assertEquals("Var _REPORT_DIR={_PROJECT_REPORT_UNIQUE_DIR}\nReport results.xml\nheader\nStep \"a b\" pass notes=\"y z\"\n"
                + "procedure p {\n  # Log \"in\"\n}\n", doc.getText(0, doc.getLength()));
        assertEquals("{_PROJECT_REPORT_UNIQUE_DIR}", ti.getOutputPath(-1, false, false).toString());
        assertEquals(1, ti.getCollapsibleAreas().size());
        int p = doc.getText(0, doc.getLength()).indexOf("procedure");
        // For a procedure line, the first element is the offset of its opening brace.
        assertEquals(doc.getText(0, doc.getLength()).indexOf("{", p), ti.isBlockStartOrEnd(p)[0]);
    }
}
