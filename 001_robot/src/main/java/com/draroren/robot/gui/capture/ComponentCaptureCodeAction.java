/*
 * Menu action that lets the user define code to insert for known template images, enabled only
 * when the active editor's script supports code insertion. When run, it opens the capture wizard
 * with the image paths joined by ";". If the legacy-dialog preference is true, it instead opens a
 * CaptureDialog in code mode and passes it the file array. Caller parameters from setParameters
 * are merged last, and isCanceled reports how the modal window was closed.
 */
package com.draroren.robot.gui.capture;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;

// This action opens the capture wizard or the CaptureDialog to let the user
// define the action to be added
public class ComponentCaptureCodeAction extends AbstractAction {

    // Image files to compare against
    final File[] imageFile;

    // Action name
    final String title;

    // Default title
    final String DEFAULT_TITLE = "New component action...";

    /**
     * Shared icon, loaded once when the class is initialized.
     */
    public final static Icon CAPTURE_ICON = ApplicationSupport.getImageIcon("capture16.png");
    /**
     * Result of the most recent actionPerformed; false until the action has run.
     */
    private boolean canceled = false;
    private Map<String,Object> parameters;

    /** 
     * Creates the action.
     * @param imageFile the image files to compare against
     * @param title The action name; the default one is used if
     * <code>null</code>
     */
    public ComponentCaptureCodeAction(File[] imageFile, String title) {
        this.imageFile = imageFile;
        this.title = title == null ? DEFAULT_TITLE : title;
        // The resolved title serves as both the menu text and, in legacy mode, the dialog title.
        putValue(NAME, this.title);
        putValue(SMALL_ICON, CAPTURE_ICON);
    }

    @Override
    public boolean isEnabled() {
        // Checked on every query rather than stored, so enablement follows whichever editor is
        // active; false when there is no main frame or no active editor.
        MainFrame mf = MainFrame.getInstance();
        if (mf != null) {
            EditorPnl ed = mf.getActiveEditor();
            if (ed != null) {
                TestScriptInterpret ti = ed.getTestScript();
                return ti.isSupportedTestScript() && ti instanceof EditorFriendlyInterpret &&
                    ((EditorFriendlyInterpret)ti).isCodeInsertionSupported();
            }
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Boolean b = UserConfiguration.getInstance().getBoolean("ComponentCapture.useLegacyDialog");
        boolean useNewWizard = (b == null || !b.booleanValue());
        if (useNewWizard) {
            Map<String, Object> params = new HashMap<>();
            params.put("imageKnownMode", true);
            StringBuilder sb = new StringBuilder();
            // Joins absolute paths with ";"; for example, a.png and b.png in /t give
            // "/t/a.png;/t/b.png", and an empty array gives an empty string.
            for (File f : imageFile) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(f.getAbsolutePath());
            }
            params.put("images", sb.toString());
            // Added after the defaults, so caller entries replace same-named keys such as
            // "images".
            if (this.parameters != null) {
                params.putAll(parameters);
            }
            CaptureWizard wizard = new CaptureWizard(MainFrame.getInstance(), "Component Capture Wizard", Dialog.ModalityType.APPLICATION_MODAL,
                null);
            wizard.setParams(params);

            wizard.setVisible(true);
            // Both windows are modal, so their outcome can be read as soon as setVisible returns.
            canceled = wizard.isCanceled();
        } else {
            CaptureDialog dlg = new CaptureDialog(MainFrame.getInstance());
            Map<String,Object> params = new HashMap<>();
            params.put("captureDialogMode", CaptureDialog.MODE_CODE);
            params.put("tempfile", imageFile);
            if (this.parameters != null) {
                params.putAll(parameters);
            }
            dlg.setParameters(params);
            dlg.setTitle(title);
            dlg.setVisible(true);
            canceled = !dlg.isOk();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Map<String,Object> getParameters() {
        return parameters;
    }

    /**
     * The map itself is stored, so changes the caller makes to it afterwards appear in the next
     * run.
     */
    public void setParameters(Map<String,Object> parameters) {
        this.parameters = parameters;
    }
}
