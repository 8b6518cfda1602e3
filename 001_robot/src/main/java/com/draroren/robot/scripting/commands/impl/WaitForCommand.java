package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopServerListener;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The WaitFor command waits for a desktop event: <code>WaitFor update
 * [timeout=&lt;time&gt;]</code> waits for an update of the desktop image, <code>WaitFor
 * match|mismatch template=&lt;template&gt; [passrate=&lt;0-100&gt;] [timeout=&lt;time&gt;]
 * [interval=&lt;time&gt;]</code> for a template to appear or disappear. It returns 0 when the
 * event came and 1 on the timeout. Matching templates needs an image comparison module.
 */
public class WaitForCommand extends AbstractCommandHandler {

    private static final List<String> EVENTS = Arrays.asList("update", "match", "mismatch");

    @Override
    public String[] getCommandNames() {
        return new String[]{"waitfor"};
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        if (args.isEmpty() || values.containsKey(args.get(0).toString())
                || !EVENTS.contains(args.get(0).toString().toLowerCase())) {
            throw new SyntaxErrorException("WaitFor requires an event: " + EVENTS);
        }
        boolean update = args.get(0).toString().equalsIgnoreCase("update");
        for (int i = 1; i < args.size(); i++) {
            String p = args.get(i).toString();
            Object v = values.get(p);
            if (p.equals("timeout") || (!update && p.equals("interval"))) {
                if (!(v instanceof StringBuilder)) {
                    Number t = context.getParser().parseTime(v, p);
                    if (variableContainer != null) {
                        variableContainer.put(p, t);
                    }
                }
            } else if (!update && p.equals("template")) {
                CompareToCommand.validateTemplates(v, context);
            } else if (!update && p.equals("passrate")) {
                CompareToCommand.validatePassRate(v);
            } else {
                throw new SyntaxErrorException("Unknown WaitFor parameter: '" + p + "'");
            }
        }
        if (!update && !values.containsKey("template")) {
            throw new SyntaxErrorException("WaitFor " + args.get(0) + " requires the 'template' parameter.");
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new java.util.HashMap<>();
        validate(args, values, m, context);
        RemoteDesktopClient client = CommandSupport.getClient(context, RemoteDesktopClient.class, "WaitFor");
        if (!args.get(0).toString().equalsIgnoreCase("update")) {
            throw new SyntaxErrorException("Matching templates needs an image comparison module, which is not available.");
        }
        long timeout = m.containsKey("timeout") ? ((Number) m.get("timeout")).longValue() : -1;
        long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        final boolean[] updated = new boolean[1];
        RemoteDesktopServerListener l = evt -> {
            if (evt.getMessageType() == 100) {
                synchronized (updated) {
                    updated[0] = true;
                    updated.notifyAll();
                }
            }
        };
        TimeoutMessageUpdater updater = timeout < 0 ? null : new TimeoutMessageUpdater(end, context);
        TestScriptInterpret ti = context.getInterpret();
        client.addServerListener(l);
        try {
            synchronized (updated) {
                long left;
                while (!updated[0] && (left = end - System.currentTimeMillis()) > 0 && (ti == null || !ti.isStop())) {
                    updated.wait(Math.min(left, 100));
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            client.removeServerListener(l);
            if (updater != null) {
                updater.stop();
            }
        }
        return updated[0] ? 0 : 1;
    }
}
