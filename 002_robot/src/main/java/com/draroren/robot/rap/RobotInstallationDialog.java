/*
 * A Swing dialog that collects an install directory and an optional license server address, then
 * runs a RobotInstallTask behind a progress dialog. The constructor builds the form through init,
 * and every edit to the path field schedules enableButtons on the event thread through run. When
 * the window opens, the license address is read from a running local client or fetched on a
 * background thread; while that query runs, queryInProgress keeps the install button and the
 * license checkbox disabled. The install task reports back through actionPerformed under the
 * "installFinished" and "macAppMessage" commands, and getSelectedPath returns the target directory
 * once an unstopped install has finished without error.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileView;

/**
 * The dialog allowing to specify the path where Robot shall be installed.
 */
class RobotInstallationDialog extends JDialog implements ActionListener, DocumentListener, Runnable, WindowListener, ItemListener {
    
    // Localized string bundle
    private Tools t = Tools.getInstance();
    
    /**
     * The install button: enableButtons enables it only while the path field holds non-blank text
     * and no license query is running.
     */
    JButton btnOK = new JButton();
    JButton btnCancel = new JButton();
    JButton btnBrowse = new JButton();
    JTextField txtPath = new JTextField();
    JTextField txtLicenseServer = new JTextField();
    JCheckBox chbEnableLicense = new JCheckBox();
    /**
     * lblLS is enabled and disabled together with txtLicenseServer by itemStateChanged.
     */
    JLabel lblLS = new JLabel(t.getString("install.lsAddress"));
    /**
     * Shows the progress or outcome of the license server lookup, using the foreground colour to
     * mark success or failure.
     */
    JLabel lblStatus = new JLabel();
    /**
     * chbUpgrade and chbInstallApp are added to the layout only in the Mac choice case built in
     * init. There they share a ButtonGroup, so at most one of them is selected.
     */
    JCheckBox chbUpgrade = new JCheckBox();     
    JCheckBox chbInstallApp = new JCheckBox();
    JLabel lblPath = new JLabel(t.getString("install.path"));
    /**
     * Assigned only in the Mac choice branch of init and null otherwise.
     */
    JEditorPane warning;
    
    // The selected and validated path from the dialog.
    private String selectedPath;
    
    // input path
    String inputPath;
    
    // Indicates whether the query has been sent to the agent and the response is waited for.
    private volatile boolean queryInProgress;
    
    /**
     * Constructs and initializes the dialog. 
     */
    public RobotInstallationDialog(Frame owner, boolean modal, String path) {
        super(owner, Tools.getInstance().getString("install.title", Tools.getInstance().getProperty("appName")), modal);
        // Must be stored before init runs, because init reads inputPath to decide the initial path
        // and the layout.
        this.inputPath = path;
        init();
    }

    /**
     * Handles clicks Ok and Cancel and Browse button clicks.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Browse opens a directory-only chooser seeded from the current text, and writes the
        // chosen folder back into the path field.
        if ("browse".equals(e.getActionCommand())) { // Show file chooser
            JFileChooser chooser = new JFileChooser();                
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileSelectionMode(chooser.DIRECTORIES_ONLY);
            // Folders that contain robot.jar get the robot icon, so existing installations stand
            // out in the chooser.
            chooser.setFileView(new javax.swing.filechooser.FileView() {
                    @Override
                    public Icon getIcon(File file) {
                        if (file.isDirectory() && new File(file, "robot.jar").exists()) {
                            return Tools.getInstance().getIcon("robot16.png");
                        }
                        return super.getIcon(file);
                    }
                });
            // Seeds the chooser from the typed path. For example, an existing /opt/robot opens the
            // chooser in /opt with robot selected. For an existing file, its parent folder is used
            // in its place.
            String txt = txtPath.getText();
            if (txt != null && !txt.trim().isEmpty()) {
                File dir = new File(txt);
                if (dir.exists()) {
                    if (dir.isFile()) {
                        dir = dir.getParentFile();
                    }
                    chooser.setCurrentDirectory(dir.getParentFile());
                    chooser.setSelectedFile(dir);
                } else {                    
                    while ((dir = dir.getParentFile()) != null && !dir.exists()) ;
                    if (dir != null) {
                        chooser.setCurrentDirectory(dir.getParentFile());
                    }
                }
            }

            chooser.setApproveButtonText(t.getString("install.choose"));
            chooser.setDialogTitle(t.getString("install.selectPath", t.getProperty("appNameShort")));
            int opt = chooser.showOpenDialog(this);
            if (opt == chooser.APPROVE_OPTION) {
                // Only an approved choice changes the field. The document listener then re-runs
                // enableButtons.
                txtPath.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        } else if ("ok".equals(e.getActionCommand())) {
            // The install target comes from the raw field text, and the license server text is
            // passed as it stands in its field.
            RobotInstallTask installTask =
                    new RobotInstallTask(new File(txtPath.getText()), getLicenseServerURL());
            // Registers this dialog so that the finished task comes back through actionPerformed
            // under the "installFinished" command handled below.
            installTask.setResultListener(this, "installFinished");
            // isShowing limits this to the Mac choice layout, where chbUpgrade is actually on
            // screen. Choosing the cross-platform option tells the task to skip the Mac app.
            if (chbUpgrade.isShowing() && chbUpgrade.isSelected()) {
                installTask.setSkipMacApp(true);
            }
            ProgressDialog.runAWTTask(installTask, "install", Tools.getInstance().getString("install.stage0", Tools.getInstance().getProperty("appName")), -1, true,
                    Tools.getInstance().getString("btnCancel"), Tools.getInstance().getIcon("cancel16.png"));
            
            
        } else if ("macAppMessage".equals(e.getActionCommand())) {
            // The event source is the task itself. Because the message dialog is modal,
            // invokeAndWait returns to the calling thread only after the user dismisses it.
            final RobotInstallTask t = (RobotInstallTask)e.getSource();
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // The app name is taken from appMacName with its extension removed, so
                        // "Robot.app" becomes "Robot". The check i > 0 leaves a name whose only
                        // dot is the first character unchanged. When appMacName is blank, appName
                        // is used.
                        String app = Tools.getInstance().getProperty("appMacName");
                        if (app == null || app.trim().isEmpty()) {
                            app = Tools.getInstance().getProperty("appName");
                        } else {
                            int i = app.lastIndexOf(".");
                            if (i > 0) {
                                app = app.substring(0, i);
                            }
                        }
                        JOptionPane.showMessageDialog(Tools.getTopmostWindow(), Tools.getInstance().getString("install.appDMGLegend", app));
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if ("installFinished".equals(e.getActionCommand())) {
            // The task's result is handled on the event thread. On error, the message is shown and
            // the dialog stays open so the user can retry. A stopped task leaves the dialog open
            // with no message. Only success sets selectedPath and disposes the dialog.
            final RobotInstallTask t = (RobotInstallTask)e.getSource();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (t.getError() != null) {
                        JOptionPane.showMessageDialog(RobotInstallationDialog.this, t.getError().getMessage());
                    } else if (!t.isStopped()) {
                        String robotHome = t.getTargetDir().getAbsolutePath();
                        selectedPath = robotHome;
                        // When Tools.getMacAppFolder returns a folder for the target, robotHome is
                        // stored under "rap.agent.robotHome" and the parameters are saved.
                        File app = Tools.getMacAppFolder(robotHome);
                        if (app != null) { // The path was replaced by app path, remember it.
                            ParameterMap m = RAP3Client.getInstance().getParameters();
                            m.put("rap.agent.robotHome", robotHome);
                            m.saveParams();
                        }
                        dispose();
                    }
                }
            });
            
            
        } else if ("cancel".equals(e.getActionCommand())) {
            // Clearing selectedPath makes getSelectedPath return null after a cancel.
            selectedPath = null;
            dispose();
        }
    }


    /**
     * Assembles the GUI.
     */
    private void init() {
        btnOK.addActionListener(this);
        btnOK.setActionCommand("ok");
        btnOK.setText(Tools.getInstance().getString("btnInstall"));
        btnOK.setIcon(Tools.getInstance().getIcon("ok15.png"));
        btnCancel.addActionListener(this);
        btnCancel.setActionCommand("cancel");
        btnCancel.setIcon(Tools.getInstance().getIcon("cancel16.png"));
        btnCancel.setText(Tools.getInstance().getString("btnCancel"));
        
        btnBrowse.addActionListener(this);
        btnBrowse.setActionCommand("browse");
        btnBrowse.setIcon(Tools.getInstance().getIcon("folder_open16.png"));

        txtPath.setColumns(40);
        // The document listener is attached before setText below, so the initial text already
        // schedules enableButtons.
        txtPath.getDocument().addDocumentListener(this);
        
        // The given path is kept only if Tools.getRobotStartExecutable finds an existing
        // executable there. Otherwise the default is the install path plus the separator plus
        // appNameShort.
        String path = inputPath;
        boolean hasPath = false;
        if (path != null && !path.trim().isEmpty()) {
            File exe = Tools.getRobotStartExecutable(path);
            if (exe.exists()) {
                hasPath = true;
            }
        }
        
        if (!hasPath) {
            path = Tools.getInstallPath() + File.separator + Tools.getInstance().getProperty("appNameShort");
        }
        txtPath.setText(path);
        
        // The layout takes one of three shapes. A Mac with an existing installation that has no
        // Mac app folder gets the choice checkboxes and the path row. Any other platform gets only
        // the path row. Any other Mac case shows no path row, and the preset path is used unseen.
        boolean installMacApp = Tools.isMac();
        boolean showChoices = false;
        if (installMacApp && hasPath &&
            (Tools.getMacAppFolder(path) == null)) {
            
            // Show choices
            showChoices = true;
        }
        
        chbEnableLicense.setText(t.getString("install.injectLSAddress", t.getProperty("appNameShort")));
        chbEnableLicense.addItemListener(this);
        // A null event makes itemStateChanged sync the license field's enabled state with the
        // checkbox before the dialog is shown.
        itemStateChanged(null);
        
        // Layout
        javax.swing.JPanel center = new javax.swing.JPanel(new java.awt.GridBagLayout());
        // Running GridBag row index, advanced after each full-width row so the optional rows leave
        // no gaps.
        int y = 0;
        center.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
                                                  Tools.getInstance().getString("install.title", Tools.getInstance().getProperty("appName"))));
        center.add(Tools.createHTMLMessagePane(
                                   Tools.getInstance().getString("install.legend", Tools.getInstance().getProperty("appName"))), 
                   new GridBagConstraints(0, y, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                                          GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
        y++;
        if (showChoices) {
            chbInstallApp.setText(Tools.getInstance().getString("install.chooseMacApp", Tools.getInstance().getProperty("appName")));
            center.add(chbInstallApp, new GridBagConstraints(0, y, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                                          GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
            y++;
            chbUpgrade.setText(Tools.getInstance().getString("install.chooseCrossPlatform"));
            center.add(chbUpgrade, new GridBagConstraints(0, y, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                                          GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
            y++;
            String msg = Tools.getInstance().getString("install.warningOnMac", "red",
                                                   Tools.getInstance().getProperty("appNameShort"));
            warning = Tools.createHTMLMessagePane(msg);
            center.add(warning, new GridBagConstraints(0, y, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                                   GridBagConstraints.HORIZONTAL, new Insets(5, 15, 1, 5), 0, 0));
            y++;
            
            center.add(lblPath, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
                                   GridBagConstraints.NONE, new Insets(5, 15, 1, 5), 0, 0));
            center.add(txtPath, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                                   GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
            center.add(btnBrowse, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
                                   GridBagConstraints.NONE, new Insets(5, 5, 1, 5), 0, 0));
            y++;
            
            ButtonGroup b = new ButtonGroup();
            b.add(chbUpgrade);
            b.add(chbInstallApp);
            chbUpgrade.addItemListener(this);
            chbInstallApp.addItemListener(this);
            // This is selected after the listeners are attached, so itemStateChanged fires at
            // once. Because chbUpgrade is not selected, the path row starts disabled and becomes
            // editable only when the cross-platform option is picked.
            chbInstallApp.setSelected(true);            
        } else if (!installMacApp) {        
            center.add(lblPath, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
                                   GridBagConstraints.NONE, new Insets(5, 5, 1, 5), 0, 0));
            center.add(txtPath, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                                   GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
            center.add(btnBrowse, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
                                   GridBagConstraints.NONE, new Insets(5, 5, 1, 5), 0, 0));
            y++;            
        }
        center.add(chbEnableLicense, new GridBagConstraints(0, y, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                               GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));        
        y++;
        center.add(lblLS, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
                               GridBagConstraints.NONE, new Insets(5, 15, 0, 5), 0, 0));        
        center.add(txtLicenseServer, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                               GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        y++;
        center.add(lblStatus, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
                               GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));
        Font f = lblStatus.getFont();
        // The status font is two points smaller than the default but never below 8: 12 becomes 10,
        // and 9 becomes 8.
        f = new Font(f.getName(), Font.PLAIN, Math.max(f.getSize() - 2, 8));
        lblStatus.setFont(f);
        // Filler spaces give the empty status label a size, so pack reserves room for later
        // messages.
        lblStatus.setText("                       ");
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnOK);
        south.add(btnCancel);
        JPanel content = new JPanel(new BorderLayout());
        content.add(center, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        
        // Enter triggers Install. Escape is mapped to a click on Cancel, so it goes through the
        // same "cancel" branch.
        this.getRootPane().setDefaultButton(btnOK);
        String actionKey = "escapeclose"; // NOI18N
        getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).
                           put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                           actionKey);
        getRootPane().getActionMap().put(actionKey, new AbstractAction() {
                   public void actionPerformed(ActionEvent e) {
                       btnCancel.doClick();
                   }
               });
        // Closing from the title bar disposes the dialog without touching selectedPath, which
        // stays null unless an install has succeeded.
        this.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        pack();
        // The listener is attached before the dialog is shown, so windowOpened starts the license
        // lookup on first display.
        addWindowListener(this);
        this.setLocationRelativeTo(this.getOwner());
    }
    
    /**
     * Returns the successfully selected path if the dialog was closed by Ok button or null if it was cancelled.
     */
    public String getSelectedPath() {
        // Returns null after a cancel, or when no install has completed successfully.
        return selectedPath;
    }
    
    /**
     * Returns the content of the URL field.
     */
    public String getLicenseServerURL() {
        // Returns the field text whether or not the license checkbox is ticked. The text may be
        // empty.
        return txtLicenseServer.getText();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Deferring the check to a later event-thread turn runs enableButtons through run once the
        // document change has been applied.
        SwingUtilities.invokeLater(this);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        SwingUtilities.invokeLater(this);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        SwingUtilities.invokeLater(this);
    }
    
    /**
     * Runnable entry point used by the document listener callbacks to refresh the button states.
     */
    @Override
    public void run() {
        enableButtons();
    }
    
    private void enableButtons() {
        String path = txtPath.getText();
        // A path of only spaces counts as empty, so "   " keeps Install disabled.
        btnOK.setEnabled(!queryInProgress && path != null && !path.trim().isEmpty());
        // Only the checkbox is locked here. The URL field follows through itemStateChanged when
        // the checkbox selection changes.
        chbEnableLicense.setEnabled(!queryInProgress);
    }

    // Attempts to obtain the license server address from the RAP instance or create a dummy one and ask it for the address.
    @Override
    public void windowOpened(WindowEvent e) {
        
        RAP3Client cl = RAP3Client.getInstance();
        if (cl.isRunning()) { // RAP is running locally, read the address from there.
            // With a running client, nothing changes if it reports no address. The checkbox is
            // ticked only for an address starting with "http", compared case-insensitively.
            String ls = cl.getActiveParameterMap().getDefaultRobotLicenseServerAddress();
            if (ls != null) {
                txtLicenseServer.setText(ls);
                chbEnableLicense.setSelected(ls != null && ls.toLowerCase().startsWith("http"));
                lblStatus.setForeground(Color.GREEN.darker().darker());
                lblStatus.setText(t.getString("install.addressFromRAP"));
            }
        } else { // RAP is not running locally, run a dummy agent and query it remotely.
            // The flag is raised before enableButtons so that Install and the checkbox are
            // disabled for the whole lookup. The cursor is saved so it can be restored afterwards.
            queryInProgress = true;
            final Cursor cursor = getCursor();
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            enableButtons();
            lblStatus.setForeground(Color.MAGENTA);
            lblStatus.setText(t.getString("agent.startMsg"));
            // Run the query in background
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String ls = null;
                    // A one-element array lets the inner event-thread Runnable read an exception
                    // caught in this thread.
                    final Exception[] err = new Exception[1];
                    try {
                        ParameterMap m = cl.dispatchIndependentRequest(new ConfigRequest(), null);
                        ls = m.getDefaultRobotLicenseServerAddress();
                    } catch (Exception ex) {
                        err[0] = ex;
                        ex.printStackTrace();
                    } finally {
                        // Clearing the flag in finally covers both success and failure. It happens
                        // before the UI update is queued, so enableButtons there sees the query as
                        // finished.
                        queryInProgress = false;
                        final String s = ls;
                        // Fill in the license server address or show the error message
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // An address starting with "http" ticks the checkbox and clears
                                // the status. Otherwise the status turns red and shows the
                                // exception message (or the exception's class name when the
                                // message is null). When there was no exception, it shows the
                                // misconfiguration text instead.
                                txtLicenseServer.setText(s);
                                boolean ok = s != null && s.toLowerCase().startsWith("http");
                                chbEnableLicense.setSelected(ok);
                                if (ok) {
                                    lblStatus.setForeground(Color.GREEN.darker().darker());
                                    lblStatus.setText("");
                                } else {
                                    lblStatus.setForeground(Color.RED);
                                    if (err[0] != null) {
                                        String msg = err[0].getMessage();
                                        if (msg == null) {
                                            msg = err[0].getClass().getSimpleName();
                                        }
                                        lblStatus.setText(t.getString("install.RAPError", msg));
                                    } else {
                                        lblStatus.setText(t.getString("install.RAPMisconfig"));
                                    }
                                }
                                // Re-enables the controls and restores the cursor saved before the
                                // lookup.
                                enableButtons();
                                setCursor(cursor);
                            }
                        });
                    }
                }
            };
            // The lookup runs on a plain thread so the dialog stays responsive. All UI changes go
            // back through invokeLater.
            new Thread(r).start();
        }
    }

    /**
     * The remaining window events need no handling. Closing is covered by DISPOSE_ON_CLOSE and the
     * cancel action.
     */
    @Override
    public void windowClosing(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    // Enable/disable the URL text field according to the checked status of the check box for license server.
    @Override
    public void itemStateChanged(ItemEvent e) {
        // A null event comes from the initial call in init. The URL field is editable only while
        // the checkbox is ticked and no query is running.
        if (e == null || chbEnableLicense.equals(e.getSource())) {
            boolean enable = !queryInProgress && chbEnableLicense.isSelected();
            lblLS.setEnabled(enable);
            txtLicenseServer.setEnabled(enable);
        } else if (chbInstallApp.equals(e.getSource()) || chbUpgrade.equals(e.getSource())) {
            // The path row is editable only when the cross-platform option is selected.
            boolean enable = chbUpgrade.isSelected();
            lblPath.setEnabled(enable);
            txtPath.setEnabled(enable);
            btnBrowse.setEnabled(enable);
        }
    }
}
