package com.draroren.robot.scripting.commands;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Base of the command handlers. It gives the defaults of the editor members, of
 * {@link Configurable} and of the {@link com.draroren.robot.plugin.Plugin} members that a
 * command plugin does not define itself.
 */
public abstract class AbstractCommandHandler implements CommandHandler, Configurable {

    /**
     * Builds the ordered parameter map of a command call: the command name (lower case) with a
     * null value first, the first plain argument under "argument", then the parameters.
     * @param cmd the command name.
     * @param args the arguments and parameter names as parsed (the command name may come first).
     * @param params the parameter values.
     * @return the map.
     */
    public static LinkedHashMap<String, Object> toLinkedMap(String cmd, List<String> args, Map<String, String> params) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        // The command name goes first with a null value, lower-cased whatever case the caller
        // used, so the map iterates in command line order.
        m.put(cmd.toLowerCase(), null);
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            // Only the first element is skipped as the command name: a parser may pass the name
            // first, while a later argument spelt like the command is kept.
            if (i == 0 && a.equalsIgnoreCase(cmd)) {
                continue;
            }
            // A name with a value in params keeps that value. The first name without one becomes
            // "argument", and any later bare name is a keyword with a null value. Example: cmd
            // "Wait", args ["5s", "a"], no params, gives {wait=null, argument=5s, a=null}.
            if (params.containsKey(a)) {
                m.put(a, params.get(a));
            } else if (!m.containsKey("argument")) {
                m.put("argument", a);
            } else {
                m.put(a, null);
            }
        }
        return m;
    }

    /**
     * Fires a command event to the command listeners of the context's script manager.
     * @param source the event source.
     * @param ctx the scripting context.
     * @param actionCode the action code, e.g. "OUTPUT_CHANGED_EVENT".
     * @param customObject the object of the event, e.g. the new output object.
     */
    public void fireCommandEvent(Object source, ScriptingContext ctx, String actionCode, Object customObject) {
        ScriptManager sm = ctx.getScriptManager();
        if (sm != null) {
            sm.fireCommandEvent(new CommandEvent(source, ctx, actionCode, customObject));
        }
    }

    /**
     * Validates the parameters of a command edited in the editor. The key "argument" holds the
     * positional argument, a null value stands for a keyword.
     * @param parameters the parameters.
     * @param interpret the interpret of the edited script, may be null.
     * @throws IllegalArgumentException with the message of the syntax error.
     */
    public void compileParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) throws IllegalArgumentException {
        List<String> args = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        // The positional argument is put first because validate reads args.get(0) as the argument
        // unless it is a parameter name.
        CharSequence arg = parameters.get("argument");
        if (arg != null) {
            args.add(arg.toString());
        }
        for (Map.Entry<String, CharSequence> e : parameters.entrySet()) {
            if (!"argument".equals(e.getKey())) {
                // Names are lower-cased to match how CommandHandler keys its values. A null value
                // leaves the name in args but not in values, so it reads as a keyword.
                String name = e.getKey().toLowerCase();
                args.add(name);
                if (e.getValue() != null) {
                    values.put(name, e.getValue().toString());
                }
            }
        }
        // With no interpret or no compilation context, a fresh context carrying
        // CONTEXT_COMPILATION_FLAG stands in for it.
        ScriptingContext ctx = interpret == null ? null : interpret.getCompilationContext();
        if (ctx == null) {
            ctx = new ScriptingContextImpl();
            ctx.put(ScriptingContext.CONTEXT_COMPILATION_FLAG, Boolean.TRUE);
        }
        try {
            // A null variable container asks validate for a syntax check only.
            validate(args, values, null, ctx);
        } catch (SyntaxErrorException ex) {
            // The editor expects IllegalArgumentException; the syntax error stays attached as the
            // cause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns whether the command takes its parameter names in their original case rather than
     * in lower case.
     */
    public boolean requiresOriginalValues() {
        return false;
    }

    @Override
    public Map getContextAttributes() {
        return null;
    }

    @Override
    public String getContextArgument() {
        return null;
    }

    @Override
    public KeyStroke getContextShortcut() {
        return null;
    }

    @Override
    public boolean canRunWithoutConnection() {
        return false;
    }

    @Override
    public void setConfiguration(UserConfiguration cfg) {
    }

    @Override
    public List<Preference> getPreferences() {
        return null;
    }

    /** Plugin code: the first command name. */
    public String getCode() {
        // getCommandNames must return at least one name, or this throws.
        return getCommandNames()[0];
    }

    /** Plugin vendor: the application. */
    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    /** Plugin support contact: the application's one. */
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    /** Plugin version: the application's one. */
    public int[] getVersion() {
        // Both this and getLowestSupportedVersion report the running version, so a built-in
        // command never claims to support an older one.
        return Utils.getVersion();
    }

    /** Plugins of commands implement {@link CommandHandler}. */
    public Class getImplementedInterface() {
        return CommandHandler.class;
    }

    /** A command plugin needs no restart. */
    public boolean requiresRestart() {
        return false;
    }

    /** Plugin home page: the application's one. */
    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    /** Plugin date: the release date of the application. */
    public Date getDate() {
        return Utils.getReleaseDate();
    }

    /** The lowest supported application version: this one. */
    public int[] getLowestSupportedVersion() {
        return Utils.getVersion();
    }

    /** No message before install. */
    public String getMessageBeforeInstall() {
        return null;
    }

    /** No message after install. */
    public String getMessageAfterInstall() {
        return null;
    }
}
