package com.draroren.robot.gui.codetemplate;

import javax.swing.JMenuItem;

/**
 * A menu item inserting a code template; its tool tip shows the description and the code.
 */
class CodeTemplateMenuItem extends JMenuItem {

    CodeTemplateMenuItem(CodeTemplate ct) {
        super(ct);
        // The template may have no code for the current script type; escape() turns null into "".
        String code = ct.code.get(ct.scriptType);
        setToolTipText("<html><body>" + escape(ct.desc) + "<pre>" + escape(code) + "</pre></body></html>");
    }

    static String escape(String s) {
        // "&" is replaced first so the entities added after it are not escaped again.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
