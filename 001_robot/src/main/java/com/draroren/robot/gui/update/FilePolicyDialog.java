package com.draroren.robot.gui.update;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A modal dialog which lists the installed files modified by the user and lets the user
 * choose for each of them what the update does with it.
 */
public class FilePolicyDialog extends JDialog implements ActionListener {

    /** The description above the table. */
    private final JLabel lblDesc = new JLabel();
    /** The file and policy table model. */
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"File", "Action"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the Action column is editable; the file path is the key in getValues().
            return column == 1;
        }
    };
    /** The file and policy table. */
    private final JTable table = new JTable(model);
    private final JButton btnOk = new JButton(ApplicationSupport.getString("btnOk")),
                          btnCancel = new JButton(ApplicationSupport.getString("btnCancel"));
    /** The policy descriptions, in the order of the policy indices. */
    private List<String> policies;
    /** True unless the dialog was closed with OK. */
    private boolean canceled = true;

    /**
     * Creates the dialog.
     *
     * @param owner The owner dialog.
     * @param title The title.
     */
    public FilePolicyDialog(Dialog owner, String title) {
        super(owner, title, true);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(lblDesc, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(table);
        // The preferred size of 600x200 is set before pack() so the table gets room even with few
        // rows.
        scroll.setPreferredSize(new Dimension(600, 200));
        content.add(scroll, BorderLayout.CENTER);
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSouth.add(btnOk);
        pnlSouth.add(btnCancel);
        content.add(pnlSouth, BorderLayout.SOUTH);
        btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        setContentPane(content);
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /**
     * Sets the description shown above the file list.
     *
     * @param text The description, may be HTML.
     */
    public void setDescription(String text) {
        lblDesc.setText(text);
    }

    /**
     * Sets the files and the policies to choose from. Each file gets the last policy
     * (update and keep a copy of the old file) until the user changes it.
     *
     * @param files The paths of the modified files relative to the install folder.
     * @param policies The policy descriptions, in the order of the policy indices.
     */
    public void setValues(List<String> files, String[] policies) {
        // Kept to map the chosen description back to its index; with duplicate descriptions,
        // indexOf returns the first.
        this.policies = Arrays.asList(policies);
        model.setRowCount(0);
        for (String f : files) {
            // policies must not be empty: its last entry is the default for every file.
            model.addRow(new Object[] {f, policies[policies.length - 1]});
        }
        // The combo offers the same strings that fill the cells, so indexOf finds every choice.
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<String>(policies)));
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Returns <code>true</code> unless the dialog was closed with OK.
     *
     * @return true or false.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Returns the chosen policies.
     *
     * @return A map of the files to the index of the chosen policy.
     */
    public Map<Object, Integer> getValues() {
        Map<Object, Integer> map = new LinkedHashMap<Object, Integer>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // A cell value that is not a policy string gives -1. The LinkedHashMap keeps the table
            // order, and a duplicate path keeps only its last row.
            map.put(model.getValueAt(i, 0), policies.indexOf(model.getValueAt(i, 1)));
        }
        return map;
    }

    /**
     * Closes the dialog on OK or Cancel.
     */
    public void actionPerformed(ActionEvent e) {
        // Commit a pending combo edit first, otherwise getValues() would return the value from
        // before the edit.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        // Any source other than OK, including the Escape binding to Cancel, counts as canceled.
        canceled = !e.getSource().equals(btnOk);
        dispose();
    }
}
