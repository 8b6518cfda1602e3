package com.draroren.robot.rap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Table of remote work items whose model rows are kept in the same order as the workItems list, so
 * a model row index is also an index into workItems. It also acts as the Runnable that scrolls to
 * highlighted items on the event thread.
 */
public class RAPWorkItemTable extends AbstractSortableTable implements Runnable {
    
    /**
     * Parallel to the model rows: entry i describes model row i. Every add or removal of rows must
     * be mirrored here, or selection and highlighting map to the wrong item.
     */
    private final List<WorkItemBean> workItems = new ArrayList<WorkItemBean>();
    
    /** The date format used for rendering the created on date. */
    private DateFormat dateFormat = new SimpleDateFormat();
    
    /** The cell renderer of the RAPWorkItemTable. */
    private final Renderer renderer = new Renderer();
    
    /** The list of <code>LocalWorkItemBean</code> instances whose corresponding <code>WorkItemBean</code>
     * should be highlighted in this table.
     */
    private List<LocalWorkItemBean> itemsToHighlight;
    
    @Override
    DefaultTableModel createModel() {
        
        // Create an anonymous subclass of DefaultTableModel that generates
        // a non-editable model.
        DefaultTableModel m = new DefaultTableModel() {
            // Cells are display-only; returning false for every cell keeps the user from editing
            // any of them.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
            
        };
        
        Tools t = Tools.getInstance();
        // Column order here (name, version, date) must match the row arrays built in add() and the
        // header indexes used in resetLocale().
        m.addColumn(t.getString("agent.tableColumn.name"));
        m.addColumn(t.getString("agent.rapWorkitemsTable.version"));
        m.addColumn(t.getString("agent.rapWorkitemsTable.date"));
        
        return m;
        
    }

    @Override
    public void resetLocale() {
        
        Tools t = Tools.getInstance();
        // Header indexes 0 to 2 follow the column order set in createModel().
        this.getColumnModel().getColumn(0).setHeaderValue(t.getString("agent.tableColumn.name"));
        this.getColumnModel().getColumn(1).setHeaderValue(t.getString("agent.rapWorkitemsTable.version"));
        this.getColumnModel().getColumn(2).setHeaderValue(t.getString("agent.rapWorkitemsTable.date"));
        
    }
    
    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // One shared renderer serves every column class, so the date and file formatting plus
        // highlighting apply to all cells.
        return renderer;
    }
    
    /** Refreshes the table by replacing all <code>WorkItemBean</code> instances by those contained in the passed list.
     * Archived work items will not be rendered.
     * @param list The list of work items to be rendered.
     */
    void refresh(List<WorkItemBean> list) {
        
        DefaultTableModel m = (DefaultTableModel)this.getModel();
        // Rows are removed from the last to the first so that the indexes still to be removed do
        // not shift.
        for (int i=m.getRowCount()-1; i>=0; i--) {
            m.removeRow(i);
        }
        
        // Cleared together with the model rows to keep both in step. A null list leaves the table
        // empty.
        workItems.clear();
        
        if (list != null) {
            for (WorkItemBean b : list) {

                // Don't display archived items
                if (! b.archived) {
                    // Archived items are skipped before they reach workItems, so they take up
                    // neither a row nor a list entry.
                    add(b);
                }
                
            }
        }
        
    }
    
    /** Adds a <code>WorkItemBean</code> to the table.
     * @param b The <code>WorkItemBean</code> to be added.
     */
    void add(WorkItemBean b) {
        
        // Added before the row so that workItems and the model rows grow in step.
        workItems.add(b);
        
        DefaultTableModel m = (DefaultTableModel)this.getModel();
        
        Object o = null;
        // The date cell stays null when there is no audit or no creation date.
        if (b.audit != null) {
            o = b.audit.createdOn;
            if (o != null) {
                // The creation date is an ISO date string
                try {
                    // On success the cell holds the parsed epoch milliseconds, which the renderer
                    // formats as a date. If parsing fails, o keeps the raw string and the row is
                    // still added.
                    o = Tools.getInstance().getMillisForISODate((String)o);
                }
                catch (Exception e) {
                    System.err.println("Unparsable 'dateAdded' field of workitem id " + b.id + ": " + o);
                }
            }
        }
        
        // Values are given in column order: name, version, date.
        m.addRow(new Object[] {
            b.name, 
            b.version,
            o,
        });
        
    }
    
    /** Returns the list of <code>WorkItemBean</code> instances that correspond to the currently selected rows.
     * @return The list of <code>WorkItemBean</code> instances that correspond to the currently selected rows (may be null if
     * no rows are currently selected).
     */
    List<WorkItemBean> getSelectedItems() {
        
        List<WorkItemBean> l = null;
        
        int[] rows = getSelectedRows();
        if (rows != null && rows.length > 0) {
            l = new ArrayList<WorkItemBean>();
            for (int row : rows) {
                // The row is a view index, and the guard compares it with the list size before
                // converting it to a model index.
                if (workItems.size() > row) {
                    // Converting to a model index lets the selection map to the right item while
                    // the table is sorted.
                    l.add(workItems.get(convertRowIndexToModel(row)));
                }
            }
        }
        
        // Null, not an empty list, when nothing is selected.
        return l;
        
    }
    
    /** Defines the list of <code>LocalWorkItemBean</code> whose corresponding remote <code>WorkItemBean</code>s 
     * should be highlighted in this table.
     * @param itemsToHighlight The list of <code>LocalWorkItemBean</code> whose corresponding remote <code>WorkItemBean</code>s
     * should be highlighted in this table.
     */
    public void setItemsToHighlight(List<LocalWorkItemBean> itemsToHighlight) {
        
        this.itemsToHighlight = itemsToHighlight;
        
        // Scrolling is queued for later so run() sees the rows laid out. Null or empty input only
        // repaints the table.
        if (itemsToHighlight != null && !itemsToHighlight.isEmpty()) {
            
            // Scroll to item (run later)
            SwingUtilities.invokeLater(this);
            
        }
        
        // Repaint the entire table 
        repaint();
        
    }
    
    /** Returns the default sorting order of this table.
     * @return An array of columns of the default sort order or null if there is no default sort order.
     * The first element of each array is the column index whilst the second one is one
     * of <code>ASCENDING</code> or <code>DESCENDING</code>. 
     */
    @Override
    int[] getInitialSort() {
        // Null means there is no default sort.
        return null;
    }
    
    /** This implementation scrolls to the work items 
     * passed to <code>setItemsToHighlight()</code>.
     */
    @Override
    public void run() {
        
        // Scroll to the highlighted work items
        List<LocalWorkItemBean> h = itemsToHighlight;
        // Reads the field once into h so the loop keeps using the same list even if
        // setItemsToHighlight() replaces it.
        if (h != null && workItems != null) {
            Rectangle r = null;
            
            // Find the range rectangle of all workitems
            for (LocalWorkItemBean lb : h) {
                
                for (WorkItemBean tb : workItems) {

                    // Items are matched by uid, and a null uid never matches.
                    if (tb.uid != null && tb.uid.equals(lb.uid)) {

                        // Index must be within the table rows
                        int i = workItems.indexOf(tb);
                        // indexOf gives the model index, which must be below the row count before
                        // it is converted to a view index.
                        if (i >= 0 && i < getRowCount()) {
                            int row = this.convertRowIndexToView(i);
                            if (row >= 0) {
                                Rectangle cellRect = this.getCellRect(row, 0, true);
                                if (r == null) {
                                    // Copied so that later add() calls grow r and leave the
                                    // rectangle returned by getCellRect untouched.
                                    r = new Rectangle(cellRect);
                                }
                                else {
                                    // The union of all matched cells becomes one rectangle, so a
                                    // single scroll covers the whole highlighted range.
                                    r.add(cellRect);
                                }
                            }

                        }
                    }

                }

            }
            
            if (r != null) {
                scrollRectToVisible(r);
            }
        }
    }
    
    /** The class responsible for rendering the RAPWorkItemTable.
     */
    private class Renderer extends DefaultTableCellRenderer {
        
        /** The highlight color for work items that are also present locally.
         */
        private final Color HIGHLIGHT_COLOR = new Color(255, 225, 135);
        
        /** The original default background color - cached on the 1st call of getTableCellRendererComponent().
         */
        private Color originalColor;
        
        @Override
        public  Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          
            // The background is captured once, before super can change it, so every unhighlighted
            // row gets this color back.
            if (originalColor == null) {
                originalColor = getBackground();
            }
            JLabel l = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            if (value instanceof File) {
                l.setText(((File)value).getName());
            }
            else if (value instanceof Long) {
                // Long values are the millisecond dates stored by add().
                l.setText(dateFormat.format(new Date((Long)value)));
            }
            
            Color c = originalColor;
            
            // Highlight the requested work items
            List<LocalWorkItemBean> h = itemsToHighlight;
            if (h != null) {
                try {
                    // The view row is converted to a model index to find its item. An index error
                    // or bad cast is caught below, and the cell then keeps the original color.
                    WorkItemBean b = workItems.get(convertRowIndexToModel(row));
                    
                    for (WorkItemBean item : h) {
                        
                        if (item.uid != null && item.uid.equals(b.uid)) {
                            c = HIGHLIGHT_COLOR;
                            break;
                        }
                        
                    }
                }
                catch (Exception e) {
                }
            }
            
            // Selected rows keep the selection background that super set.
            if (! isSelected) {
                setBackground(c);
            }
            
            return l;
        }
    }
}
