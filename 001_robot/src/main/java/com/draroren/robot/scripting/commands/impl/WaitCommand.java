package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.List;
import java.util.Map;

/**
 * The Wait command pauses the script for a time: <code>Wait &lt;time&gt;</code>, e.g.
 * <code>Wait 500</code> (milliseconds) or <code>Wait 2s</code>. The remaining time is shown as a
 * status message; a stop ends the wait.
 */
public class WaitCommand extends AbstractCommandHandler {

    @Override
    public String[] getCommandNames() {
        return new String[]{"wait"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // Exactly one argument, and it must be positional, not name=value.
        if (args.size() != 1 || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Wait requires the time as its only argument.");
        }
        if (!(args.get(0) instanceof StringBuilder)) {
            Number time = context.getParser().parseTime(args.get(0), "time");
            if (variableContainer != null) {
                variableContainer.put("time", time);
            }
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new java.util.HashMap<>();
        validate(args, values, m, context);
        // An absolute deadline, so the time spent on each loop pass is not added to the wait.
        long end = System.currentTimeMillis() + ((Number) m.get("time")).longValue();
        TimeoutMessageUpdater updater = new TimeoutMessageUpdater(end, context);
        TestScriptInterpret ti = context.getInterpret();
        try {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0 && (ti == null || !ti.isStop())) {
                // Sleeping at most 100 ms notices a stop within about that time; a 2 s wait sleeps
                // about 20 times.
                Thread.sleep(Math.min(left, 100));
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is set again for the caller, and the wait ends early with 0.
            Thread.currentThread().interrupt();
        } finally {
            // The status message updater stops on every exit, including an interrupt.
            updater.stop();
        }
        return 0;
    }
}
