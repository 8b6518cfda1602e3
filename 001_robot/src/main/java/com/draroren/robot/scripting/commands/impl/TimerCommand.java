/*
 * Implements the script command "timer", which measures time of operations by driving a
 * TimerManager obtained for the scripting context. validate parses the arguments into a variable
 * table holding timer names, an action, a forced value, group and ungroup lists, an attribute map
 * and a load source, and also creates each named timer in the manager. execute calls validate with
 * a fresh table and then applies the parsed entries in a fixed order: attributes, value, start or
 * stop action, and XML load. The remaining methods describe the command to the script editor,
 * covering its shortcut, context attributes, parameter lists and a visual form whose helper
 * entries are removed and whose action choice is turned back into a parameter name before
 * compiling.
 */
package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.UnresolvedVariableCallException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.AdvancedCommandHandler;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;

import org.xml.sax.SAXException;

/**
 * Command implementation of the Timer command allowing to measure time of 
 * various operations during the test run which will be summarized in the test 
 * automation report.
 */
public class TimerCommand extends AbstractCommandHandler implements 
    Plugin, AdvancedCommandHandler, EditorFriendlyCommandHandler {
    
    // Supported parameters:
    public static final String PARAM_NAME = "name";
    /**
     * Keys compared against the lowercased parameter names in validate.
     */
    public static final String PARAM_GROUP = "group";
    public static final String PARAM_UNGROUP = "ungroup";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_DESC = "desc";
    public static final String PARAM_REFVALUE = "refvalue";
    public static final String PARAM_LOAD = "load";
    public static final String PARAM_ACTION = "action";
    /**
     * Values accepted for the action parameter; each may also be written directly as a parameter
     * name, so "timer t1 start" and "timer t1 action=start" parse to the same action entry.
     */
    public static final String PARAM_ACTION_START = "start";
    public static final String PARAM_ACTION_STOP = "stop";
    public static final String PARAM_ACTION_PREVIOUS = "addprevious";
    
    /**
     * Key of the report time format setting; getPreferences declares the user preference under
     * this same key.
     */
    public static final String CFG_REPORT_TIME_FORMAT = "TimerCommand.reportTimeFormat";

    /**
     * Static, so it is built by the first getContextAttributes call and then shared by every
     * instance of this handler.
     */
    private static Map contextAttributes;

    /**
     * Ctrl+Alt+R.
     */
    private final static KeyStroke contextShortcut = KeyStroke.getKeyStroke(
            KeyEvent.VK_R, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);

    /** Turn on/off the output of the timer value to the system console */
    private boolean debug = "true".equals(System.getProperty("timer.debug"));

    /**
     * Key under which validate stores the map of desc and refvalue attributes in the variable
     * table; execute reads it back with the same key.
     */
    private static final String ATTRIBUTES = "ATTRIBUTE_MAP";

    /**
     * Script variable that execute sets to an error message when loading timers from an XML file
     * fails.
     */
    public static final String VAR_TIMER_ERROR = "_TIMER_ERROR";

    @Override
    public KeyStroke getContextShortcut() {
        return contextShortcut;
    }

    @Override
    public Map getContextAttributes() {
        // Filled only once; later calls return the same map.
        if (contextAttributes == null) {
            contextAttributes = new HashMap();
            // The action entry lists its three choices joined by "|", the others map a parameter
            // to a short label.
            contextAttributes.put(PARAM_ACTION, PARAM_ACTION_START + "|" 
                    + PARAM_ACTION_STOP + "|" + PARAM_ACTION_PREVIOUS);
            contextAttributes.put(PARAM_NAME,"name");
            contextAttributes.put(PARAM_GROUP,"group-names");
            contextAttributes.put(PARAM_UNGROUP,"ungroup-names");
            contextAttributes.put(PARAM_VALUE, "value");
            contextAttributes.put(PARAM_DESC, "description");
            contextAttributes.put(PARAM_LOAD, "reference value source");
            contextAttributes.put(PARAM_REFVALUE, "reference value");
        }
        return contextAttributes;
    }

    @Override
    public String getContextArgument() {
        return "name";
    }

    @Override
    public String[] getCommandNames() {
        return new String[] {"timer"};
    }

    /** 
     * The command can run without connection.
     */
    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void validate(List args, Map values, Map variableContainer,
            ScriptingContext ctx) throws SyntaxErrorException {
        // With no container given, parsed values go into a local map that is then dropped, so the
        // call still checks syntax and creates the timers but returns nothing to the caller.
        Map vt = variableContainer == null ? 
            new HashMap() : variableContainer;
        // The timer name (or the word load) must be the first argument.
        if (args.size() < 1) {
            throw new SyntaxErrorException("Timer name is mandatory.");
        }
        Object firstArg = args.get(0).toString();
        // Test a particular case command: Timer load="<XML_REPORT>" (no args, "load" only with a value)!
        if (PARAM_LOAD.equalsIgnoreCase(firstArg.toString()) && values.containsKey(PARAM_LOAD)) {
            if (args.size() > 1) {
                throw new SyntaxErrorException("When the 'load' parameter is used first, "
                        + "no other parameters are allowed.");
            }
            vt.put(PARAM_LOAD, values.get(PARAM_LOAD));
            return;
        }
        List<String> names = null;
        if (!(firstArg instanceof StringBuilder)) {
            // Multiple timer names defined?
            names = Arrays.asList(firstArg.toString().split(","));
            vt.put(PARAM_NAME, names);
        }
        // In a compilation context the manager is obtained without a reference to this handler.
        TimerManager tm = TimerManager.getInstance(ctx, 
        		ctx.isCompilationContext() ? null : this);
        List<String> group = null;
        List<String> ungroup = null;
        Map<String, Object> attribs = new HashMap();
        vt.put(ATTRIBUTES, attribs);
        // Parse arguments
        for (int j=1; j < args.size(); j++) {
            // Parameter names are compared in lower case, and the value is looked up under the
            // lowercased name.
            Object parName = args.get(j).toString().toLowerCase();
            Object value = values.get(parName);
            // An absent value becomes the empty string, which matches none of the action names.
            String svalue = value == null ? "" : value.toString();
            if (parName.equals(PARAM_ACTION)) {
                // A StringBuilder value is stored unchanged, without the action check below.
                if (value instanceof StringBuilder) {
                    vt.put(PARAM_ACTION, value);
                } else if (PARAM_ACTION_STOP.equalsIgnoreCase(svalue) || PARAM_ACTION_START.equalsIgnoreCase(svalue) || PARAM_ACTION_PREVIOUS.equalsIgnoreCase(svalue)) {
                    // A second action is rejected, for example "action=start stop" fails with both
                    // values named in the message.
                    if (vt.containsKey(PARAM_ACTION)) {
                        throw new SyntaxErrorException("The command contains multiple actions of [" + vt.get(PARAM_ACTION) + "," + value + "]");
                    }
                    vt.put(PARAM_ACTION, svalue.toLowerCase());
                } else {
                    throw new SyntaxErrorException("Unknown timer action: '" + svalue + "'. Supported values are [" + PARAM_ACTION_START + ", " + PARAM_ACTION_STOP + ", " + PARAM_ACTION_PREVIOUS + "]");
                }
            } else if (PARAM_ACTION_STOP.equalsIgnoreCase(parName.toString()) || PARAM_ACTION_START.equalsIgnoreCase(parName.toString()) || PARAM_ACTION_PREVIOUS.equalsIgnoreCase(parName.toString())) {
                // Same duplicate rule when the action is given as a bare parameter name.
                if (vt.containsKey(PARAM_ACTION)) {
                    throw new SyntaxErrorException("The command contains multiple actions of [" + vt.get(PARAM_ACTION) + "," + parName + "]");
                }
                if (value instanceof StringBuilder) {
                    vt.put(PARAM_ACTION, value);
                } else {
                    // Stored lowercased, so execute can compare it against the constants.
                    vt.put(PARAM_ACTION, parName.toString().toLowerCase());
                }
            } else if (parName.equals(PARAM_NAME)) {
                vt.put(PARAM_NAME, value);
            } else if (parName.equals(PARAM_VALUE)) {
                if (value instanceof StringBuilder) {
                    vt.put(PARAM_VALUE, value);
                } else {
                    // The value stays 0 when evaluation fails on an undefined variable during
                    // compilation.
                    long n = 0;
                    // If the value names an existing timer, its current time is copied, so "timer
                    // t2 value=t1" gives t2 the time of t1.
                    if (tm.exists(svalue)) {
                        // Use the value of the existing timer rather than its name.
                        n = tm.getTime(svalue);
                    } else {
	                    try {
	                        // Otherwise the text is evaluated as a numeric expression, for example
	                        // "2*1000" gives 2000 milliseconds.
	                        n = ctx.getParser().evaluateNumericExpression(svalue, Long.class, ctx).longValue();
	                    } catch (UnresolvedVariableCallException uvc) {
	                    	if (!ctx.isCompilationContext()) {
	                    		// This exception is thrown when a variable is undefined. 
                                throw new SyntaxErrorException(MessageFormat.
                                    format(ApplicationSupport.getString(
                                        "syntaxError.unresolvedExprVar"), svalue, uvc.getVariableName()));
	                    	}
	                    } catch (IllegalArgumentException ie) {
	                        // Any evaluation error is reported as a syntax error carrying the same
	                        // message.
	                        throw new SyntaxErrorException(ie.getMessage());
	                    }
                    }
                    // Stored as a Long, which execute casts back before calling setTimer.
                    vt.put(PARAM_VALUE, new Long(n));
                }
            } else if (parName.equals(PARAM_GROUP)) {
                if (value instanceof StringBuilder) {
                    vt.put(PARAM_GROUP, value);
                } else {
                    // Kept in a local as well, because the timer creation after the loop needs the
                    // parsed group list.
                    group = Arrays.asList(svalue.split(","));
                    vt.put(PARAM_GROUP,group);
                }
            } else if (parName.equals(PARAM_UNGROUP)) {
                if (value instanceof StringBuilder) {
                    vt.put(PARAM_UNGROUP,value);
                } else {
                    ungroup = Arrays.asList(svalue.split(","));
                    vt.put(PARAM_UNGROUP,ungroup);
                }
            } else if (parName.equals(PARAM_REFVALUE)) {
                if (value instanceof StringBuilder) {
                    attribs.put(PARAM_REFVALUE, value);
                } else {
                    // The reference value can be a time or an integer.
                    try {
                        // The reference value is tried first as a time and then as an integer; if
                        // both fail, the error from the time parse is the one thrown.
                        attribs.put(PARAM_REFVALUE, ctx.getParser().parseTime(value, parName.toString()));
                    } catch (SyntaxErrorException se) {
                        try {
                            attribs.put(PARAM_REFVALUE, ctx.getParser().parseInteger(value, parName.toString(), ctx));
                        } catch (SyntaxErrorException se2) {
                            throw se;
                        }
                    }
                }
            } else if (parName.equals(PARAM_LOAD)) {
                // Unlike the special first-argument form, a load given later is combined with the
                // other parameters.
                vt.put(PARAM_LOAD, value);
            } else if (parName.equals(PARAM_DESC)) {
                attribs.put(PARAM_DESC, value);
            } else {
                // Any parameter not handled above stops validation.
                throw new SyntaxErrorException("Unknown timer parameter: '" + parName + "'");
            }
        }
        // Each named timer is created with the parsed group and ungroup lists; a rejection from
        // the manager is turned into a syntax error. The lists are null here when they were given
        // as StringBuilder values.
        try {
            // Validate new timer creation; a rejected timer is reported as a
            // syntax error.
            if (names != null) {
                for (String n : names) {
                    tm.createTimer(n, group, ungroup);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new SyntaxErrorException(e.getMessage());
        }
    }

    /** Parse the java.io.File out of the value specified in the script properly and 
     * return it as the File instance, or throw an exception. */
    private File parseFile(Object value, ScriptingContext ctx) throws SyntaxErrorException {
        // Only String and File values are accepted.
        if (!(value instanceof String) && !(value instanceof File)) {
            throw new SyntaxErrorException("Invalid 'load' value: String or File " +
                "expected but " + value.getClass().getName() + " found!");
        }

    	File f = null;
        // A String is resolved by the script manager against the report directory variable.
        if (value instanceof String) {
            // Assemble the file name relative to the report directory
            String fname = ctx.getScriptManager().assembleFileName(
                value.toString(), ctx, "_REPORT_DIR");
            f = new File(fname);
        } else {
            f = (File)value;
            // A relative File is rebuilt from its name alone, so any directory part of a relative
            // path is dropped before resolving against the report directory.
            if (!f.isAbsolute()) {
                f = new File(ctx.getScriptManager().
                    assembleFileName(f.getName(), ctx, "_REPORT_DIR"));
            }
        }
        // The file must be readable here, so a missing file fails as a syntax error before any
        // parsing.
        if (!f.canRead()) {
            throw new SyntaxErrorException("Failed to read file " + f.getAbsolutePath());
        }
        return f;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int execute(List args, Map values, ScriptingContext ctx)
            throws SyntaxErrorException, IOException {
        // validate the values and throw an exception if invalid
        Map vt = new HashMap();
        // Parsing and timer creation happen here on every run, so execute works only on the
        // entries validate stored.
        validate(args, values, vt, ctx);
        
        String action = (String)vt.get(PARAM_ACTION);
        // At run time the manager always receives this handler.
        TimerManager tm = TimerManager.getInstance(ctx, this);
        List<String> names = (List)vt.get(PARAM_NAME);
        List<String> group = (List)vt.get(PARAM_GROUP);
        List<String> ungroup = (List)vt.get(PARAM_UNGROUP);
        Map<String, Object> attribs = (Map)vt.get(ATTRIBUTES);
        int returnValue = 0;
        
        // Set attributes before the value and the action are applied
        if (attribs != null) {
            // Every attribute is applied to every named timer before the value and action, so a
            // desc or refvalue is in place before the timer is changed.
            for (String attrib : attribs.keySet()) {
                for (String name : names) {
                    tm.setAttribute(name, attrib, attribs.get(attrib));
                }
            }
        }
        // A forced value first stops each timer, applying the group changes once through that stop
        // call, and then sets its time.
        if (vt.containsKey(PARAM_VALUE)) {
            // Set the timer to the specific time.
            Long value = (Long)vt.get(PARAM_VALUE);
            for (String name : names) {
                tm.stopTimer(name, group, ungroup);
                tm.setTimer(name, value);
            }
            // Reset grouping, so that it is not _updated_ again
            ungroup = null;
            // Clearing both lists keeps the start or stop below from applying the same grouping a
            // second time.
            group = null;
        }
        // Only start and stop change timer state here; each named timer gets the call with the
        // current group lists.
        if (action != null) {
            if (action.equalsIgnoreCase(PARAM_ACTION_START)) {
                for (String name : names) {
                    tm.startTimer(name, group, ungroup);
                }
            } else if (action.equalsIgnoreCase(PARAM_ACTION_STOP)) {
                for (String name : names) {
                    tm.stopTimer(name, group, ungroup);
                }
            }
        }
        if (vt.containsKey(PARAM_LOAD)) {
            Object o = vt.get(PARAM_LOAD);
            try {
                File f = parseFile(o, ctx);
                // Return code 0 means the load returned a count above zero and 1 means it returned
                // zero; failures below give 2 and store the message in the error variable.
                returnValue = tm.loadFromXML(f, names) > 0 ? 0 : 1;
            } catch (SAXException se) {
                ctx.setVariable(VAR_TIMER_ERROR, "Failed to parse XML: " + se.getMessage());
                returnValue = 2;
            } catch (Exception ex) {
                ctx.setVariable(VAR_TIMER_ERROR, ex.getMessage());
                returnValue = 2;
            }
            // For the load-only form the table holds just the load entry, so the method returns
            // before the debug output.
            if (vt.size() == 1) {
                return returnValue;
            }
        }
        
        // Debug output -----------------------------------------------------
        if (debug) {
            // Rebuilds the command text from the arguments, quoting values, for example Timer t1
            // action="start", then prints the manager state.
            String cmd = "Timer";
            for (Object arg : args) {
                if (values.containsKey(arg)) {
                    cmd += " " + arg+"=\""+values.get(arg)+"\"";
                } else {
                    cmd += " " + arg;
                }
            }
            System.out.println("TIMER: " + cmd);
            System.out.println(tm);
        }
        return returnValue;
    }

    // -------------------------- Plugin implementation ------------------------
    @Override
    public List<Preference> getPreferences() {
        List<Preference> l = new ArrayList();
        // Preference used to change the time report output format
        Preference p = new Preference(CFG_REPORT_TIME_FORMAT, 0, "Report time format", null);
        p.setDescription("<html><body>This parameter allows to customize the format of the " +
            "timer value in the XML or HTML report. The \"{0}\" parameter will be replaced " +
            "with the time converted to the common format of seconds, minutes and hours. " +
            "The \"{1}\" parameter will be replaced with the number of milliseconds." +
            "<br><br>" +
            "The default value is \"{0} ({1}ms)\" which will display the time in the common " +
            "format followed by the number of milliseconds in the brackets, for example " +
            "\"2.11 sec (2110ms)\"." +
            "This format can be also achieved by setting the parameter to an empty value." +
            "</body></html>");
 
        p.setPreferredContainerName("Timer preferences");
        l.add(p);
        return l;
    }

    @Override
    public String getDisplayName() {
        return "Timer command handler";
    }

    @Override
    public String getDescription() {
        return "Timer is a scripting language command which allows to measure time of automated operations";
    }

    @Override
    public String getUniqueId() {
        return "T-Plan-timer";
    }

    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
        // The plugin is refused with a dependency error unless the application name contains the
        // edition string checked here.
        if (!ApplicationSupport.APPLICATION_NAME.contains("Enterprise")) {
            throw new DependencyMissingException("The Timer command requires T-Plan Robot Enterprise!", null, null);
        }
    }

    @Override
    public List getArguments(String command, ScriptingContext context) {
        // No argument suggestions are offered to the editor.
        return null;
    }

    @Override
    public List getParameters(String command, ScriptingContext context) {
        // Return a fixed-size list
        return Arrays.asList(PARAM_ACTION_START, PARAM_ACTION_STOP, PARAM_GROUP, 
                                PARAM_UNGROUP, PARAM_VALUE, PARAM_DESC, PARAM_REFVALUE, PARAM_LOAD);
    }

    @Override
    public List getParameterValues(String paramName, String command, ScriptingContext context) {
        // Only the action parameter has a list of values; every other name gets null.
        if (paramName.equalsIgnoreCase(PARAM_ACTION)) {
            return Arrays.asList(PARAM_ACTION_START, PARAM_ACTION_STOP, PARAM_ACTION_PREVIOUS);
        } 
        return null;
    }

    @Override
    public String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret) {
        return "Manage a timer";
    }

    @Override
    public List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        // Builds the editor form in three containers; each optional parameter is preceded by a
        // "dummy." entry of type 3 that is joined to it and named as its dependent option. The
        // action choice offers only start and stop.
        List<Preference> l = new ArrayList();
        Preference p;
        String container = "Timer Name And Action";
        p = new Preference("argument", 0, 
            "Timer or group name(s)", PreferenceHelper.createHTMLHeader(this, false, 
            "Manage a timer or a timer group. "));
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        l.add(p);
        p = new Preference("dummy.action", 3, null, null);
        p.setPreferredContainerName(container);
        p.setJoinWith(PARAM_ACTION);
        l.add(p);
        p = new Preference(PARAM_ACTION, 0, "Action",null);
        p.setPreferredContainerName(container);
        p.setSelectOnly(true);
        p.setDisplayValues(Arrays.asList(PARAM_ACTION_START, PARAM_ACTION_STOP));
        p.setDependentOption("dummy.action");
        p.setCustomInputEnabled(false, null);
        l.add(p);
        
        container = "Timer Properties";
        p = new Preference("dummy.desc", 3, null, null);
        p.setPreferredContainerName(container);
        p.setJoinWith(PARAM_DESC);
        l.add(p);
        p = new Preference(PARAM_DESC, 0, "Set the description to", null);
        p.setPreferredContainerName(container);
        p.setAcceptEmptyValue(false);
        p.setDependentOption("dummy.desc");
        l.add(p);
        p = new Preference("dummy.set", 3, null, null);
        p.setPreferredContainerName(container);
        p.setJoinWith(PARAM_VALUE);
        l.add(p);
        // Type 1 with minimum 0 and default 0, labelled in milliseconds.
        p = new Preference(PARAM_VALUE, 1, "Reset the time to", null);
        p.setPreferredContainerName(container);
        p.setMinValue(0);
        p.setDefaultValue(Integer.valueOf(0));
        p.setLabelAfter("ms");
        p.setDependentOption("dummy.set");
        l.add(p);
        p = new Preference("dummy.ref", 3, null, null);
        p.setPreferredContainerName(container);
        p.setJoinWith(PARAM_REFVALUE);
        l.add(p);
        // Type 16 with minimum 0 and default 0.
        p = new Preference(PARAM_REFVALUE, 16, "Set the reference time to", null);
        p.setPreferredContainerName(container);
        p.setMinValue(0);
        p.setDefaultValue(Integer.valueOf(0));
        p.setDependentOption("dummy.ref");
        l.add(p);
        
        container = "Grouping";
        p = new Preference("dummy.group", 3, null, null);
        p.setPreferredContainerName(container);
        p.setJoinWith(PARAM_GROUP);
        l.add(p);
        p = new Preference(PARAM_GROUP, 0, "Add the timer(s) to group(s)", null);
        p.setPreferredContainerName(container);
        p.setDependentOption("dummy.group");
        p.setAcceptEmptyValue(false);
        l.add(p);
        p = new Preference("dummy.ungroup", 3, null, null);
        p.setPreferredContainerName(container);
        p.setJoinWith(PARAM_UNGROUP);
        l.add(p);
        p = new Preference(PARAM_UNGROUP, 0, "Remove the timer(s) from group(s)", null);
        p.setPreferredContainerName(container);
        p.setDependentOption("dummy.ungroup");
        p.setAcceptEmptyValue(false);
        l.add(p);
        return l;
    }

    @Override
    public boolean hasFixedArgument(List<String> arguments) {
        return false;
    }

    @Override
    public int getCategory(StringBuilder description) {
        return 3;
    }

    @Override
    public void checkVisualParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) 
            throws IllegalArgumentException {
        // The helper entries are removed first, so only real parameters reach the compile step.
        PreferenceHelper.removeDummies(parameters);
        // Move the value inside its name (consume the action as a parameter)
        if (parameters.containsKey(PARAM_ACTION)) {
            // Turns {action: "start"} into {start: null}, the bare-name form that validate
            // accepts, before compileParameters runs.
            CharSequence value = parameters.remove(PARAM_ACTION);
            parameters.put(value.toString(), null);
        }
        compileParameters(parameters, interpret);
    }

    @Override
    public boolean hasCustomParameterComponent(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, PreferencePanel[] panel) {
        return false;
    }

    @Override
    public boolean hasCustomPropertyDialog(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, int offset, Action[] action) {
        // The action entry is remapped before returning false, so no custom dialog is used.
        PreferenceHelper.remapSecondaryArgument(this, parameters, PARAM_ACTION);
        return false;
    }

}
