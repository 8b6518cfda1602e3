/*
 * Capture action that appends nothing to the code list and offers no parameters or command names;
 * it identifies itself as donothing.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.util.List;

/**
 * An action which does not generate any source code.
 */
class NoAction implements CaptureAction {
    
    public String getName() { return "donothing"; }
    
    public String getDescription() { return "Do nothing"; }
    
    public List<Preference> getVisualParameters() { return null; }
    
    public void setParameters(ParamMap paramsAndValues) {}
    
    /**
     * The list stays unchanged, so choosing this action adds no script line for the capture.
     */
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        // Do nothing
    }

    public String[] getCommandNames() {
        return null;
    }
}
