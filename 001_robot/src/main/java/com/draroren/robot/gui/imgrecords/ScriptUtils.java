package com.draroren.robot.gui.imgrecords;

import com.draroren.robot.scripting.ScriptingContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the parameter map of a command call (the command name first, the plain argument under
 * "argument", then the parameters) back as a command line, as text or as HTML.
 */
public class ScriptUtils {

    private ScriptUtils() {
    }

    /**
     * Writes a command call, e.g. <code>Compareto "a b.png" method=search2</code>.
     * @param params the parameter map.
     * @return the command line, empty for an empty map.
     */
    public static String getCommand(LinkedHashMap<String, Object> params) {
        return build(params, false);
    }

    /**
     * Writes a command call as HTML with the command name in bold.
     * @param params the parameter map.
     * @return the HTML text, empty for an empty map.
     */
    public static String getCommandHTML(LinkedHashMap<String, Object> params) {
        return build(params, true);
    }

    /**
     * Writes the command whose call failed as HTML, from the context key
     * "CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP".
     * @param ctx the scripting context.
     * @return the HTML text, or null if the context holds no call.
     */
    @SuppressWarnings("unchecked")
    public static String getCommandHTML(ScriptingContext ctx) {
        Object o = ctx == null ? null : ctx.get("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP");
        return o instanceof LinkedHashMap ? build((LinkedHashMap<String, Object>) o, true) : null;
    }

    private static String build(LinkedHashMap<String, Object> params, boolean html) {
        StringBuilder b = new StringBuilder();
        if (params == null || params.isEmpty()) {
            return "";
        }
        // The first key is the command name. This relies on the map's insertion order, and an
        // empty name makes charAt throw.
        String cmd = params.keySet().iterator().next();
        String name = Character.toUpperCase(cmd.charAt(0)) + cmd.substring(1);
        b.append(html ? "<b>" + escape(name) + "</b>" : name);
        // The plain argument always follows the command name, wherever its key lies in the map.
        Object arg = params.get("argument");
        if (arg != null) {
            b.append(' ').append(value(arg, html));
        }
        boolean first = true;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // The first entry is the command name; its value is never written.
            if (first) {
                first = false;
            } else if (!"argument".equals(e.getKey())) {
                b.append(' ').append(html ? escape(e.getKey()) : e.getKey());
                // A parameter with a null value is written as its name alone, without "=".
                if (e.getValue() != null) {
                    b.append('=').append(value(e.getValue(), html));
                }
            }
        }
        return b.toString();
    }

    private static String value(Object v, boolean html) {
        String s = v.toString();
        // Empty values and values with whitespace, a quote or "=" are quoted, with inner quotes
        // escaped. For example, a b.png becomes "a b.png" and x"y becomes "x\"y".
        if (s.isEmpty() || s.matches(".*[\\s\"=].*")) {
            s = "\"" + s.replace("\"", "\\\"") + "\"";
        }
        // Escaping comes after quoting, so the added quotes show as they are in HTML.
        return html ? escape(s) : s;
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
