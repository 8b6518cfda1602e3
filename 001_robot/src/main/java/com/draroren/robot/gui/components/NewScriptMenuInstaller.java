package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.GuiComponent;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

/**
 * Adds "New Test Script..." to the File menu of the main window, after "New Script": the
 * {@link NewScriptAction} dialog (script type, paths, report, structure import) opening the new
 * script in an editor. Listed in META-INF/services/com.draroren.robot.gui.GuiComponent.
 */
public class NewScriptMenuInstaller extends AbstractAction implements GuiComponent {

    private MainFrame frame;

    /** Creates the menu action. */
    public NewScriptMenuInstaller() {
        super("New Test Script...", ApplicationSupport.getImageIcon("new16.png"));
        putValue(SHORT_DESCRIPTION, "Create a script of the chosen type with its paths and report");
    }

    @Override
    public void setMainFrame(MainFrame frame) {
        this.frame = frame;
        JMenu file = frame.getJMenuBar().getMenu(0);
        // Without an item whose action command is "new", the entry goes at index 1, right after
        // the first item. Otherwise it goes after the last such item.
        int index = 1;
        for (int i = 0; i < file.getItemCount(); i++) {
            // getItem returns null for separators, so those positions are skipped.
            if (file.getItem(i) != null && "new".equals(file.getItem(i).getActionCommand())) {
                index = i + 1;
            }
        }
        file.insert(this, index);
    }

    /** Shows the dialog and opens the new script with the caret at its code. */
    @Override
    public void actionPerformed(ActionEvent e) {
        ProjectBean p = ProjectBean.getCurrentProject();
        // With no current project, the dialog gets a null project path.
        NewScriptAction a = new NewScriptAction(p == null ? null : p.getProjectPath());
        TestScriptInterpret ti = a.createTestScript();
        if (ti != null) {
            EditorPnl pnl = frame.getDocumentTabbedPane().getEditorForTestScript(ti, true, true);
            // The caret moves only for an offset inside the document, because setCaretPosition
            // rejects one outside it.
            if (a.getOffset() >= 0 && a.getOffset() <= ti.getDocument().getLength()) {
                pnl.getEditor().setCaretPosition(a.getOffset());
            }
            // A script without a URI has not been saved to a file yet.
            if (ti.getURI() == null) {
                // The new script gets its file as File > Save As names it
                frame.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "saveas"));
            }
        }
    }
}
