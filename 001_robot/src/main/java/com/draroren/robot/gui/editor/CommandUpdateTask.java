/*
 * Applies the result of a command editor dialog when it is closed with OK. The parameter map t is
 * cleared and refilled from the dialog, plus listed parameters the dialog left out, and the
 * interpret then modifies or inserts the command at offset under the handler's first command name.
 * Any failure is reported in an error dialog that includes a prefilled mailto link to application
 * support.
 */
package com.draroren.robot.gui.editor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.PreferencePanelDialog;
import com.draroren.robot.gui.components.PreferencePanelDialogTask;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.EditorFriendlyCommandHandler;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.util.Utils;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A task performed when a command editor dialog is closed with the OK button.
 */
class CommandUpdateTask implements PreferencePanelDialogTask {

    /** parameters kept from the original command when the dialog does not return them **/
    static final String[] legacyParams = new String[] {"onpass", "onfail", "ontimeout", "scope"};
    
    EditorFriendlyInterpret interpret;
    int offset;
    EditorFriendlyCommandHandler h;
    /**
     * Modified in place: dialogClosedWithOK clears it and refills it before passing it to the
     * interpret.
     */
    LinkedHashMap<String, Object> t;
    boolean replace;
    
    CommandUpdateTask(EditorFriendlyInterpret interpret, int offset, EditorFriendlyCommandHandler h, LinkedHashMap<String, Object> t, boolean replace) {
        this.interpret = interpret;
        this.offset = offset;
        this.h = h;
        this.t = t;
        this.replace = replace;
    }
    
    @Override
    public void dialogClosedWithOK(PreferencePanelDialog dlg) {
        Map<String, ? extends CharSequence> newParams = dlg.getParameterMap();
        // Must run before t.clear(), since it copies values out of t.
        HashMap<String, Object> legacyParams = saveLegacyParams(t, h, newParams);
        t.clear();
        t.putAll(newParams);
        if (legacyParams != null) t.putAll(legacyParams);
        try {
            interpret.modifyOrInsert(offset, replace, ((CommandHandler)h).getCommandNames()[0], t, null);
        } catch (Throwable ex) {
            String msg = ex.getMessage();
            // Line breaks become <br/> so the message shows correctly in the formatted dialog
            // text.
            if (msg != null) msg = msg.replace("\n", "<br/>");
            // An UnsupportedOperationException is reported without passing the exception to the
            // dialog.
            boolean showException = !(ex instanceof UnsupportedOperationException);
            String s = ApplicationSupport.APPLICATION_SUPPORT_EMAIL + "?subject=" + ApplicationSupport.APPLICATION_NAME + " support request" +
                "&body=I experienced a command editor failure as follows:" + "\n\n" + ex.getMessage();
            try {
                // The scheme-specific URI constructor quotes characters that are illegal in a URI,
                // and toASCIIString escapes non-ASCII. If either fails, the link falls back to a
                // bare mailto with the support address.
                URI uri = new URI("mailto", s, null);
                s = uri.toASCIIString();
            } catch (Exception exe) {
                s = "mailto:" + ApplicationSupport.APPLICATION_SUPPORT_EMAIL;
            }
            Utils.showErrorDialog(MainFrame.getInstance(), ApplicationSupport.getString("editor.failedToUpdateTitle"), 
                MessageFormat.format(ApplicationSupport.getString("editor.failedToUpdateDesc"), msg, s), showException ? ex : null);            
        }
    }
    
    /**
     * Keeps a listed parameter only when the handler's context attributes declare it, the old map
     * holds it, and the dialog did not return it. Example: old onfail value present, dialog
     * returns only x and y, attributes include onfail, so onfail is kept. Returns null when
     * nothing is kept.
     */
    private HashMap<String, Object> saveLegacyParams(LinkedHashMap<String, Object> t, EditorFriendlyCommandHandler h, Map<String, ? extends CharSequence> newParams) {
        CommandHandler ch = (CommandHandler)h;
        HashMap<String, Object> lpm = null;
        Map att = ch.getContextAttributes();
        if (att != null && t != null) {
            for (String param : legacyParams) {
                if (att.containsKey(param) && t.containsKey(param) && (newParams == null || !newParams.containsKey(param))) {
                    if (lpm == null) lpm = new HashMap();
                    lpm.put(param, t.get(param));
                }
            }
        }
        return lpm;
    }
    
}
