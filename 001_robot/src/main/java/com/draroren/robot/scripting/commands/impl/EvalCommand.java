package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.UnresolvedVariableCallException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;

import java.util.List;
import java.util.Map;

/**
 * The Eval command sets script variables to the values of numeric expressions:
 * <code>Eval name=expression [name2=expression2 ...]</code>, e.g. <code>Eval i={i}+1</code>. A
 * whole value is stored without a fraction. As with Var, variables given on the command line
 * (-v) keep their values.
 */
public class EvalCommand extends AbstractCommandHandler {

    /**
     * The command line is matched case-insensitively, hence the lower-case name.
     */
    @Override
    public String[] getCommandNames() {
        return new String[]{"eval"};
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
            throw new SyntaxErrorException("Eval requires at least one name=expression pair.");
        }
        for (Object o : args) {
            String name = o.toString();
            // Each argument must be the name of a name=expression pair: word characters, dots and
            // dashes only, and present in the values map. A bare word with no value is rejected.
            if (!name.matches("[\\w.\\-]+") || !values.containsKey(name)) {
                throw new SyntaxErrorException("Invalid name=expression pair: '" + name + "'");
            }
            Object v = values.get(name);
            if (v instanceof StringBuilder) {
                // A call of a variable that is not defined yet
                continue;
            }
            try {
                Number n = TokenParserImpl.getParser().evaluateNumericExpression(v.toString(), Number.class, context);
                if (variableContainer != null) {
                    variableContainer.put(name, n);
                }
            } catch (UnresolvedVariableCallException ex) {
                if (variableContainer != null) {
                    throw new SyntaxErrorException(ex.getMessage());
                }
            } catch (IllegalArgumentException ex) {
                throw new SyntaxErrorException(ex.getMessage());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        // All pairs are evaluated before any variable is set, and the map keeps them in
        // command-line order.
        Map<String, Object> vars = new java.util.LinkedHashMap<>();
        validate(args, values, vars, context);
        Map<String, String> cli = (Map<String, String>) context.get(ScriptingContext.CONTEXT_CLI_VARIABLES);
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            // Variables given with -v are never overwritten.
            if (cli == null || !cli.containsKey(e.getKey())) {
                context.setVariable(e.getKey(), e.getValue().toString());
            }
        }
        return 0;
    }
}
