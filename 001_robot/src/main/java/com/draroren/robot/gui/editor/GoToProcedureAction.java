package com.draroren.robot.gui.editor;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.wrappers.ProcedureWrapper;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.Element;

/**
 * An action to let user navigate to the start of a procedure definition
 * ({@code PROCEDURE} command).
 * 
 */
class GoToProcedureAction extends AbstractAction implements Runnable {

    /**
     * The procedure to navigate to.
     */
    ProcedureWrapper proc;
    /**
     * The editor displaying the procedure's script.
     */
    Editor editor;
    
    /**
     * actionPerformed stores the procedure's start element and the target editor here for run(),
     * which uses them later on the event queue.
     */
    Element el;
        
    private GoToProcedureAction(ProcedureWrapper procedure) {
        this.proc = procedure;
        putValue(Action.NAME, "Go to procedure");
    }
    
    /**
     * Checks whether the passed string can be a procedure call and generates
     * a matching instance of this action if it can be.
     * @param line The text to check.
     * @param ctx The context holding the procedure map.
     * @return The procedure call action or null.
     */
    static GoToProcedureAction isProcedureCall(String line, ScriptingContext ctx) {
        
        // The first token of the trimmed line is treated as a possible procedure name.
        String key = TokenParserImpl.getParser().parseCommandName(line.trim());        
        
        Map procedureMap = (Map)ctx.get("CONTEXT_PROCEDURE_MAP");
        // Procedure names are looked up in upper case, so calls match regardless of case.
        if (procedureMap != null && procedureMap.containsKey(key.toUpperCase())) {
            return new GoToProcedureAction((ProcedureWrapper)procedureMap.get(key.toUpperCase()));
        }
        return null;
    }

    /**
     * Ask MainFrame to determine an editor where the procedure is defined and navigate to the opening {@code PROCEDURE} command.
     * @param e The source event.
     */
    public void actionPerformed(ActionEvent e) {
        File file = proc.getScriptFile();
        try {
            // A procedure without a script file cannot be navigated to; the action then does
            // nothing.
            if (file != null) {
                EditorPnl ed = MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(file, true, true);
                
                // first make the tab page active and then scroll
                if (ed != null) {
                    el = proc.getStartElement();
                    editor = ed.getEditor();
                    // Scrolling runs later on the event thread, after the events queued by the tab
                    // activation.
                    EventQueue.invokeLater(this);
                }                
            }
        } catch (Exception ex) {
            // Failures are only printed; the user sees no message.
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The caret goes to the start of the PROCEDURE command before its element is scrolled into
        // view.
        editor.setCaretPosition(el.getStartOffset());
        editor.scrollElementRectToVisible(el);
    }
}
