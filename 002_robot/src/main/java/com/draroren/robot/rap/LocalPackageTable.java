/*
 * Shows the agent's work items in a three-column Swing table and keeps that table in step with the
 * local package directory. The field workItems is a parallel list: its index i always holds the
 * bean for model row i, because add appends to both and refresh removes from both at the same
 * index. The renderer, the type filter, tooltips and selection queries all rely on that pairing.
 * Background refreshes come back through propertyChange and are applied on the event thread.
 * Dropped files are imported, the first new item is remembered in toSelect, and the table then
 * selects it, switches to its tab and flashes it with a Timer.
 */
package com.draroren.robot.rap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * This table displays a list of local packages available to the agent.
 * It allows to drag & drop the files to the table to import the packages.
 */
public class LocalPackageTable extends AbstractSortableTable
                               implements MouseMotionListener,
                                          FileDropListener,
                                          PropertyChangeListener,
                                          ActionListener {

    /**
     * Row icons for the name column, chosen by item type in LocalWorkItemRenderer.getIcon.
     */
    static final Icon ICON_TYPE_RAP = Tools.getInstance().getIcon("agent16.png");
    static final Icon ICON_TYPE_RAW = Tools.getInstance().getIcon("robot16.png");
    static final Icon ICON_TYPE_EXECUTABLE_PACKAGE = Tools.getInstance().getIcon("zip_full16.png");
    /**
     * Background for unselected rows with an odd view index, which gives the table its alternating
     * stripes.
     */
    static final Color ODD_ROW_COLOR = new Color(0xff, 0xe5, 0xd6);

    /**
     * Parallel to the table model rows, in model order; it is not reordered by sorting or
     * filtering, so view indices must go through convertRowIndexToModel first.
     */
    private final List<WorkItemBean> workItems = new ArrayList<>();
    private final LocalWorkItemRenderer renderer = new LocalWorkItemRenderer();
    /**
     * Shared with the TableRowSorter in the constructor; setVisibleTypes edits its type list in
     * place.
     */
    private final TypeRowFilter rowFilter = new TypeRowFilter();
    /**
     * The item to select once the next refresh(List, boolean) runs on the event thread; the first
     * import of a drop sets it, and it is cleared after the selection attempt.
     */
    private WorkItemBean toSelect = null;
    /**
     * Drives the blink; a new Timer is created on each startAnimation, and stopAnimation releases
     * it.
     */
    private Timer timer;
    /**
     * Number of timer ticks in one blink sequence.
     */
    private final int BLINKS = 6;
    /**
     * Ticks left in the current blink; the renderer reads it, and zero or less means no blinking.
     */
    private int timerRound = 0;
    /**
     * Look-and-feel colours, read once when the table is created, used for selected rows when not
     * blinking and for even unselected rows.
     */
    private final Color defaultSelColor = UIManager.getColor("Table.selectionBackground");
    private final Color defaultNotSelColor = UIManager.getColor("Table.background");

    /**
     * Mouse motion drives the file-path tooltip. The height of 24 leaves room for the 16-pixel
     * icons inside the FlowLayout panel in the type column. getRowSorter must already return a
     * TableRowSorter here, or the cast fails.
     */
    LocalPackageTable() {
        addMouseMotionListener(this);
        setRowHeight(24);
        ((TableRowSorter)getRowSorter()).setRowFilter(rowFilter);
    }

    @Override
    DefaultTableModel createModel() {
        // Cells are read-only, so double-clicks never open an editor over the label, version or
        // flag values.
        DefaultTableModel m =
            new DefaultTableModel() {
                @Override
                public boolean isCellEditable (int row, int column) {
                    return false;
                }
            };
        Tools t = Tools.getInstance();
        // Column order here (name, version, type) must match the Object[] built in add and the
        // column indices used by the renderer, resetLocale and mouseMoved.
        m.addColumn(t.getString("agent.localWorkitemTable.name"));
        m.addColumn(t.getString("agent.rapWorkitemsTable.version"));
        m.addColumn(t.getString("agent.localPackages.type"));
        return m;
    }

    @Override
    public void resetLocale() {
        Tools t = Tools.getInstance();
        // Indices follow the column order set up in createModel.
        getColumnModel().getColumn(0).setHeaderValue(t.getString("agent.localWorkitemTable.name"));
        getColumnModel().getColumn(1).setHeaderValue(t.getString("agent.rapWorkitemsTable.version"));
        getColumnModel().getColumn(2).setHeaderValue(t.getString("agent.localPackages.type"));
        // The tab title is localized too, so it is rebuilt in the new language.
        resetTab();
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // Every column class maps to the same renderer, so every cell is painted by
        // LocalWorkItemRenderer.
        return renderer;
    }

    void resetTab() {
         // Climbs the parent chain, keeping prev as the child of c, because a JTabbedPane
         // registers the direct child (such as a scroll pane) rather than this table. The title
         // key depends on whether rows are visible, and the count passed is the view row count, so
         // rows hidden by the type filter are not counted.
         Container c = getParent();
         // Walk up the hierarchy to find a JTabbedPane
         Component prev = this;
         do {
            if (c instanceof JTabbedPane) {
                JTabbedPane tp = (JTabbedPane)c;
                for (int i = 0; i < tp.getTabCount(); i++) {
                    // Compares the child on the current path with each tab's component to find the
                    // tab that contains this table.
                    if (prev.equals(tp.getComponentAt(i))) {
                        // Reset the tab title and exit
                        int cnt = getRowCount();
                        // With zero visible rows the plain key is used; otherwise the key that
                        // takes the count, e.g. five visible rows give the tabCnt text with 5.
                        String title = cnt > 0 ? "agent.localPackages.tabCnt" : "agent.localPackages.tab";
                        tp.setTitleAt(i, Tools.getInstance().getString(title, getRowCount()));
                        // Setting c to null ends the do-while after the first matching tab pane,
                        // so outer tab panes are not renamed.
                        c = null;
                        break;
                    }
                }
            }
            // Remembers the current container so the next, higher level can match it against its
            // tabs.
            prev = c;
        } while (c != null && (c = c.getParent()) != null);
    }

    /**
     * Synchronizes the data with the local packages in the data directory.
     * @param async true to run the synchronization in a new thread
     */
    void refresh(boolean async) {
        // The runnable receives this table. In async mode the scan runs on a new thread, so the
        // table is not yet updated when this method returns.
        LocalPackageRunnable r =
            new LocalPackageRunnable(this);
        if (async) {
            new Thread(r).start();
        }
        else {
            r.run();
        }
    }

    void refresh(List<WorkItemBean> list) {
        refresh(list, false);
    }

    /**
     * Reconciles the table with a scan result and must run on the event thread, as propertyChange
     * ensures. Rows whose local file is gone are dropped, then new items are merged in through
     * add, which skips duplicates. popUp also selects and flashes the chosen row and brings its
     * tab to the front.
     */
    void refresh(List<WorkItemBean> list, boolean popUp) {
        DefaultTableModel m = (DefaultTableModel)getModel();
        // Remove obsolete items
        for (int i = m.getRowCount()-1; i >= 0; i--) {
            // Walking from the last row down keeps unvisited indices valid while rows are removed.
            // Only LocalWorkItemBean rows are checked; other items stay until the table is cleared
            // by other means.
            WorkItemBean l = workItems.get(i);
            if (l instanceof LocalWorkItemBean &&
                !((LocalWorkItemBean)l).getFile().exists()) {
                // Model row and list entry are removed at the same index so the pairing invariant
                // holds.
                m.removeRow(i);
                workItems.remove(i);
            }
        }
        // Add the new items
        if (list != null) {
            for (WorkItemBean b : list) {
                // add returns null for an item already in the table, so only items that are really
                // new can become the selection target.
                b = add(b, false);
                // A target set earlier, for example by importFile during a drop, takes priority
                // over items found by this scan.
                if (toSelect == null && b != null) {
                    toSelect = b;
                }
            }
        }
        if (toSelect != null) {
            // Selection is deferred until the sorter has processed the new rows, so the
            // model-to-view conversion uses current indices.
            EventQueue.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Find the row that shall be selected
                            int si = -1;
                            for (int i = 0; i < workItems.size(); i++) {
                                if (workItems.get(i).equals(toSelect)) {
                                    // Returns -1 when the row is hidden by the type filter; in
                                    // that case nothing is selected.
                                    si = convertRowIndexToView(i);
                                    break;
                                }
                            }
                            // Scrolling and the blink only happen when the target is visible;
                            // otherwise the target is silently dropped.
                            if (si >= 0) {
                                getSelectionModel().setSelectionInterval(si, si);
                                scrollRectToVisible(getCellRect(si, 0, true));
                                if (popUp) {
                                    // Invoke user attention
                                    startAnimation();
                                }
                            }
                        }
                        finally {
                            // Cleared even when selection fails, so a stale target never carries
                            // over to a later refresh.
                            toSelect = null;
                        }
                    }
                });
        }
        // Switch to this tab
        if (popUp) {
            Component c = this; //table
            Component parent = getParent(); //viewport
            // Every enclosing JTabbedPane selects the child on this table's path, so nested tab
            // panes all end up showing the table.
            while (parent != null) {
                if (parent instanceof JTabbedPane) {
                    ((JTabbedPane)parent).setSelectedComponent(c);
                }
                c = parent;
                parent = parent.getParent();
            }
        }
        // Assumes the table already has a parent (normally its viewport); the tab title is updated
        // because the row count may have changed.
        getParent().repaint();
        resetTab();
    }

    /**
     * Builds the model value for the type column from the item's properties, joined by dots in a
     * fixed order. Example: an encrypted package with a robot instance that supports Windows and
     * Linux gives "enc.robot.win.linux"; a non-package with nothing set gives an empty string. The
     * renderer shows icons in place of this text.
     */
    String calculateFlags(WorkItemBean b) {
        StringBuilder sb = new StringBuilder();
        if (b.isPackage()) {
            sb.append(b.isEncrypted() ? "enc" : "unenc");
        }
        if (b.hasInstance()) {
            sb.append(".robot");
        }
        if (b.hasJava()) {
            sb.append(".java");
        }
        Boolean bl = b.isWindowsSupported();
        // The platform getters return Boolean; null counts the same as false.
        if (bl != null && bl.booleanValue()) {
            sb.append(".win");
        }
        bl = b.isMacSupported();
        if (bl != null && bl.booleanValue()) {
            sb.append(".mac");
        }
        bl = b.isLinuxSupported();
        if (bl != null && bl.booleanValue()) {
            sb.append(".linux");
        }
        return sb.toString();
    }

    // Adds the item if it does not exist without triggering user notification.
    void add(WorkItemBean b) {
        add(b, false);
    }

    // Adds the item if it does not exist; optionally selects it and notifies the user.
    WorkItemBean add(WorkItemBean b, boolean select) {
        // Check if the item is already known
        if (b instanceof LocalWorkItemBean) {
            // Local items count as duplicates when they point to the same File, whatever their id
            // or version.
            File f = ((LocalWorkItemBean)b).getFile();
            for (WorkItemBean lb : workItems) {
                if (lb instanceof LocalWorkItemBean &&
                    ((LocalWorkItemBean)lb).getFile().equals(f)) {
                    return null;
                }
            }
        }
        else {
            // Non-local items are duplicates only when both id and version match, with null equal
            // to null; local and non-local items are never compared with each other.
            for (WorkItemBean lb : workItems) {
                if (!(lb instanceof LocalWorkItemBean) &&
                    Objects.equals(lb.id, b.id) &&
                    Objects.equals(lb.version, b.version)) {
                    return null;
                }
            }
        }
        // The list is extended before the model row is added, because addRow makes the sorter run
        // TypeRowFilter.include, which looks the new row up in workItems by its model index.
        workItems.add(b);
        DefaultTableModel m = (DefaultTableModel)getModel();
        m.addRow(new Object[]{b.getLabel(), b.getVersion(), calculateFlags(b)});
        if (select) {
            // The new item is the last model row; a result of -1 means the filter hides it, so
            // neither selection nor blinking happen.
            int row = convertRowIndexToView(workItems.size()-1);
            if (row >= 0) {
                getSelectionModel().setSelectionInterval(row, row);
                scrollRectToVisible(getCellRect(row, 0, true));
                // Invoke user attention
                startAnimation();
            }
        }
        // After each real addition the system tray menu is rebuilt from all local items currently
        // in the table; duplicate calls return earlier and leave it unchanged.
        List<LocalWorkItemBean> l = new ArrayList<>();
        for (WorkItemBean wb : workItems) {
            if (wb instanceof LocalWorkItemBean) {
                l.add((LocalWorkItemBean)wb);
            }
        }
        SystemTraySupport.resetMenu(l);
        // Returns the added bean, which lets callers tell a new item from a duplicate (null).
        return b;
    }

    /**
     * Returns null when no row is selected; otherwise a list, possibly empty, of the selected
     * LocalWorkItemBean entries in selection order, with other item kinds skipped.
     */
    List<LocalWorkItemBean> getSelectedLocalItems() {
        List<LocalWorkItemBean> l = null;
        int[] rows = getSelectedRows();
        if (rows != null && rows.length > 0) {
            l = new ArrayList<LocalWorkItemBean>();
            for (int row : rows) {
                // The view index is compared with the list size before it is converted to a model
                // index.
                if (workItems.size() > row) {
                    WorkItemBean b = workItems.get(
                                convertRowIndexToModel(row));
                    if (b instanceof LocalWorkItemBean) {
                        l.add((LocalWorkItemBean)b);
                    }
                }
            }
        }
        return l;
    }

    /**
     * True only if at least one row is selected and none of the checked rows holds a non-local
     * item; an empty selection gives false.
     */
    boolean isLocalSelectedOnly() {
        int[] rows = getSelectedRows();
        if (rows != null && rows.length > 0) {
            WorkItemBean b;
            for (int row : rows) {
                if (workItems.size() > row) {
                    b = workItems.get(convertRowIndexToModel(row));
                    if (!(b instanceof LocalWorkItemBean)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only if at least one row is selected and none of the checked rows holds a
     * LocalWorkItemBean; an empty selection gives false.
     */
    boolean isRAPSelectedOnly() {
        int[] rows = getSelectedRows();
        if (rows != null && rows.length > 0) {
            WorkItemBean b;
            for (int row : rows) {
                if (workItems.size() > row) {
                    b = workItems.get(convertRowIndexToModel(row));
                    if (b instanceof LocalWorkItemBean) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null for an empty selection, otherwise the selected beans of any kind in selection
     * order.
     */
    List<WorkItemBean> getSelectedItems() {
        List<WorkItemBean> l = null;
        int[] rows = getSelectedRows();
        if (rows != null && rows.length > 0) {
            l = new ArrayList<>();
            for (int row : rows) {
                if (workItems.size() > row) {
                    l.add(workItems.get(convertRowIndexToModel(row)));
                }
            }
        }
        return l;
    }

    void setVisibleTypes(List<WorkItemBean.TYPE> l) {
        // A null or empty list leaves the filter with no types, so include returns false for every
        // row and the table shows nothing.
        rowFilter.types.clear();
        if (l != null) {
            rowFilter.types.addAll(l);
        }
        ((DefaultTableModel)getModel()).fireTableDataChanged();
        // fireTableDataChanged makes the sorter re-run the filter; the tab count is then
        // recomputed from the new visible rows.
        resetTab();
    }

    @Override
    int[] getInitialSort() {
        return new int[] {2, 2};
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Only the name column of a local item gets a tooltip, holding its absolute file path.
        String tt = null;
        // Display the file path as a tooltip for the name column
        int row  = this.rowAtPoint(e.getPoint());
        if (row >= 0) {
            int col  = this.columnAtPoint(e.getPoint());
            WorkItemBean b = workItems.get(convertRowIndexToModel(row));
            switch(col) {
                case 0 : if (b != null && b instanceof LocalWorkItemBean) {
                    tt = ((LocalWorkItemBean)b).getFile().getAbsolutePath();
                }
                break;
            }
        }
        // A null text clears any tooltip left over from a previously hovered cell.
        setToolTipText(tt);
    }

    @Override
    public void filesDropped(List<File> files) {
        // Handles each dropped file in turn: .cfg files are merged into the RAP parameters,
        // everything else goes through importFile. A cancel stops the remaining files, while
        // invalid files are reported and skipped. The finally block restores the watchdog and
        // refreshes only if at least one import succeeded.
        if (files != null && !files.isEmpty()) {
            // Cleared so the first file imported in this drop, not an older target, becomes the
            // selection.
            toSelect = null;
            boolean change = false;
            try {
                // Pause the package directory watchdog for importing
                LocalPackageWatchDog.setEnabled(RAP3Constants.APP_PACKAGE_DIR, false);
                for (File f : files) {
                    try {
                        // The extension check is case-insensitive, e.g. "Agent.CFG" is treated as
                        // a parameter file.
                        if (f.getName().toLowerCase().endsWith(".cfg")) { // Import RAP parameters
                            List<String> l = RAP3Client.getInstance().getParameters().merge(f);
                            // If this the default file then refresh the agent panel
                            if (l != null && l.contains("rap.agent.url") &&
                                l.contains("rap.agent.user") &&
                                l.contains("rap.agent.password")) {
                                AgentPanel.getInstance().refreshRAPParams();
                            }
                            // Otherwise inform user about the new parameters
                            else {
                                // Reports how many parameters were merged; a null result from
                                // merge is shown as 0.
                                JOptionPane.showMessageDialog(this, Tools.getInstance().getString("agent.paramsImported", Integer.toString(l == null ? 0 : l.size())));
                            }
                        }
                        else { // Import packages and XMLs
                            // With several files the overwrite prompt also offers Cancel, so the
                            // user can abort the rest of the batch; a single file only gets Yes or
                            // No.
                            File target = importFile(f, files.size() > 1 ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
                            if (target != null) {
                                change = true;
                            }
                        }
                    }
                    catch (InterruptedException ex) { // Cancelled by user
                        // A cancel ends the whole loop; the finally block still re-enables the
                        // watchdog and refreshes whatever was imported before.
                        break;
                    }
                    catch (IllegalArgumentException ex) { // Invalid file
                        // The error is shown and the loop continues with the next dropped file.
                        JOptionPane.showMessageDialog(this, ex.getMessage());
                    }
                    catch (IOException ex) {
                        // Ignored
                    }
                }
            }
            finally {
                // Re-enable the package directory watchdog
                LocalPackageWatchDog.setEnabled(RAP3Constants.APP_PACKAGE_DIR, true);
                // An async refresh reloads the directory; toSelect set by importFile is still
                // pending, so that refresh selects the imported item.
                if (change) {
                    refresh(true);
                    // Sends the tray handler an event with ID 1001, the value of
                    // ActionEvent.ACTION_PERFORMED, and the command "gui".
                    SystemTraySupport.getInstance().actionPerformed(new ActionEvent(this, 1001, "gui"));
                    getParent().repaint();
                }
            }
        }
    }



    /**
     * Imports the projects and packages.
     * @param jOptionMode the modes of the overriding dialog - can be YES_NO_OPTION or YES_NO_CANCEL_OPTION
     * @return a target file
     * @throws InterruptedException importing cancelled by user.
     * @throws IllegalArgumentException the file is not a valid package or project
     * @throws IOException file copying error
     */
    private File importFile(File f, int jOptionMode) throws InterruptedException, IllegalArgumentException, IOException {
        // Check if the file is valid
        if (f.isFile() && f.canRead()) {
            // Lower-cased only for the extension tests; the copy keeps the original file name.
            String name = f.getName().toLowerCase();
            // Import package
            if (name.endsWith(".zip")) {
                LocalWorkItemBean b = new LocalWorkItemBean(f);
                // A .zip that does not read as a package falls through to the
                // IllegalArgumentException at the end.
                if (b.isPackage()) {
                    // The package is copied into the package directory under its own name, so an
                    // existing file of that name is overwritten after confirmation.
                    File target = new File(RAP3Constants.APP_PACKAGE_DIR, f.getName());
                    if (target.exists()) {
                        // Ask user for overwrite
                        Object[] args = { f.getName() };
                        int result = JOptionPane.showConfirmDialog(this, MessageFormat.format(Tools.getInstance().getString("com.draroren.robot.gui.MainFrame.msgFileExistsText"), args), Tools.getInstance().getString("warning"), jOptionMode);
                        // Cancel aborts the batch through InterruptedException, No skips this file
                        // without an error (null return), and any other answer proceeds to copy.
                        switch (result) {
                            case JOptionPane.CANCEL_OPTION:
                                throw new InterruptedException();
                            case JOptionPane.NO_OPTION:
                                return null;
                            default: break;
                        }
                    }
                    // The bean is rebuilt from the copy so the table entry, duplicate check and
                    // tooltip refer to the file inside the package directory rather than the
                    // dropped original.
                    Tools.copyFile(f, target);
                    b = new LocalWorkItemBean(target);
                    add(b);
                    // Only the first successful import of the current drop becomes the selection
                    // target.
                    if (toSelect == null) {
                        toSelect = b;
                    }
                    return target;
                }
            }
            // Import project
            else if (name.endsWith(".xml")) {
                // Check if the file is a project
                File project = Tools.getProject(f);
                // Tools.getProject returns null when the XML is not a project, which ends in the
                // invalid-file error.
                if (project != null) {
                    try {
                        LocalWorkItemBean b = new LocalWorkItemBean(f, project);
                        add(b);
                        if (toSelect == null) {
                            toSelect = b;
                        }
                        // Projects are not copied; the table entry refers to the dropped XML file
                        // itself.
                        return f;
                    }
                    catch (Exception ex) {
                        // Falls through to the invalid file error
                    }
                }
            }
        }

        // The package is invalid
        throw new IllegalArgumentException(Tools.getInstance().getString("agent.localPackages.importErr", f.getName()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Handle the local package refresh event
        if (evt.getSource() instanceof LocalPackageRunnable) {
            // This local shadows the field: the refresh receives the runnable's scan result, not
            // the table's current list.
            final List<WorkItemBean> workItems =
                ((LocalPackageRunnable)evt.getSource()).getItems();
            final boolean popup =
                ((LocalPackageRunnable)evt.getSource()).isTriggerPopup();
            Runnable r =
                new Runnable() {
                    @Override
                    public void run() {
                        refresh(workItems, popup);
                    }
                };
            // Swing components must be changed on the event thread, so the refresh runs directly
            // there and is queued from any other thread.
            if (EventQueue.isDispatchThread()) {
                r.run();
            }
            else {
                EventQueue.invokeLater(r);
            }
        }
    }

    /**
     * Blink trace: timerRound starts at 6, the first tick comes after 50 ms and later ticks every
     * 500 ms, each one decrementing. At 5, 3 and 1 the selected row is red, at 4 and 2 it shows
     * the plain table background, and the tick that reaches 0 stops the timer, about 2.55 s after
     * start.
     */
    private void startAnimation() {
        timerRound = BLINKS;
        timer = new Timer(500, this);
        timer.setRepeats(true);
        timer.setInitialDelay(50);
        timer.start();
    }

    void stopAnimation() {
        // Zeroing the counter first makes the renderer return to the normal selection colour on
        // the repaint below.
        timerRound = 0;
        // Read into a local so the stop and the null reset act on the same timer.
        Timer t = timer;
        if (t != null) {
            t.stop();
            timer = null;
        }
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Discontinue the animation immediately after a row is clicked
        stopAnimation();
        // Stopped before the superclass handles the click, so the clicked row is painted with the
        // normal selection colour.
        super.mouseClicked(e);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Blink with the row to inform user
        timerRound--;
        // Called on every timer tick; when the count runs out the animation is stopped, and each
        // tick repaints so the renderer picks up the new colour.
        if (timerRound <= 0) {
            stopAnimation();
        }
        repaint();
    }

    /**
     * This renderer determines the icon, the alternating background color and
     * the user notification (flashing).
     * It creates the panels that show the icons in the last column.
     */
    private class LocalWorkItemRenderer extends DefaultTableCellRenderer {

        /**
         * A single panel and six labels are reused for every type cell, as Swing renderers are;
         * each call must reset every label, which set does.
         */
        private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        private final JLabel label1 = new JLabel();
        private final JLabel label2 = new JLabel();
        private final JLabel label3 = new JLabel();
        private final JLabel label4 = new JLabel();
        private final JLabel label5 = new JLabel();
        private final JLabel label6 = new JLabel();

        /**
         * Label order fixes the icon order: encryption, robot, Java, Windows, macOS, Linux.
         */
        LocalWorkItemRenderer() {
            panel.add(label1);
            panel.add(label2);
            panel.add(label3);
            panel.add(label4);
            panel.add(label5);
            panel.add(label6);
            panel.setOpaque(true);
        }

        /**
         * A null icon hides the label, so FlowLayout closes the gap instead of leaving an empty
         * slot from a previous cell.
         */
        private void set(JLabel l, Icon i) {
            l.setIcon(i);
            l.setVisible(i != null);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass configures this same label for text, font and selection; it is then
            // adjusted for colour and icon below.
            JLabel l = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Color c;
            // While timerRound is positive, the selected row alternates between red for odd counts
            // and the plain background for even ones; otherwise it uses the look-and-feel
            // selection colour.
            if (isSelected) {
                // Blink on the newly added row
                if (timerRound <= 0) {
                    c = defaultSelColor;
                }
                else {
                    c = timerRound % 2 == 0 ? defaultNotSelColor : Color.RED;
                }
            }
            else {
                // Stripes follow the view row index, so they stay alternating after sorting and
                // filtering.
                c = row % 2 == 1 ? ODD_ROW_COLOR : defaultNotSelColor;
            }
            // The same label paints every column, so an icon set for the name column must be
            // cleared before other cells.
            setIcon(null);
            // The view row is mapped to the model index to reach the matching bean in workItems.
            WorkItemBean b = workItems.get(convertRowIndexToModel(row));
            switch (column) {
                case 0: {
                    setIcon(getIcon(b)); break;
                }
                case 1: {
                    break;
                }
                // The type column returns the icon panel instead of the label, so the flag text
                // from calculateFlags is never drawn.
                case 2: {
                    Tools t = Tools.getInstance();
                    Icon encrypted = null;
                    Icon robot = null;
                    Icon javaIcon = null;
                    Icon win = null;
                    Icon mac = null;
                    Icon lin = null;
                    if (b.isPackage()) {
                        encrypted = b.isEncrypted() ? t.getIcon("lock16.png") : t.getIcon("unlock16.png");
                    }
                    if (b.hasInstance()) {
                        robot = t.getIcon("robot16.png");
                    }
                    if (b.hasJava()) {
                        javaIcon = t.getIcon("java16.png");
                    }
                    Boolean bl = b.isWindowsSupported();
                    if (bl != null && bl) {
                        win = t.getIcon("platform_windows16.png");
                    }
                    bl = b.isMacSupported();
                    if (bl != null && bl) {
                        mac = t.getIcon("platform_macos16.png");
                    }
                    bl = b.isLinuxSupported();
                    if (bl != null && bl) {
                        lin = t.getIcon("platform_linux16.png");
                    }
                    set(label1, encrypted);
                    set(label2, robot);
                    set(label3, javaIcon);
                    set(label4, win);
                    set(label5, mac);
                    set(label6, lin);
                    // The panel is opaque, so it needs the same stripe or blink colour as the
                    // other cells of the row.
                    panel.setBackground(c);
                    return panel;
                }
                // Any column past the three defined in createModel is drawn without text.
                default: {
                    setText(null);
                    break;
                }
            }
            setBackground(c);
            // Only the version column is centred; name and type are left-aligned.
            l.setHorizontalAlignment(column == 1 ? SwingConstants.CENTER : SwingConstants.LEFT);
            return l;
        }

        private Icon getIcon(WorkItemBean b) {
            // Types other than the three listed give null, and the name cell then shows no icon.
            switch (b.getType()) {
                case RAP: {
                    return ICON_TYPE_RAP;
                }
                case RAW: {
                    return ICON_TYPE_RAW;
                }
                case EXECUTABLE_PACKAGE: {
                    return ICON_TYPE_EXECUTABLE_PACKAGE;
                }
            }
            // Reached for types without a case, leaving the name cell without an icon.
            return null;
        }
    }

    /**
     * This row filter controls table visibility of list entries according
     * to the type filter.
     */
    private class TypeRowFilter extends RowFilter<Object, Object> {
        /**
         * By default the three types RAW, RAP and EXECUTABLE_PACKAGE are visible, so every row of
         * those types is shown until setVisibleTypes changes the list.
         */
        final List<WorkItemBean.TYPE> types = new ArrayList<WorkItemBean.TYPE>(Arrays.asList(new WorkItemBean.TYPE[] { WorkItemBean.TYPE.RAW, WorkItemBean.TYPE.RAP, WorkItemBean.TYPE.EXECUTABLE_PACKAGE }));

        @Override
        public boolean include(Entry<? extends Object, ? extends Object> entry) {
            // The first column may contain the item object itself
            Object o = entry.getValue(0);
            // Used only when column 0 holds a bean; this table stores the label string there, so
            // the lookup below is the normal path.
            if (o instanceof WorkItemBean) {
                return types.contains(((WorkItemBean)o).getType());
            }
            else {
                // Otherwise look the item up by the row index/identifier
                o = entry.getIdentifier();
                // For a TableRowSorter the identifier is the model row index, which by the pairing
                // invariant is also the bean's index in workItems.
                if (o instanceof Number) {
                    int row = ((Number)o).intValue();
                    WorkItemBean b = workItems.get(row);
                    return types.contains(b.getType());
                }
            }

            // Entries that give neither a bean nor a numeric identifier are hidden.
            return false;
        }
    }
}
