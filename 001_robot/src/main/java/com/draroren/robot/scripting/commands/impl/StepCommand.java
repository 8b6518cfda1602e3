/*
 * Parses and records the STEP script command, which stores the result of one test step. validate
 * turns the positional and keyed arguments into a map of step attributes. It checks that a step
 * name is present and that any result is pass, fail, nt or na. execute runs validate into a fresh
 * map, takes the first entry of the context's active script list as the script number, wraps both
 * in a StepInfo, adds it to the context's output objects and fires an output-changed event. The
 * other methods feed an editor with parameter hints, value choices, a visual parameter form and
 * one global summary-format preference.
 */
package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.AdvancedCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The STEP command handler is used to record test step results.
 * 
 */
public class StepCommand extends AbstractCommandHandler implements
        com.draroren.robot.plugin.Plugin, AdvancedCommandHandler,
        com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler {

    /** The name of the step */
    public static final String PARAM_NAME = "name";
    /** Step result (pass, fail, na, nt)*/
    public static final String PARAM_RESULT = "result";
    /** Step instructons */
    public static final String PARAM_INSTRUCTIONS = "instruct";
    /** Expected result */
    public static final String PARAM_EXPECTED = "expected";
    /** Actual result */
    public static final String PARAM_ACTUAL = "actual";
    /** Notes */
    public static final String PARAM_NOTES = "notes";
    /** Step is passed */
    public static final String PARAM_RESULT_PASS = "pass";
    /** Step is failed */
    public static final String PARAM_RESULT_FAIL = "fail";
    /** Step was not tested */
    public static final String PARAM_RESULT_NOT_TESTED = "nt";
    /** Step is not available */
    public static final String PARAM_RESULT_NOT_AVAILABLE = "na";

    /**
     * Variable holding the format of the step summary in a test script.
     */
    public static final String VAR_STEP_SUMMARY_FORMAT = "_STEP_SUMMARY_FORMAT";

    /**
     * Holds the current Step command summary for the current script.
     */
    public static final String VAR_STEP_SUMMARY = "_STEP_SUMMARY";

    /**
     * Built lazily on the first getContextAttributes call and then shared by every instance,
     * because it is static.
     */
    private static Map contextAttributes;

    /**
     * Editor shortcut for this command: Ctrl+Alt+S.
     */
    private static final javax.swing.KeyStroke contextShortcut = 
        javax.swing.KeyStroke.getKeyStroke(
        java.awt.event.KeyEvent.VK_S, 
        java.awt.Event.CTRL_MASK | java.awt.Event.ALT_MASK);

    public javax.swing.KeyStroke getContextShortcut() {
        return contextShortcut;
    }

    public Map getContextAttributes() {
        // Keys are the keyed parameter names and values are placeholder hints. The step name is
        // absent because it is the positional argument shown by getContextArgument.
        if (contextAttributes == null) {
            contextAttributes = new HashMap();

            contextAttributes.put(PARAM_RESULT, "pass|fail|nt|na");
            contextAttributes.put(PARAM_INSTRUCTIONS, 
                "instructions text");
            contextAttributes.put(PARAM_EXPECTED, 
                "expected result desc");
            contextAttributes.put(PARAM_ACTUAL, 
                "actual result desc");
            contextAttributes.put(PARAM_NOTES, "notes text");
        }
        return contextAttributes;
    }

    @Override
    public String getContextArgument() {
        // The bare trailing pass works because validate accepts a result keyword on its own as
        // shorthand for result=pass.
        return "\"<step name>\" pass";
    }

    @Override
    public boolean canRunWithoutConnection() {
        // execute only reads and writes the scripting context, so no connection is needed.
        return true;
    }

    public String[] getCommandNames() {
        return new String[]{"step"};
    }

    public void validate(List args, Map values, Map variableContainer, ScriptingContext repository) throws SyntaxErrorException {
        // With a null container, parsing still runs and can throw, but the collected attributes go
        // into a throwaway map. This lets callers check syntax without recording a step.
        Map variables = variableContainer == null ? new HashMap() : variableContainer;
        // args.get(0) is always the step name; an empty argument list is the only case rejected
        // here.
        if (args.size() < 1) {
            throw new SyntaxErrorException("Step name is mandatory.");
        }
        variables.put(PARAM_NAME, args.get(0));
        for (int j = 1; j < args.size(); j++) {
            // Lookup uses the lowercased name, so an argument "Notes" reads values.get("notes");
            // values keyed in another case are not found.
            Object paramName = args.get(j).toString().toLowerCase();
            Object value = values.get(paramName);
            // A missing value becomes "", so "result" with no value fails the keyword check below
            // instead of throwing a NullPointerException.
            value = value == null ? "" : value;
            
            if (paramName.equals(PARAM_RESULT)) {
                // A StringBuilder value is stored as it is and skips the keyword check.
                if (value instanceof StringBuilder) {
                    variables.put(PARAM_RESULT, value);
                }
                else {
                    // Matching ignores case and the lowercased form is stored, so "FAIL" is kept
                    // as "fail".
                    String res = value.toString().toLowerCase();
                    if (res.equals(PARAM_RESULT_PASS) 
                        || res.equals(PARAM_RESULT_FAIL) 
                        || res.equals(PARAM_RESULT_NOT_TESTED) 
                        || res.equals(PARAM_RESULT_NOT_AVAILABLE)) {
                        variables.put(PARAM_RESULT, res);
                    }
                    else {
                        throw new SyntaxErrorException("Step result must be either '" 
                            + PARAM_RESULT_PASS + "', '" + PARAM_RESULT_FAIL + "', '" + PARAM_RESULT_NOT_TESTED 
                            + "' or '" + PARAM_RESULT_NOT_AVAILABLE + "'.");
                    }
                }
            } 
            else if (paramName.equals(PARAM_RESULT_FAIL) 
                || paramName.equals(PARAM_RESULT_PASS) 
                || paramName.equals(PARAM_RESULT_NOT_TESTED) 
                || paramName.equals(PARAM_RESULT_NOT_AVAILABLE)) {
                    variables.put(PARAM_RESULT, paramName);
            } 
            else if (paramName.equals(PARAM_INSTRUCTIONS)) {
                variables.put(PARAM_INSTRUCTIONS, value);
            } 
            else if (paramName.equals(PARAM_EXPECTED)) {
                variables.put(PARAM_EXPECTED, value);
            } 
            else if (paramName.equals(PARAM_ACTUAL)) {
                variables.put(PARAM_ACTUAL, value);
            } 
            else if (paramName.equals(PARAM_NOTES)) {
                variables.put(PARAM_NOTES, value);
            } 
            else {
                // Any other argument is rejected, including a second positional word after the
                // name.
                throw new SyntaxErrorException(
                    "Unknown Step parameter: '" + paramName + "'");
            }
        }
    }

    public int execute(List args, Map values, ScriptingContext repository) throws SyntaxErrorException, IOException {
        // This map becomes the StepInfo's own storage, and StepInfo adds a "date" entry to it. A
        // ConcurrentHashMap rejects null keys and values; values stay non-null because of the ""
        // fallback in validate.
        Map variables = new ConcurrentHashMap();
        validate(args, values, variables, repository);    
        String scriptNumber = null;
        
        // The script number stays null when the list is absent or empty; otherwise the first
        // element's string form is used.
        List scriptList = (List) repository.get("CONTEXT_ACTIVE_SCRIPT_LIST");
        if (scriptList != null && scriptList.size() > 0) {
            scriptNumber = scriptList.get(0).toString();
        }

        StepInfo stepInfo = new StepInfo(variables, scriptNumber);
        // The step is added to the output list before the event fires, so listeners already see it
        // there.
        repository.getOutputObjects().add(stepInfo);
        fireCommandEvent(this, repository, "OUTPUT_CHANGED_EVENT", stepInfo);
        // Always returns 0; failures surface only as SyntaxErrorException from validate.
        return 0;
    }

    public String getDisplayName() {
        return "Step command handler";
    }

    public String getDescription() {
        return 
        "Step is a scripting language command which allows to "
        + "define result of a particulart test step.";
    }

    public String getUniqueId() {
        return "T-Plan-connector-Step-command";
    }

    /**
     * No other plugins are required.
     */
    public void checkDependencies(PluginManager pluginManager) throws DependencyMissingException {}

    public List getArguments(String command, ScriptingContext context) {
        // Null offers the editor no suggested positional arguments.
        return null;
    }

    public List getParameters(String command, ScriptingContext context) {
        // Step name is left out because it is positional, not a keyed parameter.
        return Arrays.asList(new String[] {
            PARAM_RESULT,
            PARAM_INSTRUCTIONS,
            PARAM_ACTUAL,
            PARAM_EXPECTED,
            PARAM_NOTES
        });
    }

    public List getParameterValues(String paramName, String command, ScriptingContext context) {
        // This comparison ignores case, matching the lowercasing that validate applies to
        // parameter names.
        if (paramName.equalsIgnoreCase(PARAM_RESULT)) {
            return Arrays.asList(new String[] {
                PARAM_RESULT_PASS, 
                PARAM_RESULT_FAIL,
                PARAM_RESULT_NOT_AVAILABLE,
                PARAM_RESULT_NOT_TESTED});
        }
        else {
            return null;
        }
    }

    public String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret) {
        return "Define test step result";
    }

    public List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        // The form has the step name first, then result, instruct, expected and actual. Each of
        // these four is preceded by a type-3 "dummy.*" entry joined with it, and the real field is
        // set dependent on that entry. Notes comes last. The dummy entries are removed again in
        // checkVisualParameters.
        List<Preference> preferences = new ArrayList<Preference>();
        String container = "Step Parameters"; 
        Preference preference = new Preference("argument", 0,
            "Step name", PreferenceHelper.createHTMLHeader(this, false, "Define a test step result."));
        preference.setPreferredContainerName(container);
        preference.setAcceptEmptyValue(false);
        preferences.add(preference);
        
        preference = new Preference("dummy.result", 3, null, null);
        preference.setPreferredContainerName(container);
        preference.setJoinWith(PARAM_RESULT);
        preferences.add(preference);
        preference = new Preference(PARAM_RESULT, 0,
            "Result (defaults to 'pass')", null);
        preference.setPreferredContainerName(container);
        preference.setSelectOnly(true);
        preference.setDependentOption("dummy.result");
        preference.setValues(Arrays.asList(new String[] {
            PARAM_RESULT_PASS, PARAM_RESULT_FAIL, PARAM_RESULT_NOT_TESTED, PARAM_RESULT_NOT_AVAILABLE}));
        preference.setDisplayValues(Arrays.asList(new String[] {
            "pass", "fail", "not tested", "not available"}));
        preference.setAcceptEmptyValue(false);
        // The default "pass" matches StepInfo, whose toMap and getResult report pass when no
        // result was stored.
        preference.setDefaultValue("pass");
        preferences.add(preference);
        
        preference = new Preference("dummy.instruct", 3, null, null);
        preference.setPreferredContainerName(container);
        preference.setJoinWith(PARAM_INSTRUCTIONS);
        preferences.add(preference);
        preference = new Preference(PARAM_INSTRUCTIONS, 0, "Step instructions", null);
        preference.setPreferredContainerName(container);
        preference.setAcceptEmptyValue(false);
        preference.setDependentOption("dummy.instruct");
        preferences.add(preference);
        
        preference = new Preference("dummy.expect", 3, null, null);
        preference.setPreferredContainerName(container);
        preference.setJoinWith(PARAM_EXPECTED);
        preferences.add(preference);
        preference = new Preference(PARAM_EXPECTED, 0, "Expected result", null);
        preference.setPreferredContainerName(container);
        preference.setDependentOption("dummy.expect");
        preference.setAcceptEmptyValue(false);
        preferences.add(preference);

        preference = new Preference("dummy.actual", 3, null, null);
        preference.setPreferredContainerName(container);
        preference.setJoinWith(PARAM_ACTUAL);
        preferences.add(preference);
        preference = new Preference(PARAM_ACTUAL, 0, "Actual result", null);
        preference.setPreferredContainerName(container);
        preference.setDependentOption("dummy.actual");
        preference.setAcceptEmptyValue(false);
        preferences.add(preference);

        // Unlike the other entries, this one has a null label and puts its text in the last
        // constructor argument. It shows three text rows and defaults to empty.
        preference = new Preference(PARAM_NOTES, 12, null, "Notes (optional)");
        preference.setPreferredContainerName(container);
        preference.setTextRowsToDisplay(3);
        preference.setAcceptEmptyValue(false);
        preference.setDefaultValue("");
        preferences.add(preference);

        return preferences;
    }

    public boolean hasFixedArgument(List<String> arguments) {
        return false;
    }

    public int getCategory(StringBuilder description) {
        return 3;
    }

    public void checkVisualParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) throws IllegalArgumentException {
        // The dummy entries are removed first so compileParameters receives only real step
        // parameters.
        PreferenceHelper.removeDummies(parameters);
        compileParameters(parameters, interpret);
    }

    public boolean hasCustomParameterComponent(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, com.draroren.robot.gui.preferences.PreferencePanel[] panel) {
        return false;
    }

    public boolean hasCustomPropertyDialog(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, int offset, javax.swing.Action[] action) {
        // Called for its side effect on the parameter map, which remaps the secondary argument
        // onto the result parameter. The false return means no custom dialog is offered.
        PreferenceHelper.remapSecondaryArgument(this, parameters, PARAM_RESULT);
        return false;
    }


    // **************** Preferences ****************

    public List<Preference> getPreferences() {
        // A raw list holds the single summary-format preference returned below.
        List preferences = new ArrayList();
        String containerName = "Step Preferences"; 
        
        Preference preference;
        // Per its hint text, this global format applies to every script unless the script sets the
        // _STEP_SUMMARY_FORMAT variable. {param} tokens are replaced by the step attribute,
        // upper-case tokens give upper-case values, and \n gives a newline.
        preference = new Preference("StepCommand.stepSummaryFormat", 
            0, 
            "Step summary format", 
            null);
        preference.setPreferredContainerName(containerName);
        preference.setHint(
            "Step Summary Format",
            "<html><body>"
            + "Format of the step summary produced by the "
            + "<a href=\"http://localdoc/scripting/commref.html#step_summary\">_STEP_SUMMARY dynamic variable</a>. "
            + "This setting will be applied to all test scripts unless they customize the format through the "
            + "<a href=\"http://localdoc/scripting/commref.html#step_summary_format\">_STEP_SUMMARY_FORMAT "
            + "variable</a>. <br/><br/>"
            + "The format can be any string defining how to append a single Step result to the summary. "
            + "Rules: "
            + "<ul>"
            + "<li>All occurrences of <b>{&lt;param&gt;}</b> "
            + "where &lt;param&gt; is a valid lowercase Step command parameter name (<b>name, expected, "
            + "actual, instruct, notes</b>) or the <b>result</b> keyword will be replaced with the corresponding "
            + "Step attribute.</li>"
            + "<li>If the &lt;param&gt; string is in upper case (for example <b>{RESULT}</b>) it will be "
            + "replaced with the upper case attribute value.</li>"
            + "<li>The string of <b>\\n</b> will be replaced with the new line character.</li>"
            + "</ul>"
            + "The default format of:"
            + "<ul>Step \"{name}\": {RESULT}\\n</ul>"
            + "will produce a summary like:"
            + "<ul>Step \"Click button1\": PASS\n<br/>"
            + "Step \"Click button2\": PASS<br/>"
            + "Step \"Click button3\": FAIL<br/></ul>"
            + "Supported since 3.5.1."
            + " </body></html>");
        // This is the only preference the command contributes, so the returned list always has
        // exactly one element.
        preferences.add(preference);
        return preferences;
    }


}
