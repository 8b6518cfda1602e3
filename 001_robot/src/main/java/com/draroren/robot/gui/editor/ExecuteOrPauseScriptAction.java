package com.draroren.robot.gui.editor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * An action to execute a test script.
 *
 */
class ExecuteOrPauseScriptAction extends AbstractAction {
            
    /**
     * The editor the script is about to be executed in.
     */
    WeakReference<EditorPnl> editor;

    /**
     * The keystroke used by the file menu to execute scripts. Used to add
     * accelerator to buttons' own actions so that the keystroke works always.
     * May be null.
     */
    final KeyStroke ks;

    /**
     * Creates a new action to execute a script.
     * @param editor The editor panel holding the script.
     */
    ExecuteOrPauseScriptAction(EditorPnl editor) {
        putValue(Action.NAME, "Execute script");
        putValue(Action.SMALL_ICON, ApplicationSupport.getImageIcon("play16.gif"));
        
        // Look up a shortcut for the menu item corresponding to this action
        JMenuItem item = MainFrame.getInstance().getActionManager().getMenuItem("replay");
        // The menu shortcut is captured once; setEditor applies it or withholds it.
        ks = item.getAccelerator();
        setEditor(editor);
    }
        
    /**
     * Rebinds the action to another panel and refreshes the enabled state and the shortcut. The
     * panel must be non-null because its script is read at once.
     */
    public final void setEditor(EditorPnl ed) {
        this.editor = new WeakReference<>(ed);
        
        TestScriptInterpret ts = ed.getTestScript();
        ScriptManager sm = ts.getScriptManager();
        setEnabled(sm.getExecutingObject() == null);

        // Disable the shortcut if a schedule is executing
        // Lookup schedules using the script manager
        List schedules = sm.getActiveSchedules();
        // While a schedule is active the shortcut is removed so the key cannot start a script. It
        // returns once no schedule is active, if the menu has one.
        if (schedules != null && !schedules.isEmpty()) {
            putValue(Action.ACCELERATOR_KEY, null);
        } else if (ks != null) {
            putValue(Action.ACCELERATOR_KEY, ks);
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        EditorPnl ed = editor.get();
        
        if (ed != null) {
            ScriptManager sm = ed.getTestScript().getScriptManager();
            List<TestScriptInterpret> running = sm.getExecutingTestScripts();

            // Execution starts only when no test script is running; otherwise the click is
            // ignored.
            if (running.isEmpty()) {
                MainFrame.getInstance().executeScript(ed);
            }
        }
    }
}
