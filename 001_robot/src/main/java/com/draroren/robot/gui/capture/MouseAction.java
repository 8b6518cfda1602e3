/*
 * Produces the mouse command map for clicking a comparison result. createMouseAction is static so
 * the multi-match actions can reuse it with a match index. It parses the mouse definition into a
 * map, uses its first entry as the argument, and adds a "to" target built from the varNames array
 * in params. It then adds wait and btn only when they parse, and appends the map to the code list.
 * Without an index the target uses varNames elements 0 and 1; with an index it uses the patterns
 * in elements 2 and 3.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mouse action which performs the specified action with additional options.
 */
class MouseAction extends AbstractParamAction {
    
    // -----------------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------------
    
    /** A localized display name. */
    String name;
    /** A localized description. */
    String description;
    /** Mouse action. The button and coordinates will be added by the underlying definition for example MouseAction.*/
    String mouseAction;
        
    MouseAction(String mouseAction, String name, String description) {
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
    
    public List<Preference> getVisualParameters() {
        return null;
    }
    
    /**
     * A null index selects the first-match coordinates.
     */
    public void generateCode(ParamMap paramsAndValues, List<Object> target, EditorFriendlyInterpret efi) {
        MouseAction.createMouseAction(mouseAction, paramsAndValues, target, efi, null);
    }
    
    /** Static method also used by other actions which use injected mouse action as a single step */
    static void createMouseAction(String mouseAction, ParamMap params, List<Object> code, EditorFriendlyInterpret efi, String instanceNumber) {
        // Null and empty both mean no index, so both choose the non-indexed variables below.
        if (instanceNumber == null) instanceNumber = "";
        // The mouse key comes first with a null value, so it heads the ordered map.
        LinkedHashMap map = new LinkedHashMap();
        map.put("mouse", null);
        // the mouse action is only the "header"; the target coordinates, wait and button are added below
        
        LinkedHashMap map2 = TokenParserImpl.getParser().parse2map(mouseAction);
        if (map2.size() > 0) {
            map.put("argument", map2.remove(map2.keySet().iterator().next())); // put the action, expression or symbolic reference
        }
        map.putAll(map2);
        
        int scriptType = ((TestScriptInterpret)efi).getType();
        // params must contain a varNames array with at least four elements.
        CharSequence vars[] = (CharSequence[])params.get("varNames"); // variables
        // Build the target point from the coordinate variables
        if (scriptType == JavaTestScriptInterpret.TYPE) {
            StringBuilder b = new StringBuilder("new Point(");
            if (instanceNumber.isEmpty()) {
                // String entries become getVariableAsInt lookups, so search in Java gives new
                // Point(getVariableAsInt("_COMPARETO_CLICK_X"),
                // getVariableAsInt("_COMPARETO_CLICK_Y")).
                CharSequence s = vars[0];
                if (s instanceof String) {
                    b.append("getVariableAsInt(\"").append(s).append("\"), ");
                } else {
                    b.append(s).append("), ");
                }
                s = vars[1];
                if (s instanceof String) {
                    b.append("getVariableAsInt(\"").append(s).append("\"))");
                } else {
                    b.append(s).append(")");
                }
            } else {
                CharSequence s = vars[2];
                // Formatting with an empty string drops {0}, leaving the prefix
                // _COMPARETO_CLICK_X_, and the index is concatenated at run time:
                // getVariableAsInt("_COMPARETO_CLICK_X_"+ i). Non-String patterns get the index
                // substituted directly.
                String var = MessageFormat.format(s.toString(), "");
                if (s instanceof String) {
                    b.append("getVariableAsInt(\"").append(var).append("\"+ ").append(instanceNumber).append("), ");
                } else {
                    b.append(MessageFormat.format(s.toString(), instanceNumber)).append("), ");
                }
                s = vars[3];
                var = MessageFormat.format(s.toString(), "");
                if (s instanceof String) {
                    b.append("getVariableAsInt(\"").append(var).append("\"+ ").append(instanceNumber).append("))");
                } else {
                    b.append(MessageFormat.format(s.toString(), instanceNumber)).append(")");
                }
            }
            // The import map records java.awt.Point so the generated Java can use new Point.
            map.put("to", b);
            Map<String, Object> imports = new HashMap<String, Object>();
            imports.put(Point.class.getName(), Point.class.getName());
            map.put("classImportMap", imports);
        } else {
            // For example, tocr with index {i} gives
            // x:{_TOCR_MATCH_CLICK_X_{i}},y:{_TOCR_MATCH_CLICK_Y_{i}}, because MessageFormat
            // inserts the index text literally.
            StringBuilder b = new StringBuilder("x:");
            CharSequence s = instanceNumber.isEmpty() ? vars[0] : vars[2];
            if (s instanceof String) {
                b.append("{").append(MessageFormat.format(s.toString(), instanceNumber)).append("}");
            } else {
                b.append(s);
            }
            b.append(",y:");
            s = instanceNumber.isEmpty() ? vars[1] : vars[3];
            if (s instanceof String) {
                b.append("{").append(MessageFormat.format(s.toString(), instanceNumber)).append("}");
            } else {
                b.append(s);
            }
            map.put("to", b);
        }
        
        // Add optional wait if defined
    
        Object wait = params.get("wait");
        // wait is kept only when it parses to a positive time, and the original text rather than
        // the parsed number is stored; zero or unparsable values are dropped and a syntax error is
        // only printed.
        if (wait != null && !wait.toString().isEmpty()) {
            try {
                Number n = TokenParserImpl.getParser().parseTime(wait, "");
                if (n != null && n.intValue() > 0) {
                    map.put("wait", wait);
                }
            } catch (SyntaxErrorException se) {
                se.printStackTrace();
            }
        }
        
        Object btn = params.get("btn");
        // The button is parsed only to validate it; an invalid value is printed and left out.
        if (btn != null && !btn.toString().isEmpty()) {
            try {
                TokenParserImpl.getParser().parseMouseButton(btn.toString());
                map.put("btn", btn);
            } catch (SyntaxErrorException se) {
                se.printStackTrace();
            }
        }
        code.add(map);
    }
}
