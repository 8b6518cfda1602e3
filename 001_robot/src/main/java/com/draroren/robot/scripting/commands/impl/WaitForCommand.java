package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopServerListener;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The WaitFor command waits for a desktop event: <code>WaitFor update
 * [timeout=&lt;time&gt;]</code> waits for an update of the desktop image, <code>WaitFor
 * match|mismatch template=&lt;template&gt; [passrate=&lt;0-100&gt;] [timeout=&lt;time&gt;]
 * [interval=&lt;time&gt;] [method=&lt;method&gt;] [cmparea=...] [&lt;method parameter&gt;=...]</code>
 * for a template to appear or disappear: the comparison of {@link CompareToCommand} repeats
 * every interval (default 1 second). It returns 0 when the event came and 1 on the timeout.
 */
public class WaitForCommand extends ImageCommandHandler {

    /**
     * The first argument is matched case-insensitively against these lower-case names.
     */
    private static final List<String> EVENTS = Arrays.asList("update", "match", "mismatch");

    @Override
    public String[] getCommandNames() {
        return new String[]{"waitFor"};
    }

    @Override
    public String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret) {
        return "Wait for a desktop update or a template image to appear or disappear";
    }

    @Override
    public List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        List<Preference> l = new ArrayList<>();
        String container = "Event";
        add(l, container, "argument", "Wait for", true).setValues(EVENTS);
        add(l, container, "template", "Template image(s)", false);
        addOptional(l, container, new Preference("timeout", 16, "Timeout", null));
        addOptional(l, container, new Preference("interval", 16, "Comparison interval", null));
        addComparisonParameters(l, parameters.get("method"), false);
        return l;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // The event must be the first, positional argument.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())
                || !EVENTS.contains(args.get(0).toString().toLowerCase())) {
            throw new SyntaxErrorException("WaitFor requires an event: " + EVENTS);
        }
        boolean update = args.get(0).toString().equalsIgnoreCase("update");
        // Only match and mismatch compare images; the module follows the method parameter.
        ImageComparisonModule m = update ? null : CompareToCommand.createModule(values.get("method"));
        for (int i = 1; i < args.size(); i++) {
            String p = args.get(i).toString();
            Object v = values.get(p);
            // timeout applies to every event, interval only to match and mismatch.
            if (p.equals("timeout") || (!update && p.equals("interval"))) {
                if (!(v instanceof StringBuilder)) {
                    Number t = context.getParser().parseTime(v, p);
                    if (variableContainer != null) {
                        variableContainer.put(p, t);
                    }
                }
            } else if (!update && p.equals("template")) {
                CompareToCommand.validateTemplates(v, context, m);
            } else if (update || !CompareToCommand.isParameter(p, m)) {
                throw new SyntaxErrorException("Unknown WaitFor parameter: '" + p + "'");
            }
        }
        // template may be left out only when the module needs no second image.
        if (!update && !values.containsKey("template") && (m == null || m.isSecondImageRequired())) {
            throw new SyntaxErrorException("WaitFor " + args.get(0) + " requires the 'template' parameter.");
        }
        if (!update) {
            CompareToCommand.validateParameters(m, values, context);
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new java.util.HashMap<>();
        validate(args, values, m, context);
        RemoteDesktopClient client = CommandSupport.getClient(context, RemoteDesktopClient.class, "WaitFor");
        // Without a timeout, the deadline is Long.MAX_VALUE and the wait ends only on the event or
        // a stop.
        long timeout = m.containsKey("timeout") ? ((Number) m.get("timeout")).longValue() : -1;
        long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        if (!args.get(0).toString().equalsIgnoreCase("update")) {
            boolean match = args.get(0).toString().equalsIgnoreCase("match");
            long interval = m.containsKey("interval") ? ((Number) m.get("interval")).longValue() : 1000;
            TestScriptInterpret ti = context.getInterpret();
            // A result of at least 1 counts as a match; the loop runs while the state is not the
            // wanted one, so mismatch ends once the result is below 1.
            while ((CompareToCommand.compare(values.get("template"), values, context, client) >= 1f) != match) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || (ti != null && ti.isStop())) {
                    // On a timeout, reportFailure may ask to go on; the wait restarts with a
                    // deadline of the same length from now. A stop never restarts.
                    if (left <= 0 && CompareToCommand.reportFailure("waitfor", args, values, context, false)) {
                        end = System.currentTimeMillis() + Math.max(timeout, 0);
                        continue;
                    }
                    return 1;
                }
                // Never sleeps past the deadline; with 2500 ms left and a 1000 ms interval it
                // sleeps 1000.
                Utils.sleep(Math.min(left, interval));
            }
            return 0;
        }
        // An array lets the listener set the flag; it is also the lock that the listener notifies.
        final boolean[] updated = new boolean[1];
        RemoteDesktopServerListener l = evt -> {
            // Only server messages of type 100 end the wait.
            if (evt.getMessageType() == 100) {
                synchronized (updated) {
                    updated[0] = true;
                    updated.notifyAll();
                }
            }
        };
        // The remaining time is shown only when there is a deadline.
        TimeoutMessageUpdater updater = timeout < 0 ? null : new TimeoutMessageUpdater(end, context);
        TestScriptInterpret ti = context.getInterpret();
        // The listener is registered before the wait starts and is removed in finally on every
        // exit.
        client.addServerListener(l);
        try {
            synchronized (updated) {
                long left;
                // The flag is read under the lock, so a notify before the wait is not lost; 100 ms
                // steps notice a stop.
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
        // 0 only when an update came; a timeout, a stop or an interrupt gives 1.
        return updated[0] ? 0 : 1;
    }
}
