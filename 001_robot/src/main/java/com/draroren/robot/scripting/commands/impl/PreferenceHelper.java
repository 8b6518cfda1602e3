package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.commands.AdvancedCommandHandler;
import com.draroren.robot.scripting.commands.CommandHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the command property dialogs.
 */
class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * Creates the HTML header of a property dialog: the command name and a description.
     * @param handler the command.
     * @param withHelpLink true to add a link to the command reference.
     * @param description the description.
     * @return the HTML text.
     */
    static String createHTMLHeader(CommandHandler handler, boolean withHelpLink, String description) {
        // The first command name becomes the title. An empty name would throw
        // StringIndexOutOfBoundsException at charAt(0).
        String name = handler.getCommandNames()[0];
        // "log" becomes "Log".
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        StringBuilder sb = new StringBuilder("<html><body><b>").append(title).append("</b> - ").append(description);
        if (withHelpLink) {
            sb.append(" <a href=\"http://localdoc/scripting/commref.html#").append(name).append("\">Help</a>");
        }
        return sb.append("</body></html>").toString();
    }

    /**
     * Removes the "dummy" entries, which only switch other fields of a dialog on and off.
     */
    static void removeDummies(Map<String, CharSequence> parameters) {
        // Every key that starts with "dummy" is removed, e.g. "dummyEnabled".
        parameters.keySet().removeIf(k -> k.startsWith("dummy"));
    }

    /**
     * Moves a keyword that is a value of a parameter into that parameter, e.g. turns the
     * <code>pass</code> of <code>Step "a" pass</code> into <code>result=pass</code>.
     * @param handler the command, which lists the parameter values.
     * @param parameters the parameters of the command line.
     * @param paramName the parameter name.
     */
    static void remapSecondaryArgument(CommandHandler handler, LinkedHashMap<String, Object> parameters, String paramName) {
        // Nothing is done when the parameter is already given explicitly.
        if (handler instanceof AdvancedCommandHandler && !parameters.containsKey(paramName)) {
            List values = ((AdvancedCommandHandler) handler).getParameterValues(paramName, handler.getCommandNames()[0], null);
            if (values != null) {
                // The loop iterates over a copy because the map is changed inside it. Only the
                // first matching keyword is moved.
                for (String key : new ArrayList<>(parameters.keySet())) {
                    // A key with a null value is a bare keyword. It is lower-cased before the
                    // lookup, so the value list must be in lower case.
                    if (parameters.get(key) == null && values.contains(key.toLowerCase())) {
                        parameters.remove(key);
                        // Removing and then putting places the entry at the end of the
                        // LinkedHashMap.
                        parameters.put(paramName, key.toLowerCase());
                        return;
                    }
                }
            }
        }
    }
}
