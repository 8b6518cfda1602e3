package com.draroren.robot.gui.components;

import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A dialog showing a map as a two column table, e.g. the properties of a result object.
 */
public class TableDialog extends JDialog {

    private final JTable table = new JTable();

    /**
     * Creates the dialog.
     * @param owner the owner window.
     */
    public TableDialog(Window owner) {
        // Modeless, so it can stay open beside the window that opened it.
        super(owner, "Properties", ModalityType.MODELESS);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(close);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        Utils.registerDialogForEscape(this, close);
    }

    /**
     * Shows a map.
     * @param map the entries.
     * @param columnNames the names of the key and the value columns.
     * @param sort true to list the keys in their natural order.
     */
    public void setMap(Map<?, ?> map, String[] columnNames, boolean sort) {
        // Each call builds a new model, replacing the earlier rows. All cells are read-only.
        DefaultTableModel m = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        Map<?, ?> entries = map;
        if (sort) {
            // Keys become strings so that keys of mixed types can be sorted. String order puts "B"
            // before "a". Keys with the same string form, e.g. 1 and "1", collapse into one row,
            // and the later value wins.
            Map<String, Object> t = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                t.put(String.valueOf(e.getKey()), e.getValue());
            }
            entries = t;
        }
        // Without sorting, rows follow the iteration order of the given map.
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            m.addRow(new Object[] {e.getKey(), e.getValue()});
        }
        table.setModel(m);
    }
}
