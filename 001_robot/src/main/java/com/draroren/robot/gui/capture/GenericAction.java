/*
 * Builds script code for an image comparison step and the conditional branches that follow it.
 * generateCode appends to a caller-supplied list. First comes one LinkedHashMap describing a
 * compareto or waitfor command: the command key maps to null, followed by the argument and options
 * in insertion order. Then come plain strings forming an if / else if / else chain for a failed
 * comparison, an unexpected match count, a moved component and a default component action. The
 * method field decides which visual parameters are offered, which result variables the conditions
 * read and whether a rect becomes a comparison area. The emitted syntax differs between the Java
 * interpreter type and the other script type.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.gui.components.HintMap;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A generic action which generates an image comparison command (compareto or waitfor)
 * using the configured comparison method, followed by optional conditional code blocks
 * executed on failure, on multiple matches or on a changed component position.
 */
class GenericAction implements CaptureAction, CaptureConstants {
    
    /** A localized display name. */
    String name;
    /** A localized description. */
    String description;
    /** Mouse action. The button and coordinates will be added by the underlying definition for example MouseAction.*/
    String mouseAction;
    /**
     * Comparison method name. The three-argument constructor leaves it at search2, while the
     * four-argument one may set any value including null, which getVariableNames and
     * isOnPositionChangeSupported treat like search.
     */
    String method = "search2";
    /**
     * Reported by isTemplateRequired; it is true unless the four-argument constructor passes
     * false.
     */
    boolean requiresTemplate;
    
    /**
     * The delegate sets requiresTemplate to true, so it has to be assigned after the this(...)
     * call for a false value to take effect.
     */
    GenericAction(String name, String description, String method, boolean requiresTemplate) {
        this(null, name, description);
        this.method = method;
        this.description = description;
        this.requiresTemplate = requiresTemplate;
    }
    
    /**
     * Used for actions that carry a mouse definition; method stays at search2 and a template is
     * always required.
     */
    GenericAction(String mouseAction, String name, String description) {
        this.mouseAction = mouseAction;
        this.name = name;
        this.description = description;
        requiresTemplate = true;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    
    // Returns a modifiable list of visual parameters specific to the comparison method.
    public List<Preference> getVisualParameters() {
        // A new list is built on each call. tocr yields four preferences, object four, search2
        // one, and any other method or null an empty list.
        List<Preference> l = new ArrayList<Preference>();
        Preference p;
        String container = "Action Parameters";
        // These checks ignore case, whereas getVariableNames compares method names exactly.
        if ("tocr".equalsIgnoreCase(method)) {
            p = new Preference("language", 99, "", null);
            p.setPreferredContainerName(container);
            l.add(p);
            
            p = new Preference("text", 0, "Text to look for", null);
            p.setPreferredContainerName(container);
            p.setAcceptEmptyValue(false);
            p.setDefaultValue("");
            p.setHint("", HintMap.getInstance().getHelp("method.tocr.text"));
            l.add(p);

            // Distance starts at 0 and cannot go below 0.
            p = new Preference("distance", 1, "Tolerated text distance", null);
            p.setPreferredContainerName(container);
            p.setDefaultValue(Integer.valueOf(0));
            p.setMinValue(0);
            p.setHint("", HintMap.getInstance().getHelp("method.tocr.distance"));
            l.add(p);
            
            p = new Preference("scale", 99, "", null);
            p.setPreferredContainerName(container);
            l.add(p);
        } else if ("object".equalsIgnoreCase(method)) {
            p = new Preference("color", 13, "Object color", null);
            p.setPreferredContainerName(container);
            p.setAcceptEmptyValue(false);
            p.setDefaultValue(Color.BLACK);
            p.setHint("", HintMap.getInstance().getHelp("method.object.color"));
            l.add(p);

            p = new Preference("tolerance", 1, "Color tolerance", null);
            p.setPreferredContainerName(container);
            p.setMinValue(0);
            p.setDefaultValue(Integer.valueOf(0));
            p.setHint("", HintMap.getInstance().getHelp("method.object.tolerance"));
            l.add(p);
            
            p = new Preference("min", 99, "", null);
            p.setPreferredContainerName(container);
            l.add(p);

            p = new Preference("max", 99, "", null);
            p.setPreferredContainerName(container);
            l.add(p);            
        } else if ("search2".equalsIgnoreCase(method)) {
            p = new Preference("scale", 99, "", null);
            p.setPreferredContainerName(container);
            l.add(p);            
        }
        return l;
    }
    
    
    /** Generates the image comparison command followed by the conditional code blocks. */ 
    protected void generateCode(ParamMap params, List<Object> code, EditorFriendlyInterpret efi, String mouseAction, String waitForAction) {

        // 1. Image comparison command
        String cmd = params.getString("command");
        // An explicit command parameter wins; otherwise match or mismatch in any case selects
        // waitfor, and anything else, including null, selects compareto.
        if (cmd == null) {
            if ("match".equalsIgnoreCase(waitForAction) || "mismatch".equalsIgnoreCase(waitForAction)) {
                cmd = "waitfor";
            } else {
                cmd = "compareto";
            }
        }
        // Insertion order matters, because the command name must be the first key and the options
        // follow in the order added here.
        LinkedHashMap<String, Object> cmdMap = new LinkedHashMap<String, Object>();
        String template = (String)params.get("template");
        // Compared ignoring case, but the key is stored exactly as supplied in params.
        if (cmd.equalsIgnoreCase("waitfor")) {
            Object timeout = params.get("timeout");
            // A missing timeout becomes 30s.
            if (timeout == null) {
                timeout = "30s";
            }
            // From the three-argument generateCode this is null, so a waitfor requested through
            // params waits for match.
            waitForAction = waitForAction == null ? "match" : waitForAction;
            cmdMap.put(cmd, null);
            cmdMap.put("argument", waitForAction);
            // For waitfor the argument slot holds match or mismatch, so the template moves to its
            // own key; for compareto the template itself is the argument.
            if (template != null) {
                cmdMap.put("template", template);
            }
            cmdMap.put("method", method);
            cmdMap.put("timeout", timeout);
        } else {
            cmdMap.put(cmd, null);
            if (template != null) {
                cmdMap.put("argument", template);
            }
            cmdMap.put("method", method);
        }
        // An explicit cmparea is used as is; only tocr and object fall back to converting the
        // rect, and neither key is set when both are absent.
        Object cmparea = params.get("cmparea");
        if (cmparea != null) {
            cmdMap.put("cmparea", cmparea);
        } else if (convertRectToCmpArea()) {
            Rectangle r = (Rectangle)params.get("rect"); // top-left and dimension to be converted to top-left and bottom-right
            if (r != null) {
                cmdMap.put("cmparea", TokenParserImpl.getParser().rectToString(r));
            }
        }
        
        // Each of these five options is copied only when present, so a null value adds no key.
        Object o = params.get("text");
        if (o != null) cmdMap.put("text", o);
        o = params.get("distance");
        if (o != null) cmdMap.put("distance", o);
        o = params.get("color");
        if (o != null) cmdMap.put("color", o);
        o = params.get("tolerance");
        if (o != null) cmdMap.put("tolerance", o);
        o = params.get("passrate");
        if (o != null) cmdMap.put("passrate", o);
        
        // Module-specific parameters are added after the fixed ones and skip keys already present,
        // so the fixed options above take precedence.
        ImageComparisonModule m = ImageComparisonModuleFactory.getInstance().getModule(method);
        if (m != null && m instanceof ExtendedParamsObject) {
            List<String> l = ((ExtendedParamsObject)m).getParameters();
            for (String param : l) {
                o = params.get(param);
                if (o != null && !cmdMap.containsKey(param)) {
                    cmdMap.put(param, o);
                }
            } 
        }
        
        // The command map is one entry of the list; the conditional lines that follow are strings.
        code.add(cmdMap);
        
        // 2. Conditional execution
        List failCode = (List<Object>)params.get("onfail");
        List multiCode = (List<Object>)params.get("onmulti");
        List moveCode = (List<Object>)params.get("onmove");
        List actionCode = (List<Object>)params.get("componentAction");
        // Records that an if block is open, so later branches start with "} else" and a single "}"
        // closes the chain at the end.
        boolean needsClosingBracket = false;
        
        // efi must also be a TestScriptInterpret. This call throws UnsupportedOperationException
        // for a method outside null, search, search2, tocr and object, even when no conditional
        // block is requested.
        CharSequence vars[] = getVariableNames(((TestScriptInterpret)efi).getType());
        
        // 2.1 Conditional execution on failed image comparison
        if (failCode != null) {
            String s;
            // Java scripts test the exit code through getExitCode(); other scripts reference the
            // _EXIT_CODE variable in braces.
            if (((TestScriptInterpret)efi).getType() == JavaTestScriptInterpret.TYPE) {
                s = "if (" + "getExitCode() > 0" + ") {";
            } else {
                s = "if (" + "{" + "_EXIT_CODE" + "} > 0) {";
            }
            code.add(s);
            code.addAll(failCode);
            needsClosingBracket = true;
        }
      
        // 2.2 Conditional execution on multiple matches of template
        if (multiCode != null) {
            // The expected count defaults to 1. For example, search in a non-Java script gives "if
            // ({_SEARCH_MATCH_COUNT} != 1) {", and in Java gives "if
            // (getContext().getSearchHits().size() != 1) {" because element 4 is then a
            // StringBuilder expression.
            Number n = params.getInteger("multicnt");
            if (n == null) n = 1;
            CharSequence cs = vars[4]; // N
            String s;
            if (((TestScriptInterpret)efi).getType() == JavaTestScriptInterpret.TYPE) {
                if (cs instanceof String) {
                    s = "if (getVariableAsInt(\"" + cs + "\") != " + n + ") {";
                } else {
                    s = "if (" + cs + " != " + n + ") {";
                }
            } else {
                if (cs instanceof String) {
                    s = "if ({" + cs + "} != " + n + ") {";
                } else {
                    s = "if (" + cs + " != " + n + ") {";
                }
            }
            // After a failure branch this becomes "} else if (...", so at most one branch of the
            // chain runs.
            if (needsClosingBracket) {
                s = "} else " + s;
            }
            code.add(s);
            code.addAll(multiCode);
            needsClosingBracket = true;
        }
        
        // 2.3 Conditional execution if the component has been moved
        if (moveCode != null) {
            String s;
            String condition;
            
            // Java reads the source and search coordinates as ints through getVariableAsInt.
            if (((TestScriptInterpret)efi).getType() == JavaTestScriptInterpret.TYPE) {
                condition = 
                      "getVariableAsInt(\"" + "_COMPARETO_SOURCE_X" + "\") " 
                      + "!= " 
                      + "getVariableAsInt(\"" + "_SEARCH_X" + "\") " 
                      + "|| " 
                      + "getVariableAsInt(\"" + "_COMPARETO_SOURCE_Y" + "\") "
                      + "!= " 
                      + "getVariableAsInt(\"" + "_SEARCH_Y" + "\")";
            } else {
                // Each reference is quoted, so the script compares the substituted values as
                // strings.
                condition = 
                        "\"{" + "_COMPARETO_SOURCE_X" + "}\" " 
                        + "!= " 
                        + "\"{" + "_SEARCH_X" + "}\" " 
                        + "|| " 
                        + "\"{" + "_COMPARETO_SOURCE_Y" + "}\" "
                        + "!= " 
                        + "\"{" + "_SEARCH_Y" + "}\"";
            }
            s = "if (" + condition + ") {";
            if (needsClosingBracket) {
                s = "} else " + s;
            }
            code.add(s);
            code.addAll(moveCode);
            needsClosingBracket = true;
        }
        
        // 2.4 Image-processing action
        if (actionCode != null) {
            // When no condition was emitted, the action code runs unconditionally after the
            // command; otherwise it becomes the final else branch.
            if (needsClosingBracket) {
                code.add("} else {");
            }
            code.addAll(actionCode);
        }
        // One brace closes the whole chain, however many branches were emitted.
        if (needsClosingBracket) {
            code.add("}");
        }
    }

    /**
     * Passing null for waitForAction makes the command compareto unless params names one.
     */
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        generateCode(paramsAndValues, linesOfCode, efi, mouseAction, null);
    }
        
    public void setParameters(ParamMap paramsAndValues) {
    }

    boolean isTemplateRequired() {
        return requiresTemplate;
    }

    /**
     * tocr gives "text", object gives "object", and every other method, including null, gives
     * "component".
     */
    String getObjectName() {
        if ("tocr".equalsIgnoreCase(method)) {
            return "text";
        } else if ("object".equalsIgnoreCase(method)) {
            return "object";
        } else {
            return "component";
        }        
    }
    
    /**
     * Only these two methods convert the selection rectangle; search methods rely on the template
     * instead.
     */
    boolean convertRectToCmpArea() {
        return "tocr".equalsIgnoreCase(method) || "object".equalsIgnoreCase(method);
    }
    
    /**
     * Uses the same exact, case-sensitive set as the first branch of getVariableNames.
     */
    boolean isOnPositionChangeSupported() {
        return method == null || 
            "search2".equals(method) || 
            "search".equals(method); 
    }
    
    CharSequence[] getVariableNames(int scriptType) {
        return getVariableNames(scriptType, method);
    }
    
    /**
     * Returns the names of variables holding the click X, click Y, indexed click X, indexed click Y
     * and the match count. Elements which are not plain strings are expressions rather than variable names.
     */
    static CharSequence[] getVariableNames(int scriptType, String method) {
        // Always returns five entries: click X, click Y, indexed click X and Y patterns whose {0}
        // MouseAction fills with MessageFormat, and the match count. For object the array is the
        // same for both script types.
        if (method == null || "search2".equals(method) || "search".equals(method)) {
            if (scriptType == JavaTestScriptInterpret.TYPE) {
                return new CharSequence[] {
                    "_COMPARETO_CLICK_X", 
                    "_COMPARETO_CLICK_Y", 
                    "_COMPARETO_CLICK_X_{0}", 
                    "_COMPARETO_CLICK_Y_{0}", 
                    new StringBuilder("getContext().getSearchHits().size()"),
                };
            } else {
                return new String[] {
                    "_COMPARETO_CLICK_X", 
                    "_COMPARETO_CLICK_Y", 
                    "_COMPARETO_CLICK_X_{0}", 
                    "_COMPARETO_CLICK_Y_{0}", 
                    "_SEARCH_MATCH_COUNT",
                };
            }
        } else if ("tocr".equals(method)) {
            if (scriptType == JavaTestScriptInterpret.TYPE) {
                return new String[] {
                    "_TOCR_MATCH_CLICK_X", 
                    "_TOCR_MATCH_CLICK_Y", 
                    "_TOCR_MATCH_CLICK_X_{0}", 
                    "_TOCR_MATCH_CLICK_Y_{0}", 
                    "_TOCR_MATCH_COUNT",
                };
            } else {
                return new String[] {
                    "_TOCR_MATCH_CLICK_X", 
                    "_TOCR_MATCH_CLICK_Y", 
                    "_TOCR_MATCH_CLICK_X_{0}", 
                    "_TOCR_MATCH_CLICK_Y_{0}", 
                    "_TOCR_MATCH_COUNT",
                };
            }
        } else if ("object".equals(method)) {
            return new String[] {
                "_OBJECT_CLICK_X_1", 
                "_OBJECT_CLICK_Y_1", 
                "_OBJECT_CLICK_X_{0}", 
                "_OBJECT_CLICK_Y_{0}", 
                "_OBJECT_COUNT",
            };
        } else {
            throw new UnsupportedOperationException("The '" + method + "' method is not yet supported!");
        }
    }
    
    /**
     * The description doubles as the display text.
     */
    public String toString() {
        return this.getDescription();
    }
    
    /**
     * Reports compareto even when generateCode emits waitfor.
     */
    public String[] getCommandNames() {
        return new String[] {"compareto"};
    }
}
