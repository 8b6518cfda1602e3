/*
 * Base for sortable Swing tables whose subclasses supply the model and the initial sort columns.
 * Columns 0 and 1 are sorted through this class's own compare, which orders numbers and dates by
 * value and everything else by locale-aware text. When a toolbar is attached, a right click on a
 * row makes sure that row is selected and then shows the popup menu the toolbar builds.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.L10nComponent;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

abstract class AbstractSortableTable extends JTable 
implements Comparator<Object>, MouseListener, L10nComponent {
    
    /**
     * Returns the column indexes toggled in order, the last one becoming the primary sort. Null
     * means column 0 ascending. Repeating an index reverses it, so {0, 0} sorts column 0
     * descending.
     */
    abstract int[] getInitialSort();
    abstract DefaultTableModel createModel();
    /**
     * Uses the default locale as it stands when the table is built, and serves all text
     * comparisons.
     */
    final Collator C = Collator.getInstance(Locale.getDefault());

    AbstractSortableTable() {
        // Called from this constructor before any subclass field initializers have run, so
        // createModel must not depend on subclass instance fields.
        DefaultTableModel model = createModel();
        setModel(model);
        setPreferredScrollableViewportSize(new Dimension(350, 220));
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setCellSelectionEnabled(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        TableRowSorter sorter = new TableRowSorter(model);
        // Only the first two columns use compare; any other column keeps the sorter's default
        // comparison.
        sorter.setComparator(0, this);
        sorter.setComparator(1, this);
        
        setRowSorter(sorter);
        int[] sort = getInitialSort();
        if (sort==null) {
            sort = new int[] {0};
        }
        for (int i : sort) {
            sorter.toggleSortOrder(i);
        }
    }

    @Override
    public void sorterChanged(RowSorterEvent rse) {
        super.sorterChanged(rse);
        getSelectedRow();
    }

    @Override
    public int compare(Object o, Object o1) {
        if ((o instanceof Number) && (o1 instanceof Number)) {
            double d1 = ((Number)o).doubleValue();
            double d2 = ((Number)o1).doubleValue();
            return d1==d2 ? 0 : d1>d2 ? 1 : -1;
        }
        if (o instanceof Date && o1 instanceof Date) {
            long d1 = ((Date)o).getTime();
            long d2 = ((Date)o1).getTime();
            return d1==d2 ? 0 : d1>d2 ? 1 : -1;
        } else {
            // Values that are neither two numbers nor two dates are compared as text, so a Number
            // paired with a String is ordered by its toString form.
            String s1 = o==null || o instanceof String ? (String)o : o.toString();
            String s2 = o1==null || o1 instanceof String ? (String)o1 : o1.toString();
            return C.compare(s1, s2);
        }        
    }

    private GenericToolBar toolBar;

    public GenericToolBar getToolBar() {
        return toolBar;
    }

    public void setToolBar(final GenericToolBar toolBar) {
        if (toolBar==null) {
            removeMouseListener(this);
        } else {
            addMouseListener(this);
        }
        this.toolBar = toolBar;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Copied so the menu built later uses the toolbar that was set at click time.
        final GenericToolBar tb = toolBar;
        if (tb!=null && e.getButton()==MouseEvent.BUTTON3) {
            int row=rowAtPoint(e.getPoint());
            if (row>=0) {
                int[] rows = getSelectedRows();
                boolean isSelected = false;
                if (rows!=null) {
                    for (int i : rows) {
                        if (i==row) {
                            isSelected = true;
                            break;
                        }
                    }
                }
                // Clicking a row that is already selected keeps the whole multi-row selection for
                // the menu; clicking any other row replaces the selection with that row alone.
                if (!isSelected) {
                    getSelectionModel().setSelectionInterval(row,row);
                }
                // The menu is built and shown on a later event-dispatch cycle; if createMenu
                // returns null, nothing is shown.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JPopupMenu m = tb.createMenu();
                        if (m!=null) {
                            m.show(AbstractSortableTable.this, e.getX(), e.getY());
                        }
                    }
                });
            }
        }
    }

    /**
     * Only clicks are handled; the remaining mouse events are deliberately ignored.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        
    }

    @Override
    public void mouseExited(MouseEvent e) {
        
    }


}
