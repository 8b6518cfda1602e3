package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.DynamicParamList;
import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.gui.components.FileExtensionFilter;
import com.draroren.robot.gui.components.JHintCheckBox;
import com.draroren.robot.gui.components.JHintLabel;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.gui.components.SimplePreferenceContainer;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This wizard action lets users create CLI start commands. Its behaviour can
 * be adjusted by a mode specified in the constructor. In the {@link #MODE_FULL}
 * the action builds a full CLI start command which will run Robot with the
 * passed script. In the {@link #MODE_SHORT} mode it only creates 
 * the available CLI options without the command to load a script.
 * The GUI adjusts automatically.
 */
public class CreateCLICallAction extends AbstractAction {
    /** The script to be executed through the CLI. */
    private File f;
    /** The button icon. */
    private static final Icon icon = ApplicationSupport.getImageIcon("cli16.gif");
    /** Script paths in the CLI call point to absolute script filesystem locations. */
    private static final int PATH_ABSOLUTE = 0;
    /** Script paths in the CLI call point to script filesystem locations relative to the installation folder. */
    private static final int PATH_INSTALL_FOLDER = 1;
    /** Script paths in the CLI call point to script filesystem locations relative to the project. */
    private static final int PATH_PROJECT_FOLDER = 2;
    /** A configuration keys which holds the last path where the command was saved to. */
    private static final String CFG_KEY_LAST_PATH = "cliWizard.lastPath";
    /** The action mode. In full mode it creates the CLI start command which executes the script. */
    private final int mode;
    /** 
     * The FULL mode means that the action builds a full CLI start command
     * which will run Robot with the passed script.
     */
    private static final int MODE_FULL = 0;
    /** 
     * The SHORT mode means that the action will only create the available 
     * CLI options for R-EPT without Robot and script filenames.
     */
    private static final int MODE_SHORT = 1;
    /** If the action is in mode short then this field may contain a CLI option list to be populated into the wizard. */
    private String options;
    /** The flag indicating that the operation was canceled (MODE_SHORT only). */
    private boolean canceled = false;
    /** A list of options which cannot be recognized when parsing. */
    private List<String> unrecognizedOptions;
    
    /**
     * Creates a new instance of the action which creates the CLI start command. 
     * 
     * @param f the script to be run.
     */
    public CreateCLICallAction(File f) {
        this.f = f;
        putValue(Action.NAME, "Create CLI start command...");
        putValue(Action.SMALL_ICON, icon);
        setEnabled(true);
        mode = MODE_FULL;
    }

    /**
     * Creates a new instance of the action which creates the CLI options. 
     * 
     * @param options (optional, MODE_SHORT only) a list of options to be populated to the wizard,
     */
    public CreateCLICallAction(String options) {
        putValue(Action.NAME, "Create CLI options...");
        putValue(Action.SMALL_ICON, icon);
        setEnabled(true);
        mode = MODE_SHORT;
        this.options = options;
    }
    
    public void actionPerformed(ActionEvent e) {
        StartCommandBuilder dlg;
        
        if (mode == MODE_FULL)
            dlg = new StartCommandBuilder(f);
        else {
            // The owner window is looked up from the event source, so the source must be a
            // Component or the cast fails. This constructor calls populate() with the current
            // options, so clearing options below must stay after it.
            dlg = new StartCommandBuilder(SwingUtilities.getWindowAncestor(
                (Component)e.getSource()));
            // The dialog is modal, so setVisible() below blocks. Afterwards options holds the text
            // saved by Save, or null if the user cancelled or closed the dialog.
            options = null;
            canceled = false;
        }
        dlg.setTitle(getValue(Action.NAME).toString());
        dlg.setVisible(true);
    }
    
    /**
     * Returns a full CLI start command compatible with the current platform
     * to execute the given test script. 
     * 
     * @param f the script to be executed.
     * @param mode the script path notation mode, use the constants.
     * @param noTerminal if true then a terminal will be not open if Robot is started.
     * @param noDisplay if true then the startup dialog will not be displayed and no GUI opens.
     * @param connUrl (optional) a server URL if we should connect to one.
     * @param connPaswd (optional) a server password or null if it is not needed or has not been entered.
     * @param variables map of variables to be passed into the start command.
     * @param remoteControl (optional) if non-null we will used the remote control port specified in the string, or the default port if the string is empty.
     * 
     * @return a command which must be passed to the command prompt and its arguments
     * are compatible with the current platform.
     */
    public String createCommand(File f, int mode, boolean noTerminal, boolean noDisplay, String connUrl, 
        String connPaswd, Map<String, String> variables, String remoteControl) {
        
        List<String> l = new ArrayList<String>();
        if (this.mode == MODE_FULL) {
            // Here mode is the path-notation parameter, while this.mode is the action mode.
            Boolean forceAbsolute = null;
            File relativeTo = null;       
            String script = null;
            switch (mode) {
            
                // Script paths relative to the install folder
                case PATH_INSTALL_FOLDER:
                    forceAbsolute = false;
                    String inst = Utils.getInstallPath();
                    relativeTo = new File(inst);
                    // If no relative path can be computed, script stays null and falls back to the
                    // absolute path below.
                    try {script = Utils.getRelativePath(f, new File(inst));
                    } catch (IOException ioe) { /*Ignore*/ }
                    break;

                case PATH_PROJECT_FOLDER:
                    // Only the script path is made project-relative. The Java and Robot parts of
                    // the command stay absolute.
                    forceAbsolute = true;
                    ProjectBean project = ProjectBean.getFileOwner(f, false);
                    // The dialog blocks selecting this option for scripts outside a project. Other
                    // callers get this exception instead.
                    if (project == null)
                        throw new IllegalArgumentException("The script is not part of any project and "
                            + "the PATH_PROJECT_RELATIVE mode is requested!");
                    try { script = Utils.getRelativePath(f, project.getProjectPath());
                    } catch (IOException ioe) { ioe.printStackTrace(); }
                    break;
                
                // Omitted absolute path, leave all defaults for the following getStartCommand()
                // invocation - the absolute paths are enforced.
                default:
                    forceAbsolute = true;
            }
            if (script == null) script = f.getAbsolutePath();
            l.addAll(Utils.getStartCommand(null, forceAbsolute, relativeTo));
            l.add("-r");
            l.add(script);
        }
        
        // Process the other optional parameters
        if (noDisplay) l.add("-n");
        
        // Add connection data
        if (connUrl != null && !connUrl.isEmpty()) {
            l.add("-c");
            l.add(connUrl);
            // A password is emitted only together with a non-empty connection URL.
            if (connPaswd != null) {
                l.add("-p");
                l.add(connPaswd);
            }
        }
        
        // Add the remote control option if requested 
        if (remoteControl != null) {
            l.add("--remotecontrol");
            // An empty string yields a bare --remotecontrol, which means the default port.
            if (!remoteControl.isEmpty())
                l.add(remoteControl);
        }
        
        // If there are some statically set variables, add them too
        if (variables != null && !variables.isEmpty()) {
            // Each entry becomes "-v name=value", and the whole pair is quoted if it contains a
            // space. The order follows the map's iteration, which is unspecified for the HashMap
            // built by refreshCommand().
            for (String name : variables.keySet()) {
                l.add("-v");
                l.add(name + "=" + variables.get(name));
            }
        }
        
        // If needed, add unrecognized options
        if (this.mode == MODE_SHORT && unrecognizedOptions != null && !unrecognizedOptions.isEmpty()) {
            l.addAll(unrecognizedOptions);
        }
        
        // If the flag is to suppress the command prompt if applicable
        if (this.mode == MODE_FULL && noTerminal) {
            // Replace java with javaw
            File javaFile = new File(l.remove(0));
            String n = javaFile.getName();
            if (n.equals("java"))
                javaFile = new File(javaFile.getParentFile(), "javaw");
            else if (n.equals("java.exe"))
                javaFile = new File(javaFile.getParentFile(), "javaw.exe");
            l.add(0, javaFile.getAbsolutePath());
            
            if (Utils.isWindows()) {
                // The three inserts go to 0, 1 and 2 in turn, giving start /B "T-Plan Robot
                // Enterprise" <javaw> .... The title has spaces, so createCommand(List) quotes it,
                // and start reads the first quoted argument as the window title.
                l.add(0, "start");
                l.add(1, "/B");
                l.add(2, "T-Plan Robot Enterprise");
            } else
                // Add the ampersand to make sure that the call does not block the current script
                l.add("&");
        }
        
        return createCommand(l);
    }
    
    /**
     * Creates the CLI shell (cmd, sh) command from the passed list.
     * Each command which contains whitespaces is inserted into doublequotes.
     * 
     * @param l the shell call elements, including the java.
     * 
     * @return a CLI shell (cmd, sh) command.
     */
    public static String createCommand(List<String> l) {
        StringBuilder cmd = new StringBuilder();
        for (String s : l) {
            // Only a space triggers quoting, and other characters are copied as they are. Every
            // element is followed by a space, so the result ends with one, and an empty list gives
            // "". For example, ["-c", "my host"] gives -c "my host" followed by a space.
            if (s.contains(" ")) cmd.append('"').append(s).append('"');
            else cmd.append(s);
            cmd.append(' ');
        }
        return cmd.toString();
    }

    /**
     * @return (MODE_SHORT only) the list of available options.
     */
    public String getOptions() {
        // Null after a cancel, and also before a dialog has been saved.
        return options;
    }

    /**
     * @return (MODE_SHORT only) true if the operation was cancelled, false if it was completed.
     */
    public boolean isCanceled() {
        return canceled;
    }
    
    
    /**
     * This window builds the start options and shows the resulting CLI start command.
     */
    private class StartCommandBuilder extends JDialog implements ActionListener, ItemListener, DocumentListener, Runnable, ChangeListener {
        JCheckBox chbConnect   = new JCheckBox();
        JHintCheckBox hcbNoTerminal = new JHintCheckBox();
        JHintCheckBox hcbNodisplay = new JHintCheckBox();
        JHintCheckBox hcbVariables = new JHintCheckBox();
        JComboBox cmbPaths          = new JComboBox();
        JTextArea txt               = new JTextArea();
        FileComponent fc            = new FileComponent(false);
        DynamicParamList dpl        = new DynamicParamList(null);
        JButton btnCopy             = new JButton("Copy To Clipboard");
        JButton btnSave             = new JButton();
        JButton btnCancel           = new JButton();
        JComboBox cmbConn          = new JComboBox();
        JTextField txtPassword      = new JPasswordField();
        JHintLabel lblConn         = new JHintLabel();
        JHintLabel lblPasswd       = new JHintLabel();
        JHintLabel lblScript      = new JHintLabel();
        JHintLabel lblPaths         = new JHintLabel();
        JSpinner txtRCPort = new JSpinner();
        JHintCheckBox hcbRC = new JHintCheckBox();
        JHintLabel lblRCPort =  new JHintLabel();
        
        File f;
        // All text options which are used in the cmbPaths!
        final String[] PATH_OPTIONS = {
            "Absolute paths (run from any location)", 
            "Relative paths (run from the install folder)", 
            "Relative paths (run from the project folder)"
        };
        
        /** 
         * The cosntructor using the FULL mode
         * @param f the script for which we're building the execution call. 
         */
        StartCommandBuilder(File f) {
            // Modal with the main frame as owner, so setVisible() blocks the caller.
            super(MainFrame.getInstance(), "CLI Start Command Builder", true);
            this.f = f;
            init();
        }
        
        /** 
         * The cosntructor using the SHORT mode
         * @param owner the owner window. 
         */
        StartCommandBuilder(Window owner) {
            super(owner, "CLI Option Builder", ModalityType.APPLICATION_MODAL);
            init();
            // Components and listeners exist by now, so selections made while parsing refresh the
            // command.
            populate(CreateCLICallAction.this.options);
        }
        
        private final void init() {
            JPanel content = new JPanel(new BorderLayout());
            setContentPane(content);
            
            txt.setWrapStyleWord(true);
            txt.setLineWrap(true);
            txt.setRows(8);
            txt.setColumns(45);
            txt.setEditable(false);
            txt.setOpaque(true);
            txt.setBackground(Color.WHITE);
            JScrollPane scroll = new JScrollPane(txt);
            String title = mode == MODE_FULL ? "CLI Start Command" : "Resulting CLI Option List";
            scroll.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), title));
            
            JPanel pnlParams = new JPanel(new GridBagLayout());
            title = mode == MODE_FULL ? "CLI Command Parameters" : "Available Options";
            pnlParams.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), title));
            content.add(pnlParams, BorderLayout.CENTER);
            
            int y = 0, w;
            // XML files are called schedules. In short mode f is null, so the wording is always
            // "test script".
            String object = f != null && f.getName().toLowerCase().endsWith(".xml") ? 
                "schedule" : "test script";
            String desc;
            if (mode == MODE_FULL)
                 desc = "<html><body>This window will let you create a CLI command which will start "
                     + "Robot and<br>"
                     + "execute the selected " + object + ". The command may be then stored to a batch<br>"
                     + "file (Windows) or a shell script (Linux/Unix) and executed from the CLI and/or<br>"
                     + "called from third party schedulers to execute the " + object + " automatically.<br>"
                     + "For details on the available options see the "
                     + "<a href=\"http://localdoc/cli/clioptions.html\">CLI Reference</a> document."
                     + "</body></html>";
            else desc = "<html><body>This window will let you create CLI options for the test script execution purposes."
                + "<br>For details on the available options see the "
                + "<a href=\"http://localdoc/cli/clioptions.html\">CLI Reference</a> document."
                + "</body></html>";
            String term = Utils.isWindows() ? "command prompt" : "terminal";
            hcbNoTerminal.setText(
                MessageFormat.format(ApplicationSupport.getString("cliCmdBuilder.noTermText"), term));
            hcbNoTerminal.setHintTitle(hcbNoTerminal.getText());
            hcbNoTerminal.setHintText(
                MessageFormat.format(ApplicationSupport.getString("cliCmdBuilder.noTermHint"), term));
            hcbNoTerminal.addItemListener(this);
            
            hcbNodisplay.setText(
                ApplicationSupport.getString("cliCmdBuilder.noDisplayText"));
            hcbNodisplay.setHintTitle(hcbNodisplay.getText());
            hcbNodisplay.setHintText(
                ApplicationSupport.getString("cliCmdBuilder.noDisplayHint"));
            hcbNodisplay.addItemListener(this);
            
            hcbVariables.setText(
                ApplicationSupport.getString("cliCmdBuilder.varsText"));
            hcbVariables.setHintTitle(hcbVariables.getText());
            hcbVariables.setHintText(
                ApplicationSupport.getString("cliCmdBuilder.varsHint"));
            hcbVariables.addItemListener(this);
            
            hcbRC.setText(
                ApplicationSupport.getString("cliCmdBuilder.rcText"));
            hcbRC.setHintTitle(hcbRC.getText());
            hcbRC.setHintText(
                ApplicationSupport.getString("cliCmdBuilder.rcHint"));
            hcbRC.addItemListener(this);
            
            lblRCPort.setText(
                ApplicationSupport.getString("cliCmdBuilder.rcPortText"));
            lblRCPort.setLabelFor(txtRCPort);
            lblRCPort.setVisible(false);
            // The default 5899 must equal the constant checked in refreshCommand(), so the default
            // port is written as a bare --remotecontrol. The allowed range is 1024 to 65535.
            txtRCPort.setModel(new SpinnerNumberModel(5899, 1024, 65535, 1));
            txtRCPort.addChangeListener(this);
            txtRCPort.setVisible(false);
            
            lblPaths.setText(
                ApplicationSupport.getString("cliCmdBuilder.pathsText"));
            lblPaths.setHintTitle(lblPaths.getText());
            final String hint = MessageFormat.format(
                ApplicationSupport.getString("cliCmdBuilder.pathsHint"), 
                ApplicationSupport.APPLICATION_NAME, PATH_OPTIONS[0], PATH_OPTIONS[1], PATH_OPTIONS[2]);
            lblPaths.setHintText(hint);
            lblPaths.setLabelFor(cmbPaths);
            
            dpl.getLabelName().setText("Variable Name");
            dpl.getLabelValue().setText("Variable Value");
            dpl.addDocumentListener(this);
            dpl.setVisible(false);
            
            // The text is set before the document listener is added, so no refresh runs on
            // half-built components. The same order is kept for cmbPaths and cmbConn below.
            fc.setText(f == null ? "" : f.getAbsolutePath());
            fc.getTextField().getDocument().addDocumentListener(this);
            lblScript.setText(
                Character.toUpperCase(object.charAt(0))+object.substring(1));
            
            // A missing recent-server list gives an empty combo.
            List l = UserConfiguration.getInstance().getListOfStrings("io.recentServers");
            DefaultComboBoxModel model = l == null ? new DefaultComboBoxModel() : new DefaultComboBoxModel(l.toArray());
            cmbConn.setModel(model);
            // Select the current active server in the combo box 
            final MainFrame frame = MainFrame.getInstance();
            // The server of the current live connection is preselected, if any. MainFrame may not
            // exist.
            if (frame != null) {
                RemoteDesktopClient cl = frame.getClient();
                if (cl != null && cl.isConnected())
                    cmbConn.setSelectedItem(cl.getConnectString());
            }
            lblConn.setText(ApplicationSupport.getString("cliCmdBuilder.connectionText"));
            lblConn.setHintTitle(lblConn.getText());
            lblConn.setHintText(
                ApplicationSupport.getString("cliCmdBuilder.connectionHint"));
            lblConn.setLabelFor(cmbConn);

            model = new DefaultComboBoxModel(PATH_OPTIONS);
            cmbPaths.setModel(model);
            cmbPaths.setSelectedIndex(0);
            lblPasswd.setText("Password");
            lblPasswd.setLabelFor(txtPassword);

            txtPassword.getDocument().addDocumentListener(this);
            ((JTextField)cmbConn.getEditor().getEditorComponent()).getDocument().addDocumentListener(this);
            // The combo stays disabled until chbConnect is checked, and connectionChanged() keeps
            // the two in step.
            cmbConn.setEnabled(false);
            cmbConn.setEditable(true);
            cmbConn.addActionListener(this);
            chbConnect.addItemListener(this);
            cmbPaths.addActionListener(this);
            connectionChanged();
            
            // The grid has three columns: checkbox, label and field. Full-width rows span all
            // three.
            w = 3;
            pnlParams.add(Utils.createHTMLMessagePane(desc),   // Description
                new GridBagConstraints(0, y++, w, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets(1, 1, 1, 1), 0, 0));
            
            if (mode == MODE_FULL) {
                pnlParams.add(lblScript,         // Test script: file
                    new GridBagConstraints(0, y, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(1, 1, 1, 4), 0, 0));
                pnlParams.add(fc,               // Test script
                    new GridBagConstraints(2, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                    new Insets(1, 1, 1, 1), 0, 0));

                pnlParams.add(lblPaths,         // Test script: script paths
                    new GridBagConstraints(0, y, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(1, 1, 1, 4), 0, 0));
                pnlParams.add(cmbPaths,         // Test script: script paths combo
                    new GridBagConstraints(2, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                    new Insets(1, 1, 1, 1), 0, 0));
            }
            
            pnlParams.add(chbConnect,        // Server: connect checkbox
                new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(1, 0, 1, 0), 0, 0));
            pnlParams.add(lblConn,           // Server: address label
                new GridBagConstraints(1, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(1, 1, 1, 4), 0, 0));
            pnlParams.add(cmbConn,         // Server: address
                new GridBagConstraints(2, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(1, 1, 1, 1), 0, 0));
            
            pnlParams.add(lblPasswd,         // Server: password label
                new GridBagConstraints(1, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(1, 1, 1, 4), 0, 0));
            pnlParams.add(txtPassword,       // Server: password
                new GridBagConstraints(2, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(1, 1, 1, 1), 0, 0));
            
            // In short mode these controls are never added to the panel. populate() can still
            // select them, so parsed -n and --remotecontrol options still reach the output.
            if (mode == MODE_FULL) {
                pnlParams.add(hcbNodisplay,       // No display
                    new GridBagConstraints(0, y++, w, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(5, 2, 1, 1), 0, 0));

                pnlParams.add(hcbNoTerminal,       // No command prompt
                    new GridBagConstraints(0, y++, w, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(5, 2, 1, 1), 0, 0));

                pnlParams.add(hcbRC,       // Remote control option
                    new GridBagConstraints(0, y++, w, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(5, 2, 1, 1), 0, 0));
                pnlParams.add(lblRCPort,         // Remote control options: port label
                    new GridBagConstraints(1, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                    new Insets(1, 10, 1, 4), 0, 0));
                pnlParams.add(txtRCPort,       // Remote control options: port
                    new GridBagConstraints(2, y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                    new Insets(1, 1, 1, 1), 0, 0));
            }
            
            pnlParams.add(hcbVariables,       // Variables
                new GridBagConstraints(0, y++, w, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 2, 1, 1), 0, 0));
            
            pnlParams.add(dpl,       // Dynamic Param List
                new GridBagConstraints(0, y++, w, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 10, 1, 1), 0, 0));
            
            // Command
            pnlParams.add(scroll,       // Command scroll pane
                new GridBagConstraints(0, y++, w, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                new Insets(1, 1, 1, 1), 0, 0));
            
            // Buttons
            btnCopy.setIcon(ApplicationSupport.getImageIcon("copy16.gif"));
            btnSave.setIcon(ApplicationSupport.getImageIcon("save16.gif"));
            btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
            btnCopy.addActionListener(this);
            btnSave.addActionListener(this);
            btnCancel.addActionListener(this);
            btnSave.setText(mode == MODE_FULL ? "Save To File" : "Save");
            btnCancel.setText(mode == MODE_FULL ? "Close" : "Cancel");
            
            JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            pnlSouth.add(btnCopy);
            pnlSouth.add(btnSave);
            pnlSouth.add(btnCancel);
            content.add(pnlSouth, BorderLayout.SOUTH);
            // The dialog is centred only after pack(), once its final size is known.
            pack();
            Utils.centerOnScreen(this);
            Utils.registerDialogForEscape(this, btnCancel);
            // A null event only rebuilds the command text without toggling any control.
            itemStateChanged(null); // Just to refresh the state and caption
        }

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            // Cancel clears any earlier result and marks the run as cancelled.
            if (btnCancel.equals(src)) {
                CreateCLICallAction.this.options = null;
                CreateCLICallAction.this.canceled = true;
                dispose();
            } else if (btnCopy.equals(src))
                Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(txt.getText()), null);
            else if (btnSave.equals(src)) {
                // FULL mode: store the command to a bat/sh file
                if (mode == MODE_FULL) {
                    JFileChooser chooser = new MultiScreenSupportingFileChooser();
                    String ext = ".sh";
                    if (Utils.isWindows()) {
                        chooser.addChoosableFileFilter(new FileExtensionFilter(new String[]{"bat"}, "MS Windows batch file (*.bat)"));
                        ext = ".bat";
                    } else
                        chooser.addChoosableFileFilter(new FileExtensionFilter(new String[]{"sh"}, "Shell script (*.sh)"));

                    // Derive the file name from the script name
                    File script = fc.isVisible() ? new File(fc.getText()) : f;
                    String name = script.getName();
                    name += ext;

                    chooser.setMultiSelectionEnabled(false);
                    File selected = null;
                    // If the user has chosen the alternative file paths option 
                    // then we set the dialog do display an appropriate folder.
                    // Since we may hit some issues, we always display the dialog,
                    // even if we're able to recalculate the paths.
                    int pathMode = cmbPaths.getSelectedIndex();
                    boolean verifyPath = false;
                    ProjectBean owningProject = null;
                    switch (pathMode) {
                        // Relative path to the install folder
                        case PATH_INSTALL_FOLDER:
                            selected = new File(Utils.getInstallPath(), name);
                            verifyPath = true;
                            break;
                        
                        // Relative path to the project folder
                        case PATH_PROJECT_FOLDER:
                            // The owning project is looked up from the dialog's script f, not from
                            // the text field.
                            owningProject = ProjectBean.getFileOwner(f, false);
                            if (owningProject != null) {
                                // We found a project which holds the file, use the project root as the path
                                selected = new File(owningProject.getProjectPath(), name);
                                verifyPath = true;
                            }
                            break;
                        
                        // Absolute path - display the last used folder. 
                        default:
                            // The last save folder is used only if it still exists as a directory.
                            // Otherwise the current project folder is used, and failing that, the
                            // bare file name.
                            String lp = UserConfiguration.getInstance().getString(CFG_KEY_LAST_PATH);
                            if (lp != null) {
                                File dir = new File(lp);
                                if (dir.exists() && dir.isDirectory())
                                    selected = new File(dir, name);
                            }
                            
                            // Last path config. not found, try the current project folder
                            if (selected == null) {
                                ProjectBean p = ProjectBean.getCurrentProject();
                                if (p != null)
                                    selected = new File(p.getProjectPath(), name);
                            }
                            break;
                    }
                    
                    // No folder could be determined, use just the file name
                    if (selected == null) {
                        selected = new File(name);
                        verifyPath = false;
                    }
                    chooser.setCurrentDirectory(selected.getParentFile());
                    chooser.setSelectedFile(selected);
                    File target = null;
                    boolean go = false;
                    // The chooser repeats until the user picks a file that does not exist or
                    // confirms an overwrite. Cancelling the chooser returns without saving.
                    while (!go) {
                        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                            return;
                        target = chooser.getSelectedFile();
                        UserConfiguration.getInstance().setString(CFG_KEY_LAST_PATH, target.getParent());
                        if (target.exists()) {
                            String[] opts = {"Yes", "No"};
                            Icon[] icons = {
                                ApplicationSupport.getImageIcon("ok15.gif"),
                                ApplicationSupport.getImageIcon("cancel16.png")
                            };
                            int option = Utils.showMessageDialog(
                                this, "File Exists", "The file already exists. Overwrite?", 
                                null, opts, icons, opts[0]);
                            // OK_OPTION is 0, the index of "Yes". Any other result reopens the
                            // chooser.
                            if (option == JOptionPane.OK_OPTION)
                                go = true;
                        } else go = true;
                    }

                    // Verify if the user has chosen a different folder than the
                    // suggested one where the script relative paths would not be accurate.
                    if (verifyPath) {
                        // Verify the installation path if it points to Programs
                        if (Utils.isWindows() && pathMode == PATH_INSTALL_FOLDER) {
                            String inst = Utils.getInstallPath();
                            // The prefix check is case-insensitive and matches only that literal
                            // C: path.
                            if (inst.toLowerCase().startsWith("c:\\program files")) {
                                String[] opts = {"Ignore & Continue", "Cancel & Go Back"};
                                Icon[] icons = {
                                    ApplicationSupport.getImageIcon("ok15.gif"),
                                    ApplicationSupport.getImageIcon("cancel16.png")
                                };
                                int option = Utils.showMessageDialog(
                                    this, "Path issue detected", 
                                    "<html><body>The command contains paths relative to the installation folder"
                                    + " because you selected the <i>\"" + PATH_OPTIONS[pathMode] + "\"</i> path option. "
                                    + "This mode is not recommended for " + ApplicationSupport.APPLICATION_NAME + " installed with the"
                                    + " Windows Installer to the <code>C:\\Program Files</code> "
                                    + "folder. The reason is that you need admin permissions to write to the folder and you would also "
                                    + "have to execute the script as admin.<br/><br/>Would you like to continue?"
                                    + "<br/><br/></body></html>", 
                                    null, opts, icons, opts[0]);
                                // Only index 1, "Cancel & Go Back", aborts. Any other result goes
                                // on to save.
                                if (option == 1)
                                    return;
                            }
                        }
                        // The relative paths work only when the command runs from the suggested
                        // folder, so saving elsewhere needs confirmation.
                        if (!target.getParentFile().equals(selected.getParentFile())) {
                            String[] opts = {"Ignore & Continue", "Cancel & Go Back"};
                            Icon[] icons = {
                                ApplicationSupport.getImageIcon("ok15.gif"),
                                ApplicationSupport.getImageIcon("cancel16.png")
                            };
                            int option = Utils.showMessageDialog(
                                this, "Path issue detected", 
                                "<html><body>The command contains relative paths"
                                + " because you selected the <i>\"" + PATH_OPTIONS[pathMode] + "\"</i> path option. "
                                + "It will work correctly only if you run it from the "
                                + "<code>" + selected.getParentFile().getAbsolutePath() + "</code> folder. "
                                + "For this reason we highly recommend you to "
                                + "save the command in there. You have however chosen another destination folder. "
                                + "Would you like to continue?"
                                + "<br/><br/></body></html>",
                                null, opts, icons, opts[0]);
                            if (option == 1)
                                return;
                        }
                    }

                    FileWriter wr = null;
                    try {
                        wr = new FileWriter(target);
                        wr.append(txt.getText());
                        // Make the batch file return the error level of the command
                        if (Utils.isWindows() && target.getName().toLowerCase().endsWith(".bat"))
                            wr.append("\nEXIT /B %ERRORLEVEL%");
                        wr.close();
                        // Nulling wr after a successful close keeps the finally block from closing
                        // it twice.
                        wr = null;
                    } catch (IOException ioe) {
                        Utils.showErrorDialog(this, "Failed to save file",
                            "Failed to save file:\n" + ioe.getMessage(), ioe);
                    } finally {
                        if (wr != null) try { wr.close(); } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                
                // SHORT mode: return the constructed list of options
                } else if (mode == MODE_SHORT) {
                    // The returned text is the text area content, including its trailing space.
                    options = txt.getText();
                    canceled = false;
                    // Dispose the dialog here since no file is saved and the 
                    // user would not be informed about the completion.
                    dispose();
                }
            
            // A different project paths option was selected: if it is the project-relative one then display a warning
            } else if (cmbPaths.equals(src)) {
                if (cmbPaths.getSelectedIndex() == PATH_PROJECT_FOLDER) {
                    ProjectBean project = ProjectBean.getFileOwner(f, false);
                    if (project == null) {
                        Utils.showErrorDialog(this, "Invalid path option", 
                            "<html><body>The script is not part of any "
                            + ApplicationSupport.APPLICATION_NAME + " project.</body></html>", null);
                        // Revert any mouse clicks from the default loop -> invokeLater
                        SwingUtilities.invokeLater(this);
                        return;
                    }
                }
                itemStateChanged(null);
                
            // Server connection changed
            } else if (cmbConn.equals(src)) {
                // A new server may change whether a password is needed.
                connectionChanged();
                itemStateChanged(null);
            }
        }

        private void refreshCommand() {
            String connUrl = null, connPaswd = null;
            if (chbConnect.isSelected()) {
                // Get the user selected server from the editor because it might
                // not be present in the item list 
                connUrl = ((JTextField)cmbConn.getEditor().getEditorComponent()).getText();
                // The editor text is used because a typed server may not be in the item list. A
                // blank URL yields no connection options, and a blank password yields no -p.
                if (connUrl == null || connUrl.trim().isEmpty()) 
                    connUrl = null;
                else if (txtPassword.isVisible()) {
                    connPaswd = txtPassword.getText();
                    if (connPaswd != null && connPaswd.trim().isEmpty())
                        connPaswd = null;
                }
            }
            
            Map<String, String> variables = null;
            if (dpl.isVisible()) {
                variables = new HashMap<String, String>();
                SimplePreferenceContainer cfg = new SimplePreferenceContainer();
                dpl.savePreferences(cfg);
                
                // The variables specified through the Map could not have non-String
                // keys nor values hence we need the [value != null] condition here.
                Map m = cfg.getMap();
                Object value;
                for (Object key : m.keySet()) {
                    value = m.get(key);
                    variables.put(key.toString(), value == null ? "" : value.toString());
                }
            }
            
            String rc = null;
            if (hcbRC.isSelected()) {
                rc = "";
                Number n = (Number)txtRCPort.getValue();
                // rc stays null when remote control is off, which omits the option. "" means the
                // default port, and any other port is spelled out. For example, 6000 gives
                // "--remotecontrol 6000" and 5899 gives "--remotecontrol".
                if (n != null && n.intValue() != 5899) {
                    rc = Integer.toString(n.intValue());
                }
            }
            // In short mode fc holds "", and createCommand() ignores the file.
            txt.setText(createCommand(new File(fc.getText()), 
                cmbPaths.getSelectedIndex(), 
                hcbNoTerminal.isSelected(), hcbNodisplay.isSelected(), connUrl, connPaswd, variables, rc));
            // The caret moves to the end so the scroll pane shows the tail of the command.
            txt.setCaretPosition(txt.getDocument().getLength());
        }
        
        public void itemStateChanged(ItemEvent e) {
            if (e != null) {
                if (chbConnect.equals(e.getSource()))
                    connectionChanged();
                else if (hcbVariables.equals(e.getSource()))
                    dpl.setVisible(hcbVariables.isSelected());
                else if (hcbRC.equals(e.getSource())) {
                    boolean b = hcbRC.isSelected();
                    lblRCPort.setVisible(b);
                    txtRCPort.setVisible(b);
                }
            }
            refreshCommand();
        }
        
        private void connectionChanged() {
            // Common rules
            boolean on = chbConnect.isSelected();
            cmbConn.setEnabled(on);
            
            // Enable the password only if the client requires one
            boolean requiresPasswd = false;
            Object o = cmbConn.getSelectedItem();
            if (o != null) {
                // The password field is shown only when the selected server's client lists a
                // PASSWORD login parameter. While it is hidden, refreshCommand() ignores the
                // field.
                RemoteDesktopClient cl = RemoteDesktopClientFactory.getInstance().getClientForURI(o.toString());
                List<Preference> l = cl.getLoginParamsSpecification();
                for (Preference p : l)
                    if ("PASSWORD".equalsIgnoreCase(p.getConfigurationKey()))
                        requiresPasswd = true;
            }
            lblPasswd.setVisible(on && requiresPasswd);
            txtPassword.setVisible(on && requiresPasswd);
        }
        
        public void insertUpdate(DocumentEvent e) {
            refreshCommand();
        }

        public void removeUpdate(DocumentEvent e) {
            refreshCommand();
        }

        /**
         * Attribute changes do not alter the text, so no refresh is needed.
         */
        public void changedUpdate(DocumentEvent e) {
        }

        /**
         * Runs through invokeLater() from actionPerformed() to switch back to absolute paths.
         */
        public void run() {
            cmbPaths.setSelectedIndex(0);
        }

        public void stateChanged(ChangeEvent e) {
            if (txtRCPort.equals(e.getSource()))
                refreshCommand();
        }

        private void populate(String options) {
            unrecognizedOptions = null;
            if (options != null && !options.trim().isEmpty()) {
                String[] args = Utils.splitCli(options);
                SimplePreferenceContainer cfg = null;
                for (int i=0; i < args.length; i++) {
                    String arg = args[i];
                    
                    // Option names are matched case-insensitively. Options that take a value
                    // consume the next token, and one left without a value at the end is ignored.
                    if ("-c".equalsIgnoreCase(arg) || "--connect".equalsIgnoreCase(arg)) {
                        i++;
                        if (i < args.length) {
                            String arg2 = args[i];
                            // Selecting the checkbox fires itemStateChanged() before the server is
                            // set. The combo's action event then runs connectionChanged() again
                            // with the new URL.
                            chbConnect.setSelected(true);
                            cmbConn.setSelectedItem(arg2);
                        }
                    } else if ("-n".equalsIgnoreCase(arg) || "--nodisplay".equalsIgnoreCase(arg))
                        hcbNodisplay.setSelected(true);
                    else if ("--remotecontrol".equalsIgnoreCase(arg)) {
                        hcbRC.setSelected(true);
                        i++;
                        if (i < args.length) {
                            String arg2 = args[i];
                            Integer port = null;
                            // The remote control sub-option requires an value/port but this
                            // provider allows also the option alone without subopt
                            if (!arg2.startsWith("-")) {
                                try {port = Integer.parseInt(arg2);} catch (Exception e) {}
                            }
                            if (port == null)
                                // We fetched a non-port sub-option/option, undo the skipping,
                                // leave the option with default values.
                                i--;
                            else 
                                txtRCPort.setValue(port);
                        }
                    } 
                    
                    // Password
                    else if ("-p".equalsIgnoreCase(arg) || "--password".equalsIgnoreCase(arg)) {
                        i++;
                        if (i < args.length) {
                            String arg2 = args[i];
                            // The text is set even if the password field is hidden.
                            // refreshCommand() reads it only while the field is visible, which
                            // depends on the connection URL.
                            txtPassword.setText(arg2);
                        }
                    } 
                    
                    // Variables
                    else if ("-v".equalsIgnoreCase(arg) || "--variable".equalsIgnoreCase(arg)) {
                        i++;
                        if (i < args.length) {
                            String arg2 = args[i];
                            // Only "name" or "name=value" is accepted. "a" and "a=" both give a
                            // with an empty value, and "a=b=c" is dropped silently.
                            String[] s = arg2.split("=");
                            if (s.length <= 2) {
                                if (!hcbVariables.isSelected()) hcbVariables.setSelected(true);
                                if (cfg == null) cfg = new SimplePreferenceContainer();
                                cfg.setString(s[0], s.length > 1 ? s[1] : ""); 
                            }
                        }
                        
                    // For unknown options, store them to a list
                    } else {
                        // Unknown tokens are kept verbatim, including the values of unknown
                        // options as separate tokens. createCommand() appends them after all
                        // recognised options, so their original position is lost.
                        if (unrecognizedOptions == null) unrecognizedOptions = new ArrayList<String>();
                        unrecognizedOptions.add(arg);
                    }
                }
                
                // The variables parsed above are loaded into the list in one step, after the loop.
                if (cfg != null) 
                    dpl.loadPreferences(cfg);
            }
            // Runs even for empty or null input, so the text area always shows the current state.
            refreshCommand();
        }
        
    }
}
