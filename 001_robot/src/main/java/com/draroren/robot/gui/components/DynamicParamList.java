package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 * An editable list of name and value pairs, e.g. script variables: one row of a name and a value
 * field per pair, with buttons to add a row and to remove the last one. Rows with an empty name
 * are left out when the list is saved.
 */
public class DynamicParamList extends JPanel implements ActionListener {

    private final JLabel lblName = new JLabel("Name");
    private final JLabel lblValue = new JLabel("Value");
    private final JPanel rows = new JPanel(new GridBagLayout());
    private final JButton btnAdd = new JButton("Add", ApplicationSupport.getImageIcon("new16.gif"));
    private final JButton btnRemove = new JButton("Remove", ApplicationSupport.getImageIcon("delete16.gif"));
    /**
     * Each entry is {name field, value field}, in display order.
     */
    private final List<JTextField[]> fields = new ArrayList<>();
    /**
     * Listeners are kept so that rows added later get them too.
     */
    private final List<DocumentListener> listeners = new ArrayList<>();

    /**
     * Creates the list.
     * @param values the initial pairs, or null for one empty row.
     */
    public DynamicParamList(Map<String, String> values) {
        super(new BorderLayout());
        add(rows, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT));
        south.add(btnAdd);
        south.add(btnRemove);
        add(south, BorderLayout.SOUTH);
        btnAdd.addActionListener(this);
        btnRemove.addActionListener(this);
        // No listeners exist yet, so building the first rows notifies nobody.
        setValues(values);
    }

    /** Returns the label above the name fields. */
    public JLabel getLabelName() {
        return lblName;
    }

    /** Returns the label above the value fields. */
    public JLabel getLabelValue() {
        return lblValue;
    }

    /**
     * Adds a listener of the text of all name and value fields, including the rows added later.
     * Removing a row clears its fields first, so the listener is told about it.
     * @param l the listener.
     */
    public void addDocumentListener(DocumentListener l) {
        listeners.add(l);
        for (JTextField[] row : fields) {
            row[0].getDocument().addDocumentListener(l);
            row[1].getDocument().addDocumentListener(l);
        }
    }

    /**
     * Puts the pairs with a non-empty name to a container.
     * @param cfg the container.
     */
    public void savePreferences(SimplePreferenceContainer cfg) {
        for (JTextField[] row : fields) {
            String name = row[0].getText().trim();
            if (!name.isEmpty()) {
                // Only the name is trimmed; the value is stored as typed.
                cfg.setString(name, row[1].getText());
            }
        }
    }

    /**
     * Replaces the rows with the values of a container.
     * @param cfg the container.
     */
    public void loadPreferences(SimplePreferenceContainer cfg) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : cfg.getMap().entrySet()) {
            // Keys are taken by toString(); a null value becomes an empty row value.
            m.put(e.getKey().toString(), e.getValue() == null ? "" : e.getValue().toString());
        }
        setValues(m);
    }

    /** Replaces the rows with the given pairs, or with one empty row. */
    private void setValues(Map<String, String> values) {
        // Removing the rows one by one clears each of them, so listeners see the old text go away.
        while (!fields.isEmpty()) {
            removeRow();
        }
        if (values == null || values.isEmpty()) {
            // There is always at least one row, even for empty input.
            addRow("", "");
        } else {
            for (Map.Entry<String, String> e : values.entrySet()) {
                addRow(e.getKey(), e.getValue());
            }
        }
    }

    private void addRow(String name, String value) {
        JTextField[] row = {new JTextField(name, 12), new JTextField(value, 16)};
        for (DocumentListener l : listeners) {
            row[0].getDocument().addDocumentListener(l);
            row[1].getDocument().addDocumentListener(l);
        }
        fields.add(row);
        layoutRows();
    }

    private void removeRow() {
        // Callers make sure a row exists; the last one is removed.
        JTextField[] row = fields.remove(fields.size() - 1);
        // The fields are cleared before they are dropped, so document listeners see the removal as
        // a text change.
        row[0].setText("");
        row[1].setText("");
        layoutRows();
    }

    private void layoutRows() {
        // The grid is rebuilt from scratch, with the labels in row 0 and the pairs below.
        rows.removeAll();
        Insets in = new Insets(1, 1, 1, 4);
        rows.add(lblName, new GridBagConstraints(0, 0, 1, 1, 0.4, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        rows.add(lblValue, new GridBagConstraints(1, 0, 1, 1, 0.6, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
        int y = 1;
        for (JTextField[] row : fields) {
            rows.add(row[0], new GridBagConstraints(0, y, 1, 1, 0.4, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));
            rows.add(row[1], new GridBagConstraints(1, y++, 1, 1, 0.6, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));
        }
        // Remove is disabled at one row, so the button never empties the list.
        btnRemove.setEnabled(fields.size() > 1);
        revalidate();
        repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnAdd) {
            addRow("", "");
        } else if (fields.size() > 1) {
            removeRow();
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            // The window is packed so that it grows and shrinks with the rows.
            w.pack();
        }
    }
}
