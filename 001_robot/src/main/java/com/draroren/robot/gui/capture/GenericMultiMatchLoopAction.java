package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic multi-action which performs the same mouse action on all matches in a loop.
 */
class GenericMultiMatchLoopAction implements CaptureAction {
    
    // -----------------------------------------------------------------------
    // Parameters
    // -----------------------------------------------------------------------
    
    static final String PARAM_MATCH_NUMBER = "matchnumber";
    
    // -----------------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------------
    
    /** A localized display name. */
    String name;
    /** A localized description. */
    String description;
    /** Mouse action. The button and coordinates will be added by the underlying definition for example MouseAction.*/
    String mouseAction;
        
    GenericMultiMatchLoopAction(String mouseAction, String name, String description) {
        this.mouseAction = mouseAction;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Returns a modifiable list of visual parameters.
     */
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<Preference>();
        Preference p;
        
        // Delay between clicks, defaulting to 1000. It may not be left empty and is passed to
        // MouseAction as the "wait" parameter.
        p = new Preference("wait", 16, "Delay between two clicks", null);
        p.setDefaultValue(1000);
        p.setAcceptEmptyValue(false);
        p.setPreferredContainerName("Action Parameters");
        l.add(p);
        
        return l;
    }
    
    /** Generates a loop over all matches which creates the mouse action for each of them. */ 
    protected void generateCode(ParamMap params, List<Object> linesOfCode, EditorFriendlyInterpret efi, String mouseAction) {
        // varNames is required here on every call. Element 4 is the match count.
        CharSequence vars[] = (CharSequence[])params.get("varNames"); // variables
        CharSequence s = vars[4]; // N
        if (((TestScriptInterpret)efi).getType() == JavaTestScriptInterpret.TYPE) {
            String expr;
            if (s instanceof String) {
                expr = "getVariableAsInt(\"" + s + "\")";
            } else {
                expr = s.toString();
            }
            // Iterates over matches 1 to the count inclusive. A count of 0 runs no iteration.
            linesOfCode.add("for (int i=1; i<=" + expr + "; i++) {");
            MouseAction.createMouseAction(mouseAction, params, linesOfCode, efi, "i");
            linesOfCode.add("}");
        } else {
            String expr;
            if (s instanceof String) {
                expr = "{" + s + "}";
            } else {
                expr = s.toString();
            }
            // This syntax writes i <= count as {i} < count+1. For a count of 3 this gives i = 1,
            // 2, 3.
            linesOfCode.add("for (i=1; {i}<" + expr + "+1; i={i}+1) {");
            // The index is passed as a variable reference, matching the eval-style loop variable.
            MouseAction.createMouseAction(mouseAction, params, linesOfCode, efi, "{i}");
            linesOfCode.add("}");
        }
        
    }
    
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        generateCode(paramsAndValues, linesOfCode, efi, mouseAction);
    }
        
    public void setParameters(ParamMap paramsAndValues) {
        
    }
    
    public String[] getCommandNames() {
        return null;
    }

}
