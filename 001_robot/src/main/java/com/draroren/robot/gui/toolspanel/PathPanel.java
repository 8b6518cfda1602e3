package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.JHintLabel;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * The Paths tab of the tools panel: the output (_REPORT_DIR) and template (_TEMPLATE_DIR)
 * folders of the script in the active editor. A choice is written into the script code through
 * its editor friendly interpret; for other scripts the controls are disabled.
 */
public class PathPanel extends JPanel implements PropertyChangeListener {

    private final MainFrame mf;
    private final PathComponent output = PathComponent.createOutputPathComponent();
    private final PathComponent template = PathComponent.createTemplatePathComponent();
    private boolean updating;

    /**
     * Creates the panel for the active editor of the main window.
     * @param mf the main window.
     */
    public PathPanel(MainFrame mf) {
        super(new GridBagLayout());
        this.mf = mf;
        JHintLabel lblOut = new JHintLabel();
        lblOut.setText("Output folder:");
        lblOut.setHintTitle("Output folder (_REPORT_DIR)");
        lblOut.setHintText(output.createHintFromOptions("Where the script saves its reports and screenshots:", true));
        JHintLabel lblTpl = new JHintLabel();
        lblTpl.setText("Template folder:");
        lblTpl.setHintTitle("Template folder (_TEMPLATE_DIR)");
        lblTpl.setHintText(template.createHintFromOptions("Where the script looks for its template images:", true));
        add(lblOut, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 2, 4), 0, 0));
        add(output, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 2, 4), 0, 0));
        add(lblTpl, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
        add(template, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
        add(new JPanel(), new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        output.addPropertyChangeListener("path", this);
        template.addPropertyChangeListener("path", this);
        mf.getDocumentTabbedPane().addChangeListener(e -> editorChanged());
    }

    /** Returns the editor friendly interpret of the active editor, or null. */
    private EditorFriendlyInterpret getInterpret() {
        EditorPnl ed = mf.getActiveEditor();
        TestScriptInterpret ti = ed == null ? null : ed.getTestScript();
        return ti instanceof EditorFriendlyInterpret ? (EditorFriendlyInterpret) ti : null;
    }

    /** Shows the folders of the script in the active editor. */
    public void editorChanged() {
        EditorFriendlyInterpret efi = getInterpret();
        if (efi != null) {
            updating = true;
            try {
                output.setText(efi.getOutputPath(-1, false, false));
                template.setText(efi.getTemplatePath(-1, false, false));
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                updating = false;
            }
        }
        enableControls();
    }

    /** Enables the controls while the active script can take the folders and is not running. */
    public void enableControls() {
        boolean enabled = getInterpret() != null && mf.getScriptHandler().getExecutingObject() == null;
        output.setEnabled(enabled);
        template.setEnabled(enabled);
    }

    /** Writes a chosen folder into the script code. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        EditorFriendlyInterpret efi = getInterpret();
        if (updating || efi == null) {
            return;
        }
        try {
            if (evt.getSource() == output) {
                efi.setOutputPath(output.getText(), -1);
            } else if (evt.getSource() == template) {
                efi.setTemplatePath(template.getText(), -1);
            }
        } catch (RuntimeException ex) {
            Utils.showErrorDialog(mf, "Path Error", "Failed to set the folder in the script code:\n" + ex.getMessage(), ex, true);
        }
    }
}
