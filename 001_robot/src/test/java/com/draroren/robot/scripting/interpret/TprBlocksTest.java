package com.draroren.robot.scripting.interpret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.ScriptingContext;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The if, else if, else and for blocks and the Eval command of .tpr scripts, in the shapes the
 * component capture generates.
 */
class TprBlocksTest {

    @TempDir
    File dir;

    private final ScriptTestSupport s = new ScriptTestSupport();

    @Test
    void runsBranchesLoopsAndEval() throws Exception {
        // whole=3, so i runs 2, 3, 4 and ends at 5, with n=3. At 2: "lt" and s gets "2". At 3:
        // half is "3.5", so "eq" and x reads _COMPARETO_CLICK_X_3, which is 77. At 4: "gt" and s
        // becomes "24".
        int code = s.run(dir, "a.tpr", "Var r=\"\" s=\"\" n=0 _COMPARETO_CLICK_X_3=77\nEval half=7/2 whole=6/2\n"
                + "for (i=2; {i}<{whole}+2; i={i}+1) {\n  Eval n={n}+1\n"
                + "  if ({i} > 3) {\n    Var r={r}gt\n  } else if ({i} == 3 && (\"{half}\" == \"3.5\" || 1 > 2)) {\n"
                + "    Var r={r}eq x={_COMPARETO_CLICK_X_{i}}\n  } else {\n    Var r={r}lt\n  }\n"
                + "  if (\"{i}\" != \"3\") {\n    Var s={s}{i}\n  }\n}\n");
        assertEquals(0, code, s.output);
        ScriptingContext ctx = s.manager.getActiveTestScripts().get(0).getExecutionContext();
        assertEquals("lteqgt", ctx.getVariable("r"));
        assertEquals("3", ctx.getVariable("n"));
        assertEquals("5", ctx.getVariable("i"));
        assertEquals("24", ctx.getVariable("s"));
        assertEquals("3.5", ctx.getVariable("half"));
        assertEquals("77", ctx.getVariable("x"));
    }

    @Test
    void reportsUnbalancedBlocks() throws Exception {
        // Every error is reported with its line, and the run ends with exit code 1.
        assertEquals(1, s.run(dir, "b.tpr", "Log \"a\"\n}\nfor (j=1; {j}<2) {\n}\nEval k=2+*3\nif (1 > 0) {\n  Log \"b\"\n"));
        assertTrue(s.output.contains("at line 2: '}' has no opening if or for line."), s.output);
        assertTrue(s.output.contains("at line 3: Invalid for line"), s.output);
        assertTrue(s.output.contains("at line 5: Invalid numeric expression"), s.output);
        assertTrue(s.output.contains("at line 6: The block is not closed by a line with '}'."), s.output);
    }
}
