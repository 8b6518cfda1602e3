package com.draroren.robot.scripting.converter;

import com.draroren.robot.scripting.commands.impl.RunCommand;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * What {@link AdvancedConverter#preParse(File, javax.swing.text.StyledDocument)} learns of a
 * test script before it is converted: the scripts it refers to and its procedures.
 */
public class PreParseInfo {

    /** The interpret holding the script. */
    final TprTestScriptInterpret interpret;
    /** The indexes of the procedure lines by the upper-case procedure names. */
    final Map<String, Integer> procedures = new LinkedHashMap<>();
    /**
     * A list keeps the order of the script; the constructor skips duplicates.
     */
    private final List<String> references = new ArrayList<>();

    PreParseInfo(TprTestScriptInterpret interpret) {
        this.interpret = interpret;
        int count = interpret.getDocument().getDefaultRootElement().getElementCount();
        for (int i = 0; i < count; i++) {
            String line = interpret.lineText(i);
            String code = TprTestScriptInterpret.blockCode(line);
            Matcher m = TprTestScriptInterpret.PROCEDURE_START.matcher(line);
            // The lines of a nested block are skipped up to its end, so they give neither
            // procedures nor references. Math.max keeps the loop from going backwards.
            if (code != null) {
                i = Math.max(i, interpret.findEnd(i, code));
            } else if (m.matches()) {
                // Upper-case keys make the lookup case-insensitive; a later procedure of the same
                // name replaces the earlier index.
                procedures.put(m.group(1).toUpperCase(), i);
            } else if (!TprTestScriptInterpret.isComment(line)) {
                File f = RunCommand.getReferencedFile(line, interpret.getScriptFile());
                String path = f == null ? null : f.getAbsolutePath();
                // Only .tpr paths are kept, with the extension in any case. A "{" means a variable
                // call whose path is not known before the run.
                if (path != null && path.toLowerCase().endsWith(".tpr") && !path.contains("{") && !references.contains(path)) {
                    references.add(path);
                }
            }
        }
    }

    /**
     * Returns the .tpr scripts that the Run and Include commands of the script name (those with
     * a variable call in the path left out).
     * @return the absolute paths, in the order of the script.
     */
    public List<String> getReferences() {
        return references;
    }
}
