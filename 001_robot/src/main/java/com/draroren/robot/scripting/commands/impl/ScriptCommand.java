package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Script command marks the start and the end of a test case:
 * <code>Script &lt;number&gt; start|end [name="&lt;name&gt;"]</code>. The output objects between
 * them belong to the test case in the report, and Step results are tagged with its number.
 */
public class ScriptCommand extends AbstractCommandHandler {

    private static final String CONTEXT_ACTIVE_SCRIPT_LIST = "CONTEXT_ACTIVE_SCRIPT_LIST";

    @Override
    public String[] getCommandNames() {
        return new String[]{"script"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // The test case number is the first argument; a first token that is a key of the values is
        // a parameter.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Script number is mandatory.");
        }
        Boolean start = null;
        // Exactly one of start and end is required, and "name" is the only other parameter name
        // allowed.
        for (int i = 1; i < args.size(); i++) {
            String p = args.get(i).toString();
            if (p.equals("start") || p.equals("end")) {
                if (start != null) {
                    throw new SyntaxErrorException("Only one of 'start' and 'end' may be given.");
                }
                start = p.equals("start");
            } else if (!p.equals("name")) {
                throw new SyntaxErrorException("Unknown Script parameter: '" + p + "'");
            }
        }
        if (start == null) {
            throw new SyntaxErrorException("Script requires 'start' or 'end'.");
        }
        if (variableContainer != null) {
            variableContainer.put("number", args.get(0).toString());
            variableContainer.put("start", start);
            if (values.get("name") != null) {
                variableContainer.put("name", values.get("name").toString());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new java.util.HashMap<>();
        validate(args, values, m, context);
        String number = (String) m.get("number");
        // Not null here, because validate throws when neither start nor end is given.
        boolean start = (Boolean) m.get("start");
        List<String> active = (List<String>) context.get(CONTEXT_ACTIVE_SCRIPT_LIST);
        // The list is created on first use and kept in the context for the rest of the run.
        if (active == null) {
            active = new ArrayList<>();
            context.put(CONTEXT_ACTIVE_SCRIPT_LIST, active);
        }
        if (start) {
            // The newest started test case is kept at index 0.
            active.add(0, number);
        } else {
            // Only the first match is removed, which is the latest start of that number. Ending a
            // number that was never started leaves the list unchanged, and the end object is still
            // reported.
            active.remove(number);
        }
        ScriptInfo si = new ScriptInfo(number, start, (String) m.get("name"));
        context.getOutputObjects().add(si);
        fireCommandEvent(this, context, "OUTPUT_CHANGED_EVENT", si);
        return 0;
    }
}
