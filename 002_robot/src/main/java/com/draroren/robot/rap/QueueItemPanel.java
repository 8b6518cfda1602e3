/*
 * Shows job-queue items in a scrollable table, with a toolbar that holds a stop button. The stop
 * button is enabled only when exactly one row is selected and that item has `executedByThisAgent`
 * set. The check runs on construction, on every selection change and on each `refresh`. A
 * right-click selects the row under the cursor and then shows the toolbar's popup menu there.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.L10nComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class QueueItemPanel extends JPanel implements ActionListener, L10nComponent, ListSelectionListener, MouseListener {
    
    private static final String CMD_STOP = "stop";
    
    private final QueueItemTable table = new QueueItemTable();
    private GenericToolBar tb = new GenericToolBar();
    private JButton btnStop;
    
    public QueueItemPanel() {
        setLayout(new BorderLayout());
        btnStop = tb.addButton("stop16.png", null, CMD_STOP, this);
        add(new JScrollPane(table),BorderLayout.CENTER);
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(this);
        enableButtons();
    }
    
    /**
     * This method refreshes the Job Queue Panel.
     * @param list the new data to refresh the panel with.
     */
    void refresh(final List<QueueItemBean> list) {
       // The button state is computed from the selection as it is before `table.refresh` replaces
       // the rows.
       enableButtons();
       table.refresh(list);
    }
    
    private void enableButtons() {
        List<QueueItemBean> l = table.getSelectedItems();
        boolean single = l != null && l.size() == 1;
        // With two rows selected, the button stays disabled even if both items run on this agent.
        boolean canStop = single ? l.get(0).executedByThisAgent : false;
        btnStop.setEnabled(canStop);
    }

    @Override
    public void resetLocale() {
        getTable().resetLocale();
        btnStop.setToolTipText(Tools.getInstance().getString("agent.stopItem"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        enableButtons();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            final int row = table.rowAtPoint(e.getPoint());
            if (row >= 0) {
                // Selecting the clicked row first makes the popup act on that row, and the
                // selection event updates the stop button.
                table.getSelectionModel().setSelectionInterval(row, row);
                // The menu is shown later on the event thread, after the selection change has been
                // processed.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JPopupMenu m = tb.createMenu();
                        // No popup appears when the toolbar provides no menu.
                        if (m != null) {
                            m.show(table, e.getX(), e.getY());
                        }
                    }
                });
            }
        }
    }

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

    public QueueItemTable getTable() {
        return table;
    }

}
