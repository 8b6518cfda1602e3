/*
 * Emits code that performs a mouse action on one chosen match of a previous comparison. The user
 * enters a number or an expression using N. generateCode replaces N with the match-count reference
 * taken from element 4 of the varNames array in params, stores the result in a script variable i,
 * and then passes i to MouseAction.createMouseAction, which builds indexed target coordinates. A
 * varNames array must be present in params, and it is read here whenever a number was entered.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A generic multi-action which performs the mouse action on the match with the specified number.
 */
class GenericMultiMatchAction implements CaptureAction {
    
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
        
    /**
     * Stores the mouse definition that createMouseAction later parses, plus the display strings.
     */
    GenericMultiMatchAction(String mouseAction, String name, String description) {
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
        // Offers a single free-text parameter whose default is 1.
        List<Preference> l = new ArrayList<Preference>();
        Preference p;
        
        String desc = "Enter a component number or a numeric expression. Use 'N' to refer to the component count.\n" +
            "For example, 'N-1' will apply the action to the second last component.";
        p = new Preference(PARAM_MATCH_NUMBER, 0, "Component number", desc);
        p.setDefaultValue(1);
        p.setPreferredContainerName("Action Parameters");
        l.add(p);
        
        return l;
    }
    
    /** Evaluates the match number expression and creates the mouse action for that match. */ 
    protected void generateCode(ParamMap params, List<Object> linesOfCode, EditorFriendlyInterpret efi, String mouseAction) {
        // A missing value becomes "1" without reading varNames.
        String expr = params.getString(PARAM_MATCH_NUMBER); // expression
        int scriptType = ((TestScriptInterpret)efi).getType();
        if (expr == null) {
            expr = "1";
        } else {
            CharSequence vars[] = (CharSequence[])params.get("varNames"); // variables
            CharSequence s = vars[4];
            if (scriptType == JavaTestScriptInterpret.TYPE) {
                if (s instanceof String) {
                    // Every capital N in the text is replaced. For example, "N-1" with tocr
                    // becomes getVariableAsInt("_TOCR_MATCH_COUNT")-1.
                    expr = expr.replace("N", "getVariableAsInt(\"" + s + "\")");
                } else {
                    // A non-String element is a ready expression, so "N-1" for search becomes
                    // getContext().getSearchHits().size()-1.
                    expr = expr.replace("N", s); // macro present
                }
            } else {
                if (s instanceof String) {
                    // Other scripts use a brace reference, so "N-1" for search becomes
                    // {_SEARCH_MATCH_COUNT}-1.
                    expr = expr.replace("N", "{" + s + "}");
                } else {
                    expr = expr.replace("N", s); // macro present
                }
            }
        }
        
        String indexReference;
        if (((TestScriptInterpret)efi).getType() == JavaTestScriptInterpret.TYPE) {
            // Java declares a local int i, so the expression must evaluate to an int.
            linesOfCode.add("int i=" + expr + ";");
            indexReference = "i";
        } else {
            // Other scripts get an eval command map that assigns the expression to i, and the
            // mouse action then refers to it as {i}.
            LinkedHashMap map = new LinkedHashMap();
            map.put("eval", null);
            map.put("i", expr);
            linesOfCode.add(map);
            indexReference = "{i}";
        }
        MouseAction.createMouseAction(mouseAction, params, linesOfCode, efi, indexReference);
        
    }
    
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        // Uses the mouse definition given to the constructor.
        generateCode(paramsAndValues, linesOfCode, efi, mouseAction);
    }
        
    public void setParameters(ParamMap paramsAndValues) {
        
    }

    public String[] getCommandNames() {
        return null;
    }

}
