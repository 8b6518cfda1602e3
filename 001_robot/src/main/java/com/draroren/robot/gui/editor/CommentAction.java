/*
 * Swing action that comments out or uncomments every line touched by the editor selection.
 * isComment checks each line from the selection's start element to its end element, using the
 * interpret when available. actionPerformed toggles every line the same way: it uncomments if all
 * are comments and otherwise comments them out. The action's name is recomputed in the constructor
 * and on every isEnabled call, and the editor is held only weakly.
 */
package com.draroren.robot.gui.editor;

import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.util.DocumentUtils;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.text.Element;

/**
 * This class handles comment/uncomment action of the selected lines.
 */
class CommentAction extends AbstractAction {

    WeakReference<Editor> ed;
    
    CommentAction(Editor ed) {
        this.ed = new WeakReference(ed);
        boolean isComment = isComment();
        String title = "";
        if (ed.getSelectionStart() == ed.getSelectionEnd()) title = isComment ? "Uncomment Line" : "Comment Out Line";
        else title = isComment ? "Uncomment Selection" : "Comment Out Selection";
        putValue(AbstractAction.NAME, title);
    }

    private Element getSelectionStart(Editor ed) {
        return DocumentUtils.getElementForOffset(ed.getDocument(), ed.getSelectionStart());
    }
    
    /**
     * When a non-empty selection ends exactly at a line start, the previous line is used. Example:
     * selecting two whole lines places the end at the third line's start, which then stays
     * untouched.
     */
    private Element getSelectionEnd(Editor ed) {
        int end = ed.getSelectionEnd();
        Element e = DocumentUtils.getElementForOffset(ed.getDocument(), end);
        if (end <= e.getStartOffset() && end != ed.getSelectionStart()) e = DocumentUtils.getElementPriorTo(ed.getDocument(), end);
        return e;
    }
    
    /**
     * Determines whether all elements within the selection are comments.
     */
    final boolean isComment() {
        Editor ed = this.ed == null ? null : this.ed.get();
        if (ed != null) {
            try {
                EditorFriendlyInterpret efi = null;
                // Without an EditorFriendlyInterpret, a line counts as a comment only if its text
                // starts with "#" or "//".
                if (ed.getEditorPnl().getTestScript() instanceof EditorFriendlyInterpret) efi = (EditorFriendlyInterpret)ed.getEditorPnl().getTestScript();
                Element el = getSelectionStart(ed);
                Element end = getSelectionEnd(ed);
                do {
                    if (efi == null) {
                        if (!isCommentFallback(DocumentUtils.getElementText(el))) return false;
                    } else if (!efi.isComment(el.getStartOffset())) return false;
                    // Stops after the end element has been checked, or at the last element of the
                    // root.
                    el = end == null || end.equals(el) ? null : next(el);
                } while (el != null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the element following the passed one under the document's default root element,
     * or null if there is none.
    **/
    private Element next(Element e) {
        Element root = e.getDocument().getDefaultRootElement();
        int index = root.getElementIndex(e.getStartOffset()) + 1;
        if (index < root.getElementCount()) return root.getElement(index);
        else return null;
    }
    
    private boolean isCommentFallback(String line) {
        return line.startsWith("#") || line.startsWith("//");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Editor ed = this.ed == null ? null : this.ed.get();
        if (ed != null) {
            try {
                // The direction is decided once, before any line changes, so every line gets the
                // same toggle.
                boolean commentOut = !isComment();
                EditorFriendlyInterpret efi = (EditorFriendlyInterpret)ed.getEditorPnl().getTestScript();
                Element el = getSelectionStart(ed);
                Element end = getSelectionEnd(ed);
                do {
                    int start = el.getStartOffset();
                    // The next element is chosen before the toggle, using the start captured
                    // above. The loop also stops when the end element does not start after the
                    // current one.
                    el = !end.equals(el) && end.getStartOffset() > start ? next(el) : null;
                    efi.toggleComment(start, commentOut);
                } while (el != null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }        
    }

    /**
     * Refreshes the action name as a side effect, then reports enabled only when the test script
     * is an EditorFriendlyInterpret.
     */
    @Override
    public boolean isEnabled() {
        Editor ed = this.ed == null ? null : this.ed.get();
        if (ed != null) {
            boolean isComment = isComment();
            String title = "";
            if (ed.getSelectionStart() == ed.getSelectionEnd()) title = isComment ? "Uncomment Line" : "Comment Out Line";
            else title = isComment ? "Uncomment Selection" : "Comment Out Selection";
            putValue(AbstractAction.NAME, title);
            return ed != null && (ed.getEditorPnl().getTestScript() instanceof EditorFriendlyInterpret);
        }
        return false;
    }
    
}
