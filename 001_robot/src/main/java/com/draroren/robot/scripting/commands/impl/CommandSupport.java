package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;

import java.awt.Point;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the desktop commands.
 */
class CommandSupport {

    /**
     * Spaces around each token and a leading minus are allowed and case is ignored, so "X:10, y :
     * -5" is valid; the whole text must match.
     */
    private static final Pattern POINT = Pattern.compile("\\s*x\\s*:\\s*(-?\\d+)\\s*,\\s*y\\s*:\\s*(-?\\d+)\\s*", Pattern.CASE_INSENSITIVE);

    private CommandSupport() {
    }

    /**
     * Returns the connected client of the context that has a capability.
     * @throws SyntaxErrorException when there is none.
     */
    static <T> T getClient(ScriptingContext ctx, Class<T> capability, String command) throws SyntaxErrorException {
        RemoteDesktopClient c = ctx.getClient();
        // The connection is checked before the capability, so a missing connection is reported as
        // such rather than as an unsupported protocol.
        if (c == null || !c.isConnected()) {
            throw new SyntaxErrorException("The " + command + " command requires a desktop connection.");
        }
        if (!capability.isInstance(c)) {
            throw new SyntaxErrorException("The " + c.getProtocol() + " client does not support the " + command + " command.");
        }
        return capability.cast(c);
    }

    /**
     * Parses a point written as <code>x:&lt;n&gt;,y:&lt;n&gt;</code>.
     */
    static Point parsePoint(Object value, String param) throws SyntaxErrorException {
        Matcher m = POINT.matcher(String.valueOf(value));
        if (!m.matches()) {
            throw new SyntaxErrorException("Invalid point of the '" + param + "' parameter: '" + value + "', expected x:<number>,y:<number>");
        }
        // Digits beyond the int range make parseInt throw NumberFormatException, not
        // SyntaxErrorException.
        return new Point(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    }

    /**
     * Resolves template images: a list of files or folders separated by ';', relative ones
     * against the _TEMPLATE_DIR variable. Each must exist.
     */
    static File[] parseTemplates(Object spec, ScriptingContext ctx) throws SyntaxErrorException {
        // split drops trailing empty strings, so "a.png;" yields one name, while "a.png;;b.png"
        // yields an empty middle name that fails below.
        String[] names = String.valueOf(spec).split(";");
        File[] files = new File[names.length];
        ScriptManager sm = ctx.getScriptManager();
        for (int i = 0; i < names.length; i++) {
            String n = names[i].trim();
            // Without a script manager the name is used as written, relative to the working
            // directory.
            files[i] = new File(sm == null ? n : sm.assembleFileName(n, ctx, "_TEMPLATE_DIR"));
            // An empty name is rejected even when its resolved path exists.
            if (n.isEmpty() || !files[i].exists()) {
                throw new SyntaxErrorException("Template image " + files[i].getPath() + " does not exist.");
            }
        }
        return files;
    }
}
