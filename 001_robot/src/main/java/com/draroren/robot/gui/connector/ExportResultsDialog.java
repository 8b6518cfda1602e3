package com.draroren.robot.gui.connector;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.connectors.IntegrationConstants;
import com.draroren.robot.connectors.ResultExporter;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The dialog of the results to export to the test management server. There is one dialog;
 * {@link #createInstance(MainFrame)} creates it and {@link #setFiles(List)} sets the XML result
 * reports it lists. "Export" sends them through {@link ResultExporter} with the connector
 * parameters of the dialog (taken at first from the configuration, e.g. <code>-o tplan.url=...</code>)
 * and shows the outcome of each report in the list.
 */
public class ExportResultsDialog extends JDialog implements IntegrationConstants {

    /**
     * One shared dialog. The owner given to later createInstance calls is ignored.
     */
    private static ExportResultsDialog instance;

    private final DefaultListModel<File> files = new DefaultListModel<>();
    /**
     * The outcome text of each file. It is written on the event thread and prefixed to the file in
     * the list.
     */
    private final Map<File, String> outcomes = new HashMap<>();
    private final JTextField txtUrl = new JTextField(25);
    private final JTextField txtUser = new JTextField(15);
    private final JPasswordField txtPassword = new JPasswordField(15);
    private final JTextField txtDatabase = new JTextField(15);
    private final JTextField txtNumber = new JTextField(8);
    private final JButton btnExport = new JButton("Export");

    private ExportResultsDialog(MainFrame owner) {
        super(owner, "Export Results", ModalityType.APPLICATION_MODAL);
        JList<File> list = new JList<>(files);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
                // Example row: "exported as result 42: /results/r.xml"; a file without an outcome
                // shows as the file alone.
                String s = outcomes.get(value);
                return super.getListCellRendererComponent(l, s == null ? value : s + ": " + value, index, sel, focus);
            }
        });
        JScrollPane sc = new JScrollPane(list);
        sc.setPreferredSize(new Dimension(560, 120));
        sc.setBorder(BorderFactory.createTitledBorder("Results to export"));
        UserConfiguration cfg = UserConfiguration.getInstance();
        Object[][] rows = {{"Server address:", txtUrl, TPLAN_PARAM_SOA}, {"User:", txtUser, TPLAN_PARAM_USER},
            {"Password:", txtPassword, TPLAN_PARAM_PASSWORD}, {"Database:", txtDatabase, TPLAN_PARAM_DATABASE},
            {"Script number of steps outside Script blocks:", txtNumber, TPLAN_PARAM_SCRIPT_NUMBER}};
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createTitledBorder("Test management server"));
        Insets in = new Insets(2, 4, 2, 4);
        int y = 0;
        for (Object[] r : rows) {
            ((JTextComponent) r[1]).setText(cfg.getString((String) r[2]));
            fields.add(new JLabel((String) r[0]), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, in, 0, 0));
            fields.add((Component) r[1], new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, in, 0, 0));
        }
        btnExport.addActionListener(e -> export());
        JButton btnClose = new JButton(ApplicationSupport.getString("help.About.buttonClose"));
        btnClose.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnExport);
        south.add(btnClose);
        JPanel content = new JPanel(new BorderLayout());
        content.add(sc, BorderLayout.NORTH);
        content.add(fields, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        Utils.registerDialogForEscape(this, btnClose);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Exports the listed reports in the background and shows the outcome of each. */
    private void export() {
        // The parameters are taken from the fields at the moment of the click, so edits made
        // during an export do not affect it.
        final PreferenceContainer c = new PreferenceContainer();
        c.setString(TPLAN_PARAM_SOA, txtUrl.getText().trim());
        c.setString(TPLAN_PARAM_USER, txtUser.getText().trim());
        c.setString(TPLAN_PARAM_PASSWORD, new String(txtPassword.getPassword()));
        c.setString(TPLAN_PARAM_DATABASE, txtDatabase.getText().trim());
        c.setString(TPLAN_PARAM_SCRIPT_NUMBER, txtNumber.getText().trim());
        // The debug flag has no field and is always taken from the configuration.
        c.setBoolean(TPLAN_PARAM_DEBUG, UserConfiguration.getInstance().getBoolean(TPLAN_PARAM_DEBUG));
        // A snapshot of the list, so setFiles during an export does not change which files are
        // sent.
        final Object[] l = files.toArray();
        // Stays disabled until the thread has handled every file, so only one export runs from
        // this button at a time.
        btnExport.setEnabled(false);
        new Thread("Export results") {
            @Override
            public void run() {
                for (Object o : l) {
                    final File f = (File) o;
                    String s;
                    try {
                        s = "exported as result " + ResultExporter.export(f, c);
                    } catch (Exception ex) {
                        s = "failed: " + ex.getMessage();
                    }
                    final String outcome = s;
                    // The map and the list model are touched only on the event thread.
                    SwingUtilities.invokeLater(() -> {
                        outcomes.put(f, outcome);
                        // -1 when setFiles has replaced the list in the meantime; then no row is
                        // redrawn.
                        int i = files.indexOf(f);
                        if (i >= 0) {
                            // Setting the same element fires a change event, so the renderer
                            // redraws the row with its outcome.
                            files.set(i, f); // shows the outcome
                        }
                    });
                }
                // Runs after the outcomes of all files have been queued.
                SwingUtilities.invokeLater(() -> btnExport.setEnabled(true));
            }
        }.start();
    }

    /**
     * Creates the dialog if it does not exist yet.
     * @param owner the owner frame.
     * @return the dialog.
     */
    public static ExportResultsDialog createInstance(MainFrame owner) {
        // The owner is used only on the first call.
        if (instance == null) {
            instance = new ExportResultsDialog(owner);
        }
        return instance;
    }

    /** Returns the dialog, or null if it was not created yet. */
    public static ExportResultsDialog getInstance() {
        return instance;
    }

    /**
     * Sets the result reports to export.
     * @param l the XML report files.
     */
    public void setFiles(List<File> l) {
        // The outcomes are cleared together with the list, so new reports show no old outcome.
        files.clear();
        outcomes.clear();
        for (File f : l) {
            files.addElement(f);
        }
    }
}
