/*
 * Shows local work items as a read-only table with three columns: location, schedule name and
 * last-modified time. It keeps a list of beans in the same order as the model rows, so any view
 * row can be mapped back to its bean. Items are appended through add, which skips files already
 * listed and can select the new row. Selection lookups and mouse hovering convert view rows to
 * model rows before indexing the list. One shared renderer shows File values by name and Long
 * values as formatted dates, and tooltips show the full path.
 */
package com.draroren.robot.rap;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Displays the recent project files and schedules from the
 * [AGENT_HOME]/packages directory.
 */
public class LocalWorkItemTable extends AbstractSortableTable implements MouseMotionListener {

    /**
     * Beans in insertion order; add appends to this list and to the model together, so model row i
     * is bean i.
     */
    private final List<LocalWorkItemBean> workItems = new ArrayList<LocalWorkItemBean>();
    private final LocalWorkItemRenderer renderer = new LocalWorkItemRenderer();
    private DateFormat dateFormat = new SimpleDateFormat();

    LocalWorkItemTable() {
        super();
        addMouseMotionListener(this);
    }
    
    @Override
    DefaultTableModel createModel() {
        // Anonymous model that makes every cell read-only, whatever the row or column.
        DefaultTableModel m = new DefaultTableModel() {
          @Override
          public boolean isCellEditable(int row, int column) {
            return false;
          }
        };
        Tools t = Tools.getInstance();
        // Column order here (0 location, 1 name, 2 last-modified) must match resetLocale and the
        // row arrays built in add.
        m.addColumn(t.getString("agent.localWorkitemTable.project"));
        m.addColumn(t.getString("agent.localWorkitemTable.name"));
        m.addColumn(t.getString("agent.localWorkitemTable.lastModified"));
        return m;
    }
    
    // Updates the column headers to the current locale
    @Override
    public void resetLocale() {
        Tools t = Tools.getInstance();
        getColumnModel().getColumn(0).setHeaderValue(t.getString("agent.localWorkitemTable.project"));
        getColumnModel().getColumn(1).setHeaderValue(t.getString("agent.localWorkitemTable.name"));
        getColumnModel().getColumn(2).setHeaderValue(t.getString("agent.localWorkitemTable.lastModified"));
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // The one renderer is returned for every column class, so its name and date formatting
        // apply to all columns.
        return renderer;
    }
    
    void add(LocalWorkItemBean b) {
        add (b, false);
    }
    
    void add(LocalWorkItemBean b, boolean select) {
        // Duplicates are found by File.equals on the bean's file; a second bean for the same file
        // is dropped and the table stays unchanged.
        for (LocalWorkItemBean lb : workItems) {
            if (lb.getFile().equals(b.getFile()))
                return;
        }
        workItems.add(b);
        DefaultTableModel m = (DefaultTableModel)getModel();
        String file;
        String name;
        // A schedule in a project shows as "project/file.xml" with its schedule name, while a
        // package shows only its file name and an empty name cell.
        if (b.getProject() != null) {
            file = b.getProject().getName() + "/" + b.getFile().getName();
            name = b.name;
        } else {
            file = b.getFile().getName();
            name = "";
        }
        // The timestamp is stored as a Long, and the renderer turns it into a date string.
        m.addRow(new Object[]{file, name, b.getFile().lastModified()});
        if (select) {
            // The new bean is the last model row; if the view hides it, convertRowIndexToView
            // gives -1 and nothing is selected.
            int row = convertRowIndexToView(workItems.size() - 1);
            if (row >= 0) {
                getSelectionModel().setSelectionInterval(row, row);
                scrollRectToVisible(getCellRect(row, 0, true));
            }
        }
    }
    
    /**
     * Returns the work items that the user has selected or null if no item is 
     * selected.
     * 
     * @return the work items.
     */
    List<LocalWorkItemBean> getSelectedItems() {
        List<LocalWorkItemBean> l = null;        
        int rows[] = getSelectedRows();
        if (rows != null && rows.length > 0) {
            l = new ArrayList<LocalWorkItemBean>();
            for (int row : rows) {
                if (workItems.size() > row) // Selected but not removed yet
                    l.add(workItems.get(convertRowIndexToModel(row))); 
            }
        }
        // Null rather than an empty list when nothing is selected, so callers must check for null.
        return l;
    }
    
    @Override
    int[] getInitialSort() {
        return new int[] { 2, 2 };
    }

    // Folder and runner names are too long to be displayed on the table, but they
    // are available on the tooltip.
    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        String tt = null;
        int row = rowAtPoint(e.getPoint());
        // When the pointer is outside every row, the tooltip keeps its previous text.
        if (row >= 0) {
            LocalWorkItemBean b = workItems.get(convertRowIndexToModel(row));
            tt = b.getFile().getAbsolutePath();
            setToolTipText(tt);
        }
    }
    
    private class LocalWorkItemRenderer extends DefaultTableCellRenderer {
    
        private Color origColor;
        private final Color EXEC_COLOR = Color.BLUE.brighter().brighter().brighter();
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel l = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The value's type decides the text: File cells show the bare name, Long cells a
            // formatted date, and anything else the default text.
            if (value instanceof File) {
                l.setText(((File)value).getName());
            } else if (value instanceof Long) {
                l.setText(dateFormat.format(new Date((Long)value)));
            } 
            return l;
        }
    }
}
