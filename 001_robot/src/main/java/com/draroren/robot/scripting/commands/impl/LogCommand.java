package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.ScriptLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The Log command writes a message to the execution log:
 * <code>Log "&lt;message&gt;" [level=severe|warning|info|config|fine|finer|finest]</code>. The
 * level defaults to info; messages below the LogCommand.minimumLevel preference are left out.
 */
public class LogCommand extends AbstractCommandHandler {

    /**
     * The handler answers to the single command name "log".
     */
    @Override
    public String[] getCommandNames() {
        return new String[]{"log"};
    }

    /**
     * Returns the preferences of the execution log: the minimum level of logged messages and
     * the number of entries the GUI log panel keeps.
     */
    @Override
    public List<Preference> getPreferences() {
        List<Preference> l = new ArrayList<>();
        Preference p = new Preference("LogCommand.minimumLevel", 0, "Minimum level of logged messages", null);
        List<String> levels = new ArrayList<>();
        for (Level level : ScriptLogger.getSupportedLogLevels()) {
            levels.add(level.getName());
        }
        p.setValues(levels);
        p.setDisplayValues(levels);
        p.setSelectOnly(true);
        p.setDefaultValue(Level.INFO.getName());
        p.setPreferredContainerName("Execution Log");
        l.add(p);
        p = new Preference("LogCommand.maxGuiEntries", 1, "Maximum number of entries in the log panel", null);
        p.setMinValue(1);
        p.setPreferredContainerName("Execution Log");
        l.add(p);
        return l;
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // A first argument that is also a key of values is a name=value parameter and not a
        // message, so "Log level=fine" without a message is rejected here.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Log message is mandatory.");
        }
        Level level = Level.INFO;
        for (int i = 1; i < args.size(); i++) {
            // "level" is the only parameter accepted after the message.
            if (!"level".equals(args.get(i))) {
                throw new SyntaxErrorException("Unknown Log parameter: '" + args.get(i) + "'");
            }
            Object v = values.get("level");
            // A StringBuilder value is not parsed, and the level stays at its last value (info by
            // default).
            if (!(v instanceof StringBuilder)) {
                try {
                    // The name is upper-cased so "warning" matches WARNING. Level.parse also
                    // accepts numeric values such as "800".
                    level = Level.parse(String.valueOf(v).toUpperCase());
                } catch (IllegalArgumentException ex) {
                    throw new SyntaxErrorException("Invalid log level: '" + v + "'");
                }
            }
        }
        // With a null container only the syntax is checked and nothing is stored.
        if (variableContainer != null) {
            variableContainer.put("level", level);
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new java.util.HashMap<>();
        // Running validate again fills m, so "level" is always present here and is never null.
        validate(args, values, m, context);
        context.getExecutionLog().log((Level) m.get("level"), args.get(0).toString());
        return 0;
    }
}
