package com.draroren.robot.scripting;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.rfb.RfbClientImpl;

import java.util.Map;

/**
 * The dynamic variable <code>_SERVER_CLIPBOARD_CONTENT</code>: the text the desktop server last
 * put to its clipboard, or undefined when there is none. Dynamic variables are resolved by the
 * scripting context when no variable of that name is set.
 */
public class ClipboardVariable {

    /**
     * Returns the variable name.
     */
    public String getCode() {
        // The name the scripting context resolves to this variable when no variable of that name
        // is set.
        return "_SERVER_CLIPBOARD_CONTENT";
    }

    /**
     * Returns the value of the variable.
     * @param varName the called name.
     * @param cliVars the variables given on the command line.
     * @param variables the variables of the script.
     * @param wr the wrapper of the executing code.
     * @param ctx the context.
     * @return the clipboard text of the server, or null.
     */
    public String toString(String varName, Map cliVars, Map variables, TestWrapper wr, ScriptingContext ctx) {
        // Only the RFB client reports the server clipboard. Any other client, or no client, gives
        // null, so the variable is undefined.
        RemoteDesktopClient c = ctx.getClient();
        return c instanceof RfbClientImpl ? ((RfbClientImpl) c).getServerClipboardContent() : null;
    }
}
