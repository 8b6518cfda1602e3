/*
 * Lets the user pick a media device attached to the Mac for a string preference field, and fills
 * that field with the first detected iOS device when the field is created. Device discovery runs
 * in DeviceRetrieverRunnable on a background thread. It fills the shared devices list and then
 * sends an action event back to actionPerformed on the event thread, with a command that says
 * whether the field or the table should be updated. Pressing the field's button builds this panel
 * once and shows it in a modal dialog. Opening the dialog, toggling the check box or pressing
 * Refresh starts a new discovery, and choosing a row by button or double-click writes its name
 * into the field and closes the dialog.
 */
package com.draroren.robot.remoteclient.apple;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.JHintCheckBox;
import com.draroren.robot.gui.components.SimplePreferenceContainer;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.util.ListenerArrayList;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/** The panel that is used on a preference dialog to lists devices attached to
 * the test machine and allow user to pick one of them for display in an input
 * field.
 */
class DeviceListWindow extends JPanel implements
        PreferenceComponentManager, ActionListener, ListSelectionListener,
        WindowListener, ItemListener, MouseListener {

    /**
     * The preference panel holding the field; set in componentCreated and asked to save its
     * preferences before the dialog opens.
     */
    PreferencePanel pnl;
    /**
     * Null until the first dialog opening builds it.
     */
    JTable table;
    /**
     * The chosen device name is written into this field; its button opens the device dialog.
     */
    StringComponent field;
    /**
     * Enabled only through valueChanged, while a row is selected.
     */
    JButton btnOk;
    JButton btnRefresh;
    /**
     * Message pane at the top of the dialog, created empty.
     */
    @SuppressWarnings("deprecation")
            JEditorPane msg;
    /**
     * When checked, discovery lists every video device instead of only iOS ones.
     */
    JHintCheckBox chbAll;
    /**
     * Makes the no-devices warning appear at most once for the lifetime of this panel.
     */
    private boolean warningShown = false;

    /**
     * Action commands sent back by DeviceRetrieverRunnable: one fills the field and the other
     * refreshes the table.
     */
    private static final String
        ACTION_POPULATE_TABLE = "populateTable",
        ACTION_POPULATE_FIELD = "populateField";
    
    /**
     * Shared with each DeviceRetrieverRunnable, which replaces its contents under a lock on the
     * list. Each DeviceTableModel reads its rows from this list directly.
     */
    private final ListenerArrayList<String> devices = new ListenerArrayList<>();

    /**
     * Acts only when the container is a PreferencePanel. It hooks the field's button to this panel
     * and starts a background scan with all set to false, whose result comes back as
     * ACTION_POPULATE_FIELD.
     */
    public void componentCreated(Preference p, Object component, Object container) {
        if (container instanceof PreferencePanel) {
            this.pnl = (PreferencePanel) container;
            this.field = (StringComponent) component;
            this.field.getButton().addActionListener(this);
            // Detect the first iOS device at start and apply
            new Thread(new DeviceRetrieverRunnable(this, ACTION_POPULATE_FIELD,
                    devices, false)).start();
        }
    }

    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
    }

    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
    }

    /**
     * Runs a {@link DeviceRetrieverRunnable} that handles the refresh of the table
     * asynchronously.
     */
    private void refresh() {
        // The controls stay disabled until the scan's ACTION_POPULATE_TABLE event re-enables them,
        // so the UI cannot start a second scan in the meantime.
        chbAll.setEnabled(false);
        btnOk.setEnabled(false);
        btnRefresh.setEnabled(false);
        new Thread(new DeviceRetrieverRunnable(this, ACTION_POPULATE_TABLE,
                devices, chbAll.isSelected())).start();
    }

    /** Propagates the selected device to the field component and closes the
     * dialog. */
    private void selectAndClose(String value) {

        // The name goes into the field's text component, and the dialog that owns this panel is
        // disposed.
        field.getTextField().setText(value);
        SwingUtilities.getWindowAncestor(this).dispose();
    }

    @SuppressWarnings("deprecation")
    public void actionPerformed(ActionEvent e) {
        // Dispatch is by action command. Any command not listed here and not ACTION_POPULATE_TABLE
        // is taken as the field's button opening the dialog.
        if ("selectDevice".equals(e.getActionCommand())) {

            // The Select button is enabled only through valueChanged, when a row is selected.
            selectAndClose(table.getModel().getValueAt(table.getSelectedRow(), 0).toString());

        } else if ("cancelWindow".equals(e.getActionCommand())) {

            SwingUtilities.getWindowAncestor(this).dispose();

        } else if ("refreshList".equals(e.getActionCommand())) {

            refresh();

        } else if (ACTION_POPULATE_FIELD.equals(e.getActionCommand())) {
            
            /* Field itself; applied to the field by
            DeviceRetrieverRunnable class. */
            if (!devices.isEmpty() && field != null) {
                // The first detected device becomes the field value; when the list is empty, the
                // field keeps its text.
                field.setText(devices.get(0));
            }

        } else if (!ACTION_POPULATE_TABLE.equals(e.getActionCommand())) {
            
            /* Button; show lister dialog. */

            Window owner = SwingUtilities.getWindowAncestor((Component) e.getSource());

            try {

                // The dialog is offered only on a Mac; on other systems a message says that
                // mirroring is unavailable.
                if (Utils.isMac()) {

                    SimplePreferenceContainer cfg = new SimplePreferenceContainer();
                    pnl.savePreferences(cfg);

                    // The panel's components are built on the first opening only; later openings
                    // reuse them with a fresh model over the same list.
                    if (table == null) {

                        setLayout(new BorderLayout());
                        
                        // Create table and selection listener
                        table = new JTable(new DeviceTableModel(devices));
                        table.getSelectionModel().addListSelectionListener(this);
                        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                        table.addMouseListener(this);
                        JScrollPane scroll = new JScrollPane(table);
                        scroll.setPreferredSize(new Dimension(320, 140));

                        // Layout the table in the center
                        add(scroll, BorderLayout.CENTER);

                        // All, Refresh, OK, Cancel
                        chbAll = new JHintCheckBox("Show all video devices");
                        chbAll.setSelected(false);
                        chbAll.addItemListener(this);
                        chbAll.setHintTitle(chbAll.getText());
                        chbAll.setHintText("<html><body>Set on this check box to see all video devices " +
                                "attached to this machine.</body></html>");

                        JPanel pnlSouth = new JPanel(new BorderLayout());
                        pnlSouth.add(chbAll, BorderLayout.NORTH);

                        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

                        btnRefresh = new JButton("Refresh", ApplicationSupport.getImageIcon("restart16.png"));
                        btnRefresh.setActionCommand("refreshList");
                        btnRefresh.addActionListener(this);
                        pnlButtons.add(btnRefresh);

                        btnOk = new JButton("Select", ApplicationSupport.getImageIcon("ok15.gif"));
                        btnOk.setActionCommand("selectDevice");
                        btnOk.addActionListener(this);
                        pnlButtons.add(btnOk);

                        JButton btnCancel = new JButton("Cancel", ApplicationSupport.getImageIcon("cancel16.png"));
                        btnCancel.setActionCommand("cancelWindow");
                        btnCancel.addActionListener(this);
                        pnlButtons.add(btnCancel);

                        pnlSouth.add(pnlButtons, BorderLayout.SOUTH);

                        add(pnlSouth, BorderLayout.SOUTH);

                        // Information message
                        this.msg = Utils.createHTMLMessagePane("");
                        add(this.msg, BorderLayout.NORTH);

                    } else {
                        table.setModel(new DeviceTableModel(devices));
                    }
                    // Starts disabled because no row is selected yet.
                    btnOk.setEnabled(false);

                    // The dialog is application-modal, so setVisible below blocks until Select,
                    // Cancel, a double-click or closing the window disposes it.
                    JDialog dlg = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
                    dlg.setTitle("Attached Media Devices");
                    dlg.setContentPane(this);
                    dlg.pack();
                    dlg.setSize(new Dimension(350, 280));
                    Utils.centerOnScreen(dlg);
                    // With this panel as the window listener, windowOpened starts a scan once the
                    // dialog is shown.
                    dlg.addWindowListener(this);
                    dlg.setVisible(true);

                } else {
                    String[] options = new String[] {"OK"};
                    Icon[] icons = new Icon[] {ApplicationSupport.getImageIcon("ok15.png")};
                    String msg = "<html><body>" +
                        "Mirroring of iOS devices over the Lightning cable is supported only on Mac OS X." +
                        "</body></html>";
                    Utils.showMessageDialog(owner, "Functionality Not Available",
                        msg, null, options, icons, options[0]);
                }
            } catch (Throwable t) {
                // Any failure while building or showing the dialog is reported in an error dialog
                // instead of being thrown out of the event handler.
                Utils.showErrorDialog(owner, "Mac OS Media Device List Error",
                        t.getMessage(), t, true);
            }

        } else {
        
            // Thread; update table
            try {
                // Reached for ACTION_POPULATE_TABLE: a new model is installed over the refreshed
                // list.
                TableModel m = new DeviceTableModel(devices);
                table.setModel(m);
                if (m.getRowCount() > 0) {
                    // The selection is cleared and only the anchor and lead move to row 0. No row
                    // is selected, so Select stays disabled until the user picks one.
                    table.getSelectionModel().clearSelection();
                    table.getSelectionModel().setAnchorSelectionIndex(0);
                    table.getSelectionModel().setLeadSelectionIndex(0);
                }
            } finally {
                // Re-enables the controls that refresh disabled, even if the model update throws;
                // valueChanged then works out Select from the current selection.
                chbAll.setEnabled(true);
                btnRefresh.setEnabled(true);
                valueChanged(null);
            }
            // The warning appears only the first time a scan finds no devices.
            if (table != null && table.getRowCount() < 1 && !warningShown) {
                warningShown = true;

                String[] options = new String[] {"OK"};
                Icon[] icons = new Icon[] {ApplicationSupport.getImageIcon("ok15.png")};
                String msg = "<html><body>" +
                    "No devices were detected. Please connect your iOS device over the " +
                    "Lightning cable to your Mac and reopen the device list window." +
                    "</body></html>";
                Utils.showMessageDialog(SwingUtilities.getWindowAncestor(this),
                    "Functionality Not Available",
                    msg, null, options, icons, options[0]);
            }
        }
    }

    /**
     * Enables the {@code Select} button if a single object is selectd in the
     * table and disables it in other cases.
     */
    public void valueChanged(ListSelectionEvent e) {
        // A null event is accepted, since only the table's current selection is read.
        boolean selected = table.getSelectedRow() >= 0;
        String sn = selected ? (String) table.getValueAt(table.getSelectedRow(), 0) : null;
        btnOk.setEnabled(sn != null);
    }

    /** Executes the {@link #refresh()} method upon visibility of the panel. */
    public void windowOpened(WindowEvent e) {
        // A new dialog is created for every opening, so each opening triggers one scan.
        refresh();
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /** Executes the {@link #refresh()} method when the {@code Show all video devices}
     * check box is clicked.
     * 
     * @param e the item event
     * 
     */
    public void itemStateChanged(ItemEvent e) {

        // Fires on both checking and unchecking, and rescans with the new check box state.
        refresh();
    }

    /**
     * Double-click on the row selects the device and closes the dialog.
     */
    public void mouseClicked(MouseEvent e) {
        // A double-click on a row chooses it the same way as the Select button; clicks outside any
        // row give -1 and are ignored.
        if (e.getClickCount() == 2) {
            int i = table.rowAtPoint(e.getPoint());
            if (i >= 0) {
                selectAndClose(table.getModel().getValueAt(i, 0).toString());
            }
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Presents the shared device list as a one-column, read-only table.
     */
    private class DeviceTableModel extends DefaultTableModel implements PropertyChangeListener {

        private ListenerArrayList<String> l;

        DeviceTableModel(ListenerArrayList<String> l) {
            // A null list is replaced by an empty one.
            this.l = l == null ? new ListenerArrayList<>() : l;
            // Each model registers on the list, so a change reported by the list makes the table
            // rebuild its structure.
            this.l.addPropertyChangeListener(this);
        }
        
        public void propertyChange(PropertyChangeEvent evt) {
            // Signals a structure change rather than a data change, so the table rereads its
            // column and row counts.
            fireTableStructureChanged();
        }

        @Override
        public int getRowCount() {
            // The row count follows the list size at the time of the call.
            return l == null ? super.getRowCount() : l.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return "Device Name";
            }
            return "Unknown";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (l != null) {
                // Only column 0 holds a value, the device name; other columns give null.
                String dev = l.get(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return dev;
                }
            }
            return null;
        }

        /**
         * Edits are ignored, and cells are also reported as not editable.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        }
    }
}
