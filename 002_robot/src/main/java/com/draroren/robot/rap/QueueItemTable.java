/*
 * Shows the agent's job queue as a four-column table (ID, name, status, priority) and keeps it in
 * step with the queue lists passed to refresh. refresh stores the latest list in queueItems and
 * merges it into the existing model rows, updating, removing and appending rows in place rather
 * than rebuilding the model. The same queueItems list is read by getSelectedItems, to map selected
 * rows back to beans, and by the shared cell renderer, to highlight rows whose item this agent
 * runs. Every column index in these methods relies on the column order set in createModel.
 */
package com.draroren.robot.rap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Cells cannot be edited and every column uses one renderer; the superclass gets its initial sort
 * and model from getInitialSort and createModel.
 */
public class QueueItemTable extends AbstractSortableTable {

    // Keeps the latest queue state
    private final List<QueueItemBean> queueItems = new ArrayList<>();
    
    /**
     * A single renderer instance serves every cell, so any state it holds, such as the captured
     * background colour, is shared across all rows and columns.
     */
    private final QueueTableCellRenderer renderer = new QueueTableCellRenderer();

    QueueItemTable() {
        // Passing null takes the empty-queue branch, which clears any rows and leaves queueItems
        // empty.
        refresh(null);
        setPreferredScrollableViewportSize(new Dimension(350, 220));
        // With no editor registered for Object, and DefaultTableModel reporting Object for every
        // column, editing a cell is never started, so the table is read-only.
        setDefaultEditor(Object.class, null);
  
    }
    
    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // Returns the same renderer for every column class, so the ID and priority numbers are
        // drawn by it too instead of by the standard number renderer.
        return renderer;
    }
    
    /**
     * Merges queueList into the model in place. Example: rows with IDs 1, 2, 3 and a list holding
     * 2 and 4 give: row 1 removed (index stays 0), row 2 updated (index to 1), row 3 removed, then
     * 4 appended, leaving rows 2 and 4.
     */
    void refresh(List<QueueItemBean> queueList) {
        DefaultTableModel model = (DefaultTableModel) getModel();
        // Cleared before the empty check so the renderer and getSelectedItems also see an empty
        // queue when null or an empty list arrives.
        queueItems.clear();
        if (queueList == null || queueList.isEmpty()) {
            // Empty queue, delete all items from the table
            while (model.getRowCount() > 0) {
                model.removeRow(0);
            }
            return;
        }

        queueItems.addAll(queueList);
        // Working copy: items matched to an existing row are removed from it, so what remains are
        // the new items; queueItems and the caller's list are not touched.
        final List<QueueItemBean> appendItems = new ArrayList<>(queueList);
        
        // Remove rows no longer existing in the server queue and update the remaining rows
        for (int i = 0; i < model.getRowCount();) {
            boolean exists = false;
            // Reads the model row, not the view row, so the loop is unaffected by sorting; column
            // 0 must hold a Number.
            final int id = ((Number) model.getValueAt(i, 0)).intValue();
            for (final QueueItemBean item : queueList) {
                // If two beans share this ID, only the first is matched here, and the other stays
                // in appendItems and is appended as a new row.
                if (item.id.intValue() == id) {
                    exists = true;
                    model.setValueAt(item.itemText, i, 1);
                    String statusLabel = item.status;
                    // A pending restart overrides both the raw status and the phase.
                    if (item.pendingRestart) {
                        statusLabel = Tools.getInstance().getString("agent.result.restarting");
                    } else if (item.phase != null) {
                        // For active items, display the phase name as the status
                        try {
                            // valueOf throws for a status string that matches no constant, or for
                            // null; the catch then keeps the raw status as the label.
                            final RAP3Constants.QueueItemStatus s = RAP3Constants.QueueItemStatus.valueOf(item.status);
                            switch (s) {
                            case Executing:
                            case Paused:
                            case Pending:
                            case Stopping:
                                statusLabel = item.phase.name();
                                break;
                            default:
                                break;
                            }
                        } catch (Exception unused) {
                        }
                    }
                    model.setValueAt(statusLabel, i, 2);
                    model.setValueAt(item.priority, i, 3);
                    // Mark that the row was already added
                    appendItems.remove(item);
                    break;
                }
            }
            if (!exists) {
                // Remove queue item ID that does not appear in the server queue
                model.removeRow(i);
            } else {
                // The index moves on only for kept rows, because removeRow shifts the following
                // rows up into index i.
                i++;
            }

        }

        // Append remaining new items
        for (final QueueItemBean item : appendItems) {
            // New rows get the raw status; the phase or restart label replaces it only on a later
            // refresh, when the row goes through the update path.
            model.addRow(new Object[] {item.id, item.itemText, item.status, item.priority});
        } 
    }
    
    /**
     * Returns null, not an empty list, when nothing is selected; selected rows whose ID is not in
     * queueItems are left out, so the list can be shorter than the selection.
     */
    List<QueueItemBean> getSelectedItems() {
        List<QueueItemBean> selectedItems = null;
        final int[] selectedRows = getSelectedRows();
        if (selectedRows != null && selectedRows.length > 0) {
            selectedItems = new ArrayList<>(selectedRows.length + 2);
            outer:
             for (final int viewRow : selectedRows) {
                // The table's getValueAt() takes view rows, so sorting is handled
                final Object idObject = getValueAt(viewRow, 0);
                if (idObject instanceof Number) {
                    final int id = ((Number) idObject).intValue();
                    for(QueueItemBean bean : queueItems) {
                        if (bean.id.intValue() == id) {
                            selectedItems.add(bean);
                            // Each row adds at most one bean, the first in queueItems with a
                            // matching ID.
                            continue outer;
                        }
                    }
            
                }
            }
        }
        return selectedItems;
    }
    
    private class QueueTableCellRenderer extends DefaultTableCellRenderer {
        /**
         * Captured from the first unselected rendered cell and then reused, so highlighted cells
         * can be reset to the normal background.
         */
        private Color origColor;
        private final Color EXEC_COLOR = Color.YELLOW;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Only an unselected cell gives the normal background, since selected cells already
            // carry the selection colour from the superclass.
            if (origColor == null && !isSelected) {
                // Remember the default background on first unselected use
                origColor = label.getBackground();
            }
            Color bg = origColor;

            // Highlight items executed by this agent
            final Number jobID = (Number) table.getValueAt(row, 0);
            if (jobID != null) {
                for (QueueItemBean item : queueItems) {
                    if (item.id != null && item.id.intValue() == jobID.intValue() && item.executedByThisAgent) {
                        bg = EXEC_COLOR;
                        break;
                    }
                }
            }
            // Made opaque so the background set below is actually painted.
            label.setOpaque(true);
            // Selected cells keep the selection background set by the superclass, so the yellow
            // highlight shows only on unselected rows.
            if (!isSelected) {
                label.setBackground(bg);
            }
            return label;
        }
    }

    @Override
    int[] getInitialSort() {
        // Column 0, the ID, is the only initial sort column.
        return new int[]{0};
    }

    @Override
    DefaultTableModel createModel() {
        // The column order here fixes the indices 0 to 3 used by refresh, getSelectedItems, the
        // renderer and resetLocale.
        final DefaultTableModel model = new DefaultTableModel();
        final Tools t = Tools.getInstance();
        model.addColumn(t.getString("agent.tableColumn.id"));
        model.addColumn(t.getString("agent.tableColumn.name"));
        model.addColumn(t.getString("agent.tableColumn.status"));
        model.addColumn(t.getString("agent.tableColumn.priority"));
        return model;
    }

    @Override
    public void resetLocale() {
        // Re-reads the same four header keys used in createModel, so headers follow a language
        // change without rebuilding the model.
        final Tools t = Tools.getInstance();
        getColumnModel().getColumn(0).setHeaderValue(t.getString("agent.tableColumn.id"));
        getColumnModel().getColumn(1).setHeaderValue(t.getString("agent.tableColumn.name"));
        getColumnModel().getColumn(2).setHeaderValue(t.getString("agent.tableColumn.status"));
        getColumnModel().getColumn(3).setHeaderValue(t.getString("agent.tableColumn.priority"));
    }

}
