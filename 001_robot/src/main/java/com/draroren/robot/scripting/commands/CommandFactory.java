package com.draroren.robot.scripting.commands;

import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;
import com.draroren.robot.scripting.commands.impl.EvalCommand;
import com.draroren.robot.scripting.commands.impl.ExitCommand;
import com.draroren.robot.scripting.commands.impl.IncludeCommand;
import com.draroren.robot.scripting.commands.impl.LogCommand;
import com.draroren.robot.scripting.commands.impl.MouseCommand;
import com.draroren.robot.scripting.commands.impl.PauseCommand;
import com.draroren.robot.scripting.commands.impl.PressCommand;
import com.draroren.robot.scripting.commands.impl.ReportCommand;
import com.draroren.robot.scripting.commands.impl.RunCommand;
import com.draroren.robot.scripting.commands.impl.ScreenshotCommand;
import com.draroren.robot.scripting.commands.impl.ScriptCommand;
import com.draroren.robot.scripting.commands.impl.StepCommand;
import com.draroren.robot.scripting.commands.impl.TimerCommand;
import com.draroren.robot.scripting.commands.impl.TypeCommand;
import com.draroren.robot.scripting.commands.impl.VarCommand;
import com.draroren.robot.scripting.commands.impl.WaitCommand;
import com.draroren.robot.scripting.commands.impl.WaitForCommand;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of the command handlers. A handler that is a {@link Plugin} is registered only
 * when its dependencies are met.
 */
public class CommandFactory {

    private static final CommandFactory INSTANCE = new CommandFactory();

    private Map<String, CommandHandler> handlers;

    private CommandFactory() {
    }

    /**
     * Returns the registry.
     */
    public static CommandFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the command handlers keyed by the upper-case command names.
     * @param shared true for the shared handlers, false for new instances.
     * @return an unmodifiable map.
     */
    public synchronized Map<String, CommandHandler> getCommandHandlerMap(boolean shared) {
        // Unshared calls build new instances each time and leave the cache alone, so state kept in
        // them touches no other caller.
        if (!shared) {
            return createHandlers();
        }
        // The synchronized method guards this lazy initialization, so the shared map is built only
        // once.
        if (handlers == null) {
            handlers = createHandlers();
        }
        return handlers;
    }

    private static Map<String, CommandHandler> createHandlers() {
        // Array order is the map's iteration order. "mouse", "click" and "drag" are three
        // instances of one class, told apart by the name given.
        CommandHandler[] all = {
            new VarCommand(), new EvalCommand(), new StepCommand(), new TimerCommand(), new ScriptCommand(), new ReportCommand(),
            new ExitCommand(), new LogCommand(), new WaitCommand(), new ScreenshotCommand(), new CompareToCommand(),
            new WaitForCommand(), new MouseCommand("mouse"), new MouseCommand("click"), new MouseCommand("drag"),
            new PressCommand(), new TypeCommand(), new RunCommand(), new IncludeCommand(), new PauseCommand()
        };
        Map<String, CommandHandler> m = new LinkedHashMap<>();
        for (CommandHandler h : all) {
            if (h instanceof Plugin) {
                // Dependencies are checked with a null argument. A handler that throws is left out
                // of the map under all its names, and only a console line records it.
                try {
                    ((Plugin) h).checkDependencies(null);
                } catch (Exception ex) {
                    System.out.println("Command " + h.getCommandNames()[0] + " is not available: " + ex.getMessage());
                    continue;
                }
            }
            for (String name : h.getCommandNames()) {
                // Keys are upper case, so a lookup must upper-case the name; a later handler with
                // the same name replaces an earlier one.
                m.put(name.toUpperCase(), h);
            }
        }
        // Unmodifiable, so holders of the shared map cannot change the registry.
        return Collections.unmodifiableMap(m);
    }
}
