package com.draroren.robot.remoteclient.adb;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.components.SimplePreferenceContainer;
import com.draroren.robot.gui.components.StringComponent;
import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.PreferenceComponentManager;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The button of the "Device Serial No." field of the ADB login: it opens a window listing the
 * Android devices attached to the ADB server ("adb devices -l") and puts the serial number of
 * the one picked into the field.
 */
class DeviceListWindow extends JPanel implements PreferenceComponentManager, ActionListener {

    private PreferencePanel pnl;
    private StringComponent field;
    private JTable table;
    private DefaultTableModel model;
    private JLabel msg;
    private JButton btnOk, btnRefresh;

    /**
     * Takes over the button of the field when the field sits on a preference panel.
     */
    @Override
    public void componentCreated(Preference p, Object component, Object container) {
        // Other containers or components are ignored, so the button gets no listener and the
        // fields stay null.
        if (container instanceof PreferencePanel && component instanceof StringComponent) {
            pnl = (PreferencePanel) container;
            field = (StringComponent) component;
            field.getButton().addActionListener(this);
        }
    }

    @Override
    public void goingToLoad(Preference p, Object component, Object container, Object configuration) {
    }

    @Override
    public void savePerformed(Preference p, Object component, Object container, Object configuration) {
    }

    /**
     * Serves the field button (opens the window) and the buttons of the window.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The window's own buttons carry these commands; anything else is taken as the field
        // button and opens the window.
        if ("selectDevice".equals(e.getActionCommand())) {
            select(table.getSelectedRow());
        } else if ("cancelWindow".equals(e.getActionCommand())) {
            SwingUtilities.getWindowAncestor(this).dispose();
        } else if ("refreshList".equals(e.getActionCommand())) {
            refresh();
        } else {
            showWindow(SwingUtilities.getWindowAncestor((Component) e.getSource()));
        }
    }

    /** Opens the modal window; the list is read when it opens. */
    private void showWindow(Window owner) {
        // The widgets are built on the first open only; this panel is reused as the content pane
        // of each new dialog.
        if (table == null) {
            setLayout(new BorderLayout(4, 4));
            model = new DefaultTableModel(new Object[] {"Serial No.", "State", "Model"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            table = new JTable(model);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Select stays enabled only while a row is selected.
            table.getSelectionModel().addListSelectionListener(e -> btnOk.setEnabled(table.getSelectedRow() >= 0));
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // rowAtPoint gives -1 for a click below the rows, which select ignores.
                        select(table.rowAtPoint(e.getPoint()));
                    }
                }
            });
            JScrollPane scroll = new JScrollPane(table);
            scroll.setPreferredSize(new Dimension(420, 140));
            add(scroll, BorderLayout.CENTER);
            msg = new JLabel(" ");
            add(msg, BorderLayout.NORTH);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            btnRefresh = button("Refresh", "restart16.png", "refreshList");
            btnOk = button("Select", "ok15.gif", "selectDevice");
            buttons.add(btnRefresh);
            buttons.add(btnOk);
            buttons.add(button("Cancel", "cancel16.png", "cancelWindow"));
            add(buttons, BorderLayout.SOUTH);
        }
        // The old rows are cleared before showing, so a stale list cannot be picked before the new
        // one arrives.
        model.setRowCount(0);
        btnOk.setEnabled(false);
        JDialog dlg = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setTitle("Attached Android Devices");
        dlg.setContentPane(this);
        dlg.pack();
        Utils.centerOnScreen(dlg);
        // The list is read on windowOpened because setVisible blocks on a modal dialog until it
        // closes.
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                refresh();
            }
        });
        dlg.setVisible(true);
    }

    private JButton button(String text, String icon, String cmd) {
        JButton b = new JButton(text, ApplicationSupport.getImageIcon(icon));
        b.setActionCommand(cmd);
        b.addActionListener(this);
        return b;
    }

    /** Puts the serial number of a row into the field and closes the window. */
    private void select(int row) {
        // -1 means no row is selected; the window then stays open.
        if (row >= 0) {
            field.getTextField().setText(model.getValueAt(row, 0).toString());
            SwingUtilities.getWindowAncestor(this).dispose();
        }
    }

    /**
     * Reads the devices in the background with the adb executable of the SDK path entered on the
     * panel (or the "adb.path" setting, or the adb on the system path).
     */
    private void refresh() {
        // Refresh stays disabled until the background read reports, so only one read runs at a
        // time.
        btnRefresh.setEnabled(false);
        btnOk.setEnabled(false);
        msg.setText("Reading the devices...");
        SimplePreferenceContainer cfg = new SimplePreferenceContainer();
        // The values are read from the panel as entered, not from the stored settings, so an
        // unsaved SDK path is already used.
        pnl.savePreferences(cfg);
        String path = cfg.getString("adb.path");
        final File adb = AdbManager.getAdbExecutable(path == null || path.trim().isEmpty() ? null : new File(path.trim()));
        // The read runs off the event thread because adb can take long, e.g. while it starts its
        // server.
        new Thread("ADB device list") {
            @Override
            public void run() {
                final List<String[]> devices = new ArrayList<String[]>();
                String text;
                try {
                    text = listDevices(adb, devices);
                } catch (Exception ex) {
                    text = "Failed to run " + adb + ": " + ex.getMessage();
                }
                final String message = text;
                // The table and labels are changed only on the event thread.
                SwingUtilities.invokeLater(() -> {
                    model.setRowCount(0);
                    for (String[] d : devices) {
                        model.addRow(d);
                    }
                    // HTML lets a long message wrap in the label.
                    msg.setText("<html><body>" + message + "</body></html>");
                    btnRefresh.setEnabled(true);
                });
            }
        }.start();
    }

    /**
     * Runs "adb devices -l" and adds {serial, state, model} of each device to the list.
     * @return the message for the window.
     */
    private static String listDevices(File adb, List<String[]> devices) throws Exception {
        // Standard error is merged so that it is read along with the output; its lines are skipped
        // by the checks below.
        Process p = new ProcessBuilder(adb.getPath(), "devices", "-l").redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // The devices follow the "List of devices attached" line, one a line
            boolean list = false;
            String line;
            while ((line = r.readLine()) != null) {
                // E.g. "0123abcd device usb:1-1 model:Test_Phone" gives {"0123abcd", "device",
                // "Test Phone"}.
                String[] t = line.trim().split("\\s+");
                if (line.startsWith("List of devices")) {
                    list = true;
                    continue;
                }
                // Lines before the header, blank lines, which split to one token, and lines
                // starting with "*" are skipped.
                if (!list || t.length < 2 || line.startsWith("*")) {
                    continue;
                }
                String m = "";
                for (String s : t) {
                    if (s.startsWith("model:")) {
                        // substring(6) drops "model:"; if several model tokens appear, the last
                        // one wins.
                        m = s.substring(6).replace('_', ' ');
                    }
                }
                devices.add(new String[] {t[0], t[1], m});
            }
        }
        // The output has been read to its end, so the wait is usually short; after 30 seconds the
        // process is destroyed.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroy();
        }
        // This is also the result when adb printed only errors and no device lines.
        if (devices.isEmpty()) {
            return "No Android device is attached. Connect the device to the USB port, enable "
                + "USB debugging on it and select Refresh.";
        }
        return devices.size() + " device(s) attached to the ADB server.";
    }
}
