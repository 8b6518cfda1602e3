package com.draroren.robot.gui.editor;

import com.draroren.robot.ApplicationSupport;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;

/**
 * An action to make the context menu displayed in the editor.
 *
 */
class ContextMenuAction extends AbstractAction {
            
    /**
     * The editor this action is to display context menu for.
     */
    WeakReference<Editor> ed;

    /**
     * Creates a new action to make the context menu displayed in the editor.
     * @param ed The editor this action is to display context menu for.
     */
    ContextMenuAction(Editor ed) {
        putValue(Action.NAME, ApplicationSupport.getString("editor.contextMenu"));        
        this.ed = new WeakReference<>(ed);
    }
        
    public void actionPerformed(ActionEvent e) {
        // The editor is held weakly; if it has been collected the action does nothing.
        Editor ed = this.ed == null ? null : this.ed.get();
        if (ed != null) {
            try {
                // The caret offset is mapped to its on-screen rectangle so the menu opens at the
                // caret rather than at the mouse position.
                Rectangle r = ed.modelToView(ed.getCaretPosition());
                ed.displayContextMenu(r.getLocation(), false);
            } catch (BadLocationException ex) {
                // Fine, nothing to do here
            }
        }
    }
}
