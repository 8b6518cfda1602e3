package com.draroren.robot.gui.codetemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code templates of the program load for both script types, and templates edited by the
 * user (a new one, a deleted one of the program) are saved in the template file format and read
 * back over the program's ones.
 */
class CodeTemplateTest {

    @TempDir
    File dir;

    @Test
    void loadsEditsSavesAndReloads() throws Exception {
        // A shared instance; the test ends by loading only the program's templates again.
        CodeTemplateWizard w = CodeTemplateWizard.getInstance();
        CodeTemplate wait = w.templates.get("wait");
        // Key 1 holds the plain script form and key 2 the Java run(...) form.
        assertEquals("Wait 1s", wait.code.get(1));
        assertEquals("run(\"Wait 1s\");", wait.code.get(2));
        assertEquals("Script flow and variables", w.categories.get(wait.categoryName).toString());
        assertTrue(w.templates.get("exitcode").isOfValueType(1));
        assertFalse(w.templates.get("exitcode").standalone);
        // A copy for type 2 carries that script type.
        assertEquals(Integer.valueOf(2), wait.getCopy(2).scriptType);

        CodeTemplate t = new CodeTemplate();
        t.shortcut = "hello";
        t.desc = "Greet";
        t.categoryName = "3";
        t.custom = true;
        t.standalone = true;
        t.code = new HashMap<>();
        // Multi-line code must survive writing and reading back.
        t.code.put(1, "Log \"hello\"\nWait 1s");
        // A deleted, custom copy of a program template marks that template removed when the file
        // is loaded.
        CodeTemplate del = wait.getCopy(1);
        del.deleted = true;
        del.custom = true;
        Map<String, CodeTemplate> m = new LinkedHashMap<>();
        m.put("hello", t);
        m.put("wait", del);
        File f = new File(dir, "RobotCodeTemplates.properties");
        CodeTemplateDialog.write(m, f);

        w.resetMenus();
        w.load(CodeTemplateWizard.INTERNAL_TEMPLATE_URL);
        // The user file is loaded after the program's, so its entries replace the program's ones.
        w.load(f.toURI().toURL());
        assertEquals("Log \"hello\"\nWait 1s", w.templates.get("hello").code.get(1));
        assertTrue(w.templates.get("hello").custom);
        assertTrue(w.templates.get("wait").deleted);
        // The deletion lives only in the user file, so loading the program's templates alone
        // brings "wait" back.
        w.resetMenus();
        w.load(CodeTemplateWizard.INTERNAL_TEMPLATE_URL);
        assertFalse(w.templates.get("wait").deleted);
    }
}
