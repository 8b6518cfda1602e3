package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.ScriptLogger;

import java.util.List;
import java.util.Map;

/**
 * The Exit command ends the script with an exit code: <code>Exit &lt;code&gt; [desc="..."]</code>.
 */
public class ExitCommand extends AbstractCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"exit"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // The exit code must come first and be positional. An argument that is also a key of the
        // values map was written as name=value, so it counts as a missing code.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Exit code is mandatory.");
        }
        // After the code, desc is the only parameter allowed.
        for (int i = 1; i < args.size(); i++) {
            if (!"desc".equals(args.get(i))) {
                throw new SyntaxErrorException("Unknown Exit parameter: '" + args.get(i) + "'");
            }
        }
        // A StringBuilder is a call of a variable not yet defined. Its value is parsed only when
        // known, so validation puts no code into the container.
        if (!(args.get(0) instanceof StringBuilder)) {
            Number code = context.getParser().parseInteger(args.get(0), "exit code", context);
            if (variableContainer != null) {
                variableContainer.put("code", code);
            }
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new java.util.HashMap<>();
        validate(args, values, m, context);
        int code = ((Number) m.get("code")).intValue();
        context.setVariable("_EXIT_CODE", code);
        // The flag is set after the _EXIT_CODE variable, so the variable is already in place when
        // the flag ends the script.
        context.put(ScriptingContext.CONTEXT_EXIT_FLAG, Boolean.TRUE);
        Object desc = values.get("desc");
        context.getExecutionLog().setExitType(ScriptLogger.ExitType.EXIT, desc == null ? null : desc.toString());
        return code;
    }
}
