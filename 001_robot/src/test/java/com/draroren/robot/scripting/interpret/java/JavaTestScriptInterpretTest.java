package com.draroren.robot.scripting.interpret.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.OutputObject;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaTestScriptInterpretTest {

    @TempDir
    File dir;

    private final ScriptTestSupport s = new ScriptTestSupport();

    private static String script(String name, String body) {
        return "import com.draroren.robot.scripting.*;\n\npublic class " + name + " extends DefaultJavaTestScript {\n"
                + "    public void test() {\n" + body + "\n    }\n}\n";
    }

    @Test
    void compilesInMemoryAndRunsTest() throws Exception {
        int code = s.run(dir, "MyTest.java", script("MyTest", "        getContext().setVariable(\"v\", \"42\");\n"
                + "        run(\"Script 1 start\");\n        run(\"Step \\\"java step\\\" pass\");\n        run(\"Log \\\"v={v}\\\"\");\n"
                + "        run(\"Script 1 end\");\n        run(\"Exit 3\");\n        run(\"Step \\\"never\\\"\");"), "-v", "x=1");
        assertEquals(3, code, s.output);
        ScriptingContext ctx = s.manager.getActiveTestScripts().get(0).getExecutionContext();
        assertEquals(List.of(61, 52, 51, 52, 61), ctx.getOutputObjects().stream().map(OutputObject::getType).collect(Collectors.toList()));
        String log = ScriptTestSupport.read(new File(dir, "log.html"));
        String flat = log.replaceAll("\\s+", " ");
        assertTrue(flat.contains("v=42 (") && flat.contains("MyTest.java line 8"), log);
    }

    @Test
    void reportsCompileErrorsAndCrashes() throws Exception {
        assertEquals(1, s.run(dir, "Bad.java", script("Bad", "        int i = \"text\";")));
        assertTrue(s.output.contains("Bad.java at line 5: incompatible types"), s.output);
        // A class that does not extend DefaultJavaTestScript is rejected with code 1.
        assertEquals(1, s.run(dir, "NoTest.java", "public class NoTest { }\n"));
        assertTrue(s.output.contains("no class extending"), s.output);
        assertEquals(1, s.run(dir, "Crash.java", script("Crash", "        run(\"Step \\\"a\\\"\");\n        throw new IllegalStateException(\"boom\");")));
        String log = ScriptTestSupport.read(new File(dir, "log.html")).replaceAll("\\s+", " ");
        assertTrue(log.contains("boom") && log.contains("Crash.java line 6"), log);
    }

    @Test
    void parsesTheStructureOfJavaCode() throws Exception {
        JavaTestScriptInterpret ti = new JavaTestScriptInterpret();
        String src = script("X", "        try {\n            run(\"Wait 1\");\n        } catch (Exception e) {\n        } finally {\n        }");
        ti.getDocument().insertString(0, src, null);
        List<SimpleJavaParser.JavaElement> l = new SimpleJavaParser().parse(ti.getDocument());
        SimpleJavaParser.JavaElement cls = l.stream().filter(e -> e.getType() == SimpleJavaParser.ElementType.TYPE_CLASS).findFirst().get();
        SimpleJavaParser.JavaElement tr = l.stream().filter(e -> e.getType() == SimpleJavaParser.ElementType.TYPE_TRY).findFirst().get();
        assertEquals("X", cls.getName());
        // One offset for each branch: try, catch and finally.
        assertEquals(3, tr.branchOffsets.size());
        // The try sits inside method test, and the class is one of its ancestors.
        assertTrue(tr.literals.contains("finally") && cls.isParent(tr));
        assertEquals("test", tr.getParent().getName());
    }

    @Test
    void aTryAfterAnElseWithoutBracesIsASeparateElement() throws Exception {
        JavaTestScriptInterpret ti = new JavaTestScriptInterpret();
        // After an else without braces, the try must not be taken as part of that else. Its parent
        // has to stay method test.
        ti.getDocument().insertString(0, script("X", "        if (a) { x(); } else y();\n        try { run(); } catch (Exception e) { }"), null);
        List<SimpleJavaParser.JavaElement> l = new SimpleJavaParser().parse(ti.getDocument());
        assertEquals(List.of("test"), l.stream().filter(e -> e.getType() == SimpleJavaParser.ElementType.TYPE_TRY)
                .map(e -> e.getParent().getName()).collect(Collectors.toList()), l.toString());
    }
}
