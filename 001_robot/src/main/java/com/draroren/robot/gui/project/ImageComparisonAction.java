/*
 * Menu action that opens the CompareTo or WaitFor dialog, prefilled with the files of the chosen
 * project tree nodes. Each owner's file path is joined into one template parameter and sent along
 * with the comparison method name and the editor's caret offset. The constructor sets the enabled
 * state once: the active editor's interpreter must support code insertion, and at least one owner
 * must supply a usable file. It also picks Java method-call labels for Java scripts and command
 * labels for other script types.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.imagecomparison.text.TextRecognitionComparisonModule;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

class ImageComparisonAction
    extends AbstractAction
{

    /**
     * Each element is cast to FileOwner in isOK and actionPerformed, so every owner must implement
     * it.
     */
    AbstractProjectTreeNode[] owners;
    /**
     * True opens the WaitFor dialog with the argument "match"; false opens the CompareTo dialog.
     */
    boolean createWaitFor = false;
    /**
     * Passed through unchanged as the "method" parameter, for example "search2" or "text".
     */
    String method;

    ImageComparisonAction(AbstractProjectTreeNode owner, boolean createWaitFor, String method) {
        this(new AbstractProjectTreeNode[] {owner}, createWaitFor, method);
    }

    ImageComparisonAction(AbstractProjectTreeNode[] owners, boolean createWaitFor, String method) {
        this.owners = owners;
        this.createWaitFor = createWaitFor;
        this.method = method;
        MainFrame mf = MainFrame.getInstance();
        EditorPnl ed = mf == null ? null : mf.getActiveEditor();
        // Enabled state comes from the editor active at construction and is never recomputed. The
        // context menus shown here build a new action each time they open.
        setEnabled(canEnable() && isOK(owners));
        // The label depends on the script type and on createWaitFor; the icon depends only on
        // createWaitFor.
        if (ed != null && ed.getTestScript().getType() == JavaTestScriptInterpret.TYPE)
            if (createWaitFor) {
                putValue(Action.NAME, "New waitForMatch() call..."); //$NON-NLS-1$
                putValue(Action.SMALL_ICON,
                    ApplicationSupport.getImageIcon("waitfor16.gif"));  //$NON-NLS-1$
            } else {
                putValue(Action.NAME, "New compareTo() call..."); //$NON-NLS-1$
                putValue(Action.SMALL_ICON,
                    ApplicationSupport.getImageIcon("compareto16.gif"));  //$NON-NLS-1$
            }
        else
            if (createWaitFor) {
                putValue(Action.NAME, "New WaitFor match command..."); //$NON-NLS-1$
                putValue(Action.SMALL_ICON,
                    ApplicationSupport.getImageIcon("waitfor16.gif"));  //$NON-NLS-1$
            } else {
                putValue(Action.NAME, "New CompareTo command..."); //$NON-NLS-1$
                putValue(Action.SMALL_ICON,
                    ApplicationSupport.getImageIcon("compareto16.gif"));  //$NON-NLS-1$
            }
    }

    public final boolean canEnable() {
        MainFrame mf = MainFrame.getInstance();
        if (mf != null) {
            EditorPnl ed = mf.getActiveEditor();
            if (ed != null) {
                TestScriptInterpret ti = ed.getTestScript();
                // Enabled only when all three hold: the interpreter accepts the script, it is an
                // EditorFriendlyInterpret, and it reports code insertion as supported.
                return ti.isSupportedTestScript() &&
                    (ti instanceof EditorFriendlyInterpret) &&
                    ((EditorFriendlyInterpret) ti).isCodeInsertionSupported();
            }
        }
        return false;
    }

    /** Returns true if the files referred by the specified owners can be used
    for component comparison. */
    final boolean isOK(AbstractProjectTreeNode[] owners) {
        // Returns true as soon as one owner qualifies: a regular file, or a directory whose tree
        // node has children. Example: an empty collection plus one image still passes.
        for (AbstractProjectTreeNode owner : owners) {
            File file = ((FileOwner) owner).getFile();
            if (file.isFile() || (file.isDirectory() && owner.getChildCount() > 0))
                return true;
        }
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        MainFrame mf = MainFrame.getInstance();
        EditorPnl ed = mf == null ? null : mf.getActiveEditor();
        if (ed != null) {
            // The caret is read when the action runs, not when it was built.
            int offset = ed.getEditor().getCaretPosition();
            // LinkedHashMap keeps insertion order, so the dialog receives method, then template,
            // then argument if present.
            LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("method", method);  //$NON-NLS-1$
            StringBuilder list = new StringBuilder();
            for (int i=0; i<owners.length; i++) {
                File file = ((FileOwner) owners[i]).getFile();
                list.append(file.getAbsolutePath());
                // Example: owners for /p/a.png and /p/b give "/p/a.png;/p/b", with no trailing
                // separator.
                if (i < owners.length-1)
                    list.append(';');
            }

            params.put("template", list.toString()); //$NON-NLS-1$
            if (createWaitFor) {
                params.put("argument",  //$NON-NLS-1$
                    "match");  //$NON-NLS-1$
                mf.showWaitforDialog(null, offset, params);
            } else
                mf.showComparetoDialog(offset, params);
        }
    }

    private String getSuggestedMethod(File file) {
        return TextRecognitionComparisonModule.isCharacterCollection(file) ? "text" : "search2";
    }

}
