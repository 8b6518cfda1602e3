/*
 * Appends one pause command without arguments, represented like the other actions' commands as a
 * map whose single key holds a null value.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Pause the script execution.
 */
class PauseAction extends AbstractParamAction {
    
    public String getName() {
        return "pause";
    }
    
    public String getDescription() {
        return "Pause the script";
    }
    
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        // No parameters are read, so every call emits the same entry.
        LinkedHashMap m = new LinkedHashMap();
        m.put("pause", null);
        linesOfCode.add(m);
    }
}
