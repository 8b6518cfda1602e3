package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;

import java.util.List;
import java.util.Map;

/**
 * The Var command sets script variables: <code>Var name=value [name2=value2 ...]</code>. A name
 * without a value gets an empty value. Variables given on the command line (-v) keep their
 * values.
 */
public class VarCommand extends AbstractCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"var"};
    }

    @Override
    public boolean requiresOriginalValues() {
        return true;
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        if (args.isEmpty()) {
            throw new SyntaxErrorException("Var requires at least one name=value pair.");
        }
        for (Object o : args) {
            String name = o.toString();
            // Names may have only word characters, dots and hyphens, e.g. "a.b-1".
            if (!name.matches("[\\w.\\-]+")) {
                throw new SyntaxErrorException("Invalid variable name: '" + name + "'");
            }
            if (variableContainer != null) {
                Object v = values.get(name);
                // A name without a value gets "", so execute never calls toString on null.
                variableContainer.put(name, v == null ? "" : v);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        // A LinkedHashMap sets the variables in the order of the arguments; a name given twice
        // takes the last value at its first place.
        Map<String, Object> vars = new java.util.LinkedHashMap<>();
        validate(args, values, vars, context);
        Map<String, String> cli = (Map<String, String>) context.get(ScriptingContext.CONTEXT_CLI_VARIABLES);
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            // Variables given on the command line are never overwritten.
            if (cli == null || !cli.containsKey(e.getKey())) {
                context.setVariable(e.getKey(), e.getValue().toString());
            }
        }
        return 0;
    }
}
