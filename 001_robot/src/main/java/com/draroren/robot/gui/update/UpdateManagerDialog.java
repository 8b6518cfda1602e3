/*
 * Lets the user look through published releases, then download one and schedule it to be applied
 * on the next restart, save it to a file, or upgrade from a local ZIP or an HTTP(S) URL.
 * createAction builds one shared UpdateDlgAction. When the main window opens, that action either
 * shows the message left by a finished update or starts a background update check. setVisible
 * calls refresh, which reads the release descriptor through DescriptorDownload, rebuilds the tree
 * model, selects the recommended build and tests write access to the install folder. Button
 * handlers run a DownloadAction on its own thread under a ProgressDialog and then pass the file to
 * UpdateManager, recording it in the static scheduledBuild, which CancelAction clears.
 */
package com.draroren.robot.gui.update;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.StatusBar;
import com.draroren.robot.gui.components.CustomHyperlinkListener;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.gui.components.ProgressDialog;
import com.draroren.robot.gui.connector.LicenseKeyManager;
import com.draroren.robot.gui.project.DeleteAction;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.update.DownloadAction;
import com.draroren.robot.update.UnzipAction;
import com.draroren.robot.update.UpdateManager;
import com.draroren.robot.rap.components.DescriptionProvider;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Provides an online upgrade and lets the user install patches and hot fixes.
 */
public class UpdateManagerDialog extends JDialog
    implements ActionListener, TreeSelectionListener, ItemListener, Runnable {

    /**
     * Release tree. refresh sets its model to null while rebuilding, and getSelectedRelease reads
     * the selection from it.
     */
    JTree tree = new JTree();
    /**
     * Created once in init and refilled from each downloaded descriptor, so the same model object
     * serves every refresh.
     */
    ReleaseTreeModel model;

    /**
     * All of these buttons report to this dialog's actionPerformed, which tells them apart by
     * comparing the event source.
     */
    JButton btnOk = new JButton(),
            btnHelp = new JButton(),
            btnSave = new JButton(),
            btnUpdate = new JButton(),
            btnURLUpdate = new JButton(),
            btnPreferences = new JButton(),
            btnCancel = new JButton();
    /**
     * Status line in the south panel. updateMessagePanel fills it from scheduledBuild.
     */
    JTextArea msg = new JTextArea();
    JPanel pnlSouth = new JPanel();
    /**
     * HTML view of the selected release's description, written by enableButtons each time the
     * selection changes.
     */
    JTextPane jtp = new JTextPane();
    JLabel lblVersion = new JLabel();
    /**
     * Their item events write the filter preferences and queue a refresh through run().
     */
    JCheckBox chbShowBeta = new JCheckBox(),
              chbShowOtherOS = new JCheckBox();

    /**
     * Static, so a scheduled build outlives the dialog instance that chose it and shows up again
     * when the dialog is reopened. Set after a successful download, cleared by CancelAction, and
     * swapped by refresh for the matching object in the rebuilt tree.
     */
    static ReleaseObject scheduledBuild;
    /**
     * One progress dialog reused for every download started from this dialog. configureProgressDlg
     * sets its title before each use.
     */
    ProgressDialog dlg = new ProgressDialog(this, "Download progress", null);

    /**
     * Folder of the last approved Save target. It is kept per dialog instance and takes precedence
     * over the custom temp dir preference.
     */
    File lastSaveDir;

    /**
     * Shared icons. btnUpdate switches between downloadIcon and cancelIcon according to whether
     * the selected release is scheduled.
     */
    static Icon downloadIcon = ApplicationSupport.getImageIcon("import16.gif"),
                cancelIcon   = ApplicationSupport.getImageIcon("cancel16.png"),
                okIcon       = ApplicationSupport.getImageIcon("ok15.gif");
    /**
     * Formats dates parsed from version/build strings for the version label and for the release
     * date inserted into descriptions.
     */
    static DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
    /**
     * Cached by createAction. After the first successful creation, later calls return it without
     * checking the configuration again.
     */
    static Action action;
    /**
     * Result of the write permission test in refresh. enableButtons combines it with the release's
     * own check to enable Download & Install.
     */
    boolean canInstall = true;
    /**
     * Static, so the missing write permission warning is shown at most once across all instances
     * of the dialog.
     */
    static boolean cannotInstallMsgDisplayed = false;

    /**
     * Choices offered for each modified file in FilePolicyDialog. The resulting map is passed to
     * the planned UnzipAction as its file policy.
     */
    static String[] FILE_POLICY_DESCS = {"Keep (do not overwrite)", "Keep & create copy of the new one",
            "Update (overwrite)", "Update & create a copy of the old one"};
    /**
     * Single cancel action. cancel() runs it directly, and the status bar gets the same instance
     * when the user postpones the restart.
     */
    private CancelAction ca = new CancelAction();

    /**
     * Configuration key that remembers the last text entered in the File/URL Upgrade prompt.
     */
    private static final String CFG_LAST_URL_UPDATE = "update.lastURLUpdate";

    public UpdateManagerDialog(Window owner) {
        // Application modal, so the rest of the application is blocked until the dialog is
        // disposed.
        super(owner, "Update Manager", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window does nothing by itself. Escape is mapped to btnCancel in init, and
        // Cancel and OK call dispose explicitly.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Only builds the components. The release data is loaded in setVisible, so a dialog that
        // is constructed but never shown makes no network access.
        init();
        // Initial size. refresh later calls pack, which resizes the dialog to its preferred size.
        setSize(new Dimension(720,450));
        Utils.centerOnScreen(this);
    }

    /**
     * Overrides the parent and initializes the contents of updates
     * when shown.
     */
    public void setVisible(boolean visible) {
        // refresh returns false only when the license does not allow support. In that case
        // super.setVisible is skipped and the dialog stays hidden.
        if (visible)
            if (refresh() == false)
                return;
        // Hiding is passed straight through without a refresh.
        super.setVisible(visible);
    }

    /**
     * Returns an action that opens the Update dialog. Returns null if updates
     * are not enabled.
     */
    public static Action createAction() {

        // With updates disabled, action stays null, so every call hides the menu item again and
        // returns null.
        if (action == null) {
            MainFrame mf = MainFrame.getInstance();
            if (mf != null) {
                // Hide the Updates & Upgrades menu item if update is not enabled
                if (!UpdateManager.isUpdateEnabled()) {
                    JMenuItem menuItem = mf.getActionManager().getMenuItem("update");
                    if (menuItem != null)
                        menuItem.setVisible(false);
                    return null;
                }

                // Install a window listener which decides whether an update check
                // shall be done
                action = new UpdateDlgAction();
                // A pending script run skips all automatic checks. The action is still returned
                // for the menu.
                if (mf.getScriptHandler().getScriptToRun() == null) {
                    // updateMsg is written when an update is scheduled and contains the target
                    // build id. If the running version is found in it, the update was applied, and
                    // the listener shows the message when the window opens.
                    String msg = UserConfiguration.getInstance().getString("updateMsg");
                    if (msg != null) {
                        if (msg.indexOf(ApplicationSupport.APPLICATION_VERSION) >= 0) {
                            mf.addWindowListener((UpdateDlgAction)action);
                        } else {
                            // The stored message names a version other than the running one, so
                            // the scheduled update did not take effect and the message is dropped.
                            UserConfiguration.getInstance().remove("updateMsg");
                            UserConfiguration.saveConfiguration();
                        }
                    } else {
                        // Automatic check period in days. Null or a negative value disables the
                        // check, and 0 checks on every start.
                        Integer period = UserConfiguration.getInstance().getInteger("update.autoCheckPeriodInDays");
                        if (period != null && period >= 0) {
                            boolean go = false;
                            if (period == 0)
                                go = true;
                            else {
                                String s = UserConfiguration.getInstance().getString("update.lastUpdateMillis");
                                if (s == null)
                                    go = true;
                                else {
                                    // Example: with period 7, a check runs once the current time
                                    // passes lastUpdateMillis + 7 * 86,400,000 ms. Because DAY is
                                    // a long, period * DAY is computed as a long.
                                    long time = Long.parseLong(s);
                                    long DAY = 24 * 3600 * 1000;
                                    go = System.currentTimeMillis() > time + period * DAY;
                                }
                            }
                            // The window listener runs the check when the main window opens, and
                            // only if it is due.
                            if (go)
                                mf.addWindowListener((UpdateDlgAction)action);
                        }
                    }
                }
            }
        }
        return action;
    }

    /** Initializes the dialog GUI */
    private void init() {

        // Layout: the release tree, description and buttons go in the center, and the status
        // message with OK/Cancel/Help goes south.
        JPanel content = new JPanel(new BorderLayout());

        // ------ Center panel ------
        JPanel pnlCenter = new JPanel(new BorderLayout());
        pnlCenter.setBorder(BorderFactory.createTitledBorder(
                            BorderFactory.createEtchedBorder(),
                            "Available releases"));
        content.add(pnlCenter, BorderLayout.CENTER);

        // Create the tree view
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setBorder(BorderFactory.createEtchedBorder());
        // The root node is never displayed (setRootVisible(false)), so its label is not visible.
        model = new ReleaseTreeModel(new DefaultMutableTreeNode(
                                     "Releases"));
        // Large model mode tells JTree not to cache node sizes, which fits a tree whose model is
        // replaced on every refresh.
        tree.setLargeModel(true);
        // The custom renderer colours releases by state: scheduled, installed, recommended or
        // newest.
        tree.setCellRenderer(new ReleaseTreeCellRenderer());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(this);
        tree.putClientProperty("JTree.lineStyle", "None");
        // Initial model, empty until refresh fills it.
        tree.setModel(model);

        // Create a split pane with the tree and description on top of each other
        JSplitPane pnlRelease = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // Continuous layout repaints both halves while the divider is dragged.
        pnlRelease.setContinuousLayout(true);
        scroll.setPreferredSize(new Dimension(500, 150));
        pnlRelease.setTopComponent(scroll);

        // Create a scroll pane with build description text below
        JScrollPane jtpScroll = new JScrollPane(jtp);
        pnlRelease.setBottomComponent(jtpScroll);

        // Initialize the description text
        jtp.setEditable(false);
        jtp.setContentType("text/html");
        jtp.addHyperlinkListener(new CustomHyperlinkListener((MainFrame)SwingUtilities.getAncestorOfClass(MainFrame.class,jtp)));
        // Adds a CSS body rule so the HTML description uses the Look and Feel label font and size
        // instead of the HTML default.
        Font font = UIManager.getFont( "Label.font" );
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument)jtp.getDocument()).getStyleSheet().addRule(bodyRule);
        // Transparent pane with no border, so the description blends into the titled scroll pane.
        jtp.setOpaque(false);
        jtp.setBorder(null);

        jtpScroll.setBorder(BorderFactory.createTitledBorder(
                            BorderFactory.createEtchedBorder(),
                            "Release description"));
        jtpScroll.setPreferredSize(new Dimension(500,100));

        // Add to the tree to the center panel
        pnlCenter.add(lblVersion, BorderLayout.NORTH);
        lblVersion.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
        // If APPLICATION_VERSION parses as a date, the label shows the fixed text followed by that
        // formatted date. On a ParseException it shows the raw version string.
        StringBuilder sb = new StringBuilder("Your current version is ");
        try {
            String d = dateFormat.format(UpdateManager.getInstance().parseDate(ApplicationSupport.APPLICATION_VERSION));
            sb.append("4.1.4Beta").append(" from ").append(d);
        } catch (ParseException pe) {
            sb.append(ApplicationSupport.APPLICATION_VERSION);
        }
        lblVersion.setText(sb.toString());
        pnlCenter.add(pnlRelease, BorderLayout.CENTER);

        // Initialize action buttons
        JPanel pnlRight = new JPanel(new GridBagLayout());

        // y counts rows in the right-hand column and is incremented as each component is added.
        int y = 0;
        pnlRight.add(btnUpdate, new GridBagConstraints(0, y++, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,5,5,5), 0, 0));
        pnlRight.add(btnSave, new GridBagConstraints(0, y++, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,5,5,5), 0, 0));
        pnlRight.add(btnURLUpdate, new GridBagConstraints(0, y++, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,5,5,5), 0, 0));
        pnlRight.add(btnPreferences, new GridBagConstraints(0, y++, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,5,5,5), 0, 0));

        chbShowBeta.setText("Show Beta releases");
        // The checkbox shows the inverse of the beta filter: checked means beta releases are not
        // filtered out.
        chbShowBeta.setSelected(ReleaseTreeModel.isFilterBeta() == false);
        chbShowBeta.setVisible(true);
        chbShowBeta.addItemListener(this);

        chbShowOtherOS.setText("Show all OS releases");
        Boolean b = UserConfiguration.getInstance().getBoolean("update.filterByOS");
        // Checked only when update.filterByOS is explicitly false. A missing value leaves the box
        // unchecked.
        chbShowOtherOS.setSelected(b != null && b == false);
        chbShowOtherOS.setVisible(true);
        chbShowOtherOS.addItemListener(this);

        pnlRight.add(chbShowBeta, new GridBagConstraints(0, y++, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(10,0,0,0), 0, 0));

        pnlRight.add(chbShowOtherOS, new GridBagConstraints(0, y++, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0, 0));

        // Empty filler with weighty 1 takes the spare vertical space, so the buttons and
        // checkboxes stay at the top.
        pnlRight.add(new JPanel(), new GridBagConstraints(0, y++, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0,0,0,0), 0, 0));

        // The button column goes on the east side of the center panel.
        pnlCenter.add(pnlRight, BorderLayout.EAST);

        // ------ South panel ------

        // Create a text view
        pnlSouth.setLayout(new GridBagLayout());
        pnlSouth.setBorder(BorderFactory.createEtchedBorder());

        // The message area gets all horizontal weight, and the three buttons keep their natural
        // size to its right.
        pnlSouth.add(msg, new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5,5,5,5), 0, 0));
        pnlSouth.add(btnOk, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5,5,5,5), 0, 0));
        pnlSouth.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5,5,5,5), 0, 0));
        pnlSouth.add(btnHelp, new GridBagConstraints(3, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5,5,5,5), 0, 0));
        msg.setOpaque(false);
        msg.setEditable(false);
        content.add(pnlSouth, BorderLayout.SOUTH);

        // ------ Button actions ------

        btnSave.setText("Download & Save");
        btnSave.setToolTipText("Save the selected release to a file for manual installation");
        btnSave.addActionListener(this);
        btnSave.setIcon(ApplicationSupport.getImageIcon("save16.gif"));

        // Label and icon are reset by enableButtons to reflect install, reinstall or cancel for
        // the selection.
        btnUpdate.setText("Download & Install");
        btnUpdate.setToolTipText("Upgrade this Robot with the selected version");
        btnUpdate.addActionListener(this);
        btnUpdate.setIcon(downloadIcon);

        btnURLUpdate.setText("File/URL Upgrade");
        btnURLUpdate.setToolTipText("Upgrade from a file or download URL " +
                                    "provided by the Acme Robot Support team");
        btnURLUpdate.addActionListener(this);
        btnURLUpdate.setIcon(ApplicationSupport.getImageIcon("update16.png"));

        btnPreferences.setText("Preferences");
        btnPreferences.setToolTipText("Configure Update & Upgrade");
        btnPreferences.addActionListener(this);
        btnPreferences.setIcon(ApplicationSupport.getImageIcon("preferences16.gif"));

        btnCancel.setText("Cancel");
        btnCancel.setToolTipText("Close the window");
        btnCancel.addActionListener(this);
        btnCancel.setIcon(cancelIcon);

        btnOk.setText("OK");
        btnOk.setIcon(okIcon);
        btnOk.addActionListener(this);

        btnHelp.setText("Help");
        btnHelp.addActionListener(this);
        // Help is enabled only when a help broker exists. actionPerformed checks the same
        // condition again.
        btnHelp.setEnabled(MainFrame.getHelpBroker() != null);
        btnHelp.setIcon(ApplicationSupport.getImageIcon("help16.gif"));

        setContentPane(content);

        // Escape presses btnCancel, which cancels pending updates and closes the dialog.
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /**
     * Refreshes the dialog contents. Returns false if the license does not
     * allow upgrades and the dialog shall not be displayed.
     */
    private boolean refresh() {
        // A license without support stops the dialog here, before any download. The error dialog
        // links to the support contact.
        if (UpdateManager.getInstance().isSupportEnabled() == false) {
            String err = "<html><body>Your license key unfortunately does not allow you to upgrade.<br>"
                    + "Get in touch with our <a href=\"" + ApplicationSupport.APPLICATION_SUPPORT_CONTACT + "\">Support Team</a> "
                    + "to get access to Update & Upgrade.</body></html>";
            Utils.showErrorDialog(this, "Update & Upgrade Disabled", err, null);
            return false;
        }
        // Outcome of the load. Each catch block below sets it to false.
        boolean result = true;
        try {
            // Detaches the model so the tree does not paint a half-rebuilt structure.
            tree.setModel(null);
            // Download the XML descriptor
            DescriptorDownload dd = new DescriptorDownload();
            // DescriptorDownload catches any download or parse error into its field e. It is
            // rethrown here so the catch blocks below can classify it.
            if (dd.e != null)
                throw dd.e;
            Document doc = dd.doc;
            // The model is filled and reattached only when a descriptor document was obtained.
            if (doc != null) {
                tree.setModel(null);
                // Rebuilds the nodes from the document. Beta and OS filtering follow the
                // preferences the checkboxes write.
                model.refresh(doc);

                // Auto-select the recommended update
                TreePath toSelect = null;
                // Element 0 is the recommended build and element 1 is the newest. Either may be
                // null.
                Node[] nb = UpdateManager.getInstance().getBestAndLatestUpdates(doc);
                Node bestBuild = nb[0];
                if (bestBuild != null) {
                    String build = ((Element)bestBuild).getAttribute("build");
                    // Stored statically on ReleaseObject, so it applies to every ReleaseObject
                    // regardless of which dialog created it.
                    ReleaseObject.bestBuild = build;
                    // Returns the node chain from the root to the build's node, or null when the
                    // build is not in the rebuilt tree, for example when it was filtered out.
                    TreeNode[] nodes = model.getBuildPath(build);
                    if (nodes != null)
                        toSelect = new TreePath(nodes);
                }

                // See which is the newest build
                Node newestBuild = nb[1];
                if (newestBuild != null)
                    ReleaseObject.newestBuild = ((Element)newestBuild).getAttribute("build");

                // Check if tree nodes correspond to the latest update
                if (scheduledBuild != null) {
                    // Replaces the scheduled object with the tree's object of the same build, so
                    // later identity-based checks match the node that is displayed.
                    TreeNode[] tn = model.getBuildPath(scheduledBuild.getAttribute("build"));
                    if (tn != null) {
                        scheduledBuild = (ReleaseObject)((DefaultMutableTreeNode)tn[tn.length - 1]).getUserObject();
                    }
                }
                // Reattached only after the rebuild and bookkeeping, then expanded so that the
                // selection path is visible.
                tree.setModel(model);
                Utils.expandTree(tree);
                if (toSelect != null)
                    tree.setSelectionPath(toSelect);
            }

            // Check file permissions
            File jar = Utils.getJarFile();
            // Without a JAR file, a dummy file in the install folder is used to test write access
            // to that folder.
            if (jar == null) {
                jar = new File(Utils.getInstallPath(), "dummy.tmp");
            }
            // Try to test write permission for the jar file
            try {
                // canInstall is reset first, so any exception from the permission check leaves it
                // false and falls through to the real write test below.
                canInstall = false;
                FilePermission fp = new FilePermission(jar.getAbsolutePath(), "write");
                AccessController.checkPermission(fp);
                canInstall = true;
            } catch (AccessControlException e) {
                // Do nothing
            } catch (Throwable e) {
                // Fall back to the write test below
            }
            if (canInstall == false) {
                try {
                    canInstall = false;
                    // Opens the file in append mode when it exists, so an existing JAR is not
                    // truncated. A missing dummy file is created by this open.
                    FileOutputStream out = new FileOutputStream(jar, jar.exists());
                    out.close();
                    canInstall = true;
                } catch (Throwable e) {
                    // Assume we cannot write
                }
            }
            // Install stays disabled through enableButtons. The warning is shown once per run
            // because of the static flag.
            if (canInstall == false && cannotInstallMsgDisplayed == false) {
                String msg = "<html><body>You don't have write permissions to the " + ApplicationSupport.APPLICATION_NAME + " install folder at:<ul>"
                    + "<code>" + jar.getParent() + "</code></ul>"
                    + "The <b>Update & Upgrade</b> window will display but the <b>Download & Install</b> feature will be disabled.<br>"
                    + "If you want to upgrade Robot from an online release, restart it with admin permissions.<br>"
                    + "Alternatively download a release to your local file system and install it or upgrade manually.<br><br>"
                    + "See the <b>Upgrade And Migration</b> chapter of the <a href=\"http://localdoc/install/install.html#upgrade\">Release Notes</a> document for details."
                    + "</body></html>";
                Utils.showErrorDialog(this, "Insufficient file permissions", msg, null);
                cannotInstallMsgDisplayed = true;
            }
        } catch (IOException ex) {
            // msg stays null for any I/O error that is not classified below. That case falls back
            // to the generic dialog with the exception details.
            String msg = null;
            // Each test looks at the exception and its direct cause, so a wrapped
            // FileNotFoundException is classified the same way as a bare one.
            if (ex instanceof FileNotFoundException || (ex.getCause() != null && ex.getCause() instanceof FileNotFoundException))
                msg = "<html><body>ERROR: Failed to load the release descriptor.<br>"
                    + "The release server is on line but the data is not available at the moment.<br><br>"
                    + "Please retry later and if the problem persists, contact <a href=\"" + ApplicationSupport.APPLICATION_SUPPORT_CONTACT +
                      "\">Acme support</a><br>for help.</body></html>";
            else if (ex instanceof UnknownHostException || (ex.getCause() != null && ex.getCause() instanceof UnknownHostException))
                msg = "<html><body>ERROR: Failed to determine IP address of the release server.<br>"
                    + "Your internet connection or DNS may be temporarily down.<br>"
                    + "<br>Contact your Internet Service Provider (ISP) for help.</body></html>";
            else if (ex instanceof SocketException || ex.getCause() != null && ex.getCause() instanceof SocketException ) {
                // The advice depends on whether manual proxy settings are on. Both variants link
                // to the update preferences page.
                Boolean b = UserConfiguration.getInstance().getBoolean("update.useProxy");
                if (b != null && b == true) {
                    msg = "<html><body>ERROR: Failed to open an HTTP connection to the release server.<br>"
                        + "The manual proxy server settings seem to be invalid.<br>"
                        + "Go to <a href=\"http://preferences/options.update.node\">Update & Upgrade Preferences</a><br>"
                        + "and enter the correct proxy address and type.</body></html>";
                } else {
                    msg = "<html><body>ERROR: Failed to open an HTTP connection to the release server.<br>"
                        + "If you are behind a proxy server, go to the <a href=\"http://preferences/options.update.node\">Update & Upgrade Preferences</a><br>"
                        + "and configure the proxy address and type.</body></html>";
                }
            }
            if (msg == null)
                Utils.showErrorDialog(this, "I/O Error", "Update Manager failed to read online data:", ex);
            else
                Utils.showErrorDialog(this, "I/O Error", msg, null);
            // The error dialogs above have already been shown at this point.
            result = false;
        } catch (SAXException se) {
            String msg = "<html><body>Failed to read the release descriptor because it has invalid format.<br><br>"
                    + "Please retry later and if the problem persists, contact <a href=\"" + ApplicationSupport.APPLICATION_SUPPORT_CONTACT +
                      "\">Acme support</a><br>for help.</body></html>";
            // During the first refresh, called from setVisible, the dialog is not yet showing, so
            // the main frame becomes the parent of the error dialog.
            Utils.showErrorDialog(isShowing() ? this : MainFrame.getInstance(), "I/O Error", msg, null);
            result = false;
        } catch (Throwable ex) {
            Utils.showErrorDialog(isShowing() ? this : MainFrame.getInstance(), "Error", "Failed to read online release data:", ex);
            result = false;
        }
        // Runs after every outcome so that the message panel, layout and buttons match the current
        // state.
        updateMessagePanel();
        // pack replaces the size set in the constructor with the preferred size of the components.
        pack();
        Utils.centerOnScreen(this);
        enableButtons();
        // The caller only hides the dialog on a false result, which this method returns only in
        // the license branch above.
        return true;
    }

    /** Cancels any pending updates */
    private void cancel() {
        // Runs the shared CancelAction with a null event, which it does not read. It discards
        // planned updates, resets the status bar and clears scheduledBuild.
        ca.actionPerformed(null);
        // Repaint so the renderer stops colouring the previously scheduled node.
        tree.revalidate();
        tree.repaint();
        updateMessagePanel();
    }

    /** Sets up all dialog parameters for the given build */
    private void configureProgressDlg(ReleaseObject ro) {
        // The size attribute is in bytes. It is converted to MB with at most one decimal place:
        // 1572864 gives "1.5" and 15728640 gives "15".
        String size = ro == null ? null : ro.getAttribute("size");
        if (size != null) {
            try {
                long bytes = Long.parseLong(size);
                double megabytes = (double)bytes;
                megabytes /= 1048576;
                DecimalFormat format = new DecimalFormat("#.#");
                size = format.format(megabytes);
            } catch (Exception ex) {
                // A non-numeric size drops the size from the title instead of failing.
                size = null;
            }
        }
        // ro must not be null here, because the title reads its build attribute.
        String title;
        if (size == null)
            title = "Downloading the " + ro.getAttribute("build") + " binary...";
        else
            title = "Downloading the " + ro.getAttribute("build") + " binary (" + size + " MB)...";
        dlg.setDescription(title);
    }

    /**
     * Checks if installing the given release will make the license invalid.
     *
     * @return false for installation shall be cancelled
     */
    private boolean checkLicense(String build) {
        // Builds a dotted version from the parsed components, stopping at the first one that is
        // not between 1 and 99. Example: {4, 1, 4, 250} gives "4.1.4", and {4, 0, 2} gives "4".
        int[] v = UpdateManager.getInstance().parseVersion(build);
        String version = "";
        for (int vv: v) {
            if (vv <= 0 || vv >= 100)
                break;
            version += vv + ".";
        }
        // Remove the last dot
        if (version.endsWith("."))
            version = version.substring(0, version.length() -1);

        // Check the license
        List<String> warnings = null;
        int origSeats = 0;
        // Out parameter: checkLicenses writes the seat count valid for the target version into
        // seats[0].
        int[] seats = new int[1];
        try {
            // Use reflection to invoke the method
            Method method = ApplicationSupport.lc.getClass().getMethod("getSeats");
            // Calls the license object by reflection. Any failure is printed and leaves warnings
            // null, which lets the upgrade go ahead.
            origSeats = (Integer)method.invoke(ApplicationSupport.lc);
            method = ApplicationSupport.lc.getClass().getMethod("checkLicenses", String.class, int[].class);
            warnings = (List<String>)method.invoke(ApplicationSupport.lc, version, seats);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The user is asked only when there are warnings and the seat count would change.
        if (warnings != null && warnings.size() > 0 && origSeats != seats[0]) {
            // License problem - let the user choose what to do
            String list = "";
            for (String warn: warnings)
                list += "<li><i>" + warn + "</i></li>";
            String msg = null;
            String[] buttons = null;
            Icon[] icons = null;

            // Zero seats allows only Cancel or opening the License Manager. A reduced count also
            // offers Continue Anyway. A higher count leaves buttons null and the method returns
            // true.
            if (seats[0] == 0) {
                icons = new Icon[] {cancelIcon, ApplicationSupport.getImageIcon("key16.gif")};
                buttons = new String[] { "Cancel", "Open License Manager" };
                msg = "<html><body><b><font color=\"red\">ERROR</font></b><p>Your license does not permit you to upgrade to version "
                + version + ":" + list + "</p></body></html>";
            } else if (seats[0] < origSeats) {
                icons = new Icon[] {cancelIcon, ApplicationSupport.getImageIcon("key16.gif"), okIcon};
                buttons = new String[] { "Cancel", "Open License Manager", "Continue Anyway" };
                msg = "<html><body><b><font color=\"red\">ERROR</font></b><p>One or more of your license keys are not " +
                        "compatible with version " + version + ":" + "<ul>"
                        + list
                        + "</ul>"
                        + "</p>"
                        + "<p>You may continue with the upgrade but you will be able to use just " + seats[0] + " seats "
                        + "opposed to the current " + origSeats + " ones.</p><p>Would you like to continue?</body></html>";
            }
            if (buttons != null) {
                String defaultButton = buttons[0];
                // Opening the License Manager shows the same dialog again afterwards, with the
                // message not recomputed. Any result other than 0, 1 or 2 also loops.
                while (true) {
                    int option = Utils.showMessageDialog(MainFrame.getInstance(), "License errors detected", msg,
                        null, buttons, icons, defaultButton);
                    switch (option) {
                        case 0:
                            // Cancelling here also drops any update that was already scheduled.
                            cancel();
                            return false;
                        case 1:
                            LicenseKeyManager.getInstance().setVisible(true);
                            break;
                        case 2:
                            return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reacts on button actions
     */
    public void actionPerformed(ActionEvent e) {
        // Any exception from a handler is reported with the pressed button's label. Only JButtons
        // are registered with this listener, so the cast holds.
        try {
            if (e.getSource().equals(btnOk)) {
                // Before closing, a scheduled and still pending update is checked for locally
                // modified files, and the user's policy is attached to the planned unzip step.
                if (scheduledBuild != null) {
                    // Check if there are any modified files
                    if (UpdateManager.getInstance().isUpdatePending()) {
                        Map<Object,Integer> map = checkInstallation();
                        // null means the user cancelled the modified files dialog, or the scan
                        // stopped. The dialog then stays open.
                        if (map == null)
                            return; // User canceled the request from dialog "Modified files detected"
                        if (map.size() > 0) {
                            // Add install policy
                            List l = UpdateManager.getInstance().getPlannedUpdates();
                            if (l != null) {
                                // There shall be just the UnzipAction but we never know
                                for (Object action: l) {
                                    // Only UnzipAction entries take the file policy. Other planned
                                    // actions are left unchanged.
                                    if (action instanceof UnzipAction)
                                        ((UnzipAction)action).setFilePolicy(map);
                                }
                            }
                        }
                    }
                }
                // The dialog is disposed before the restart prompt. That prompt uses the main
                // frame as its parent.
                dispose();
                if (scheduledBuild != null && UpdateManager.getInstance().isUpdatePending()) {
                    String msg = "<html><body>To install the update you have to restart the application.<br>"
                        + "Select <b>Restart Now</b> to continue. If there are any unsaved changes,<br>"
                        + "you will be prompted to save them. Once the application exits, <br>"
                        + "the downloaded binary release will be applied to your installation.<br><br>"
                        + "As the update process opens a log file in the web browser, we<br>"
                        + "recommend you to open the <a href=\"http://localdoc/gui/updates.html#process\">Update & Upgrade</a> help topic<br>"
                        + "to test functionality of web browser and get help for the case of<br>"
                        + "update failure. If web browser fails to open, configure it <a href=\"http://preferences/"
                        + "options.webbrowser.browser\">here</a>.<br><br>"
                        + "If you select <b>Don't Restart Now</b>, you may continue working with<br>"
                        + "the application and the changes will be applied after you close it.<br>"
                        + "You may cancel or modify the update any time until then."
                        + "</body></html>";
                    String[] buttons = new String[] {"Restart Now", "Don't Restart Now"};
                    String defaultButton = buttons[0];
                    Icon[] icons = new Icon[] { ApplicationSupport.getImageIcon("restart16.gif"), cancelIcon };
                    int option = Utils.showMessageDialog(MainFrame.getInstance(), "Restart required",
                        msg, null, buttons, icons, defaultButton);
                    // The owner is the MainFrame passed in by UpdateDlgAction. Exit-on-finish is
                    // set before either choice, so the update can be applied when the application
                    // ends.
                    MainFrame mf = (MainFrame)getOwner();
                    mf.setExitOnFinish(true);
                    switch (option) {
                        case 0:
                            // Restarts with the current JVM input arguments.
                            Utils.restart(mf, ApplicationSupport.getInputArguments());
                            break;
                        case 1:
                            // Postponed restart: the status bar shows the restart notice and gets
                            // ca, so the update can still be cancelled from the main window.
                            StatusBar bar = mf.getStatusBar();
                            bar.getFieldLeft().setIcon(icons[0]);
                            bar.getFieldLeft().setText(ApplicationSupport.getString("com.draroren.robot.pluginGui.restartTitle"));
                            bar.setRestartAction(ca);
                            break;
                    }
                }
            } else if (e.getSource().equals(btnUpdate)) {
                // Update button pressed
                ReleaseObject ro = getSelectedRelease();
                // Nothing happens unless exactly one release node is selected.
                if (ro != null) {

                    // For a scheduled release this button acts as the cancel button, matching the
                    // label set by enableButtons.
                    if (ro.isScheduled()) {
                        // Cancel the pending update
                        cancel();
                    } else {

                        String build = ro.getAttribute("build");

                        // Check license - shall we upgrade?
                        if (checkLicense(build) == false) {
                            // The license check refused the upgrade. When the user chose Cancel
                            // there, pending updates were also cancelled.
                            return;
                        }

                        // Download and schedule the update
                        DownloadAction da = new DownloadAction();
                        // The descriptor's url attribute is resolved to a full URL by
                        // UpdateManager.
                        da.setSourceUrl(UpdateManager.getInstance().getURL(ro.getAttribute("url")));
                        setCheckSum(da, ro);
                        configureProgressDlg(ro);
                        dlg.setMeasurable(da);

                        // The download runs on its own thread. The result is read right after the
                        // progress dialog's setVisible(true) returns, so the code relies on that
                        // call returning only when the download has ended or was stopped.
                        new Thread(da).start();
                        dlg.setVisible(true);
                        // Scheduled only when the download neither stopped nor failed. A stop
                        // without an error ends silently.
                        if (da.isStopped() == false && da.getError() == null) {
                            // OK, let the Updater schedule the upgrade
                            scheduledBuild = ro;
                            // Earlier plans are discarded first, so only this build is scheduled.
                            UpdateManager.getInstance().discardPlannedUpdates();
                            UpdateManager.getInstance().updateRobot(da.getTargetFile(), build);
                            // Stores the startup message. On the next start, createAction and
                            // windowOpened compare it with the running version.
                            UserConfiguration.getInstance().setString("updateMsg", createUpdateMessage(ro));
                        } else if (da.getError() != null) {
                            Utils.showErrorDialog(this, "I/O Error", da.getError().getMessage(), da.getError());
                        }
                        tree.revalidate();
                        tree.repaint();
                        updateMessagePanel();
                    }
                    // Switches the button text and icon between install and cancel for the new
                    // state.
                    enableButtons();
                }
            } else if (e.getSource().equals(btnSave)) {
                // Download and save button pressed
                ReleaseObject ro = getSelectedRelease();
                // The default file name is the last path element of the release's url attribute.
                if (ro != null) {

                    // Select target file name
                    JFileChooser chooser = new MultiScreenSupportingFileChooser();
                    // The folder comes from lastSaveDir, then the custom temp dir preference, and
                    // otherwise the bare name is left for the chooser to resolve.
                    File f = new File((ro).getAttribute("url"));
                    if (lastSaveDir != null)
                        f = new File(lastSaveDir, f.getName());
                    else {
                        Boolean b = UserConfiguration.getInstance().getBoolean("update.useCustomTempDir");
                        if (b != null && b == true)
                            f = new File(UserConfiguration.getInstance().getString("update.customTempDir"), f.getName());
                        else
                            f = new File(f.getName());
                    }
                    chooser.setSelectedFile(f);
                    chooser.setFileSelectionMode(chooser.FILES_ONLY);
                    chooser.setMultiSelectionEnabled(false);
                    // Only an approved chooser starts a download. The chosen folder is remembered
                    // for the next save.
                    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        f = chooser.getSelectedFile();
                        lastSaveDir = f.getParentFile();
                        // Unlike Download & Install, the target file is set explicitly and nothing
                        // is scheduled.
                        DownloadAction da = new DownloadAction();
                        da.setSourceUrl(UpdateManager.getInstance().getURL(ro.getAttribute("url")));
                        da.setTargetFile(f);
                        setCheckSum(da, ro);
                        configureProgressDlg(ro);
                        dlg.setMeasurable(da);

                        new Thread(da).start();
                        dlg.setVisible(true);
                        // Only errors are reported. A stopped save just ends.
                        if (da.getError() != null)
                            Utils.showErrorDialog(this, "I/O Error", da.getError().getMessage(), da.getError());
                    }
                }
            } else if (e.getSource().equals(btnURLUpdate)) {

                // Use an URL?
                FileDialog udlg = new FileDialog(this);
                // The prompt is prefilled with the last entered value, which is saved below before
                // it is validated.
                String last = UserConfiguration.getInstance().getString(CFG_LAST_URL_UPDATE);
                udlg.setText(last);
                udlg.setVisible(true, null, null, "Upgrade from file URL",
                    "File or release URL");
                URL url = null;
                File file = null;
                // A cancelled prompt leaves both url and file null, so nothing further happens.
                if (udlg.isCanceled() == false) {
                    String s = udlg.getText();

                    // Remember the value
                    UserConfiguration.getInstance().setString(CFG_LAST_URL_UPDATE, s == null ? "" : s);
                    UserConfiguration.saveConfiguration();

                    // Check if it makes sense
                    try {
                        // Only http and https URLs are accepted as URLs. Any other input,
                        // including other protocols, falls into the catch and is tried as a local
                        // file.
                        url = new URI(s).toURL();
                        String proto = url.getProtocol();
                        if ("http".equalsIgnoreCase(proto) == false && "https".equalsIgnoreCase(proto) == false)
                            throw new IllegalArgumentException("The URL is not an HTTP or HTTPS one!");
                    } catch (Exception ee) {
                        // Example: "C:\rel.zip" parses with protocol "c", is rejected as a URL,
                        // and is accepted here if it is a readable file ending in ".zip".
                        if (s != null && s.trim().isEmpty() == false) {
                            File f = new File(s);
                            if (f.isFile() && f.canRead() == true) {
                                if (f.getName().endsWith(".zip"))
                                    file = f;
                                else
                                    throw new IllegalArgumentException("The file is not a ZIP file!");
                            } else {
                                throw new IllegalArgumentException("The value is neither a file nor a valid URL!");
                            }
                        }
                        // A blank value with no URL or file rethrows the original parse error,
                        // which the outer catch reports.
                        if (url == null && file == null)
                            throw ee;
                    }
                }
                if (url != null || file != null) {

                    // Guess the build number
                    String build = null;
                    // Guesses the build from the file name: the fixed prefix and ".zip" are
                    // stripped, and the rest is kept if it starts with a digit from 0 to 8, a
                    // hyphen or a dot. Example: prefix + "4.2.0.zip" gives "4.2.0".
                    try {
                        String fileName;
                        if (file != null)
                            fileName = file.getName();
                        else
                            fileName = new File(url.getFile()).getName();
                        final String PREFIX = "tplan_robot_enterprise";
                        if (fileName.startsWith(PREFIX)) {
                            fileName = fileName.substring(PREFIX.length());
                            if (fileName.endsWith(".zip")) {
                                fileName = fileName.substring(0,fileName.length() - ".zip".length());
                                // Names that do not match leave build null. The license check is
                                // then skipped and the release is labelled unknown.
                                if (fileName.matches("[012345678\\-\\.].*"))
                                    build = fileName;
                            }
                        }
                    } catch (Exception e1) {
                        // Do nothing
                    }

                    // Check license - shall we upgrade?
                    if (build != null && checkLicense(build) == false) {
                        return;
                    }

                    // Download to a temp directory
                    Map<String,String> atts = new HashMap<String,String>();
                    // A synthetic ReleaseObject is built for the progress title, scheduledBuild
                    // and the startup message.
                    atts.put("build", build == null ? "<unknown release>" : build);
                    // Fixed size value, which configureProgressDlg converts into the MB figure in
                    // the title.
                    atts.put("size", "21345925");
                    // A local file is recorded as its file: URL string.
                    atts.put("url", url != null ? url.toString() : file.toURI().toURL().toString());
                    ReleaseObject ro = new ReleaseObject(atts);

                    // Only URLs are downloaded. A local ZIP is handed to the updater as it is.
                    if (url != null) {
                        DownloadAction da = new DownloadAction();
                        da.setSourceUrl(url);
                        configureProgressDlg(ro);
                        dlg.setMeasurable(da);

                        new Thread(da).start();
                        dlg.setVisible(true);
                        // The file is replaced by the downloaded temp file only on success. A stop
                        // or error returns without scheduling anything.
                        if (da.isStopped() == false && da.getError() == null)
                            file = da.getTargetFile();
                        else {
                            if (da.getError() != null)
                                Utils.showErrorDialog(this, "I/O Error", da.getError().getMessage(), da.getError());
                            return;
                        }
                    }

                    // OK, let the Updater schedule the upgrade
                    scheduledBuild = ro;
                    // Same scheduling steps as Download & Install: drop earlier plans, plan this
                    // file and store the startup message.
                    UpdateManager.getInstance().discardPlannedUpdates();
                    UpdateManager.getInstance().updateRobot(file, build);
                    UserConfiguration.getInstance().setString("updateMsg", createUpdateMessage(ro));
                    updateMessagePanel();
                }
            } else if (e.getSource().equals(btnCancel)) {
                // Cancel drops all scheduled updates as well as closing the dialog.
                cancel();
                dispose();
            } else if (e.getSource().equals(btnPreferences)) {
                // The checkbox is resynced once the options dialog call returns. Its listener is
                // detached meanwhile, so setSelected does not write the preference or queue a
                // second refresh.
                MainFrame.getInstance().showOptionsDialog(ApplicationSupport.getString("options.update.node"), null);
                chbShowBeta.removeItemListener(this);
                chbShowBeta.setSelected(ReleaseTreeModel.isFilterBeta() == false);
                chbShowBeta.addItemListener(this);
                // Reloads the descriptor so that changes such as proxy settings take effect.
                refresh();
            } else if (e.getSource().equals(btnHelp) && MainFrame.getInstance() != null && MainFrame.getHelpBroker() != null) {
                // The help condition is checked again here, as well as through the button's
                // enabled state.
                MainFrame.getInstance().showHelpDialog("gui.update", this);
            }
        } catch (Exception ex) {
            Utils.showErrorDialog(this, "Error", "Action \"" + ((JButton)e.getSource()).getText() + "\" produced an error:", ex);
        }
    }

    /** Sets check sum for the given DownloadAction */
    private void setCheckSum(DownloadAction da, ReleaseObject ro) {
        // A missing or empty cksum attribute means no checksum is set on the download.
        String checkSum = ro.getAttribute("cksum");
        if (checkSum != null && checkSum.isEmpty() == false) {
            try {
                // A malformed value is reported, and the download continues without an integrity
                // check.
                da.setCheckSum(Long.parseLong(checkSum));
            } catch (Exception ex) {
                Utils.showErrorDialog(this, "Check sum format error", "The online release descriptor contains invalid check sum for release "
                    + ro.getAttribute("build") + ".\nThe download will continue but the file won't be checked for integrity.\nPlease report this error to " +
                    ApplicationSupport.APPLICATION_SUPPORT_EMAIL + ". Thanks!", ex);

            }
        }
    }

    /** Synchronizes the message panel with update status */
    private void updateMessagePanel() {
        if (scheduledBuild != null) {
            // The wording depends on whether the scheduled build is the one already installed.
            if (scheduledBuild.isInstalled())
                msg.setText("Select OK and restart Robot to reinstall " + scheduledBuild.getAttribute("build"));
            else
                msg.setText("Select OK and restart Robot to upgrade to " + scheduledBuild.getAttribute("build"));
            btnCancel.setToolTipText("Cancel all scheduled updates and close the window");
            // OK is enabled only while a build is scheduled. Otherwise the dialog can only be
            // closed with Cancel or Escape.
            btnOk.setEnabled(true);
        } else {
            btnCancel.setToolTipText("Close the window");
            btnOk.setEnabled(false);
            msg.setText("");
        }
    }

    /** Reacts on tree selection events */
    public void valueChanged(TreeSelectionEvent e) {
        // Every selection change updates the buttons and the description pane.
        enableButtons();
    }

    /**
     * Returns the selected build or null if none or more nodes selected,
     * or if the node is not a ReleaseObject.
     */
    private ReleaseObject getSelectedRelease() {
        TreePath[] path = tree.getSelectionPaths();
        // Requires exactly one selected node. The cast assumes the model holds
        // DefaultMutableTreeNode instances.
        if (path != null && path.length == 1) {
            Object node = ((DefaultMutableTreeNode)path[0].getLastPathComponent()).getUserObject();
            if (node instanceof ReleaseObject) {
                return (ReleaseObject)node;
            }
        }
        return null;
    }

    /**
     * Enables and disables buttons appropriately for the selected build
     */
    private void enableButtons() {
        ReleaseObject ro = getSelectedRelease();

        // Save works for any release node.
        boolean isBuild = ro != null;
        btnSave.setEnabled(isBuild);

        boolean isPatch = false;
        if (ro != null) {
            // Install is offered only for releases of type standalone or patch that the release
            // itself reports as installable. canInstall must also show write access.
            String type = ro.getAttribute("type");
            if ("standalone".equalsIgnoreCase(type) ||
                "patch".equalsIgnoreCase(type))
                isPatch = ro.canInstall();
        }
        btnUpdate.setEnabled(isPatch && canInstall);

        if (ro != null) {
            // Prefixes a release date to HTML descriptions longer than 12 characters that start
            // with <html> (in any case) and contain <body> after the start.
            String text = ro.getDescription().trim();
            // Insert the release date
            if (text != null && text.length() > 12 && text.substring(0,6).toLowerCase().equals("<html>")) {
                int i = text.toLowerCase().indexOf("<body>");
                if (i > 0) {
                    i += "<body>".length();
                    StringBuilder b = new StringBuilder();
                    b.append(text.substring(0, i));
                    // The date is parsed from the build attribute. A parse failure leaves the text
                    // unchanged.
                    String version = ro.getAttribute("build");
                    try {
                        // Example: "<html><body>Fixes" becomes "<html><body><b>Release
                        // Date:</b>&nbsp;&nbsp;" plus the formatted date, then "<br/><br/>Fixes".
                        Date d = UpdateManager.getInstance().parseDate(version);
                        b.append("<b>Release Date:</b>&nbsp;&nbsp;").
                                append(dateFormat.format(d))
                            .append("<br/><br/>");
                        b.append(text.substring(i));
                        text = b.toString();
                    } catch (ParseException e) {
                        // Do nothing
                    }
                }
            }
            jtp.setText(text);
            // Scrolls the description back to the top for the newly selected release.
            jtp.setCaretPosition(0);
            if (ro.isScheduled()) {
                btnUpdate.setIcon(cancelIcon);
                btnUpdate.setText(ro.isInstalled() ? "Cancel Reinstallation" : "Cancel Installation");
            } else {
                btnUpdate.setIcon(downloadIcon);
                btnUpdate.setText(ro.isInstalled() ? "Download & Reinstall" : "Download & Install");
            }
        } else {
            // Clears the pane with an empty HTML document when no single release is selected.
            jtp.setText("<html><body></body></html>");
            btnUpdate.setText("Download & Install");
        }
    }

    /**
     * Composes the update message with which the new version will start. This message
     * is used to display the message of the day dialog if the update was successful,
     * i.e. the new version was started and the update action was deleted.
     *
     * @param ro the <code>ReleaseObject</code> which hold the description of the new build
     */
    private String createUpdateMessage(ReleaseObject ro) {
        // The base text includes the build id, which the startup code checks against
        // APPLICATION_VERSION to decide whether the update took effect.
        String baseMsg = ApplicationSupport.APPLICATION_NAME + " was successfully updated to " +
            "version " + ro.getAttribute("build") + ".";
        String desc = ro.getDescription();
        if (desc != null && desc.isEmpty() == false) {
            desc = desc.trim();
            String temp = desc.toLowerCase();
            // The text is inserted right after <body>, or after <html> when there is no body tag.
            // The search is case-insensitive, but the original case is kept.
            int index = temp.indexOf("<body>");
            if (index >= 0)
                index += "<body>".length();
            else {
                index = temp.indexOf("<html>");
                if (index >= 0)
                    index += "<html>".length();
            }
            // Example: "<html><body>X" gives index 12 and becomes "<html><body>" + base message +
            // "<br><br><b>Updates delivered by this version:</b><br/>X".
            if (index > 0) {
                String pre = desc.substring(0, index),
                       post= desc.substring(index);
                desc = pre + baseMsg + "<br><br><b>Updates delivered by this version:</b><br/>" + post;
            } else {
                // Descriptions without markup get a plain-text header with line breaks instead of
                // HTML tags.
                desc = baseMsg + "\n\nUpdates delivered by this version:\n" + desc;
            }
        } else {
            desc = baseMsg;
        }
        return desc;
    }

    /**
     * Checks which files shall be overwritten or not (based on whether they were modified or not).
     * A <code>Map</code> containing the decision is returned, <code>null</code> if the user
     * canceled the check or the policy dialog.
     */
    private Map<Object,Integer> checkInstallation() throws FileNotFoundException, IOException {

        // The install folder scan runs on its own thread, with a local progress dialog separate
        // from the dlg field.
        InstallationCheckUpdate icu = new InstallationCheckUpdate();
        ProgressDialog dlg = new ProgressDialog(this, "Looking for modified files", "Searching the install path for modified files...");
        dlg.setMeasurable(icu);
        // Long placeholder description, shown before the scanner reports which file it is
        // checking.
        dlg.setDescription(".                                                                                                              .");
        new Thread(icu).start();
        dlg.setVisible(true);
        // stopped means the user stopped the scan or it hit an IOException. Both are handled like
        // a cancel.
        if (icu.stopped)
            return null;

        // Process the result
        List<String> modifiedFiles = icu.modifiedFiles;

        // No CRC registry (null list) or no differences gives an empty map, so no file policy is
        // applied.
        if (modifiedFiles != null && modifiedFiles.size() > 0) {

            // The description reads scheduledBuild, which the OK handler has already checked for
            // null.
            FilePolicyDialog fdlg = new FilePolicyDialog(this, "Modified files detected");
            fdlg.setDescription("<html><body>The updater detected that some of the product files were modified.<br/>" +
                "Please select below what is to be done with these files or hit <b>Cancel</b> to go back.<br/>" +
                "If you select an action which creates a copy either of the new or the old file,<br/>" +
                "the copy will have a suffix of the new or old release ID (<i>" + scheduledBuild.getAttribute("build") +
                "</i><br/>or <i>" + ApplicationSupport.APPLICATION_VERSION + "</i>) and you will have a chance to merge the files manually." +
                "</body></html>");
            fdlg.setValues(modifiedFiles, FILE_POLICY_DESCS);
            fdlg.setVisible(true);
            // A cancelled policy dialog returns null, so the OK handler leaves the dialog open.
            if (fdlg.isCanceled() == false)
                return fdlg.getValues();
            else
                return null;
        } else
            return new HashMap<Object,Integer>();
    }

    /**
     * The preferences hold filter flags, so an unchecked box means filtering is on.
     */
    public void itemStateChanged(ItemEvent e) {
        if (chbShowBeta.equals(e.getSource())) {
            UserConfiguration.getInstance().setBoolean("update.filterBeta", e.getStateChange() == e.DESELECTED);
            // Refresh is deferred to a later event through run(), so the checkbox event finishes
            // before the descriptor is reloaded.
            SwingUtilities.invokeLater(this);
        } else if (chbShowOtherOS.equals(e.getSource())) {
            UserConfiguration.getInstance().setBoolean("update.filterByOS", e.getStateChange() == e.DESELECTED);
            SwingUtilities.invokeLater(this);
        }

    }

    /**
     * Runnable entry point used by itemStateChanged through SwingUtilities.invokeLater. The
     * refresh result is ignored.
     */
    public void run() {
        refresh();
    }

    /** Returns the build number of the selected release or null if none is selected. */
    public String getSelectedBuildNo() {
        // Returns the selected release's build attribute, which is null when nothing or more than
        // one node is selected.
        ReleaseObject ro = getSelectedRelease();
        if (ro != null) {
            return ro.getAttribute("build");
        }
        return null;
    }


    /** Calls for checking installation state */
    private class InstallationCheckUpdate implements Runnable, Measurable, Stoppable, DescriptionProvider {

        /**
         * Scanner driven by checkInstallation. Its fields are written on the worker thread and
         * read by the progress dialog and by the caller afterwards.
         */
        boolean canceled = false;
        private boolean stopped = false;
        /**
         * Stays null when there is no readable CRC registry, which checkInstallation treats as no
         * modified files.
         */
        List<String> modifiedFiles = null;
        float progress = 0;
        /**
         * Relative path of the file being checked, or null when no check is running.
         */
        String file;

        public float getProgress() {
            return progress;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void stop() {
            stopped = true;
        }

        /**
         * Reads crc32.properties from the install folder: each key is a path relative to it, and
         * each value is the expected checksum as a decimal long.
         */
        public void run() {
            this.progress = 0;
            try {
                String path = Utils.getInstallPath();
                // Check if we have a CRC registry
                File crcf = new File(path, "crc32.properties");
                Properties crc = null;
                if (crcf.exists() && crcf.canRead()) {
                    crc = new Properties();
                    crc.load(new FileInputStream(crcf));

                    modifiedFiles = new ArrayList<String>();
                    // Progress step per entry. Example: 200 entries give 0.005 per file, capped at
                    // 1.
                    float delta = 1F / (float)crc.size();
                    for (String key: crc.stringPropertyNames()) {
                        // A stop request ends the scan at once and returns before the final
                        // progress update.
                        if (stopped)
                            return;
                        File f = new File(path, key);
                        // Unreadable or missing files are skipped, so only existing files whose
                        // checksum differs are reported.
                        if (f.canRead()) {
                            this.file = key;
                            String s = crc.getProperty(key);
                            if (s != null) {
                                // Compares the registered value with UpdateManager.getCheckSum for
                                // the file on disk. Any difference marks the file as modified.
                                long expectedCRC = Long.parseLong(s),
                                    actualCRC = UpdateManager.getCheckSum(f);
                                if (expectedCRC != actualCRC) {
                                    modifiedFiles.add(key);
                                }
                            }
                        }
                        this.progress = Math.min(1F, progress + delta);
                    }
                }
            } catch (IOException ex) {
                // An I/O failure marks the scan as stopped, so the caller returns null as if the
                // user had cancelled.
                ex.printStackTrace();
                this.stopped = true;
            }
            this.file = null;
            // Forces progress to 1 so that a registry with no entries, or a missing registry, also
            // completes.
            progress = 1F;
        }

        /**
         * Returns the file currently being checked.
         */
        public String getProgressDescription() {
            // Null when no file is being checked, otherwise a "Checking <path>" line.
            return this.file == null ? null : "Checking " + this.file;
        }
    }

    /** Provides custom rendition of tree nodes */
    private class ReleaseTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * Shared icon for every release node. Other nodes keep the default icons.
         */
        ImageIcon icon = ApplicationSupport.getImageIcon("app_icon.png");
        /**
         * The default colours are captured on the first render, because the setters below
         * overwrite the renderer's own colour properties for every cell.
         */
        Color fontColor,
              fontSelColor,
              bgColor,
              bgSelColor;
        /**
         * Status colours, in the order they are checked: scheduled, then installed, then
         * recommended, then newest.
         */
        final Color CURCOLOR = Color.GREEN.darker().darker(),
                    SCHEDCOLOR = Color.RED.darker(),
                    RECMDCOLOR = Color.MAGENTA.darker(),
                    NEWESTCOLOR = Color.BLUE.darker();

        public Component getTreeCellRendererComponent(JTree tree, Object value,
         boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
             if (fontColor == null) {
                 fontColor = getTextNonSelectionColor();
                 fontSelColor = getTextSelectionColor();
                 bgColor = getBackgroundNonSelectionColor();
                 bgSelColor = getBackgroundSelectionColor();
             }

             Icon icon = null;
             Color col = null;
             // Unwraps the tree node, so checks and text work on the user object.
             if (value instanceof DefaultMutableTreeNode)
                 value = ((DefaultMutableTreeNode)value).getUserObject();
             if (value instanceof ReleaseObject) {
                 icon = this.icon;
                 ReleaseObject ro = (ReleaseObject)value;
                 // The first state that matches decides the colour. A scheduled build that is also
                 // installed shows as scheduled.
                 if (ro.isScheduled())
                     col = SCHEDCOLOR;
                 else if (ro.isInstalled())
                     col = CURCOLOR;
                 else if (ro.isBestForUpdate())
                     col = RECMDCOLOR;
                 else if (ro.isNewest())
                     col = NEWESTCOLOR;
             }
             // A selected node gets the status colour as its background, and an unselected one
             // gets it as its text colour. Nodes with no status fall back to the captured
             // defaults.
             if (sel) {
                 this.setTextSelectionColor(fontSelColor);
                 this.setBackgroundSelectionColor(col == null ? bgSelColor : col);
             } else {
                 this.setTextNonSelectionColor(col == null ? fontColor : col);
                 this.setBackgroundNonSelectionColor (bgColor);
             }
             Component c = super.getTreeCellRendererComponent(
                             tree, value, sel,
                             expanded, leaf, row,
                             hasFocus);
             // Set after the superclass call, which assigns its own leaf or folder icon.
             if (icon != null) {
                 ((JLabel)c).setIcon(icon);
             }
             return c;
         }
    }

    /** Downloads and parses the XML descriptor with a progress indication. */
    private class DescriptorDownload implements Measurable, Stoppable, Runnable {

        /**
         * Arrays let getReleaseDescriptor write progress into the same storage that getProgress
         * reads.
         */
        float[] progress = new float[1];
        boolean[] stop = new boolean[1];
        /**
         * Result of the worker thread. Either doc or e ends up set, and refresh reads both after
         * the constructor returns.
         */
        Document doc;
        Exception e;

        /**
         * The constructor starts the download itself. A short wait lets fast reads finish before
         * any progress dialog appears, and the dialog opens only if progress is still below 1.
         */
        DescriptorDownload() {
            new Thread(this).start();
            Utils.sleep(110);
            if (progress[0] < 1F) {
                ProgressDialog dlg = new ProgressDialog(MainFrame.getInstance(), "Reading data", "Downloading the release descriptor...");
                dlg.setMeasurable(this);
                dlg.setVisible(true);
            }
        }

        public float getProgress() {
            return this.progress[0];
        }

        public void stop() {
            this.stop[0] = true;
        }

        public boolean isStopped() {
            return this.stop[0];
        }

        public void run() {
            try {
                // The progress array is passed in, so the descriptor read can report partial
                // progress through it.
                this.doc = UpdateManager.getInstance().getReleaseDescriptor(null, this.progress);
                this.progress[0] = 1F;
            } catch (Exception e) {
                // Progress is forced to 1 on failure too, so the progress display completes. The
                // error is kept for refresh to rethrow.
                this.progress[0] = 1F;
                this.e = e;
            }
        }
    }

    /** Opens the dialog and triggers update check (if needed) */
    private static class UpdateDlgAction extends AbstractAction implements WindowListener {
        /**
         * Serves as both the menu action and a one-time window listener on the main frame. "Name"
         * and "ShortDescription" are the string values of Action.NAME and
         * Action.SHORT_DESCRIPTION.
         */
        UpdateDlgAction() {
            putValue("Name", "Update & Upgrade...");
            putValue("ShortDescription", "Update/Upgrade Acme Robot Enterprise");
        }
        /**
         * Each use creates a new dialog. Its setVisible(true) call loads the release data.
         */
        public void actionPerformed(ActionEvent e) {
            new UpdateManagerDialog(MainFrame.getInstance()).setVisible(true);
        }

        // Check if the "updateMsg" property refers to this version#build number
        public void windowOpened(WindowEvent e) {

            // Check if we have a message from the previous update run
            UserConfiguration cfg = UserConfiguration.getInstance();
            // Runs once: the stored update message is shown, or else a background update check
            // starts, and then the listener removes itself from the main frame.
            String motd = cfg.getString("updateMsg");
            // The message is shown only when it names the running version, meaning the scheduled
            // update was applied.
            if (motd != null && motd.isEmpty() == false && motd.indexOf(ApplicationSupport.APPLICATION_VERSION) >= 0) {
                String s = cfg.getString("update.backupDir");
                File backupDir = s == null ? null : new File(s);
                s = cfg.getString("update.log");
                File logFile = s == null ? null : new File(s);
                // The keys are removed and saved before any dialog is shown, so the message
                // appears only once even if a later step fails.
                cfg.remove("updateMsg");
                cfg.remove("update.backupDir");
                cfg.remove("update.log");
                UserConfiguration.saveConfiguration();

                // Show the MOTD + possibly ask for old backup and/or log deletion
                JPanel pnl = new JPanel(new GridBagLayout());
                // A delete checkbox is offered only for a backup folder or log file that still
                // exists, and each checkbox starts selected.
                JCheckBox deleteBackup = null, deleteLog = null;
                int y = 0;
                if (backupDir != null && backupDir.exists()) {
                    try {
                        deleteBackup = new JCheckBox();
                        deleteBackup.setSelected(true);
                        // Links the backup folder through its file: URL in an HTML pane.
                        JEditorPane msg = Utils.createHTMLMessagePane("<html><body>Delete the <a href=\"" + backupDir.toURI().toURL() + "\">backup directory</a></body></html>");
                        pnl.add(deleteBackup, new GridBagConstraints(0, y, 1, 1, 0, 0,
                            GridBagConstraints.CENTER,  GridBagConstraints.NONE,
                            new Insets(2,2,2,2), 0, 0));
                        pnl.add(msg, new GridBagConstraints(1, y, 1, 1, 1, 0,
                            GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL,
                            new Insets(2,2,2,2), 0, 0));
                        y++;
                    } catch (MalformedURLException me) {
                        deleteBackup = null;
                    }
                }
                if (logFile != null && logFile.exists()) {
                    try {
                        deleteLog = new JCheckBox();
                        deleteLog.setSelected(true);
                        JEditorPane msg = Utils.createHTMLMessagePane("<html><body>Delete the <a href=\"" + logFile.toURI().toURL() + "\">update log file</a></body></html>");
                        pnl.add(deleteLog, new GridBagConstraints(0, y, 1, 1, 0, 0,
                            GridBagConstraints.CENTER,  GridBagConstraints.NONE,
                            new Insets(2,2,0,2), 0, 0));
                        pnl.add(msg, new GridBagConstraints(1, y, 1, 1, 1, 0,
                            GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL,
                            new Insets(0,2,2,2), 0, 0));
                    } catch (MalformedURLException me) {
                        deleteBackup = null;
                    }
                }
                // With nothing to offer for deletion, the message is shown alone.
                if (deleteLog == null && deleteBackup == null) {
                    // No info on old files - show just the message
                    Utils.showErrorDialog(MainFrame.getInstance(), "Update Info", motd, null);
                } else {

                    // Show the update MOTD + checkboxes
                    JPanel msg = new JPanel(new BorderLayout());
                    // The HTML message scrolls above the checkbox panel.
                    JEditorPane desc = Utils.createHTMLMessagePane(motd);
                    JScrollPane scroll = new JScrollPane(desc);
                    msg.add(scroll, BorderLayout.CENTER);
                    msg.add(pnl, BorderLayout.SOUTH);
                    // Deletion happens only after this dialog returns and reads the checkbox
                    // states.
                    Utils.showMessageDialog(MainFrame.getInstance(), "Update Info", msg, null,
                                            new String[] { ApplicationSupport.getString("btnOk")},
                                            new Icon[] { ApplicationSupport.getImageIcon("ok15.gif") },
                                            ApplicationSupport.getString("btnOk"), true);

                    // Delete the log and backup
                    if (deleteLog != null && deleteLog.isSelected()) {
                        // The log and backup are deleted on background threads without prompts, so
                        // the startup path is not blocked.
                        DeleteAction da = new DeleteAction("Delete update log", new File[] { logFile }, false, null);
                        da.setInteractive(false);
                        new Thread(da).start();
                    }
                    if (deleteBackup != null && deleteBackup.isSelected()) {
                        DeleteAction da = new DeleteAction("Delete update back up", new File[] { backupDir }, false, null);
                        da.setInteractive(false);
                        new Thread(da).start();
                    }
                }
            } else if (System.getProperty("robot.guiRunner") == null) {
                // Plain GUI - check updates in background
                new AutoUpdaterThread().start();
            }

            // Remove listening from the main window
            MainFrame.getInstance().removeWindowListener(this);
        }

        /**
         * Only windowOpened does any work. The other callbacks are required by WindowListener.
         */
        public void windowClosing(WindowEvent e) { }
        public void windowClosed(WindowEvent e) {}
        public void windowIconified(WindowEvent e) { }
        public void windowDeiconified(WindowEvent e) { }
        public void windowActivated(WindowEvent e) { }
        public void windowDeactivated(WindowEvent e) { }
    }

   /** Cancels any pending update from the main frame */
    private class CancelAction extends AbstractAction {

        /**
         * Shared by cancel() and the status bar restart action. Its owner lookup goes through the
         * enclosing dialog, so it still reaches the main frame after the dialog is disposed.
         */
        CancelAction() {
            putValue(Action.NAME, "Cancel planned upgrade");
            putValue(Action.SMALL_ICON, ApplicationSupport.getImageIcon("restart16.gif"));
            setEnabled(true);
        }

        public void actionPerformed(ActionEvent e) {
            // Cancel the update
            UpdateManager.getInstance().discardPlannedUpdates();

            // Reset the status bar
            StatusBar bar = ((MainFrame)getOwner()).getStatusBar();
            // Clears the restart notice that the OK handler put on the status bar.
            bar.getFieldLeft().setIcon(null);
            bar.getFieldLeft().setText("");
            bar.setRestartAction(null);
            // Clears the static schedule, so the next dialog and its renderer show no pending
            // build.
            UpdateManagerDialog.scheduledBuild = null;
        }
    }
}
