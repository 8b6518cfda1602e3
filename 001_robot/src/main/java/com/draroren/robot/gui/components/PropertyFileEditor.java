package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A dialog that edits a properties file as a table of keys and values, e.g. the metadata of a
 * template image.
 */
public class PropertyFileEditor extends JDialog implements ActionListener {

    private final File file;
    private final Properties props;
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0);
    private final JTable table = new JTable(model);
    private final JButton btnAdd = new JButton("Add");
    private final JButton btnRemove = new JButton("Remove");
    private final JButton btnSave = new JButton(ApplicationSupport.getString("btnOk"), ApplicationSupport.getImageIcon("ok15.gif"));
    private final JButton btnCancel = new JButton(ApplicationSupport.getString("btnCancel"), ApplicationSupport.getImageIcon("cancel16.png"));

    private PropertyFileEditor(Window owner, String title, File file, Properties props) throws IOException {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        this.file = file;
        this.props = props;
        // The caller's Properties object is emptied and refilled from the file, so keys it held
        // but the file lacks are dropped. A read failure propagates and opens no dialog.
        props.clear();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        // Rows are sorted by key.
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            model.addRow(new Object[] {key, props.getProperty(key)});
        }
        JScrollPane sc = new JScrollPane(table);
        sc.setPreferredSize(new Dimension(420, 220));
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : new JButton[] {btnAdd, btnRemove, btnSave, btnCancel}) {
            b.addActionListener(this);
            south.add(b);
        }
        JPanel content = new JPanel(new BorderLayout());
        content.add(sc, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        Utils.registerDialogForEscape(this, btnCancel);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Creates an action that opens the editor of a properties file.
     * @param owner the owner of the dialog.
     * @param title the dialog title.
     * @param file the properties file.
     * @param props the properties the file is read into and saved from, e.g. a
     * {@link com.draroren.robot.scripting.TemplateImageBean}.
     * @return the action.
     */
    public static AbstractAction getPropertyEditAction(final Window owner, final String title, final File file, final Properties props) {
        return new AbstractAction(title, ApplicationSupport.getImageIcon("properties16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    new PropertyFileEditor(owner, title, file, props).setVisible(true);
                } catch (IOException ex) {
                    Utils.showErrorDialog(owner, "Read Error", "Failed to read " + file.getAbsolutePath() + ":\n"
                            + ex.getMessage(), ex, true);
                }
            }
        };
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A cell still being edited is committed first, so its typed text is in the model before
        // rows are added, removed or saved.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        if (e.getSource() == btnAdd) {
            model.addRow(new Object[] {"", ""});
            table.editCellAt(model.getRowCount() - 1, 0);
        } else if (e.getSource() == btnRemove) {
            int[] rows = table.getSelectedRows();
            // Rows are removed from the highest index down, because removing a lower row shifts
            // the ones after it. For rows {1, 3}, removing 1 first would move row 3 to index 2.
            for (int i = rows.length - 1; i >= 0; i--) {
                model.removeRow(rows[i]);
            }
        } else if (e.getSource() == btnSave) {
            // The properties are rebuilt from the table, so removed rows disappear. Keys are
            // trimmed and blank keys are skipped; a null value is stored as an empty string, and
            // for a repeated key the lower row wins.
            props.clear();
            for (int i = 0; i < model.getRowCount(); i++) {
                String key = String.valueOf(model.getValueAt(i, 0)).trim();
                if (!key.isEmpty()) {
                    Object v = model.getValueAt(i, 1);
                    props.setProperty(key, v == null ? "" : v.toString());
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                // With a null comment, store writes only its date line before the entries.
                props.store(out, null);
                // The dialog closes only after a successful write. On failure it stays open while
                // props already hold the table's content.
                dispose();
            } catch (IOException ex) {
                Utils.showErrorDialog(this, "Write Error", "Failed to save " + file.getAbsolutePath() + ":\n"
                        + ex.getMessage(), ex, true);
            }
        } else {
            // Cancel closes without writing the file.
            dispose();
        }
    }
}
