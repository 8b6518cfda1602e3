package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.JHintLabel;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.ScriptTypeProvider;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

/**
 * The Paths tab of the tools panel: the output (_REPORT_DIR) and template (_TEMPLATE_DIR)
 * folders of the script in the active editor. A choice is written into the script code through
 * its editor friendly interpret; for other scripts the controls are disabled. In the New Test
 * Script dialog the panel only keeps the choice, with an optional Report command, and saves it to
 * the dialog's container ("templatePath", "reportPath", "reportFileFlag", "reportFile",
 * "reportDesc").
 */
public class PathPanel extends JPanel implements PropertyChangeListener, PreferencePanel {

    private final MainFrame mf;
    private final PathComponent output = PathComponent.createOutputPathComponent();
    private final PathComponent template = PathComponent.createTemplatePathComponent();
    private boolean updating;
    private final boolean immediate;
    private final ScriptTypeProvider typeProvider;
    private final JCheckBox chbReport = new JCheckBox("Create a report:");
    private final JTextField txtReport = new JTextField("results.htm", 15);
    private final JTextField txtDesc = new JTextField(15);

    /**
     * Creates the panel for the active editor of the main window.
     * @param mf the main window.
     */
    public PathPanel(MainFrame mf) {
        this(mf, true, null);
    }

    /**
     * Creates the panel.
     * @param mf the main window.
     * @param immediate true to write the folders into the script of the active editor at once,
     * false to keep them for {@link #savePreferences(Object)} (the New Test Script dialog).
     * @param typeProvider the script type the folders are written for when not immediate.
     */
    public PathPanel(MainFrame mf, boolean immediate, ScriptTypeProvider typeProvider) {
        super(new GridBagLayout());
        this.mf = mf;
        this.immediate = immediate;
        this.typeProvider = typeProvider;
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
        add(new JPanel(), new GridBagConstraints(0, 4, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        if (!immediate) {
            add(chbReport, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
            add(txtReport, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
            add(new JLabel("Report description:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
            add(txtDesc, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
            return;
        }
        output.addPropertyChangeListener("path", this);
        template.addPropertyChangeListener("path", this);
        mf.getDocumentTabbedPane().addChangeListener(e -> editorChanged());
    }

    /** Returns the editor friendly interpret of the active editor if it can take code, or null. */
    private EditorFriendlyInterpret getInterpret() {
        EditorPnl ed = mf.getActiveEditor();
        TestScriptInterpret ti = ed == null ? null : ed.getTestScript();
        // Without code insertion (a Java script without the parser library) the folders can't be written
        return ti instanceof EditorFriendlyInterpret && ((EditorFriendlyInterpret) ti).isCodeInsertionSupported()
                ? (EditorFriendlyInterpret) ti : null;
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
        // Enabling shows the last path again, which is not a choice to write into the script
        boolean u = updating;
        updating = true;
        try {
            output.setEnabled(enabled);
            template.setEnabled(enabled);
        } finally {
            updating = u;
        }
    }

    /** Writes a chosen folder into the script code. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        EditorFriendlyInterpret efi = getInterpret();
        if (updating || efi == null) {
            return;
        }
        try {
            // An option's code may be a quoted path; the interpret quotes the value itself. An
            // empty custom path (a cancelled chooser) is no folder: the script keeps the default.
            String path = Utils.removeEnclosingDoubleQuotesIfNeeded(Objects.toString(((PathComponent) evt.getSource()).getText(), null));
            path = path == null || path.isEmpty() ? null : path;
            if (evt.getSource() == output) {
                efi.setOutputPath(path, -1);
            } else if (evt.getSource() == template) {
                efi.setTemplatePath(path, -1);
            }
        } catch (RuntimeException ex) {
            Utils.showErrorDialog(mf, "Path Error", "Failed to set the folder in the script code:\n" + ex.getMessage(), ex, true);
        }
    }

    /** Returns the code of a folder chosen in a path component for the provided script type, null for the default. */
    private CharSequence getCode(PathComponent pc) {
        PathOption po = (PathOption) pc.getCombo().getSelectedItem();
        return po == null || po.isDefault() ? null : po.getCode(typeProvider == null ? 1 : typeProvider.getType());
    }

    /** Shows the folders and report of a container (the New Test Script dialog). */
    @Override
    public void loadPreferences(Object configuration) {
        if (!immediate && configuration instanceof PreferenceContainer) {
            PreferenceContainer c = (PreferenceContainer) configuration;
            output.setText(c.getString("reportPath"));
            template.setText(c.getString("templatePath"));
            chbReport.setSelected(Boolean.TRUE.equals(c.getBoolean("reportFileFlag")));
            if (c.getString("reportFile") != null) {
                txtReport.setText(c.getString("reportFile"));
            }
            txtDesc.setText(c.getString("reportDesc"));
        }
    }

    /** Saves the folders and report to a container (the New Test Script dialog). */
    @Override
    public void savePreferences(Object configuration) {
        if (!immediate && configuration instanceof PreferenceContainer) {
            PreferenceContainer c = (PreferenceContainer) configuration;
            CharSequence s = getCode(output);
            c.setString("reportPath", s == null ? null : s.toString());
            s = getCode(template);
            c.setString("templatePath", s == null ? null : s.toString());
            c.setBoolean("reportFileFlag", chbReport.isSelected());
            c.setString("reportFile", txtReport.getText().trim());
            c.setString("reportDesc", txtDesc.getText().trim());
        }
    }

    @Override
    public boolean isContentValid() {
        return immediate || !chbReport.isSelected() || !txtReport.getText().trim().isEmpty();
    }

    @Override
    public boolean isChanged() {
        return !immediate;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void resetToDefaults(Object configuration) {
    }

    @Override
    public void destroy() {
    }
}
