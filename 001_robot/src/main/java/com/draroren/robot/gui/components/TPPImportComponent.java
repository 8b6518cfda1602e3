package com.draroren.robot.gui.components;

import com.draroren.robot.connectors.IntegrationConstants;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.preferences.UserConfiguration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

/**
 * The "Import Script Structure" part of the New Test Script dialog: when on, the steps of a
 * script of the test management server are written into the new script. It saves the server
 * settings ("tplan.url", "tplan.user", "tplan.password", "tplan.database") and the script
 * ("tplan.importScriptNumber", "tplan.scriptName") to the dialog's container.
 */
public class TPPImportComponent extends JPanel implements PreferencePanel, ActionListener, IntegrationConstants {

    private final JCheckBox chbImport = new JCheckBox("Import the steps of a script of the test management server");
    private final JTextField txtUrl = new JTextField(25);
    private final JTextField txtUser = new JTextField(15);
    private final JPasswordField txtPassword = new JPasswordField(15);
    private final JTextField txtDatabase = new JTextField(15);
    private final JTextField txtNumber = new JTextField(8);
    private final JTextField txtName = new JTextField(20);

    /** Creates the panel, switched off. */
    public TPPImportComponent() {
        super(new GridBagLayout());
        Insets in = new Insets(2, 4, 2, 4);
        add(chbImport, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        // Each row pairs a label with its field. Rows start at y = 1, under the check box, which
        // spans both columns.
        Object[][] rows = {{"Server address:", txtUrl}, {"User:", txtUser}, {"Password:", txtPassword},
            {"Database:", txtDatabase}, {"Script number:", txtNumber}, {"Script name:", txtName}};
        int y = 1;
        for (Object[] r : rows) {
            add(new JLabel((String) r[0]), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, in, 0, 0));
            add((JComponent) r[1], new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, in, 0, 0));
        }
        chbImport.addActionListener(this);
        // Called with null because the method ignores its event; it disables the fields while the
        // box is still unselected.
        actionPerformed(null);
    }

    /** Enables the fields while the import is on. */
    @Override
    public void actionPerformed(ActionEvent e) {
        for (JComponent c : new JComponent[] {txtUrl, txtUser, txtPassword, txtDatabase, txtNumber, txtName}) {
            c.setEnabled(chbImport.isSelected());
        }
    }

    /**
     * Falls back to the user configuration, so values in the dialog's container override the
     * global ones. The script number and the script name have no such fallback.
     */
    private static String get(PreferenceContainer c, String key) {
        String s = c.getString(key);
        return s != null ? s : UserConfiguration.getInstance().getString(key);
    }

    @Override
    public void loadPreferences(Object configuration) {
        if (configuration instanceof PreferenceContainer) {
            PreferenceContainer c = (PreferenceContainer) configuration;
            txtUrl.setText(get(c, TPLAN_PARAM_SOA));
            txtUser.setText(get(c, TPLAN_PARAM_USER));
            txtPassword.setText(get(c, TPLAN_PARAM_PASSWORD));
            txtDatabase.setText(get(c, TPLAN_PARAM_DATABASE));
            txtNumber.setText(c.getString(TPLAN_PARAM_IMPORT_SCRIPT_NUMBER));
            txtName.setText(c.getString(TPLAN_PARAM_SCRIPT_NAME));
            // The import is on exactly when the container holds a script number. savePreferences
            // writes a number only while the import is on.
            chbImport.setSelected(c.getString(TPLAN_PARAM_IMPORT_SCRIPT_NUMBER) != null);
            // setSelected fires no action event, so the enabling of the fields is brought in line
            // with the box here.
            actionPerformed(null);
        }
    }

    @Override
    public void savePreferences(Object configuration) {
        if (configuration instanceof PreferenceContainer) {
            PreferenceContainer c = (PreferenceContainer) configuration;
            // A selected box with an empty script number is saved as off.
            boolean on = chbImport.isSelected() && !txtNumber.getText().trim().isEmpty();
            // Null is written while the import is off, so loadPreferences later shows the import
            // as off.
            c.setString(TPLAN_PARAM_IMPORT_SCRIPT_NUMBER, on ? txtNumber.getText().trim() : null);
            if (on) {
                c.setString(TPLAN_PARAM_SOA, txtUrl.getText().trim());
                c.setString(TPLAN_PARAM_USER, txtUser.getText().trim());
                // The password is not trimmed, unlike the other fields, so leading and trailing
                // spaces stay part of it.
                c.setString(TPLAN_PARAM_PASSWORD, new String(txtPassword.getPassword()));
                c.setString(TPLAN_PARAM_DATABASE, txtDatabase.getText().trim());
                // An empty name is stored as null.
                c.setString(TPLAN_PARAM_SCRIPT_NAME, txtName.getText().trim().isEmpty() ? null : txtName.getText().trim());
            }
        }
    }

    /** @return false while the import is on without an address or a script number. */
    @Override
    public boolean isContentValid() {
        // Example: box on, address set, number blank gives false. Only the address and the number
        // are checked; the user, password and database may be empty.
        return !chbImport.isSelected() || (!txtUrl.getText().trim().isEmpty() && !txtNumber.getText().trim().isEmpty());
    }

    @Override
    public boolean isChanged() {
        return true;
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
