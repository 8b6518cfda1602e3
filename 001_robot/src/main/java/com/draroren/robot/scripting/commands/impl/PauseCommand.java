package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.List;
import java.util.Map;

/**
 * The Pause command pauses the run the way the main window's pause and the remote-control
 * <code>pause</code> do: <code>Pause ["&lt;reason&gt;"]</code>. The run goes on with the next line
 * when it is resumed (the main window's resume, the remote-control <code>resume</code>).
 */
public class PauseCommand extends AbstractCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"pause"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // At most one argument (the reason) and no name=value parameters are allowed, so "Pause a
        // b" is rejected.
        if (args.size() > 1 || !values.isEmpty()) {
            throw new SyntaxErrorException("Pause takes only the reason as its argument.");
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        validate(args, values, null, context);
        // The master interpret is the one that the main window and the remote control resume
        TestScriptInterpret ti = context.getMasterInterpret() == null ? context.getInterpret() : context.getMasterInterpret();
        // Without a reason, the fixed text is shown as the pause reason.
        ti.setPause(this, true, args.isEmpty() ? "Paused by the Pause command" : args.get(0).toString());
        return 0;
    }
}
