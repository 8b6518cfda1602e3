package com.draroren.robot.gui.editor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;

/**
 * An action to execute a test script from or to the caret position.
 *
 */
class ExecuteFromOrToAction extends AbstractAction {
            
    /**
     * The editor the script is executed in.
     */
    WeakReference<EditorPnl> editor;

    /**
     * Whether this object executes script to a certain line of whether it executes
     * script from a certain line. True means to the certain line.
     */
    final boolean executeTo;

    /**
     * The start index of the selection to execute.
     */
    int start;
    
    /**
     * The end index of the selection to execute.
     */
    int end;

    /**
     * Creates a new action to execute a script from or to the caret position.
     * @param editor The editor panel holding the script.
     * @param executeTo True to execute to the caret position, false to execute from it.
     */
    ExecuteFromOrToAction(EditorPnl editor, boolean executeTo) {
        this.editor = new WeakReference<>(editor);
        this.executeTo = executeTo;
        
        TestScriptInterpret ts = editor.getTestScript();
        ScriptManager sm = ts.getScriptManager();
        // Starts disabled while the script manager reports an executing object; configure()
        // recomputes the state later.
        setEnabled(sm.getExecutingObject() == null);
        
        putValue(Action.NAME, executeTo ? "Execute to this line" : "Execute from this line");
        putValue(Action.SMALL_ICON, ApplicationSupport.getImageIcon("play_selection16.png"));
    }

    /**
     * Derives the range from the caret and enables the action only when the interpret allows
     * partial execution of it and the range holds non-blank text. actionPerformed uses the last
     * start and end computed here.
     */
    void configure() {
        EditorPnl editor = this.editor.get();
        if (editor != null) {
            Editor ed = editor.getEditor();
            TestScriptInterpret i = editor.getTestScript();
            if (executeTo) {
                // Execute to caret
                start = 0;
                end = ed.getCaretPosition();
            } else {
                // Execute from caret
                start = ed.getCaretPosition();
                // Example: a 100-character document with the caret at 40 gives start 40 and end
                // 99, so getText below reads 59 characters.
                end = ed.getDocument().getLength()-1;
            }
            // Ask the interpret whether the selection may be executed
            boolean enabled = false;
            if (i.isPartialExecutionAllowed(start, end, null)) {
                try {
                    // A BadLocationException leaves the action disabled.
                    String text = editor.getEditor().getText(start, end - start);
                    if (text != null && !text.trim().isEmpty()) {
                        enabled = true;
                    }
                } catch (BadLocationException ex) {
                    // Unimportant here
                }
            }
            setEnabled(enabled);
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        EditorPnl ed = editor.get();
        
        if (ed != null) {
            ScriptManager sm = ed.getTestScript().getScriptManager();
            List<TestScriptInterpret> running = sm.getExecutingTestScripts();

            // Nothing starts while any test script is executing, even if the action is enabled.
            if (running.isEmpty()) {
                TestScriptInterpret ts = ed.getTestScript();
                // The selection is set before the thread starts so that only the start..end range
                // is run.
                ts.setSelection(start, end);
                Thread thread = new ExecOrCompileThread(ts, true, MainFrame.getInstance());
                thread.start();
            }
        }
    }
}
