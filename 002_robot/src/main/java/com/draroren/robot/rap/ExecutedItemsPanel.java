/*
 * A Swing panel that shows executed items in a table, with a toolbar of item actions and status
 * filter toggles above it and an age-based cleanup control below it. Each selection change runs
 * enableButtons, which gives a single selected item to the shared ExecutedItemActions and enables
 * buttons from that item's state. actionPerformed handles delete, properties, report, folder, stop
 * and export itself and passes other commands to the actions object. The cleanup checkbox and
 * spinner both go through updateDeleteParams, which stores the age in days (0 when disabled) in
 * the client parameters and the cleanup thread.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.L10nComponent;
import com.draroren.robot.rap.components.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel listing the executed items together with a toolbar of actions
 * and the main button listeners.
 */
class ExecutedItemsPanel extends JPanel implements ActionListener, ListSelectionListener, MouseListener, L10nComponent, ItemListener, ChangeListener {
/**
 * Action command strings used both when the buttons are created and when actionPerformed
 * dispatches on them.
 */
static final String CMD_PROPERTIES = "properties";
static final String CMD_STOP = "stop";
static final String CMD_DELETE = "delete";
private final ExecutedItemsTable table;
private GenericToolBar tb;
/**
 * Shared actions object whose task is the single selected item (or null), kept current by
 * enableButtons; actionPerformed forwards unhandled commands to it.
 */
private final ExecutedItemActions actions;
private final JButton btnProps, btnReport, btnOpenFolder, btnDelete;
private JButton btnExportToRAP;
private final JButton btnStop;
/**
 * When unchecked, the stored maximum age is 0 rather than the spinner value.
 */
private final JCheckBox chbEnableDelete;
/**
 * Holds the cleanup age in days, limited to 1..999 by the model set in the constructor.
 */
private final JSpinner spnDays;
private final JLabel lblPostfix;
private JToggleButton btnShowExecuting;
private JToggleButton btnShowRestarting;
private JToggleButton btnShowPassed;
private JToggleButton btnShowFailed;
private JToggleButton btnShowError;
private JLabel lblFilter;

/**
 * Constructs a new panel with toolbar and executed items table.
 */
public ExecutedItemsPanel() {
    table = new ExecutedItemsTable(this);
    tb = new GenericToolBar();
    actions = new ExecutedItemActions();
    chbEnableDelete = new JCheckBox();
    spnDays = new JSpinner();
    lblPostfix = new JLabel();
    lblFilter = new JLabel();
    
    setLayout(new BorderLayout());
    // The table is given the toolbar, and mouseClicked later builds its context menu from it.
    table.setToolBar(tb);
    actions.setOwner(this);

    btnProps = tb.addButton("properties16.png", null, CMD_PROPERTIES, this);
    btnReport = tb.addButton("reportfolder16.png", null, "report", this);
    btnOpenFolder = tb.addButton("folder_open16.png", null, "openWorkitemFolder", this);
    btnExportToRAP = tb.addButton("rapexport16.png", null, "exportToRAP", this);
    tb.addSeparator();
    btnStop = tb.addButton("stop16.png", null, CMD_STOP, this);
    tb.addSeparator();
    btnDelete = tb.addButton("delete16.png", null, CMD_DELETE, this);
    
    tb.add(Box.createHorizontalGlue());

    // The five toggles are read together in itemStateChanged through their selected states, not
    // through their action commands.
    btnShowExecuting = GenericToolBar.createToggleButton("play16.png", null, 
        "showExecuting", this);
    btnShowRestarting = GenericToolBar.createToggleButton("refresh16.png", null, 
        "showRestarting", this);
    btnShowPassed = GenericToolBar.createToggleButton("pass16.png", null, 
        "showPass", this);
    btnShowFailed = GenericToolBar.createToggleButton("dependency_fail16.png", null, 
        "showFail", this);
    btnShowError = GenericToolBar.createToggleButton("fail16.png", null, 
        "showFail", this);
    
    tb.add(lblFilter);
    tb.addSeparator(new Dimension(2, 1));
    tb.add(btnShowExecuting);
    tb.addSeparator(new Dimension(1, 1));
    tb.add(btnShowRestarting);
    tb.addSeparator(new Dimension(1, 1));
    tb.add(btnShowPassed);
    tb.addSeparator(new Dimension(1, 1));
    tb.add(btnShowFailed);
    tb.addSeparator(new Dimension(1, 1));
    tb.add(btnShowError);
        
    // All filters start selected, so every result category is visible at first.
    btnShowExecuting.setSelected(true);
    btnShowRestarting.setSelected(true);
    btnShowPassed.setSelected(true);
    btnShowFailed.setSelected(true);
    btnShowError.setSelected(true);
    
    add(tb, BorderLayout.NORTH);
    add(new JScrollPane(table), BorderLayout.CENTER);
    JPanel pnlSouth = new JPanel(new GridBagLayout());
    // Default age is 30 days. A non-numeric parameter keeps 30, for example "abc" gives 30 with
    // cleanup on.
    int days = 30;
    String s = (String) RAP3Client.getInstance().getParameters().get("rap.maxAge.result");
    if (s != null) {
        try {
            days = Integer.parseInt(s);
        }
        catch (Exception e) {
        }
    }
    // A stored value of 0 or less turns cleanup off and puts the spinner back at 30. For example,
    // "0" gives an unchecked box with 30, while "45" gives a checked box with 45.
    chbEnableDelete.setSelected(days > 0);
    spnDays.setModel(new SpinnerNumberModel(days > 0 ? days : 30, 1, 999, 1));
    // Listeners are attached only after the initial values are set, so loading the parameter does
    // not write it back through updateDeleteParams.
    spnDays.addChangeListener(this);
    chbEnableDelete.addItemListener(this);
    pnlSouth.add(chbEnableDelete, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    pnlSouth.add(spnDays, new GridBagConstraints(1, 0, 1, 1, 0, 0, 
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
    // Only the postfix label has a horizontal weight, so it takes the spare width and keeps the
    // checkbox and spinner packed on the left.
    pnlSouth.add(lblPostfix, new GridBagConstraints(2, 0, 1, 1, 1, 0, 
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    add(pnlSouth, BorderLayout.SOUTH);

    table.getSelectionModel().addListSelectionListener(this);
    table.addMouseListener(this);
    // Sets the initial button states; with nothing selected, the single-item buttons start
    // disabled.
    enableButtons();
}

/**
 * Returns the directory which shall be opened for the given item: the folder
 * of the report file if it exists, otherwise the readable project file.
 * @param e an executed item; must not be null.
 * 
 * @return a directory or null if it is not possible to open.
 */
private File getDirToOpen(ExecutedItem e) {
    File f = e.getReportFile();
    // The parent is checked for null because a report path with no directory part has no parent.
    if (f != null && f.getParentFile() != null && f.getParentFile().exists()) {
        return f.getParentFile();
    }
    else if (e.getProjectFile() != null && e.getProjectFile().canRead()) {
        return e.getProjectFile();
    }
    return null;
}

/**
 * Returns a list of executed items which can be deleted in the given selection.
 * If the argument is null or empty the table selection is used. If any of the
 * items is in a state that does not allow deletion then null is returned.
 * @param selected selected items from the table.
 * 
 * @return executed items which can be deleted; null if there are none or at least one
 * of them may not be deleted.
 */
private List<ExecutedItem> getItemsToDelete(List<ExecutedItem> selected) {
    if (selected == null || selected.isEmpty()) {
        selected = table.getSelectedItems();
    }
    // The table fallback may still be empty, and then nothing is deletable.
    if (selected == null || selected.isEmpty()) return null;
    List<ExecutedItem> l = new ArrayList<>();
    for (ExecutedItem e : selected) {
        // A single item whose status is one of the two blocking codes makes the whole selection
        // undeletable, even if the others could be deleted.
        switch (ExecutedItemsTable.calculateStatus(e)) {
            // Status codes that block deletion
            case Integer.MIN_VALUE: 
            case Integer.MIN_VALUE + 1:
                return null;
            default:
                l.add(e);
        }
    }
    return l.isEmpty() ? null : l;
}

/**
 * Enables/disables action buttons depending on availability of the actions
 * for the current task.
 */
void enableButtons() {
    List<ExecutedItem> l = table.getSelectedItems();
    boolean single = l != null && l.size() == 1;
    // With zero or several rows selected, the actions object gets no task, so it is never tied to
    // an item that is no longer the lone selection.
    actions.setTask(single ? l.get(0) : null);
    
    // These commands need exactly one selection. The null check skips any of these commands that
    // has no button in this toolbar. "report" is set again below from canReport, and that later
    // value is the one that remains.
    String[] singles = {"project", CMD_PROPERTIES, "report", 
        "workitem"};
    for (String cmd : singles) {
        JButton b = tb.getButtonByActionCommand(cmd);
        if (b != null) {
            b.setEnabled(single);
        }
    }
    boolean canStop = single ? l.get(0).isExecuting() : false;
    btnStop.setEnabled(canStop);
    boolean canReport = false;
    boolean canFolder = false;
    boolean canExport = false;
    if (single) {
        ExecutedItem e = l.get(0);
        canReport = e.getReportFile() != null && e.getReportFile().canRead();
        canFolder = Desktop.isDesktopSupported() && getDirToOpen(e) != null;
        // Export needs a known work item type other than RAP, results not yet uploaded, a package
        // UID, and the client not currently running.
        canExport = e.getWorkitemType() != null && e.getWorkitemType() != WorkItemBean.TYPE.RAP &&
            !e.isUploaded() && e.getPackageUID() != null && !RAP3Client.getInstance().isRunning();
    }
    btnReport.setEnabled(canReport);
    btnOpenFolder.setEnabled(canFolder);
    // Delete is the only action that also works on a multi-row selection.
    btnDelete.setEnabled(getItemsToDelete(l) != null);
    btnExportToRAP.setEnabled(canExport);
}

public void actionPerformed(ActionEvent e) {
    List<ExecutedItem> l = table.getSelectedItems();
    try {
        if (CMD_DELETE.equals(e.getActionCommand())) {
            List<ExecutedItem> d = getItemsToDelete(l);
            if (d == null || d.isEmpty()) return;
            Tools ts = Tools.getInstance();
            Object[] opts = new Object[] {
                ts.getString("agent.ok"),
                ts.getString("btnCancel")
            };
            // With custom options, showOptionDialog returns the index of the chosen option. Index
            // 0 ("ok") equals OK_OPTION, while Cancel or closing the dialog matches no case.
            int opt = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), 
                ts.getString("agent.localPackages.deleteConfirm"), "", JOptionPane.OK_CANCEL_OPTION, 
                JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
            switch (opt) {
                case JOptionPane.OK_OPTION:
                    boolean change = false;
                    try {
                        for (ExecutedItem ei : d) {
                            // Walk up to the top folder below the work item directory and delete it
                            File f = ei.getProjectFile();
                            // Walks upward from the project file until its parent is the work item
                            // directory, then deletes that top-level child. For example,
                            // WORKITEM_DIR/a/b/p.xml steps p.xml, then b, then a, and deletes a.
                            // If the directory is never reached, the loop ends at the root without
                            // deleting anything.
                            for (File parent=f.getParentFile(); parent != null; parent=f.getParentFile()) {
                                if (parent.equals(RAP3Constants.APP_WORKITEM_DIR)) {
                                    // The conditions of safe deletion are valid
                                    change = true;
                                    Tools.delete(f, null, false);
                                    break;
                                }
                                f = parent;
                            }
                        }
                    }
                    finally {
                        // Runs in finally, so items deleted before a failure are still dropped
                        // from the list by reloading from disk.
                        if (change) {
                            // Removed at least one item => reload from disk
                            ExecutedItems.getInstance().reloadStoredItems();
                        }
                    }
            }
            // Returning here keeps delete, which may cover many items, out of the single-item
            // handling below.
            return;
        }
        // For the rest there shall be only one selected project
        if (l == null || l.size() != 1) return;
        ExecutedItem t = l.get(0);
        if (CMD_PROPERTIES.equals(e.getActionCommand())) {
            ExecutedItemProperties.show(t, SwingUtilities.getWindowAncestor(this));
        }
        else if ("report".equals(e.getActionCommand())) {
            // Uses a separate actions instance whose task is set directly to this item,
            // independent of the shared one.
            ExecutedItemActions a = new ExecutedItemActions();
            a.setTask(t);
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "report"));
        }
        else if ("openWorkitemFolder".equals(e.getActionCommand())) {
            Desktop.getDesktop().open(getDirToOpen(t));
        }
        else if (CMD_STOP.equals(e.getActionCommand())) {
            Tools ts = Tools.getInstance();
            Object[] opts = new Object[] {
                ts.getString("agent.ok"),
                ts.getString("btnCancel")
            };
            int opt = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), 
                ts.getString("agent.stopJobQuestion"), "", JOptionPane.OK_CANCEL_OPTION, 
                JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
            switch (opt) {
                case JOptionPane.OK_OPTION:
                    // The running job is stopped by the item's queue id, only after the user
                    // confirms.
                    RAP3Client.getInstance().stopAutomation(t.getQueueItemId());
            }
        }
        else if ("exportToRAP".equals(e.getActionCommand())) {
            try {
                // Disable the connection settings during the export.
                firePropertyChange("disableConnection", false, true);
                // Hands the command "exportInternal" to the progress dialog, and the branch below
                // turns that command into the actual export on the shared actions object.
                ProgressDialog.runAWTTask(ExecutedItemsPanel.this, 
                    "exportInternal", null, 100);
            }
            finally {
                firePropertyChange("enableConnection", false, true);
            }
        }
        else if ("exportInternal".equals(e.getActionCommand())) {
            // Forwards to the shared actions, whose task was set to the selected item by
            // enableButtons.
            actions.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "exportToRAP"));
        }
        else {
            // Other commands are handled by the item actions
            actions.actionPerformed(e);
        }
    }
    catch (Exception ex) {
        // Failures from any command are only printed, and the user sees no message.
        ex.printStackTrace();
    }
}

public void valueChanged(ListSelectionEvent e) {
    enableButtons();
}

public void mouseClicked(final MouseEvent e) {
    // Right button click
    if (e.getButton() == MouseEvent.BUTTON3) {
        int row = table.rowAtPoint(e.getPoint());
        if (row >= 0) {
            // Right-clicking first selects the row under the cursor, so the selection listener
            // updates the buttons and the actions task. The menu is built later through
            // invokeLater, after that selection change has been handled.
            table.getSelectionModel().setSelectionInterval(row, row);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JPopupMenu m = tb.createMenu();
                    // The menu is shown only if the toolbar returns one.
                    if (m != null) {
                        m.show(table, e.getX(), e.getY());
                    }
                }
            });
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
 * Re-reads every localized text from Tools, so it must be called again after a locale change to
 * refresh the table, tooltips and cleanup labels.
 */
public void resetLocale() {
    table.resetLocale();
    btnProps.setToolTipText(Tools.getInstance().getString("agent.execItems.properties"));
    btnStop.setToolTipText(Tools.getInstance().getString("agent.stopItem"));
    chbEnableDelete.setText(Tools.getInstance().getString("agent.items.deletePrefix"));
    lblPostfix.setText(Tools.getInstance().getString("agent.items.deletePostfix"));
    lblFilter.setText(Tools.getInstance().getString("agent.filter"));
    btnReport.setToolTipText(Tools.getInstance().getString("agent.exec.showInWebBrowser"));
    btnOpenFolder.setToolTipText(Tools.getInstance().getString("agent.openWiFolder"));
    btnDelete.setToolTipText(Tools.getInstance().getString("agent.localPackages.delete"));
    btnExportToRAP.setToolTipText(Tools.getInstance().getString("agent.uploadResults"));
}

private void updateDeleteParams() {
    // Unchecked cleanup disables the spinner but keeps its value. For example, 45 unchecked stores
    // "0", and checking the box again stores 45.
    spnDays.setEnabled(chbEnableDelete.isSelected());
    int days = chbEnableDelete.isSelected() ? ((Number) spnDays.getValue()).intValue() : 0;
    // Writes the same parameter key the constructor reads, and passes the same number of days to
    // the cleanup thread.
    RAP3Client.getInstance().getParameters().put("rap.maxAge.result", Integer.toString(days));
    CleanupThread.getInstance().setMaxProjectAgeDays(days);
}

public void itemStateChanged(ItemEvent e) {
    // The checkbox changes the cleanup setting, while any toggle button re-applies the visibility
    // filter using all five toggle states.
    if (chbEnableDelete.equals(e.getSource())) {
        updateDeleteParams();
    }
    else if (e.getSource() instanceof JToggleButton) {
        // One of the filtering buttons changed
        table.setVisibleResults(btnShowExecuting.isSelected(), 
            btnShowRestarting.isSelected(), btnShowPassed.isSelected(), 
            btnShowFailed.isSelected(), btnShowError.isSelected());
    }
}

public void stateChanged(ChangeEvent e) {
    // Only the days spinner is handled here, and it goes through the same update as the checkbox.
    if (spnDays.equals(e.getSource())) {
        updateDeleteParams();
    }
}

}
