/*
 * A read-only, sortable table of name/value rows. refresh() rebuilds its rows from a map, in key
 * order, and resetLocale() translates the column headers again.
 */
package com.draroren.robot.rap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * The configuration table.
 *
 */
class ConfigTable extends AbstractSortableTable {
    
    ConfigTable() {
        refresh(null);
    }
    
    /**
     * Refreshes the table.
     * 
     * @param params    The new data.
     */
    final void refresh(Map<String, String> params) {
        DefaultTableModel m = (DefaultTableModel) getModel();
        // Removes every existing row first, so a null or empty map leaves the table empty.
        while (m.getRowCount() > 0) {
            m.removeRow(0);
        }
        if (params != null && !params.isEmpty()) {
            List<String> l = new ArrayList<>(params.keySet());
            // Rows are added in key order; for example, {b=2, a=1} gives row "a" first and then
            // row "b".
            Collections.sort(l);
            for (String key : l) {
                m.addRow(new Object[] {
                    key, params.get(key)
                });
            }
        }
    }

    @Override
    int[] getInitialSort() {
        // Sorts by the name column at first.
        return new int[] { 0 };
    }

    @Override
    DefaultTableModel createModel() {
        // Every cell is made non-editable by overriding isCellEditable.
        DefaultTableModel m = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        Tools t = Tools.getInstance();
        m.addColumn(t.getString("agent.configTableColumn.name"));
        m.addColumn(t.getString("agent.configTableColumn.value"));
        // Installs the model on the table itself, as well as returning it to the caller.
        setModel(m);
        return m;
    }
    
    @Override
    public void resetLocale() {
        Tools t = Tools.getInstance();
        getColumnModel().getColumn(0).setHeaderValue(t.getString("agent.configTableColumn.name"));
        getColumnModel().getColumn(1).setHeaderValue(t.getString("agent.configTableColumn.value"));
    }
}
