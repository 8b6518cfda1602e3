package com.draroren.robot.scripting.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conversion of a .tpr script to Java classes as the converter wizard runs it.
 */
class ConversionTaskTest {

    @TempDir
    File dir;

    private final ScriptTestSupport s = new ScriptTestSupport();

    /**
     * Covers comments, escaped quotes, a procedure, if/else if/else, for, a java block, Run,
     * Include and Exit 3; with COUNT=2 only the "two" branch runs.
     */
    private static final String MAIN = "# Main script\nVar COUNT=2 NAME=\"a \\\"b\\\" c\"\nprocedure greet {\n  Step \"Hello {NAME}\" pass\n}\n"
            + "greet\nif ({COUNT} > 2) {\n  Step \"big\" fail\n} else if ({COUNT} == 2) {\n  Step \"two\" pass\n} else {\n  Step \"small\"\n}\n"
            + "for (i=0; {i} < 3; i={i}+1) {\n  Step \"Loop {i}\" pass\n}\njava {\n  run(\"Step \\\"From Java\\\" pass\");\n} endjava\n"
            + "Run lib.tpr\nInclude inc.tpr\nincproc\nRun kept.tpr\nStep \"After {LIBVAR}\" pass\nExit 3\n";

    /** Converts the script in the folder "scripts" with the wizard's values and the references converted to libraries. */
    private ConversionTask convert(String script) throws Exception {
        File src = new File(dir, "scripts/" + script);
        ConversionTask task = new ConversionTask();
        task.cfg = new UserConfiguration();
        task.cfg.setString(JavaConverterDialog.CFG_SOURCE_FILE, src.getPath());
        task.cfg.setString(JavaConverterDialog.CFG_SAVE_DIR, new File(dir, "java").getPath());
        task.cfg.setString(JavaConverterDialog.CFG_PACKAGE, "test");
        task.cfg.setString(JavaConverterDialog.CFG_CLASS_NAME, "Main");
        // The file path has to match the package "test" and the class "Main".
        task.cfg.setString(JavaConverterDialog.CFG_JAVA_FILE, new File(dir, "java/test/Main.java").getPath());
        Map<File, Object> references = new LinkedHashMap<>();
        for (String ref : new AdvancedConverter().preParse(src, null).getReferences()) {
            // kept.tpr maps to FALSE, so it stays a Run command; every other reference becomes a
            // class in package test.
            references.put(new File(ref), ref.endsWith("kept.tpr") ? Boolean.FALSE : "test." + JavaUtils.createDefaultClassName(new File(ref)));
        }
        task.cfg.getMap().put(JavaConverterDialog.CFG_REFERENCE_MAP, references);
        task.run();
        return task;
    }

    private List<Object> steps() {
        // Reads the outputs of type 51 of the first active script of the last run as "name:result"
        // pairs.
        return s.manager.getActiveTestScripts().get(0).getExecutionContext().getOutputObjects().stream().filter(o -> o.getType() == 51)
                .map(o -> o.toMap().get("name") + ":" + o.toMap().get("result")).collect(Collectors.toList());
    }

    @Test
    void convertedClassesRunLikeTheScripts() throws Exception {
        File scripts = new File(dir, "scripts");
        scripts.mkdirs();
        Files.writeString(new File(scripts, "lib.tpr").toPath(), "Step \"Library\" pass\nVar LIBVAR=lib\n");
        Files.writeString(new File(scripts, "inc.tpr").toPath(), "procedure incproc {\n  Step \"Included\" pass\n}\n");
        Files.writeString(new File(scripts, "kept.tpr").toPath(), "Step \"Kept\" pass\n");
        Files.writeString(new File(scripts, "main.tpr").toPath(), MAIN);
        ConversionTask task = convert("main.tpr");
        // No error; on failure the progress description is shown as the message.
        assertNull(task.error, task.getProgressDescription());
        String java = ScriptTestSupport.read(new File(dir, "java/test/Main.java"));
        assertTrue(java.contains("// Main script") && java.contains("public void greet()") && java.contains("call(new test.Lib()).test();")
                && java.contains("run(\"Run \\\"../../scripts/kept.tpr\\\"\");"), java);

        // Exit 3 makes the exit code 3.
        assertEquals(3, s.run(scripts, "main.tpr", MAIN), s.output);
        List<Object> steps = steps();
        assertEquals(List.of("Hello a \"b\" c:pass", "two:pass", "Loop 0:pass", "Loop 1:pass", "Loop 2:pass", "From Java:pass", "Library:pass",
                "Included:pass", "Kept:pass", "After lib:pass"), steps);
        // Runs from java/test, so the relative Run path resolves there.
        assertEquals(3, s.run(new File(dir, "java/test"), "Main.java", java), s.output);
        // The converted class has to give the same steps in the same order.
        assertEquals(steps, steps());
    }

    @Test
    void javaBlockRunsInAScriptWhoseNameStartsWithADigit() throws Exception {
        // A name starting with a digit is not a valid Java identifier, yet the java block still
        // has to run.
        assertEquals(0, s.run(dir, "1st.tpr", "java {\n  run(\"Step \\\"From Java\\\" pass\");\n} endjava\n"), s.output);
        assertEquals(List.of("From Java:pass"), steps());
    }

    @Test
    void scriptWithSyntaxErrorIsReportedWithItsLineAndNothingIsWritten() throws Exception {
        new File(dir, "scripts").mkdirs();
        Files.writeString(new File(dir, "scripts/bad.tpr").toPath(), "Var A=1\nif ({A} == 1) {\n  NoSuchCommand\n}\n");
        ConversionTask task = convert("bad.tpr");
        assertTrue(task.getProgressDescription().contains("bad.tpr has an error at line 3: Unknown command: NoSuchCommand"),
                task.getProgressDescription());
        // A failed conversion must not create the output folder.
        assertFalse(new File(dir, "java").exists());
    }
}
