/*
 * Exposes the server clipboard content as a plain-text script variable: it converts what the
 * parent class returns with Utils.toPlainText and passes null through.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.util.Utils;

import java.util.Map;

class ClipboardTextVariable extends ClipboardVariable {

    @Override
    public String getCode() {
        return "_SERVER_CLIPBOARD_CONTENT_TEXT";
    }

    @Override
    public String toString(String varName, Map cliVars, Map variables, TestWrapper wr, ScriptingContext ctx) {
        String s = super.toString(varName, cliVars, variables, wr, ctx);
        return s == null ? null : Utils.toPlainText(s);
    }
    
}
