package com.draroren.robot.gui.editor;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * An action to compile a test script.
 * 
 */
class CompileAction extends AbstractAction {
            
    /**
     * The editor this action is to compile a test script for.
     */
    WeakReference<EditorPnl> pnl;

    /**
     * Creates a new action to compile a test script.
     * @param pnl The editor panel holding the test script to compile.
     */
    CompileAction(EditorPnl pnl) {
        // The menu item is looked up by the fixed id "compile", so the editor action and the menu
        // share one shortcut.
        putValue(Action.NAME, ApplicationSupport.getString("editor.compile"));
        
        // Look up a shortcut for the menu item corresponding to this action
        JMenuItem item = MainFrame.getInstance().getActionManager().getMenuItem("compile");
        KeyStroke ks = item.getAccelerator();
        // The accelerator is set only when the menu item defines one, so no null is stored as the
        // shortcut.
        if (ks != null) {
            putValue(Action.ACCELERATOR_KEY, ks);
        }
        
        // Reference the editor panel
        this.pnl = new WeakReference(pnl);
    }
        
    public void actionPerformed(ActionEvent e) {
        // The panel is held weakly and may have been collected; the action then does nothing.
        EditorPnl pnl = this.pnl == null ? null : this.pnl.get();
        
        if (pnl != null) {
            Cursor oldCursor = pnl.getEditor().getCursor(); 
            Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            try {
                pnl.getEditor().setCursor(waitCursor);
                pnl.compile();
            } finally {
                // Runs even if compile throws, so the editor never stays on the wait cursor.
                if (!waitCursor.equals(oldCursor)) {
                    pnl.getEditor().setCursor(oldCursor);
                }
            }
        }
    }
}
