/*
 * Shows the items held by the ExecutedItems singleton in a read-only, sortable table with five
 * columns: name, status code, uploaded flag, run ID and time. It also keeps the title of the
 * enclosing tab in step with the number of visible rows. Each change notification from
 * ExecutedItems is moved onto the event thread and calls refresh, which rebuilds every row and
 * replaces the items list that the renderer and getSelectedItems index by model row.
 * calculateStatus turns each item into an int code; the renderer maps that code to a text and
 * icon, and ResultRowFilter maps it to one of the five SHOW flags that setVisibleResults sets. A
 * left double-click selects the row and sends the parent the "properties" command.
 */
package com.draroren.robot.rap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * The table to display executed items and their results.
 * @see ExecutedItems
 */
class ExecutedItemsTable extends AbstractSortableTable implements ChangeListener, MouseMotionListener {    
    /**
     * Icons shown in the result and uploaded columns, chosen by the status code that
     * calculateStatus produces.
     */
    private static final Icon ICON_PASS = Tools.getInstance().getIcon("pass16.png");
    private static final Icon ICON_FAIL = Tools.getInstance().getIcon("dependency_fail16.png");
    /**
     * Cancelled items and items that failed to start load the same icon file, so in the result
     * column they differ only by their text.
     */
    private static final Icon ICON_CANCEL = Tools.getInstance().getIcon("fail16.png");
    private static final Icon ICON_FAILED_TO_START = Tools.getInstance().getIcon("fail16.png");
    private static final Icon ICON_RESTARTING = Tools.getInstance().getIcon("refresh16.png");
    private static final Icon ICON_EXECUTING = Tools.getInstance().getIcon("play16.png");
    private static final Icon ICON_UPLOADED = Tools.getInstance().getIcon("ok15.png");
    
    /**
     * Formats the time column; a SimpleDateFormat created with no arguments uses the default
     * pattern of the default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat();
    /**
     * The one filter installed on the row sorter; setVisibleResults changes its flags in place
     * instead of installing a new filter.
     */
    private final ResultRowFilter filter = new ResultRowFilter();  
    
    /**
     * The list from which the rows were last built, in the same order, so a model row index is
     * also an index into this list.
     */
    private List<ExecutedItem> items;
    /**
     * Receives the "properties" action after a double-click.
     */
    private final ActionListener parentPanel;
    
    // Constants used in ResultRowFilter
    static final int EXECUTING = 0;
    static final int RESTARTING = 1;
    static final int PASS = 2;
    static final int FAIL = 3;
    static final int ERROR = 4;
    
    /**
     * Creates the table and fills it with the executed items.
     * @param parent the parent panel, the table reports the double-click on a line as the action command
     * "properties"
     */
    ExecutedItemsTable(ActionListener parent) {
        this.parentPanel = parent;
        this.setDefaultRenderer(Object.class, new ExecutedItemRenderer());
        this.setRowHeight(24);
        this.addMouseMotionListener(this);
        
        // After this registration, every change in ExecutedItems reaches stateChanged. The
        // following cast assumes the superclass has installed a TableRowSorter; with any other
        // sorter it throws ClassCastException.
        ExecutedItems.getInstance().addListener(this);
        ((TableRowSorter)getRowSorter()).setRowFilter(filter);
        // The filter is already in place, so the first fill is filtered and resetTab counts only
        // the rows that pass it.
        refresh();
    }
    
    /**
     * Supplies the initial sort setting to AbstractSortableTable.
     */
    @Override
    int[] getInitialSort() {
        return new int[] {0, 0};
    }    
    
    /**
     * Creates the non-editable table model with columns corresponding to the execution data.
     */
    @Override
    DefaultTableModel createModel() {     
        // Create the table model
        DefaultTableModel m = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is read-only, so a double-click opens the properties instead of
                // starting a cell editor.
                return false;
            }
        };		
        
        // Add the columns
        Tools t = Tools.getInstance();
        // The column order here fixes the indices used elsewhere: 0 name, 1 status code, 2
        // uploaded, 3 run ID and 4 time. The renderer, the filter (column 1) and resetLocale
        // depend on it.
        m.addColumn(t.getString("agent.tableColumn.name"));
        m.addColumn(t.getString("agent.tableColumn.result"));  
        m.addColumn(t.getString("agent.tableColumn.uploaded"));
        m.addColumn(t.getString("agent.tableColumn.runid"));  
        m.addColumn(t.getString("agent.tableColumn.date"));          
        
        return m;
    }    
    
    @Override
    public void resetLocale() {
        Tools t = Tools.getInstance();
        // Only the header texts are replaced, so column widths and the sort state stay as they
        // are.
        getColumnModel().getColumn(0).setHeaderValue(t.getString("agent.tableColumn.name"));
        getColumnModel().getColumn(1).setHeaderValue(t.getString("agent.tableColumn.result"));  
        getColumnModel().getColumn(2).setHeaderValue(t.getString("agent.tableColumn.uploaded"));
        getColumnModel().getColumn(3).setHeaderValue(t.getString("agent.tableColumn.runid"));  
        getColumnModel().getColumn(4).setHeaderValue(t.getString("agent.tableColumn.date"));
        
        // The tab title is also a localized string, so it is rebuilt in the new language.
        resetTab();
    }
    
    /**
     * Clears the table model and adds rows from the <code>ExecutedItems</code>.
     * @see ExecutedItems
     */
    void refresh() {
        DefaultTableModel m = (DefaultTableModel) getModel();
        // Rows are removed from the last one down, so removing a row never shifts the index of a
        // row still to be removed.
        for (int i = m.getRowCount() - 1; i >= 0; i--) {
            m.removeRow(i);
        }
        List<ExecutedItem> l = ExecutedItems.getInstance().getItems();
        // The list is saved in the same pass that adds the rows, which keeps list index and model
        // row index equal.
        this.items = l;
        for (ExecutedItem e : l) {
            String name = e.getWorkitemName();
            // A blank name is replaced by a localized label built from the queue item ID, but only
            // when that ID is zero or more; otherwise the null or blank name is kept.
            if (name == null || name.trim().isEmpty()) {
                if (e.getQueueItemId() >= 0) {
                    name = Tools.getInstance().getString("agent.rapQueueItem", Integer.toString(e.getQueueItemId()));
                }
            }
            // A null run ID becomes an empty string, and the time is stored as a Long that the
            // renderer formats as a date.
            m.addRow(new Object[]{
                name,
                calculateStatus(e), 
                Boolean.valueOf(e.isUploaded()),
                e.getRunId() == null ? "" : Integer.toString(e.getRunId()),
                Long.valueOf(e.getTime())
            });
        }  
        resetTab();
    }
    
    /**
     * Returns the code for the result column; the checks are ordered so the first that matches
     * wins. For example, an item pending restart gives MIN_VALUE + 1 even when it also has a
     * cancelled result.
     */
    static int calculateStatus(ExecutedItem e) {
        int status;
        // MIN_VALUE + 1 means restarting.
        if (e.isPendingRestart()) {
            status = Integer.MIN_VALUE + 1;
        } else if (RAP3Constants.RAPResultType.Cancelled.equals(e.getRapResult())) {
            status = Integer.MIN_VALUE + 2;
        } else if(!e.isExecuting() && (e.getRapResult() == null || e.getRapResult() == RAP3Constants.RAPResultType.ExecutionFailed)){
            status = Integer.MAX_VALUE;
        } else if (e.getResult() == null) {
            status = e.isExecuting() ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        } else {
            // Any nonzero exit code becomes 1, so the table never holds a code that could clash
            // with the special values. For example, exit code 3 gives 1, which is shown as failed.
            status = e.getResult().intValue() == 0 ? 0 : 1;
        }
        return status;
    }
    
    /**
     * Sets the name of the tab in which this table appears according to the number of rows.
     */
    void resetTab() {        
        // Walks up from the table through its ancestors. prev is always the direct child of c, so
        // the tab found is the one whose component is the ancestor holding this table.
        Container c = this.getParent();        
        Component prev = this;
        do {
            if (c instanceof JTabbedPane) {
                JTabbedPane tp = (JTabbedPane) c;
                for (int i = 0; i < tp.getTabCount(); i++) {
                    if (prev.equals(tp.getComponentAt(i))) {
                        // getRowCount counts only the rows that pass the filter. The second title
                        // key is used when that count reaches the maximum size of ExecutedItems.
                        int cnt = getRowCount();
                        String title;
                        if (cnt >= ExecutedItems.getInstance().getMaximumSize()) {
                            title = "agent.executedTable.tab2";
                        } else {
                            title = "agent.executedTable.tab";
                        }
                        tp.setTitleAt(i, Tools.getInstance().getString(title, Integer.valueOf(getRowCount())));
                        // Setting c to null ends the outer loop too, so only the nearest enclosing
                        // tabbed pane is updated.
                        c = null;
                        break;
                    }
                }
            } 
            // If no tabbed pane is found, the loop stops at the top of the hierarchy and changes
            // nothing.
            prev = c;
        } while (c != null && (c = c.getParent()) != null);    
    }    
        
    /**
     * Returns the list of <code>ExecutedItem</code> objects that correspond to the selected table rows,
     * or <code>null</code> if no row is selected.
     * @return null or a list of <code>ExecutedItem</code> objects.
     * @see ExecutedItem
     */
    List<ExecutedItem> getSelectedItems() {
        List<ExecutedItem> items = null;
		// Selected rows are view indices. Each one is converted to a model index before the items
		// list is read, so sorting and filtering do not change which item is returned.
		int[] rows = getSelectedRows();
		if (rows != null && rows.length > 0) {	
			items = new ArrayList<>(rows.length + 2);
            List<ExecutedItem> l = this.items;	
			for (int row : rows) {
                items.add(l.get(convertRowIndexToModel(row)));
			}
		} 
        return items;
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        // This may be called from non-EDT thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        // Reacts only to a left-button click with a click count of two or more.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
            int row = rowAtPoint(e.getPoint());
            if (row >= 0) {
                // The clicked row becomes the only selected row before the parent is told.
                this.getSelectionModel().setSelectionInterval(row, row);   
                // The action is posted after the current mouse event has been handled, so the
                // parent receives it with the new selection in place.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        parentPanel.actionPerformed(new ActionEvent(ExecutedItemsTable.this, 
                                ActionEvent.ACTION_PERFORMED, "properties"));
                    }
                });
            }
        }
        // The superclass handler still runs for every click.
        super.mouseClicked(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {    
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        String tt = null;
        setToolTipText(tt);
    }
    
    private class ExecutedItemRenderer extends DefaultTableCellRenderer {
        private Color origColor;
        
        @Override
        public Component getTableCellRendererComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row, int column) {
            // The label returned is the renderer itself, reused for every cell, so each property
            // set below stays in effect until the next cell changes it.
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);                        
            // The first unselected background seen is kept as the even-row color, because
            // setBackground below overwrites the label the renderer reuses.
            if (origColor == null && !isSelected) {
                // The first unselected background is read before any row is painted with the odd
                // color.
                origColor = l.getBackground();
            }
            
            Icon i = null;
            
            if (column == 0) {
                // Columns 0 and 1 return early from the chain below, so the File, Date and Long
                // cases only ever apply to columns 3 and 4.
                ExecutedItem e = items.get(convertRowIndexToModel(row));
                i = getIcon(e);
            } else if (column == 1) {
                // The switch uses the same codes as calculateStatus. For example, 1 falls to the
                // default and shows failed; MAX_VALUE shows failed to start.
                if (value instanceof Number) {
                    int exitCode = ((Number) value).intValue();
                    String text = null;
                    switch (exitCode) {
                        case 0: 
                            text = "agent.result.pass";
                            i = ICON_PASS;
                            break;
                        case Integer.MIN_VALUE: 
                            text = "agent.result.executing";
                            i = ICON_EXECUTING;
                            break;
                        case Integer.MIN_VALUE + 2:
                            text = "agent.result.cancelled";
                            i = ICON_CANCEL;
                            break;
                        case Integer.MIN_VALUE + 1:
                            text = "agent.result.restarting";
                            i = ICON_RESTARTING;
                            break;
                        case Integer.MAX_VALUE: 
                            text = "agent.result.failedToStart";
                            i = ICON_FAILED_TO_START;
                            break;
                        default:                        
                            text = "agent.result.failed";        
                            i = ICON_FAIL;
                    } 
                    l.setText(Tools.getInstance().getString(text));
                } 
            } else if (column == 2) {
                // Clears the Boolean text so that column 2 shows only the icon, and no icon when
                // the item is not uploaded.
                setText(null);
                if (value instanceof Boolean && ((Boolean) value).booleanValue()) {
                    i = ICON_UPLOADED;
                }                
            } else if (value instanceof File) {
                l.setText(((File) value).getName());
            } else if (value instanceof Date) {
                l.setText(dateFormat.format((Date) value));
            } else if (value instanceof Long) {
                // The time column holds a Long from refresh, which is formatted here as a date.
                l.setText(dateFormat.format(new Date(((Long) value).longValue())));
            }        
                
            l.setIcon(i);   
            // Alignment is set on every call because the reused label would otherwise keep the
            // value from the last cell.
            l.setHorizontalAlignment(column == 2 || column == 3 ? JLabel.CENTER : JLabel.LEFT);
            
            if (!isSelected) {
                // Unselected rows alternate colors: odd view rows use the odd-row color and even
                // rows use the saved default background.
                setBackground(row % 2 == 1 ? LocalPackageTable.ODD_ROW_COLOR : origColor);
            }
            setBorder(null);
            return l;
        }
        
        private Icon getIcon(ExecutedItem e) {
            WorkItemBean.TYPE type = e.getWorkitemType();
            // An item with no type is treated as RAP if it has a queue item ID of zero or more,
            // and as an executable package otherwise.
            if (type == null) {
                type = e.getQueueItemId() >= 0 ? WorkItemBean.TYPE.RAP : WorkItemBean.TYPE.EXECUTABLE_PACKAGE;
            }
            switch (type) {
                case RAP: return LocalPackageTable.ICON_TYPE_RAP;
                case RAW: return LocalPackageTable.ICON_TYPE_RAW;
                case EXECUTABLE_PACKAGE: return LocalPackageTable.ICON_TYPE_EXECUTABLE_PACKAGE;
                default: return null;
            }
        }
    }
    
    /**
     * Sets the rows that may be visible with the current filter settings.
     * @param executing whether the executing items are included
     * @param restarting whether the restarting items are included
     * @param pass whether the items that executed successfully are included
     * @param fail whether the items that failed are included
     * @param error whether the items that were cancelled or failed to start are included
     * @see ExecutedItemsTable#EXECUTING
     * @see ExecutedItemsTable#RESTARTING
     * @see ExecutedItemsTable#PASS
     * @see ExecutedItemsTable#FAIL
     * @see ExecutedItemsTable#ERROR
     */
    void setVisibleResults(boolean executing, boolean restarting, boolean pass, boolean fail, boolean error) {
        filter.SHOW[EXECUTING] = executing;
        filter.SHOW[RESTARTING] = restarting;
        filter.SHOW[PASS] = pass;
        filter.SHOW[FAIL] = fail;
        // The five flags are indexed by the constants, so their order matches the parameters.
        filter.SHOW[ERROR] = error;
        ((DefaultTableModel) this.getModel()).fireTableDataChanged();
        // The data-changed event makes the sorter apply the filter again. The row count can change
        // with it, so the tab title is recomputed.
        resetTab();
    }
    
    private class ResultRowFilter extends RowFilter<Object, Object> {

        /**
         * All five result groups are shown until setVisibleResults is called.
         */
        final boolean[] SHOW = new boolean[] {true, true, true, true, true};

        @Override
        public boolean include(
                RowFilter.Entry<? extends Object, ? extends Object> entry) {           
            // Reads the status code from column 1.
            Object o = entry.getValue(1);
            if (o instanceof Number) {
                switch (((Number) o).intValue()) {
                    case 0: return SHOW[PASS];
                    case Integer.MIN_VALUE: return SHOW[EXECUTING];
                    case Integer.MIN_VALUE + 2: 
                    // Cancelled (MIN_VALUE + 2) and failed to start (MAX_VALUE) both fall under
                    // the ERROR flag.
                    case Integer.MAX_VALUE: return SHOW[ERROR];
                    case Integer.MIN_VALUE + 1: return SHOW[RESTARTING];
                    default: return SHOW[FAIL];
                }
            } else {
                // A row whose column 1 is not a number is always hidden.
                return false;
            }
        }
    }
    
    
}
