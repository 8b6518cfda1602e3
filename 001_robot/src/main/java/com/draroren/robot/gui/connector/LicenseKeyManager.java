/*
 * Shows a panel for managing license key files: it lists them, shows the HTML details of the
 * selected key and the current status, and stores the list in the user configuration. Opening it
 * through setVisible(true) reloads the files and status, wraps the panel in a modal dialog or a
 * stand-alone frame, and attaches the panel as a listener on the file list component. Selection
 * changes render details through updateTexts. List edits fire "parametersChanged", which saves and
 * reloads the list, and a prior "itemWillBeAdded" veto event records where the new item will land
 * so it can be selected afterwards. All license data is reached by calling methods on
 * ApplicationSupport.lc through reflection by name, and the OK button saves the list and disposes
 * the window.
 */
package com.draroren.robot.gui.connector;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.components.FileListComponent;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLDocument;

/**
 * This class provides a license key manager.
 */
public class LicenseKeyManager extends JPanel implements ListSelectionListener, PropertyChangeListener,
    ActionListener, VetoableChangeListener {

    /**
     * Held softly so the garbage collector may drop the cached panel under memory pressure;
     * getInstance then builds a new one.
     */
    private static SoftReference<LicenseKeyManager> instance;
    private JTextPane txp;
    private JTextPane txpStat;
    private FileListComponent fc;
    private JButton btnOk;
    private Window parent;
    /**
     * Files whose parent equals this directory under File.equals, which compares abstract
     * pathnames, are labelled as being in the install dir and cannot be removed.
     */
    File installPath = new File(Utils.getInstallPath());
    /**
     * Collection cast from the reflective getFiles result, replaced on every refresh.
     */
    Collection<File> coll;
    /**
     * Index the next added item is expected to take, set by vetoableChange before the add and
     * consumed by propertyChange; -1 means nothing is pending.
     */
    int lastAdded = -1;

    /**
     * Returns the cached panel while the soft reference still holds it; otherwise creates a new
     * one parented to the MainFrame instance and caches that.
     */
    public static LicenseKeyManager getInstance() {
        LicenseKeyManager dlg = instance==null ? null : instance.get();
        if (dlg == null) {
            dlg = new LicenseKeyManager(MainFrame.getInstance());
            instance = new SoftReference<LicenseKeyManager>(dlg);
        }
        return dlg;
    }

    /**
     * The parent decides the window type in setVisible: a null parent used off the event thread
     * gives a JFrame, and any other case gives a modal JDialog.
     */
    public LicenseKeyManager(Window parent) {
        this.parent = parent;
        init();
    }

    private void init() {
        setLayout(new BorderLayout());
        fc = new FileListComponent();
        fc.getList().setVisibleRowCount(5);
        fc.addFileExtensionFilter(new String[] {"tlic"}, "T-Plan Robot License Key Files (.tlic)");
        fc.setListDescription(null);
        txp = new JTextPane();
        txp.setOpaque(false);
        txp.setEditable(false);
        txp.setContentType("text/html");
        Font font = UIManager.getFont("Label.font");
        // CSS rule copying the look-and-feel label font into the HTML panes, so a Dialog font of
        // size 12 gives "body { font-family: Dialog; font-size: 12pt; }".
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument)txp.getDocument()).getStyleSheet().addRule(bodyRule);
        JScrollPane scr = new JScrollPane(txp);
        scr.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "License Key Details"));
        txpStat = new JTextPane();
        txpStat.setOpaque(false);
        txpStat.setEditable(false);
        txpStat.setContentType("text/html");
        ((HTMLDocument)txpStat.getDocument()).getStyleSheet().addRule(bodyRule);
        txpStat.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        txpStat.setMargin(new Insets(2, 4, 4, 4));
        JPanel pnlStat = new JPanel();
        pnlStat.setLayout(new BorderLayout());
        pnlStat.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Current Status"));
        pnlStat.add(txpStat, BorderLayout.CENTER);
        JPanel pnlNorth = new JPanel();
        pnlNorth.setLayout(new GridBagLayout());
        String hint = "<html><body>Use the file list component below to add or remove license key files. Keys " +
                "located in the installation directory are detected automatically and can not be removed from " +
                "the list. <font color=\"red\">To apply any license changes you have to restart the " +
                "application.</font></body></html>";
        JTextPane hintPane = new JTextPane();
        hintPane.setOpaque(false);
        hintPane.setEditable(false);
        hintPane.setContentType("text/html");
        ((HTMLDocument)hintPane.getDocument()).getStyleSheet().addRule(bodyRule);
        hintPane.setText(hint);

        // One listener shared by the three HTML panes, so the support links written into the
        // details and status text respond to clicks.
        CustomHyperlinkListener hl = new CustomHyperlinkListener(MainFrame.getInstance());
        hintPane.addHyperlinkListener(hl);
        txp.addHyperlinkListener(hl);
        txpStat.addHyperlinkListener(hl);

        JPanel pnl = new JPanel(new GridBagLayout());
        pnl.add(hintPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pnl.add(fc, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Installed License Key " +
                "Files"));
        // Extra height is split by weighty 0.3 against 1.0, so about 23% goes to the file list
        // panel and about 77% to the details pane.
        pnlNorth.add(pnl, new GridBagConstraints(0, 0, 1, 1, 1.0, .3, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pnlNorth.add(scr, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(pnlStat, BorderLayout.NORTH);
        add(pnlNorth, BorderLayout.CENTER);

        btnOk = new JButton("OK");
        btnOk.addActionListener(this);
        btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSouth.add(btnOk);
        add(pnlSouth, BorderLayout.SOUTH);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            try{
                // Reloads before valueChanged(null) so that the details pane and the remove button
                // match the fresh list; the null event is never read.
                refresh();
                valueChanged(null);
                Window w;
                if (parent==null && !EventQueue.isDispatchThread()) {
                    JFrame f = new JFrame("License Key Manager");
                    f.setContentPane(this);
                    f.setIconImages(Utils.getRobotIcons());
                    Utils.registerDialogForEscape(f, btnOk);
                    w = f;
                }
                else {
                    // APPLICATION_MODAL blocks input to the application's other windows, and on
                    // the event thread showing it blocks until it is closed.
                    JDialog d = new JDialog(parent, "License Key Manager", Dialog.ModalityType.APPLICATION_MODAL);
                    d.setContentPane(this);
                    Utils.registerDialogForEscape(d, btnOk);
                    w = d;
                }
                w.pack();
                // Size is read from this panel after pack, with width capped at 520 and height
                // raised to at least 580, so a packed 700x400 becomes 520x580.
                Dimension d = getSize();
                d.width = Math.min(d.width, 520);
                d.height = Math.max(d.height, 580);
                w.setSize(d);
                Utils.centerOnScreen(w);
                Utils.adjustSizeAndLocation(w);
            }
            catch (Exception ex) {
                // A failure while building the window is only printed; the listeners are still
                // attached and any existing ancestor window is still shown.
                ex.printStackTrace();
            }
            // Removing before adding keeps repeated showings from registering this panel twice and
            // receiving each event twice.
            fc.getList().removeListSelectionListener(this);
            fc.removePropertyChangeListener(this);
            fc.removeVetoableChangeListener(this);
            fc.getList().addListSelectionListener(this);
            fc.addPropertyChangeListener(this);
            fc.addVetoableChangeListener(this);
        }
        super.setVisible(visible);
        if (!visible) {
            // Detached on hide so edits to the component no longer trigger save or refresh here.
            fc.getList().removeListSelectionListener(this);
            fc.removePropertyChangeListener(this);
            fc.removeVetoableChangeListener(this);
        }
        // The ancestor is the dialog or frame built above, since this panel became its content
        // pane.
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.setVisible(visible);
            // A stand-alone frame off the event thread blocks until it is closed
            if (w instanceof JFrame && !EventQueue.isDispatchThread()) {
                while (!w.isVisible()) Utils.sleep(1);
                while (w.isVisible()) Utils.sleep(5);
            }
        }
    }

    /**
     * Calls "refresh" and then "getFiles" reflectively, builds a display label for each file,
     * loads the list and sets the status text; reflection failures propagate to the caller.
     */
    private void refresh() throws Exception {
        // Get the latest collection of files
        Method m = ApplicationSupport.lc.getClass().getMethod("refresh");
        m.invoke(ApplicationSupport.lc);
        m = ApplicationSupport.lc.getClass().getMethod("getFiles");
        coll = (Collection<File>) m.invoke(ApplicationSupport.lc);
        Map<File, String> descs = new HashMap<File, String>();
        List<File> lf = new ArrayList<File>();
        for (File f: coll) {
            lf.add(f);
            String desc;
            // A key directly inside the install directory, such as key.tlic there, shows as
            // "key.tlic (in install dir)"; any other file shows its absolute path.
            if (installPath.equals(f.getParentFile()))
                desc = f.getName() + " (in install dir)";
            else
                desc = f.getAbsolutePath();
            descs.put(f, desc);
        }
        fc.setDisplayValuesTable(descs);
        fc.setValues(lf);
        txpStat.setText(updateStatus());
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            // With nothing selected f is null, which gives the prompt text in updateTexts.
            File f = (File)fc.getSelectedItem();
            txp.setText(updateTexts(f));
            // Moves the caret to 0 so that new text is shown scrolled back to its top.
            txp.setCaretPosition(0);
            // With no selection the remove button stays enabled; it is disabled only for a key in
            // the install directory.
            boolean canRemove = f == null || !f.getParentFile().equals(installPath);
            fc.getRemoveButton().setEnabled(canRemove);
        }
        catch (Exception ex) {
            // Any failure, including one from the reflective readFile call, is shown in an error
            // dialog rather than thrown.
            Utils.showErrorDialog(this, "Error", "Could not display license content", ex);
        }
    }

    private String updateStatus() throws Exception {
        // Calls getStatus(true) reflectively; the returned string becomes the HTML of the status
        // pane.
        Method m = ApplicationSupport.lc.getClass().getMethod("getStatus", boolean.class);
        return (String)m.invoke(ApplicationSupport.lc, true);
    }

    /**
     * Calls readFile(File, Map) reflectively, which fills the map and returns a list of warnings,
     * and then adds a table row for each key found in the map.
     */
    private String updateTexts(File f) throws Exception {
        String s = "<html><body>";
        if (f==null) return s + "Select a license key to view its details.</body></html>";

        Map map = new HashMap();
        Method m = ApplicationSupport.lc.getClass().getMethod("readFile", new Class[] {File.class, Map.class});
        List<String> warns = (List<String>)m.invoke(ApplicationSupport.lc, new Object[] {f, map});
        s += "<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\">";
        s += "<tr><td><i>License File:</i></td><td width=\"100%\">" + f.getAbsolutePath() + "</td></tr>";
        String type = (String)map.get("type");
        // Only a "perpetual" type clears this flag; a missing or unknown type adds no type row and
        // is still handled as time based.
        boolean timeBased = true;
        if (type != null) {
            if (type.equalsIgnoreCase("trial"))
                s += "<tr><td><i>License&nbsp;Type:</i></td><td>Trial license</td></tr>";
            else if (type.equalsIgnoreCase("full"))
                s += "<tr><td><i>License&nbsp;Type:</i></td><td>Standard annual license</td></tr>";
            else if (type.equalsIgnoreCase("perpetual")) {
                s += "<tr><td><i>License&nbsp;Type:</i></td><td>Perpetual license</td></tr>";
                timeBased = false;
            }
        }
        String scope = (String)map.get("dev");
        // A missing "dev" entry counts as development scope, and any value other than "true" means
        // execution only.
        boolean dev = scope == null || "true".equals(scope);
        boolean canUpgrade = true;
        if (dev)
            s += "<tr><td><i>License&nbsp;Scope:</i></td><td>Development & Execution</td></tr>";
        else
            s += "<tr><td><i>License&nbsp;Scope:</i></td><td>Execution Only</td></tr>";
        if (map.containsKey("valid")) {
            Boolean b = (Boolean)map.get("valid");
            s += "<tr><td><i>Status:</i></td><td>" + (b.booleanValue() ? "valid" : "invalid") + "</td></tr>";
        }
        if (map.containsKey("expires")) {
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm aaa");
            Date d = (Date)map.get("expires");
            // Time-based keys show a plain expiry date; perpetual keys show the support end date,
            // and a date at or before now is drawn in red and turns off upgrades.
            if (timeBased)
                s += "<tr><td><i>Expires&nbsp;On:</i></td><td>" + df.format(d) + "</td></tr>";
            else {
                String ed = df.format(d);
                if (d.getTime() <= System.currentTimeMillis()) {
                    canUpgrade = false;
                    ed = "<font color=\"red\">" + ed + " (expired; contact <a href=\"" +
                            ApplicationSupport.APPLICATION_SUPPORT_CONTACT + "\">support</a> for renewal)</font>";
                }
                s += "<tr><td><i>Support&nbsp;Enabled&nbsp;Until:</i></td><td>" + ed + "</td></tr>";
            }
        }
        else if (!timeBased) {
            // A perpetual key with no "expires" entry is reported as having expired support and
            // also turns off upgrades.
            canUpgrade = false;
            s += "<tr><td><i>Support:</i></td><td><font color=\"red\">expired</font>; contact <a href=\"" +
                    ApplicationSupport.APPLICATION_SUPPORT_CONTACT + "\">support</a> for renewal</td></tr>";
        }
        if (map.containsKey("seats")) {
            // The same "seats" value is labelled as seats for development scope and as a
            // connection limit for execution only.
            if (dev)
                s += "<tr><td><i>Seats:</i></td><td>" + map.get("seats") + "</td></tr>";
            else
                s += "<tr><td><i>Connection&nbsp;Limit:</i></td><td>" + map.get("seats") + "</td></tr>";
        }
        if (map.containsKey("updates")) {
            String l;
            if (!canUpgrade) {
                l = "Disabled (no support contract)";
            }
            else {
                Boolean b1 = (Boolean)map.get("updates");
                Boolean b2 = (Boolean)map.get("verlock");
                String version = (String)map.get("version");
                // Both flags false gives "All versions"; updates=false with verlock=true gives
                // "Limited to version " followed by the "version" entry.
                l = !b1 && !b2 ? "All versions" : "Limited to version " + version;
            }
            s += "<tr><td><i>Update&nbsp;&&nbsp;Upgrade:</i></td><td>" + l + "</td></tr>";
        }
        s += "</table>";

        // Warnings, when present, follow the table as one row each under a centred heading.
        if (warns!=null && warns.size()>0) {
            s += "<br><center><b><u>Warnings</u></b><br><table width=\"100%\">";
            for (String msg: warns) {
                s += "<tr><td>" + msg + "</td></tr>";
            }
            s += "</table>";
        }

        s += "</body></html>";
        return s;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The component reports list change
        if ("parametersChanged".equals(evt.getPropertyName())) {
            try {
                save();
                refresh();
                // With 3 items, lastAdded is 3 before the add and index 3 is selected once the
                // size is 4; if the reloaded list holds only 3 items, nothing is selected and
                // lastAdded stays 3.
                if (lastAdded >= 0 && lastAdded < fc.getList().getModel().getSize()) {
                    fc.getList().setSelectedIndex(lastAdded);
                    lastAdded = -1;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores the absolute paths under "config.licenseKeys" and writes the configuration straight
     * away, so every list change is persisted.
     */
    private void save() {
        List<String> l = new ArrayList<String>();
        List<File> v = fc.getValues();
        for (File f: v) {
            l.add(f.getAbsolutePath());
        }
        UserConfiguration.getInstance().setListOfObjects("config.licenseKeys", l);
        UserConfiguration.saveConfiguration();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Saves before hiding; hiding the frame also ends the waiting loop in setVisible.
        save();
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.setVisible(false);
            w.dispose();
        }
    }

    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // Never vetoes; it only records the current size, which is the index an appended item will
        // get.
        if ("itemWillBeAdded".equals(evt.getPropertyName())) lastAdded = fc.getList().getModel().getSize();
    }
}
