/*
 * Builds and drives the agent's main window. It has a status row with the Start/Stop button, two
 * collapsible panes for the server connection and the Robot installation, tabs for local packages,
 * executed items and (while polling) the job queue, and a bottom bar of language, about, quick
 * start, update, log, help and close controls. Each edit in a field is written at once into the
 * RAP3Client parameter map, and the client and sub-panels report back through property events
 * handled in propertyChange. Longer actions go to ProgressDialog.runAWTTask with a command name
 * such as "startInternal", which actionPerformed handles as a separate step. Robot version checks
 * start when the window opens and again shortly after the Robot folder is edited.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.L10nComponent;
import com.draroren.robot.rap.components.LanguageButton;
import com.draroren.robot.rap.components.LanguageButtonMac;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.rap.components.ProgressDialog;
import com.draroren.robot.rap.components.Stoppable;
import com.draroren.robot.rap.quickstart.QuickStartDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.text.Document;

/**
 * The main panel of the agent GUI.
 */
class AgentPanel extends JPanel implements ActionListener, WindowListener,
        PropertyChangeListener, DocumentListener, ChangeListener, ItemListener,
        RAP3Constants, L10nComponent, MouseListener, FileDropListener {

    /**
     * Set by startGUI once its panel is built and cleared by a successful shutDown. It is null
     * before the first startGUI run and after the window has been shut down. The public
     * constructors do not set it, so a panel built directly is not returned by getInstance.
     */
    private static AgentPanel instance;

    private final JButton btnStart = new JButton();
    private final JButton btnProxy = new JButton();
    /** License button */
    protected JButton btnLicense = new JButton();
    /** Update button */
    protected JButton btnUpdate = new JButton();
    /** Open the Quick Start guide */
    protected JButton btnQuickStart = new JButton();
    /**
     * The run of spaces gives the label a preferred width before any status text exists, so the
     * first pack reserves room for later messages.
     */
    private final JLabel lblMessage = new JLabel("                                                               ");
    private final JLabel lblVersion = new JLabel();
    private final JTextField txtURL = new JTextField();
    private final JTextField txtUser = new JTextField();
    private final JPasswordField txtPasswd = new JPasswordField();
    private final JSpinner spnPollTime = new JSpinner();
    private final JTextField txtAgentName = new JTextField();
    private final JTextField txtRobotDir = new JTextField();
    private final JLabel lblRobotVersion = new JLabel();
    private final JLabel lblRobotWarning = new JLabel();
    private final JButton btnBrowse = new JButton();
    private final JButton btnInstallRobot = new JButton();
    private final JButton btnInstallRobotTop = new JButton();
    private final JButton btnCliArgs = new JButton();
    private JFileChooser chooser;
    private final JTextField txtCLIArgs = new JTextField();
    private final JSpinner spnMaxThreads = new JSpinner();
    private final JCheckBox chbMinimize = new JCheckBox();
    private final JCheckBox chbCLIMode = new JCheckBox();
    private final QueueItemPanel queueTable = new QueueItemPanel();
    private final ConfigTable configTable = new ConfigTable();
    private final ExecutedItemsPanel executedTable = new ExecutedItemsPanel();
    private final LocalPackagePanel pnlPackages = new LocalPackagePanel();
    private final JCollapsiblePane rapParams = new JCollapsiblePane();
    private final JCollapsiblePane pnlRobot = new JCollapsiblePane();
    /**
     * Read by close() to decide whether to compare the form against the original parameters and
     * offer to save them; shutDown resets it after a successful close.
     */
    private boolean parametersChanged = false;
    /**
     * Set only when minimize() iconifies the frame itself, and cleared when the window is
     * deiconified or activated. restore() checks it, so a frame the user minimized by hand is not
     * brought back by a "completed" event.
     */
    private boolean iconified = false;
    /**
     * Switched by the "enableConnection" and "disableConnection" property events that the package
     * panel and the executed-items panel fire; each switch reruns updateStartButton.
     */
    private boolean enablePolling = true; // false keeps the start button disabled
    /**
     * Package-visible action command names. Of these, actionPerformed here matches only the values
     * of CMD_START_ROBOT and CMD_CREATE_WI_IMAGE, compared as literal strings.
     */
    static final String CMD_ADD_WI = "addWorkitem";
    static final String CMD_GET_WI_MODEL = "getWorkitemML";
    static final String CMD_REFRESH_ROBOT_WI = "refreshRobotWorkitem";
    static final String CMD_REFRESH_RAP_WI = "refreshRAPWorkitem";
    static final String CMD_DOWNLOAD_RAP_WI = "downloadRAPWorkitem";
    static final String CMD_EXPORT_WI = "exportWorkitem";
    static final String CMD_OPEN_FOLDER_WI = "openWorkitemFolder";
    static final String CMD_OPEN_IN_ROBOT_WI = "openWorkitemInRobot";
    static final String CMD_EXECUTE_IN_ROBOT = "executeInRobot";
    static final String CMD_CREATE_WI_IMAGE = "createWorkitemImage";
    static final String CMD_START_ROBOT = "startRobot";
    /**
     * Property names the package panel fires; propertyChange maps them to minimize() and restore()
     * on the calling thread, without queuing them on the event thread.
     */
    static final String PROPERTY_AGENT_MINIMIZE = "minimizeAgent";
    static final String PROPERTY_AGENT_RESTORE = "restoreAgent";
    /**
     * Created in createRAPCollapsible and init rather than here; resetLocale sets their texts, so
     * it must not run before init has built them.
     */
    private JButton btnAgentName, btnClose,
            btnHelp;
    /** Expands/collapses the RAP parameter pane */
    private final JToggleButton toggleRAP = new JToggleButton();
    /** Expands/collapses the Robot parameter pane */
    private final JToggleButton toggleRobot = new JToggleButton();
    private JButton btnLog;

    /**
     * Tabs are looked up by component name, not by index, because the queue tab is added and
     * removed at runtime and shifts the positions.
     */
    private final JTabbedPane tableTabs = new JTabbedPane(); // local packages vs. results vs. job queue

    // --- Panel layout

    private final JPanel pnlRAP = new JPanel(new GridBagLayout());
    /**
     * The texts of these labels are left empty here and filled by resetLocale, so a language
     * change relabels them in place.
     */
    private final JLabel lblRAPAddress = new JLabel();
    private final JLabel lblRAPUSer = new JLabel();
    private final JLabel lblRAPPassword = new JLabel();
    private final JLabel lblAgentName = new JLabel();
    private final JLabel lblPollTime = new JLabel();
    private final JLabel lblPollSeconds = new JLabel();
    private final JLabel lblStatus = new JLabel();

    /**
     * Text is set in resetLocale to the short application name followed by a colon.
     */
    private final JLabel lblRobotStatus = new JLabel();

    private final JLabel lblRobotCLI = new JLabel();
    private final JLabel lblRobotHome = new JLabel();
    /**
     * Disabled until a Robot installation is found. itemStateChanged forwards its state to the
     * client's dry-run flag only while it is enabled, so programmatic selection changes made while
     * it is disabled do not reach the client.
     */
    private final JCheckBox chbDry = new JCheckBox();

    /**
     * Robot version status so that it can be recreated from other context,
     * e.g. in localization.
     */
    private String lastRobotVersionKey = null;
    // Other internals
    /** RAP details for version resolving */
    private AuthResponseBean rapDetails;
    /** Robot version update timer */
    private final Timer timer;
    /** Robot version update timer delay */
    private static final int TIMER_DELAY = 500;
    // Robot version colors
    private static final Color COLOR_VERSION_OK;
    /**
     * Assigned in the static block below because they are derived from the standard colors with
     * darker().
     */
    private static final Color COLOR_VERSION_WARN;
    private static final Color COLOR_VERSION_FAIL;
    private static final Color COLOR_VERSION_IN_PROGRESS;
    /**
     * Stop the agent's process when the GUI is closed.
     */
    private boolean stopClientOnExit = true;
    private boolean robotOK = false;
    /**
     * True until the first Robot version check completes.
     */
    private boolean startup = true;
    // GUI names
    /** Name of the panel showing local packages */
    private final static String CNAME_LOCAL = "local";
    /** Name of the panel showing remote scheduled jobs */
    private final static String CNAME_JOB_QUEUE = "queue";
    /** Name of the panel showing remotely executed jobs */
    private final static String CNAME_RESULTS = "results";
    /** Name of the panel showing the resource configuration */
    private final static String CNAME_CONFIG = "config";
    /** Name of the panel showing remote workitems */
    private final static String CNAME_RAP_WIS = "rapworkitems";

    static {
        // Under the macOS Aqua look and feel, tab titles are set to black through the UIManager
        // defaults. The static block runs once when the class loads, before any tab pane of this
        // panel is built.
        if ("com.apple.laf.AquaLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName())) {
            UIManager.put("TabbedPane.foreground", Color.BLACK);
        }
        // Applied only on a Mac, once per class load, before any component of this panel exists.
        if (Tools.isMac()) {
            MacTweaks t = new MacTweaks();
            t.run();
        }
        // Color.darker scales each channel by 0.7 and truncates. Green (0,255,0) becomes (0,178,0)
        // and then (0,124,0). Orange (255,200,0) becomes (178,140,0) and then (124,98,0). A single
        // step turns red into (178,0,0).
        COLOR_VERSION_OK = Color.GREEN.darker().darker();
        COLOR_VERSION_WARN = Color.ORANGE.darker().darker();
        COLOR_VERSION_FAIL = Color.RED.darker();
        COLOR_VERSION_IN_PROGRESS = Color.BLACK;
    }

    /**
     * Start the GUI (EDT-safe)
     *
     * @param stopOnExit true to stop the Polling process when the GUI gets
     * closed
     */
    static final void startGUI(final boolean stopOnExit) {
        // All frame building happens in this runnable so that it runs on the event dispatch
        // thread, whatever thread calls startGUI.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame();
                // The constructor runs init and registers the panel as the frame's window
                // listener. The static instance is set only after it returns.
                AgentPanel pnl = new AgentPanel(frame);
                instance = pnl;

                // stopOnExit is applied only after the constructor has returned. During init the
                // field still holds its default true, so a lock failure in init exits the process
                // whatever was passed here.
                pnl.stopClientOnExit = stopOnExit;
                frame.setContentPane(pnl);
                // The collapsible panes are hidden while the frame is packed
                pnl.rapParams.setVisible(false);
                // pack() sizes the frame without the two panes. The frame is then grown by a fixed
                // amount after they are shown again.
                pnl.pnlRobot.setVisible(false);
                frame.pack();
                // Start/Stop and the top install button get the same preferred size: the wider of
                // the two widths plus 15, with the Start button's height. For example, widths of
                // 90 and 110 give both buttons a width of 125.
                Dimension b = pnl.btnStart.getSize();
                b.width = Math.max(b.width, pnl.btnInstallRobotTop.getWidth());
                b.width += 15;
                pnl.btnStart.setPreferredSize(b); // same width for the Start/Stop and install buttons
                pnl.btnInstallRobotTop.setPreferredSize(b);
                pnl.rapParams.setVisible(true);
                pnl.pnlRobot.setVisible(true);
                // Fixed margin added to the packed size. For example, a packed 600x400 frame opens
                // at 830x520.
                Dimension d = frame.getSize();
                d.width += 230;
                d.height += 120;
                frame.setSize(d);
                // The title uses the agentName property and a fixed agent version literal; the
                // same literal is compared against the online version in the update check.
                frame.setTitle(Tools.getInstance().getString("agent.title", Tools.getInstance().getProperty("agentName"), "3.1.3-20230224.1"));
                frame.setIconImages(Tools.getInstance().getAgentIcons());
                frame.setLocationRelativeTo(null); // center on screen
                frame.setVisible(true);
            }
        };
        // If this is called off the event thread, the build is queued and startGUI returns before
        // the frame exists, so getInstance may still return null right after the call.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /**
     * Creates new form AgentPanel
     *
     * @param owner the owning frame
     */
    public AgentPanel(JFrame owner) {
        // DO_NOTHING_ON_CLOSE hands the close button to windowClosing, which calls shutDown; the
        // user can then cancel and the window stays open. The timer is assigned only after init,
        // so nothing inside init may reach the Robot folder branch of insertUpdate.
        init();
        owner.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        owner.addWindowListener(this);
        timer = new Timer(TIMER_DELAY, this);
    }

    /**
     * Creates new form AgentPanel
     *
     * @param owner the owning dialog
     */
    public AgentPanel(JDialog owner) {
        // Same wiring as the frame constructor, for a dialog owner.
        init();
        owner.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        owner.addWindowListener(this);
        timer = new Timer(TIMER_DELAY, this);
    }

    /**
     * Layout the graphics.
     */
    private void init() {

        RAP3Client client;
        ParameterMap params;
        // Reading the shared client or its parameters can fail with LockedException. That failure
        // is reported with the agent.notAlone message and ends the process with exit status 99
        // before any component is laid out.
        try {
            client = RAP3Client.getInstance();
            params = client.getParameters();
        } catch (LockedException le) {
            if (RAP3Client.isDebug()) {
                Tools.log(Tools.getInstance().getString("agent.notAlone"));
            }
            JOptionPane.showMessageDialog(null,
                    Tools.getInstance().getString("agent.notAlone"),
                    Tools.getInstance().getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            if (this.stopClientOnExit) {
                System.exit(99);
            }
            return;
        }

        // Client property events such as "connected", "queue" and "message" reach propertyChange
        // through this registration.
        client.addListener(this);

        // Tool tips
        ToolTipManager tm = ToolTipManager.sharedInstance();
        // Tooltips stay visible for 1000 * 10 ms, that is ten seconds.
        tm.setDismissDelay(1000 * 10);

        // setup collapsible panes
        createRAPCollapsible(params);
        // Both panes copy their field texts from the parameter map before attaching their document
        // listeners. The initial values therefore do not trigger write-backs or a Robot version
        // check.
        createRobotCollapsible(params);

        // Look for a new Robot version
        Tools t = Tools.getInstance();
        String appDownload = t.getProperty("appDownloadTxt");
        // The latest Robot version lookup runs on a background thread only when the appDownloadTxt
        // property is set. The runnable gets this panel as its listener, and actionPerformed
        // recognizes its callback by the source type.
        if (appDownload != null) {
            LatestRobotVersionRunnable r = new LatestRobotVersionRunnable(appDownload, t.getProperty("appDownload"), this, "updateVersion");
            new Thread(r).start();
        }
        // Check for agent update as well
        checkForAgentUpdate(false, true);

        // --- Layout ---
        int y = 0; // row index

        // Layout the job/executed items tables
        pnlPackages.refresh(true);
        // The package panel asks for minimizing or restoring the agent and for switching the Start
        // button through these four property names, all handled in propertyChange.
        pnlPackages.addPropertyChangeListener(PROPERTY_AGENT_MINIMIZE, this);
        pnlPackages.addPropertyChangeListener(PROPERTY_AGENT_RESTORE, this);
        pnlPackages.addPropertyChangeListener("disableConnection", this);
        pnlPackages.addPropertyChangeListener("enableConnection", this);
        // The name is the key that resetLocale uses to pick this tab's title.
        pnlPackages.setName(CNAME_LOCAL);

        // Toggle buttons of the collapsible panes
        initToggleButton(toggleRAP);
        initToggleButton(toggleRobot);
        // Lets the package and executed-item panels set their own button states for the current
        // connection.
        updateButtons();

        // Start/Stop button
        JButton b = btnStart;
        b.setActionCommand("start");
        b.addActionListener(this);
        // Besides setting the text, icon and enabled state, this adds the job queue tab when the
        // client is already polling.
        updateStartButton();

        lblVersion.setText("");

        // Use GridBag
        y = 0;

        // grid width of the full-width rows
        int w = 5;

        // Row 0 of a 5-column grid holds the expand toggle, the status label, the message label
        // spanning columns 2 and 3 with all extra width, and the Start button in column 4.
        pnlRAP.add(toggleRAP, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pnlRAP.add(lblStatus, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        pnlRAP.add(lblMessage, new GridBagConstraints(2, y, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        pnlRAP.add(btnStart, new GridBagConstraints(4, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        y++;
        // The RAP parameter pane spans all five columns, directly below its toggle row.
        pnlRAP.add(rapParams, new GridBagConstraints(0, y, w, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        y++;
        // The Robot row mirrors row 0. Here the warning label in column 3 takes the extra width,
        // and the install/open button in column 4 lines up under Start.
        pnlRAP.add(toggleRobot, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pnlRAP.add(lblRobotStatus, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        pnlRAP.add(lblRobotVersion, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        pnlRAP.add(lblRobotWarning, new GridBagConstraints(3, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        pnlRAP.add(btnInstallRobotTop, new GridBagConstraints(4, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        y++;
        pnlRAP.add(pnlRobot, new GridBagConstraints(0, y, w, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        y++;
        // Shown until the first RobotVersionQueryThread result arrives after the window opens.
        lblRobotVersion.setText(Tools.getInstance().getString("agent.checkingRobotVersion"));

        // Tables
        executedTable.setName(CNAME_RESULTS);
        // The executed-items panel can also enable or disable the Start button through these
        // events.
        executedTable.addPropertyChangeListener("disableConnection", this);
        executedTable.addPropertyChangeListener("enableConnection", this);
        // Titles are left empty here and resetLocale fills them by component name. The queue tab,
        // when present, always comes after these two.
        tableTabs.addTab("", Tools.getInstance().getIcon("workitem16.png"), this.pnlPackages);
        tableTabs.addTab("", Tools.getInstance().getIcon("play16.png"), this.executedTable);
        // Queue table will be added in updateStartButton method

        pnlRAP.add(tableTabs, new GridBagConstraints(0, y, w, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // South
        String lang = (String) RAP3Client.getInstance().getParameters().get("rap.agent.language");
        // A saved language is applied before the language buttons and texts are created, so they
        // start in that locale. Without a saved value, the current Tools locale is kept.
        if (lang != null) {
            Tools.getInstance().setLocale(new Locale(lang));
        }
        JPanel south = new JPanel(new GridBagLayout());
        // Options
        JComponent lb;

        // Non-Mac
        if (!Tools.isMac()) {
            // actionPerformed casts the event source to one of these two button types when
            // handling the "locale" command, so both must keep this panel as their listener.
            LanguageButton lab = new LanguageButton();
            lab.addActionListener(this);
            lb = lab;
            // Mac
        } else {
            LanguageButtonMac lab = new LanguageButtonMac();
            lab.addActionListener(this);
            lb = lab;
        }

        // Column counter for the bottom bar, advanced by each add in order from left to right.
        int x = 0;

        south.add(lb,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7), 0, 0));

        // Close
        b = new JButton();
        // The close button is kept in b and added last, at the far right of the bar.
        btnClose = b;
        b.setActionCommand("close");
        b.addActionListener(this);
        b.setIcon(Tools.getInstance().getIcon("cancel16.png"));
        // Log
        btnLog = new JButton();
        btnLog.setActionCommand("log");
        btnLog.addActionListener(this);
        btnLog.setIcon(Tools.getInstance().getIcon("logs16.png"));
        // Help
        btnHelp = new JButton();
        btnHelp.setActionCommand("help");
        btnHelp.addActionListener(this);
        btnHelp.setIcon(Tools.getInstance().getIcon("help16.png"));

        // About
        btnLicense.addActionListener(this);
        btnLicense.setActionCommand("license");
        btnLicense.setIcon(Tools.getInstance().getIcon("agent16.png"));
        south.add(btnLicense,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7), 0, 0));

        // Quick Start
        btnQuickStart.addActionListener(this);
        btnQuickStart.setIcon(Tools.getInstance().getIcon("quickstart16.png"));
        btnQuickStart.setActionCommand("quickStart");
        btnQuickStart.setBorder(null);
        btnQuickStart.setRolloverEnabled(false);
        btnQuickStart.setOpaque(false);
        btnQuickStart.setBorderPainted(false);
        btnQuickStart.setContentAreaFilled(false);
        south.add(btnQuickStart,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7), 0, 0));

        // Update
        btnUpdate.addActionListener(this);
        btnUpdate.setActionCommand("updateAgent");
        btnUpdate.setBorder(null);
        btnUpdate.setRolloverEnabled(false);
        btnUpdate.setOpaque(false);
        btnUpdate.setBorderPainted(false);
        btnUpdate.setContentAreaFilled(false);
        // Hidden until the agent update check finds a newer version; actionPerformed then sets its
        // icon and tooltip and shows it.
        btnUpdate.setVisible(false);
        south.add(btnUpdate,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7), 0, 0));
        // This empty label gets all spare width, which pushes Log, Help and Close to the right
        // edge.
        south.add(new JLabel(),
                new GridBagConstraints(x++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        south.add(btnLog,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7), 0, 0));
        south.add(btnHelp,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 2, 7, 7), 0, 0));
        south.add(b,
                new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 12, 7, 7), 0, 0));

        // The settings-and-tabs panel fills the center and the button bar sits at the bottom.
        setLayout(new BorderLayout());
        add(pnlRAP, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        RAP3Client.getInstance().addListener(this);

        // Enqueued items if any
        queueTable.refresh(RAP3Client.getInstance().getQueueItems());

        // Apply locale parameters *after* button/tab title creation
        resetLocale();


        // File transfer handler
        setTransferHandler(new FileDropHandler(this));

    }

    /**
     * Check for an updated version of the Agent
     *
     * @param ignoreSkip Always display message (for manual trigger)
     * @param initial true to indicate the task being run at initialization
     */
    void checkForAgentUpdate(boolean ignoreSkip, boolean initial) {
        // The two flags are stored on the runnable and read back in actionPerformed when it
        // reports. "initial" hides the dialog and shows only the update button. "ignoreSkip" makes
        // the check ignore versions listed in rap.skippedVersions. Nothing happens when the
        // agentDownloadTxt property is missing.
        Tools t = Tools.getInstance();
        String agentDownload = t.getProperty("agentDownloadTxt");
        if (agentDownload != null) {
            LatestAgentVersionRunnable r = new LatestAgentVersionRunnable(agentDownload, t.getProperty("agentDownload"), this, "updateAgent");
            r.setIgnoreSkippedVersions(ignoreSkip);
            r.setInitial(initial);
            new Thread(r).start();
        }
    }

    /**
     * Setup the collapsible RAP connection pane
     */
    private void createRAPCollapsible(ParameterMap params) {
        // Fills the server address, user and password fields from the stored parameters, then
        // builds the pane's grid of labeled rows.
        rapParams.setLayout(new GridBagLayout());
        txtURL.setColumns(35);
        txtURL.setText((String) params.get("rap.agent.url"));
        txtUser.setText((String) params.get("rap.agent.user"));
        txtPasswd.setText((String) params.get("rap.agent.password"));
        // The spinner starts at the stored value. If the stored text is missing or not an integer,
        // the default is kept and the parse error's stack trace is printed.
        int value = DEFAULT_POLL_TIME_SECONDS;
        String s = (String) params.get("rap.agent.pollTimeMillis");
        if (s != null) {
            try {
                value = Integer.parseInt(s);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The bounds stretch to include the stored value, so an out-of-range value is still
        // accepted. A stored 0 gives a minimum of 0; a stored 7200 gives a maximum of 7200 instead
        // of 3600.
        this.spnPollTime.setModel(new SpinnerNumberModel(value, Math.min(1, value), Math.max(value, 60 * 60), 1));
        this.spnPollTime.addChangeListener(this);
        ((JSpinner.DefaultEditor) this.spnPollTime.getEditor()).getTextField().getDocument().addDocumentListener(this);
        txtURL.getDocument().addDocumentListener(this);
        txtUser.getDocument().addDocumentListener(this);
        txtPasswd.getDocument().addDocumentListener(this);
        // Disabled until a "resource" event arrives or the window opens while connected with a
        // known resource name.
        this.btnAgentName = new JButton();
        btnAgentName.setIcon(Tools.getInstance().getIcon("save16.png"));
        btnAgentName. setActionCommand("agentName");
        btnAgentName.addActionListener(this);
        btnAgentName.setEnabled(false);
        // Empty and read-only while there is no connection. The name is filled in from the
        // server's resource data.
        this.txtAgentName.setText(null);
        this.txtAgentName.setEditable(false);
        this.btnProxy.addActionListener(this);
        this.btnProxy.setActionCommand("proxy");
        this.btnProxy.setIcon(Tools.getInstance().getIcon("preferences16.png"));

        // Dry run is on until a Robot installation is found
        chbDry.setEnabled(false);
        RAP3Client.getInstance().setDryRun(true);
        // The action command "dryRun" is what itemStateChanged matches when it forwards the box
        // state to the client.
        chbDry.addItemListener(this);
        chbDry.setActionCommand("dryRun");


        // Smaller font for the server version label
        Font f = lblVersion.getFont();
        // Two points smaller than the default label font, but never below 8: a 12-point font
        // becomes 10 and a 9-point font becomes 8.
        f = new Font(f.getName(), Font.PLAIN, Math.max(f.getSize() - 2, 8));
        lblVersion.setFont(f);

        int y = 0;


        // Address
        JPanel pnlAddress = new JPanel(new GridBagLayout());
        // The address field and the proxy button share a subpanel so that they sit together in the
        // pane's single value column.
        pnlAddress.add(txtURL, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        pnlAddress.add(btnProxy, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        rapParams.add(lblRAPAddress, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        rapParams.add(pnlAddress, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Version indicator row, then rest
        y++;
        // The server version line sits under the address, with internal padding of 10 pixels each
        // way.
        rapParams.add(lblVersion, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 10, 10));
        y++;
        rapParams.add(lblRAPUSer, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rapParams.add(txtUser, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        y++;
        rapParams.add(lblRAPPassword, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rapParams.add(txtPasswd, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        y++;
        rapParams.add(lblAgentName, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rapParams.add(txtAgentName, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        rapParams.add(btnAgentName, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        y++;
        rapParams.add(lblPollTime, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        rapParams.add(spnPollTime, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        rapParams.add(lblPollSeconds, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        y++;

        // The dry-run and minimize check boxes are stacked in their own panel spanning all three
        // columns.
        JPanel pnlFlags = new JPanel(new GridBagLayout());
        pnlFlags.add(chbDry, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        pnlFlags.add(chbMinimize, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        rapParams.add(pnlFlags, new GridBagConstraints(0, y, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // Starts collapsed; itemStateChanged expands and collapses it when toggleRAP is clicked.
        rapParams.setCollapsed(true);

    }

    /**
     * Setup the collapsible Robot information pane
     */
    private void createRobotCollapsible(ParameterMap params) {
        // The Robot home and CLI argument fields start from the stored parameters; the listeners
        // attached next write later edits back.
        txtRobotDir.setText((String) params.get("rap.agent.robotHome"));
        txtCLIArgs.setText((String) params.get("rap.agent.robotCliArgs"));
        this.txtRobotDir.getDocument().addDocumentListener(this);
        this.txtCLIArgs.getDocument().addDocumentListener(this);
        this.btnBrowse.addActionListener(this);
        this.btnBrowse.setActionCommand("browse");
        this.btnBrowse.setIcon(Tools.getInstance().getIcon("folder_open16.png"));
        this.btnInstallRobot.addActionListener(this);
        this.btnInstallRobot.setActionCommand("install");
        // Both install buttons start enabled only if an installation is possible.
        // updateRobotInstallButtons adjusts them after each version result.
        this.btnInstallRobot.setEnabled(RobotInstallTask.canInstall());
        this.btnInstallRobot.setIcon(Tools.getInstance().getIcon("download16.png"));
        this.btnInstallRobotTop.addActionListener(this);
        this.btnInstallRobotTop.setActionCommand("install");
        this.btnInstallRobotTop.setEnabled(RobotInstallTask.canInstall());
        this.btnInstallRobotTop.setIcon(Tools.getInstance().getIcon("download16.png"));
        this.btnCliArgs.addActionListener(this);
        this.btnCliArgs.setActionCommand("cli");
        this.btnCliArgs.setText("...");
        // The thread-count spinner is disabled and ranges from 1 to 16, or up to the default when
        // that is larger.
        int value = DEFAULT_MAX_THREADS;
        this.spnMaxThreads.setEnabled(false);
        this.spnMaxThreads.setModel(new SpinnerNumberModel(value, Math.min(1, value), Math.max(value, 16), 1));
        this.spnMaxThreads.addChangeListener(this);
        ((JSpinner.DefaultEditor) this.spnMaxThreads.getEditor()).getTextField().getDocument().addDocumentListener(this);
        // Boolean.parseBoolean treats a missing (null) parameter as false, so both boxes start
        // unchecked when nothing is stored.
        chbCLIMode.setSelected(Boolean.parseBoolean((String) params.get("rap.agent.robotCliMode")));
        chbCLIMode.addItemListener(this);
        chbMinimize.setSelected(Boolean.parseBoolean((String) params.get("rap.agent.minimizeOnAutomation")));
        chbMinimize.addItemListener(this);

        pnlRobot.setLayout(new GridBagLayout());
        // Starts collapsed; toggleRobot expands it through itemStateChanged.
        pnlRobot.setCollapsed(true);

        int y = 0;

        // Row 0 holds the home folder with its browse and install buttons, row 1 the CLI arguments
        // with their dialog button, and row 2 the CLI mode box across all four columns.
        pnlRobot.add(lblRobotHome, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 1, 5), 0, 0));
        pnlRobot.add(txtRobotDir, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 1, 5), 0, 0));
        pnlRobot.add(btnBrowse, new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 1, 5), 0, 0));

        // ... Installation
        pnlRobot.add(btnInstallRobot, new GridBagConstraints(3, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 1, 5), 0, 0));

        y++;
        pnlRobot.add(lblRobotCLI, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
        pnlRobot.add(txtCLIArgs, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));
        pnlRobot.add(btnCliArgs, new GridBagConstraints(3, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
        y++;
        pnlRobot.add(chbCLIMode, new GridBagConstraints(0, y, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Set up a borderless toggle button that expands/collapses a pane
     */
    private void initToggleButton(JToggleButton cb) {
        // A flat icon-only toggle. Its item events reach itemStateChanged, which collapses or
        // expands the matching pane and swaps between the down and up arrow icons.
        cb.setBorderPainted(false);
        cb.addItemListener(this);
        cb.setOpaque(false);
        cb.setContentAreaFilled(false);
        cb.setIcon(Tools.getInstance().getIcon("down24.png"));
        cb.setFocusPainted(false);
    }

    /**
     * Rewrites every text that depends on the locale: the border title, tab titles, labels, button
     * texts and tooltips, then the sub-panels, the tray and an open quick start dialog. It is
     * called at the end of init and after each language change.
     */
    @Override
    public void resetLocale() {
        Tools t = Tools.getInstance();
        this.pnlRAP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t.getString("agent.border", Tools.getInstance().getProperty("agentNameShort"))));
        String label = null;
        // Each tab title is picked by the component's name. The results tab title includes the
        // current number of executed items from ExecutedItems.
        for (int i = 0; i < this.tableTabs.getTabCount(); i++) {
            Component c = tableTabs.getComponentAt(i);
            if (CNAME_RESULTS.equals(c.getName())) {
                label = t.getString("agent.executedTable.tab", Integer.toString(ExecutedItems.getInstance().getItems().size()));
            } else if (CNAME_JOB_QUEUE.equals(c.getName())) {
                label = t.getString("agent.queueTable.tab");
            } else if (CNAME_CONFIG.equals(c.getName())) {
                label = t.getString("agent.configTable.tab");
            } else if (CNAME_LOCAL.equals(c.getName())) {
                label = t.getString("agent.localPackages.tab");
            } else if (CNAME_RAP_WIS.equals(c.getName())) {
                label = t.getString("agent.localWorkitemTable.tab");
            }
            tableTabs.setTitleAt(i, label);
        }

        this.lblRobotHome.setText(t.getString("agent.params.robotHome", t.getProperty("appNameShort")));
        this.lblRobotCLI.setText(t.getString("agent.params.cliArgs"));
        // Only a status message stored by key is translated again. A version string shown after a
        // successful check is left as it is.
        if (lastRobotVersionKey != null) {
            this.lblRobotVersion.setText(Tools.getInstance().getString(lastRobotVersionKey, Tools.getInstance().getProperty("appNameShort")));
        }
        this.lblStatus.setText(t.getString("agent.status.rap"));
        this.lblRobotStatus.setText(t.getProperty("appNameShort") + ":" );
        // The message label is cleared while polling and otherwise shows whether the connection is
        // merely stopped or not configured at all.
        if (RAP3Client.getInstance().isRunning()) {
            this.lblMessage.setText(null);
        } else {
            boolean configured = isRAPConfigured();
            this.lblMessage.setText(Tools.getInstance().getString(configured ? "agent.notConnected" : "agent.notConfigured"));
        }
        this.lblRAPAddress.setText(t.getString("agent.params.RAPAddress"));
        this.lblRAPUSer.setText(t.getString("agent.params.user"));
        this.lblRAPPassword.setText(t.getString("agent.params.passwd"));
        this.lblAgentName.setText(t.getString("agent.params.name"));
        this.lblPollTime.setText(t.getString("agent.params.pollTime"));
        this.lblPollSeconds.setText(t.getString("utils.seconds"));
        AuthResponseBean ab = this.rapDetails;
        // The server version line is redrawn only once a "connected" event has stored the server
        // details.
        if (ab != null) {
            this.lblVersion.setText(Tools.getInstance().getString("agent.controls.RAPVersion", ab.data.serverVersion, ab.data.serverVersionInfo));
        }
        this.chbCLIMode.setText(t.getString("agent.params.cliMode", t.getProperty("appNameShort")));
        this.chbMinimize.setText(t.getString("agent.params.minimize"));
        this.chbDry.setText(Tools.getInstance().getString("agent.params.observeMode"));
        this.btnClose.setText(t.getString("agent.controls.btnClose"));
        this.btnHelp.setText(t.getString("btnHelp"));
        this.btnLog.setText(t.getString("agent.controls.btnLog"));
        btnProxy.setText(Tools.getInstance().getString("update.proxyButton"));
        this.btnLicense.setText(Tools.getInstance().getString("agent.about"));

        btnInstallRobot.setToolTipText(t.getString("install.title", t.getProperty("appName")));
        btnInstallRobotTop.setToolTipText(t.getString("install.title", t.getProperty("appName")));
        btnInstallRobotTop.setText(t.getString("btnInstall"));

        // Also rewrites the Start/Stop text and adds or removes the queue tab.
        updateStartButton();
        this.configTable.resetLocale();
        this.queueTable.resetLocale();
        this.executedTable.resetLocale();
        this.pnlPackages.resetLocale();
        SystemTraySupport.resetLocale();
        updateRobotInstallButtons();
        // A quick start dialog that is currently open is relabeled too.
        if (QuickStartDialog.isDisplayed()) {
            QuickStartDialog d = QuickStartDialog.getInstance();
            if (d != null) {
                d.resetLocale();
            }
        }
    }

    /**
     * Check whether the RAP3 parameters are valid (non-empty), so they can be
     * tested for connection. Does not check the actual connectivity.
     *
     * @return true if the server address, user and password are all set
     */
    private boolean isRAPConfigured() {
        ParameterMap params = RAP3Client.getInstance().getParameters();
        if (params != null) {
            Object server = params.get("rap.agent.url");
            Object user = params.get("rap.agent.user");
            Object pass = params.get("rap.agent.password");
            return server != null && !server.toString().isEmpty() &&
                    user != null && !user.toString().isEmpty() &&
                            pass != null && !pass.toString().isEmpty();
        }
        return false;
    }

    /**
     * Create button.
     */
    static JButton createButton(String iconName, String toolTip, String actionCommand, ActionListener listener) {
        JButton b = new JButton();
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        if (iconName != null) {
            b.setIcon(Tools.getInstance().getIcon(iconName));
        } else {
            b.setText(actionCommand);
        }
        b.setToolTipText(toolTip);
        b.setActionCommand(actionCommand);
        b.addActionListener(listener);
        return b;
    }

    /**
     * Derives the button's label and icon from whether the client is polling. It is enabled only
     * when the connection is configured and no panel has disabled polling. The message label is
     * overwritten only when it is empty or shows one of the two status texts, so a server message
     * set through a "message" event stays visible.
     */
    private void updateStartButton() {
        boolean connected = RAP3Client.getInstance().isRunning();
        setQueueTabVisible(connected);

        String label;
        ImageIcon icon;
        if (connected) {
            label = "agent.controls.btnStop";
            icon = Tools.getInstance().getIcon("stop16.png");
        } else {
            label = "agent.controls.btnStart";
            icon = Tools.getInstance().getIcon("play16.png");
        }
        btnStart.setText(Tools.getInstance().getString(label));
        btnStart.setIcon(icon);

        // Button can be enabled even if the Robot is not present, but a warning should be shown
        boolean configured = isRAPConfigured();
        btnStart.setEnabled(configured && enablePolling);
        String txt = lblMessage.getText();
        String msgNotConnected = Tools.getInstance().getString("agent.notConnected");
        String msgNotConfigured = Tools.getInstance().getString("agent.notConfigured");
        if (txt == null || txt.equals(msgNotConfigured) || txt.equals(msgNotConnected)) {
            this.lblMessage.setText(configured ? msgNotConnected : msgNotConfigured);
        }
        updateButtons();
    }

    /**
     * Set the queue tab visible/hidden. It is hidden when polling is stopped.
     */
    private void setQueueTabVisible(boolean visible) {
        int tableIndex = -1;
        for (int i = 0; i < tableTabs.getTabCount(); i++) {
            Component c = tableTabs.getComponentAt(i);
            if (CNAME_JOB_QUEUE.equals(c.getName())) {
                tableIndex = i;
                break;
            }
        }
        if (visible) {
            // Show
            if (tableIndex < 0) {
                JScrollPane scroll = new JScrollPane(queueTable);
                scroll.setName(CNAME_JOB_QUEUE);
                tableTabs.addTab(Tools.getInstance().getString("agent.queueTable.tab"), Tools.getInstance().getIcon("agent16.png"), scroll);
            }
        } else {
            if (tableIndex >= 0) {
                tableTabs.removeTabAt(tableIndex);
            }
        }
    }

    /**
     * Refreshes the button states of the package and executed-item panels.
     */
    private void updateButtons() {
        pnlPackages.updateButtons();
        executedTable.enableButtons();
    }

    /**
     * Single dispatcher for every action source in the panel. Most branches match the action
     * command; timer and background-thread callbacks are matched by source. The order matters,
     * because a source test only runs after all command tests before it have failed. Any exception
     * is printed and shown through showError.
     */
    @Override
    public void actionPerformed(final ActionEvent ae) {
            try {
                RAP3Client c;

                // Before starting, the code waits in 1 ms sleeps on the calling thread until a
                // running Robot version check ends, so the "no Robot" question below uses a
                // finished result.
                if ("start".equals(ae.getActionCommand())) {
                    c = RAP3Client.getInstance();
                    if (!c.isRunning()) {
                        while (RobotVersionQueryThread.isRunning()) {
                            Thread.sleep(1);
                        }
                    }
                    // Option index 1 is "No" and cancels the start. "Yes", or closing the dialog
                    // (result -1), goes on to start without a Robot.
                    if (!c.isRunning() && RobotVersionQueryThread.getVersion() == null) {
                        Tools t = Tools.getInstance();
                        Object[] opts = new Object[]{t.getString("btnYes"), t.getString("btnNo")};
                        int opt = JOptionPane.showOptionDialog(this, t.getString("err.noRobot"), "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
                        switch (opt) {
                            case 1: {
                                return;
                            }
                        }
                    }
                    // The progress text is chosen before the state flips, and the actual toggle
                    // runs in the "startInternal" branch.
                    String msg = c.isRunning() ? "agent.shutDownMsg" : "agent.startMsg";
                    ProgressDialog.runAWTTask(this, "startInternal", Tools.getInstance().getString(msg));
                    return;
                } else if ("startInternal".equals(ae.getActionCommand())) {
                    // Stops polling when it is running, otherwise leaves manual mode and starts
                    // polling. The UI update is then queued on the event thread, because this
                    // branch is entered through the progress dialog task.
                    c = RAP3Client.getInstance();
                    if (c.isRunning()) {
                        c.stopPolling();
                    } else {
                        c.setManualMode(false);
                        c.startPolling();
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // After a stop or a failed start, the message label falls back to the
                            // connected/configured status text before the button is refreshed.
                            if (!RAP3Client.getInstance().isRunning()) {
                                boolean configured = isRAPConfigured();
                                AgentPanel.this.lblMessage.setText(Tools.getInstance().getString(configured ? "agent.notConnected" : "agent.notConfigured"));
                            }
                            updateStartButton();
                            updateButtons();
                        }
                    });
                    return;
                } else if ("locale".equals(ae.getActionCommand())) {
                    Locale l;
                    // The source is one of the two language button types created in init; any
                    // other source would fail the cast and end in the error dialog.
                    if (ae.getSource() instanceof LanguageButton) {
                        l = ((LanguageButton) ae.getSource()).getSelectedLocale();
                    } else {
                        l = ((LanguageButtonMac) ae.getSource()).getSelectedLocale();
                    }
                    Tools.getInstance().setLocale(l);
                    setChanged();
                    resetLocale();
                    return;
                } else if ("log".equals(ae.getActionCommand())) {
                    JDialog viewer = AppLogViewer.createDialog((JFrame) SwingUtilities.getWindowAncestor(this));
                    viewer.setVisible(true);
                    return;
                } else if ("help".equals(ae.getActionCommand())) {
                    // Opens the helpPage property in the system browser. If the desktop API or the
                    // property is missing, the command does nothing.
                    if (Desktop.isDesktopSupported()) {
                        String help = Tools.getInstance().getProperty("helpPage");
                        if (help != null) {
                            URI uri = new URI(help);
                            Desktop.getDesktop().browse(uri);
                            return;
                        }
                    }
                    return;
                } else if ("license".equals(ae.getActionCommand())) {
                    showLicense();
                    return;
                } else if ("proxy".equals(ae.getActionCommand())) {
                    // The proxy dialog is modal, so isOk() is read after the user has closed it.
                    ProxyDialog dlg = new ProxyDialog((JFrame) SwingUtilities.getWindowAncestor(this));
                    dlg.setVisible(true);
                    if (dlg.isOk()) {
                        setChanged();
                    }
                    return;
                } else if ("close".equals(ae.getActionCommand())) {
                    close();
                    return;
                } else if ("closeInternal".equals(ae.getActionCommand())) {
                    // Runs under the progress dialog started by close(). It stops polling only
                    // when the agent should stop on exit, then disposes the window.
                    c = RAP3Client.getInstance();
                    if (this.stopClientOnExit && c.isRunning()) {
                        c.stopPolling();
                    }
                    Window w = SwingUtilities.getWindowAncestor(this);
                    if (w != null) {
                        w.dispose();
                    }
                    return;
                } else if ("clearQueueItems".equals(ae.getActionCommand())) {
                    // Developer commands: on success they fall through to the end of the if chain
                    // and show nothing; only a failure is reported.
                    try {
                        DevFeatures.clearExecutingItems();
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, "Failed to complete executing items for:\n\n" + ex.getClass().getName() + ": " + ex.getMessage());
                        return;
                    }
                } else if ("enableWorkItems".equals(ae.getActionCommand())) {
                    // The previous cursor is restored in the finally block, before the success
                    // message, so an exception does not leave the wait cursor on.
                    Cursor c2 = this.getCursor();
                    try {
                        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        int cnt = 0;
                        try {
                            cnt = DevFeatures.enableWorkItems();
                        } finally {
                            setCursor(c2);
                        }
                        JOptionPane.showMessageDialog(this, "SUCCESS: Enabled " + cnt + " work items for this resource.");
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, "Failed to enable work items for this resource for:\n\n" + ex.getClass().getName() + ": " + ex.getMessage());
                        return;
                    }
                } else if ("createQueueItem".equals(ae.getActionCommand())) {
                    // Finds a text field named "pattern" among the siblings of the clicked
                    // component. If there is none, no request is sent.
                    Container cnt = ((JComponent) ae.getSource()).getParent();
                    JTextField f = null;
                    for (Component c2 : cnt.getComponents()) {
                        if (c2 instanceof JTextField && "pattern".equals(((JTextField) c2).getName())) {
                            f = (JTextField) c2;
                            break;
                        }
                    }
                    if (f != null) {
                        try {
                            DevFeatures.createQueueItem(f.getText());
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(this, "Failed to create a new queue item request for:\n\n" + ex.getClass().getName() + ": " + ex.getMessage());
                            return;
                        }
                    }
                } else if ("browse".equals(ae.getActionCommand())) {
                    // The chooser is built once and reused, so its starting folder comes from the
                    // Robot home text at the first use only. Later uses start where the chooser
                    // was last left.
                    if (chooser == null) {
                        chooser = new JFileChooser();
                        chooser.setAcceptAllFileFilterUsed(false);
                        if (Tools.isMac()) {
                            // On a Mac, plain files are hidden, folders are shown, and a ".app"
                            // bundle is shown only if isMacApp accepts its path. On other systems
                            // only directories can be chosen.
                            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                            chooser.setFileFilter(new FileFilter() {
                                @Override
                                public boolean accept(File f) {
                                    if (f.isFile()) {
                                        return false;
                                    }
                                    if (f.isDirectory()) {
                                        // Application bundles pass only if they are Mac apps
                                        if (f.getName().endsWith(".app")) {
                                            return Tools.getInstance().isMacApp(f.getAbsolutePath());
                                        }
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public String getDescription() {
                                    return Tools.getInstance().getProperty("appName");
                                }
                            });
                        } else {
                            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        }
                        chooser.setFileView(new FileView() {
                            @Override
                            public Icon getIcon(File file) {
                                // Folders containing robot.jar get the Robot icon, so an
                                // installation stands out in the list.
                                if (file.isDirectory() && (new File(file, "robot.jar")).exists()) {
                                    return Tools.getInstance().getIcon("robot16.png");
                                }
                                return super.getIcon(file);
                            }

                            /**
                             * Make the Robot "root" folder non-traversable on Mac
                             */
                            @Override
                            public Boolean isTraversable(File f) {
                                // Returning null keeps the chooser's default decision for all
                                // other folders.
                                if (Tools.isMac() && f.isDirectory() && (new File(f, "robot.jar")).exists()) {
                                    return false;
                                }
                                return null;
                            }
                        });
                        // A path that names a file is replaced by its folder. The chooser then
                        // opens on that folder's parent with the folder selected: "/a/b/robot.jar"
                        // opens "/a" with "b" selected.
                        String txt = this.txtRobotDir.getText();
                        if (txt != null) {
                            File dir = new File(txt);
                            if (dir.exists()) {
                                if (dir.isFile()) {
                                    dir = dir.getParentFile();
                                }
                                this.chooser.setCurrentDirectory(dir.getParentFile());
                                this.chooser.setSelectedFile(dir);
                            }
                        }
                    }
                    int opt = this.chooser.showOpenDialog(this);
                    if (opt == JFileChooser.APPROVE_OPTION) {
                        // Setting the text fires insertUpdate, which stores the path and restarts
                        // the delayed version check.
                        this.txtRobotDir.setText(this.chooser.getSelectedFile().getAbsolutePath());
                    }
                    return;
                } else if ("cli".equals(ae.getActionCommand())) {
                    // The dialog gets the current Robot folder text.
                    CliDialog dlg = new CliDialog(SwingUtilities.getWindowAncestor(this), txtRobotDir.getText());
                    dlg.setVisible(true);
                    return;
                } else if ("agentName".equals(ae.getActionCommand())) {
                    // The rename runs under a progress dialog and continues in the
                    // "agentNameInternal" branch.
                    ProgressDialog.runAWTTask(this, "agentNameInternal", Tools.getInstance().getString("agent.startMsg"));
                    return;
                } else if ("agentNameInternal".equals(ae.getActionCommand())) {
                    // The new name is sent only while polling and when the active parameters carry
                    // a "resid". Send failures are only printed, so the user sees no error.
                    if (RAP3Client.getInstance().isRunning()) {
                        ParameterMap m = RAP3Client.getInstance().getActiveParameterMap();
                        if (m != null) {
                            Integer resourceId = (Integer) m.get("resid");
                            if (resourceId != null) {
                                ResourceBean update = new ResourceBean();
                                update.id = resourceId;
                                update.name = this.txtAgentName.getText();
                                ResourceUpdateRequest r = new ResourceUpdateRequest(update);
                                try {
                                    RAP3Client.getInstance().dispatchIndependentRequest(r);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    return;
                } else if ("startRobot".equals(ae.getActionCommand())) {
                    // Opens the Robot through ExecutedItemActions with its "robot" command, but
                    // only when a Robot home is set.
                    String robotHome = this.txtRobotDir.getText();
                    if (robotHome != null && !robotHome.trim().isEmpty()) {
                        ExecutedItemActions a = new ExecutedItemActions();
                        a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "robot"));
                    }
                } else if ("createWorkitemImage".equals(ae.getActionCommand())) {
                    // Not supported, ignored
                    return;
                } else if (timer.equals(ae.getSource())) {
                    // The delayed check fires here. The label shows the in-progress color and the
                    // checking message, stored by key so a language change keeps it, while the
                    // install button is hidden until the result arrives.
                    lblRobotVersion.setForeground(COLOR_VERSION_IN_PROGRESS);
                    lastRobotVersionKey = "agent.checkingRobotVersion";
                    this.lblRobotVersion.setText(Tools.getInstance().getString("agent.checkingRobotVersion"));
                    this.lblRobotWarning.setIcon(null);
                    this.lblRobotWarning.setToolTipText(null);
                    this.btnInstallRobotTop.setVisible(false);
                    // The query thread reports back through actionPerformed with itself as the
                    // source, handled in the RobotVersionQueryThread branch.
                    RobotVersionQueryThread t = new RobotVersionQueryThread(txtRobotDir.getText(), this);
                    t.start();
                    timer.stop();
                    return;
                } else if (ae.getSource() instanceof LatestAgentVersionRunnable || "updateAgent".equals(ae.getActionCommand())) {
                    String currentAgent = "3.1.3-20230224.1";
                    String availableAgent = LatestAgentVersionRunnable.getVersion();
                    // The check at startup (ignoreSkip false, initial true) shows only the button,
                    // and only if the version has not been skipped. A check with ignoreSkip true
                    // and initial false shows a Yes/Cancel dialog. Events from the update button
                    // have no thread source, so they only refresh the button.
                    boolean threadCallback = ae.getSource() instanceof LatestAgentVersionRunnable;
                    boolean respectSkip = threadCallback && !((LatestAgentVersionRunnable) ae.getSource()).isIgnoreSkippedVersions();
                    boolean showMessage = threadCallback && !((LatestAgentVersionRunnable) ae.getSource()).isInitial();
                    if (availableAgent != null && Tools.compare(currentAgent, availableAgent) > 0) {
                        btnUpdate.setIcon(Tools.getInstance().getIcon("download16.png"));
                        String name = Tools.getInstance().getProperty("agentName");
                        btnUpdate.setToolTipText(Tools.getInstance().getString("agent.updateAvailableTitle", name, availableAgent));
                        btnUpdate.setVisible(true);

                        // The button is already visible at this point, so a skipped version still
                        // shows it; the early return only suppresses the dialog.
                        if (respectSkip) {
                            // If skipping is supported, check if this version is skipped
                            ParameterMap t = RAP3Client.getInstance().getParameters();
                            String skipped = (String) t.get("rap.skippedVersions");
                            if (skipped != null && !skipped.trim().isEmpty()) {
                                // The stored list is separated by semicolons: "a;b" is checked as
                                // the two versions "a" and "b".
                                String[] versions = skipped.split("[;]");
                                for (String version : versions) {
                                    if (availableAgent.equals(version)) {
                                        // This version already skipped
                                        return;
                                    }
                                }
                            }
                        }
                        if (showMessage) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Tools t = Tools.getInstance();
                                    String name = t.getProperty("agentName");
                                    String msg = t.getString("agent.updateAvailableText", name, availableAgent);
                                    String title = t.getString("agent.updateAvailableTitle", name, availableAgent);
                                    int type;
                                    String[] btns;
                                    // With skipping allowed the buttons are Yes, Skip and Cancel
                                    // at indices 0, 1 and 2; otherwise Yes and Cancel at 0 and 1.
                                    // The result is the index of the chosen button.
                                    if (respectSkip) {
                                        type = JOptionPane.YES_NO_CANCEL_OPTION;
                                        btns = new String[]{t.getString("btnYes"),
                                                            t.getString("btnSkip"),
                                                            t.getString("btnCancel")
                                        };
                                    } else {
                                        type = JOptionPane.YES_NO_OPTION;
                                        btns = new String[]{t.getString("btnYes"),
                                                            t.getString("btnCancel")
                                        };
                                    }
                                    int opt = JOptionPane.showOptionDialog(AgentPanel.this, msg, title, type, JOptionPane.QUESTION_MESSAGE, t.getIcon("download32.png"), btns, btns[0]);
                                    // Open the download page on Yes:
                                    if (opt == JOptionPane.YES_OPTION) {
                                        if (Desktop.isDesktopSupported()) {
                                            String help = t.getProperty("agentDownloadPage");
                                            if (help != null) {
                                                try {
                                                    URI uri = new URI(help);
                                                    Desktop.getDesktop().browse(uri);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if (threadCallback && opt == 1) { // Skip
                                        ParameterMap p = RAP3Client.getInstance().getParameters();
                                        // Stores the offered version under rap.skippedVersions,
                                        // which checks that respect skipping read before showing
                                        // the dialog.
                                        p.put("rap.skippedVersions", availableAgent);
                                    }
                                }
                            });
                        }
                    }
                    return;
                } else if (ae.getSource() instanceof LatestRobotVersionRunnable) {
                    // The online Robot version is now known, so the install and open buttons are
                    // recomputed.
                    updateRobotInstallButtons();
                    return;
                } else if (ae.getSource() instanceof RobotVersionQueryThread) {
                    // Handles a finished Robot version check: label text and color, a Mac warning,
                    // stored parameters, the Start button, the report to the server and the
                    // dry-run state.
                    updateRobotInstallButtons();
                    final RobotVersionQueryThread t = (RobotVersionQueryThread) ae.getSource();
                    Icon icon = null;
                    String tt = null;
                    // Removing the listener first keeps it from being registered twice when the
                    // Mac warning is set again below.
                    this.lblRobotWarning.removeMouseListener(this);
                    final String v;
                    Color color;
                    if (t.getRobotName() != null) {
                        v = t.getRobotName() + " " + RobotVersionQueryThread.getBuild();
                        color = COLOR_VERSION_OK;
                        // Check if Robot is App on Mac
                        if (Tools.isMac()) {
                            String path = t.getRobotPath();
                            // A Robot on a Mac that is not inside an application folder is shown
                            // in the warning color. The warning icon can be clicked to open the
                            // installer, through mousePressed.
                            if (Tools.getMacAppFolder(path) == null) {
                                color = COLOR_VERSION_WARN;
                                icon = Tools.getInstance().getIcon("warning16.png");
                                this.lblRobotWarning.addMouseListener(this);
                                tt = Tools.getInstance().getString("install.warningOnMac", "black",
                                        Tools.getInstance().getProperty("appNameShort"));
                            }
                        }
                        lastRobotVersionKey = null;
                    } else {
                        v = Tools.getInstance().getString("agent.err.robotNotConfigured", Tools.getInstance().getProperty("appNameShort"));
                        color = COLOR_VERSION_FAIL;
                        lastRobotVersionKey = "agent.err.robotNotConfigured";
                    }

                    this.lblRobotVersion.setText(v);
                    this.lblRobotVersion.setForeground(color);
                    this.lblRobotWarning.setIcon(icon);
                    this.lblRobotWarning.setToolTipText(tt);
                    // Stored even when null, so the next server update sends no Robot name after a
                    // failed check.
                    RAP3Client.getInstance().getParameters().put("rap.agent.robotName", t.getRobotName());
                    RAP3Client.getInstance().getParameters().put("rap.agent.robotVersion", RobotVersionQueryThread.getBuild());

                    // Enabled here without checking that polling is allowed by the panels; the
                    // next updateStartButton call applies the full rule.
                    this.btnStart.setEnabled(isRAPConfigured() && enablePolling);

                    // Sends the new Robot name and version to the server under a progress dialog,
                    // through the "robotVersionUpdateInternal" branch.
                    ProgressDialog.runAWTTask(this, "robotVersionUpdateInternal", Tools.getInstance().getString("agent.startMsg"));

                    if (t.getRobotName() == null) {
                        if (startup) {
                        }
                        // With no Robot, the box is disabled before being checked, so
                        // itemStateChanged ignores that change. When a Robot is first found, the
                        // box is enabled before being cleared, so the change reaches the client
                        // too. Later results keep the user's own choice, because the box is then
                        // already enabled.
                        RAP3Client.getInstance().setDryRun(true);
                        this.chbDry.setEnabled(false);
                        this.chbDry.setSelected(true);
                    } else if (!this.chbDry.isEnabled()) {
                        RAP3Client.getInstance().setDryRun(false);
                        this.chbDry.setEnabled(true);
                        this.chbDry.setSelected(false);
                    }
                    startup = false;
                    return;
                } else if ("robotVersionUpdateInternal".equals(ae.getActionCommand())) {
                    // Runs only while polling and with a "resid" in the active parameters. The
                    // update carries the Robot name and version stored by the previous branch,
                    // plus the data from createMetaData.
                    if (RAP3Client.getInstance().isRunning()) {
                        ParameterMap m = RAP3Client.getInstance().getActiveParameterMap();
                        if (m != null) {
                            Integer resourceId = (Integer) m.get("resid");
                            if (resourceId != null) {
                                ResourceBean update = new ResourceBean();
                                update.id = resourceId;
                                update.robotName = (String) RAP3Client.getInstance().getParameters().get("rap.agent.robotName");
                                update.robotVersion = (String) RAP3Client.getInstance().getParameters().get("rap.agent.robotVersion");
                                update.createMetaData();
                                ResourceUpdateRequest r = new ResourceUpdateRequest(update);
                                try {
                                    RAP3Client.getInstance().dispatchIndependentRequest(r);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    return;
                } else if ("install".equals(ae.getActionCommand())) {
                    // The installer dialog is modal. A selected path is written into the Robot
                    // home field, which starts a new version check.
                    Window w = SwingUtilities.getWindowAncestor(this);
                    RobotInstallationDialog dlg = new RobotInstallationDialog((JFrame) w, true, txtRobotDir.getText());
                    dlg.setVisible(true);
                    if (dlg.getSelectedPath() != null) {
                        String robotHome = dlg.getSelectedPath();
                        txtRobotDir.setText(robotHome);
                    }
                    return;
                } else if ("quickStart".equals(ae.getActionCommand())) {
                    // Only one quick start dialog is opened at a time.
                    if (!QuickStartDialog.isDisplayed()) {
                        QuickStartDialog dlg = new QuickStartDialog((Frame) SwingUtilities.getWindowAncestor(this));
                        dlg.setVisible(true);
                    }
                    return;
                } else {
                    // Any command not matched above, including ones from sub-panels that use this
                    // panel as listener, ends here with a message.
                    JOptionPane.showMessageDialog(this, "Command '" + ae.getActionCommand() + "' is not yet supported");
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showError("Command '" + ae.getActionCommand() + "' threw an exception:\n\n" + ex.getClass().getName() + ": " + ex.getMessage(), ex);
            }
    }

    /**
     * Update the Robot version icon, tooltip and button states
     */
    private void updateRobotInstallButtons() {
        String currentRobot = RobotVersionQueryThread.getBuild();
        String onlineRobot = LatestRobotVersionRunnable.getVersion();
        this.btnInstallRobot.setEnabled(false);
        if (currentRobot != null) {
            if (onlineRobot != null) {
                // Same comparison rule as the agent update: a positive result offers the update.
                // The icon is left unchanged in this case.
                if (Tools.compare(currentRobot, onlineRobot) > 0) {
                    String tt = Tools.getInstance().getString("install.updateTo", Tools.getInstance().getProperty("appName") + " " + onlineRobot);
                    this.btnInstallRobotTop.setToolTipText(tt);
                    this.btnInstallRobotTop.setText(Tools.getInstance().getString("install.update"));
                    this.btnInstallRobotTop.setActionCommand("install");
                    this.btnInstallRobot.setToolTipText(tt);
                } else {
                    this.btnInstallRobotTop.setText(Tools.getInstance().getString("btnOpen"));
                    this.btnInstallRobotTop.setToolTipText(Tools.getInstance().getString("agent.openRobot", Tools.getInstance().getProperty("appName")));
                    this.btnInstallRobotTop.setIcon(Tools.getInstance().getIcon("robot16.png"));
                    this.btnInstallRobotTop.setActionCommand("startRobot");
                }
                this.btnInstallRobot.setEnabled(true);
            } else {
                this.btnInstallRobotTop.setText(Tools.getInstance().getString("btnOpen"));
                this.btnInstallRobotTop.setToolTipText(Tools.getInstance().getString("agent.openRobot", Tools.getInstance().getProperty("appName")));
                this.btnInstallRobotTop.setIcon(Tools.getInstance().getIcon("robot16.png"));
                this.btnInstallRobotTop.setActionCommand("startRobot");
            }
            this.btnInstallRobotTop.setVisible(true);
        } else if (!RobotVersionQueryThread.isRunning()) {
            if (onlineRobot != null) {
                String tt = Tools.getInstance().getString("install.title", Tools.getInstance().getProperty("appName") + " " + onlineRobot);
                this.btnInstallRobotTop.setText(Tools.getInstance().getString("btnInstall"));
                this.btnInstallRobotTop.setToolTipText(tt);
                this.btnInstallRobotTop.setActionCommand("install");
                this.btnInstallRobot.setToolTipText(Tools.getInstance().getString("btnInstall"));
                this.btnInstallRobot.setEnabled(true);
            }
            // Shown even without an online version, with the text and tooltip it had before.
            this.btnInstallRobotTop.setVisible(true);
        }
        // The package panel's buttons depend on the Robot state as well.
        pnlPackages.updateButtons();
    }

    /**
     * Collect the parameters from the GUI
     */
    Map<String, Object> save() {
        Map<String, Object> m = new HashMap<String, Object>();
        String s = txtURL.getText();
        m.put("rap.agent.url", s == null ? "" : s);
        s = txtUser.getText();
        m.put("rap.agent.user", s == null ? "" : s);
        char[] c = txtPasswd.getPassword();
        m.put("rap.agent.password", c == null ? "" : new String(c));
        m.put("rap.agent.minimizeOnAutomation", Boolean.toString(this.chbMinimize.isSelected()));
        m.put("rap.agent.language", Tools.getInstance().getCurrentLocale().getLanguage());
        m.put("rap.agent.robotCliArgs", this.txtCLIArgs.getText());
        m.put("rap.agent.robotHome", this.txtRobotDir.getText());
        m.put("rap.agent.robotCliMode", Boolean.toString(this.chbCLIMode.isSelected()));
        return m;
    }

    /**
     * Verify whether the parameters differ from the original ones.
     *
     * @param m The result of the {@link #save} operation
     */
    boolean isChanged(Map<String, Object> m) {
        Map<String, Object> params = RAP3Client.getInstance().getOriginalParameters();
        for (String param : m.keySet()) {
            if (!params.containsKey(param)) {
                return true;
            }
            Object newValue = m.get(param);
            Object oldValue = params.get(param);
            if (newValue == null || oldValue == null) {
                return true;
            } else if (!newValue.toString().equals(oldValue.toString())) {
                return true;
            }
        }
        return false;
    }

    private void setChanged() {
    }

    /**
     * Show error dialog
     */
    void showError(String msg, Throwable t) {
        if (msg == null) {
            msg = "An error was thrown:\n\n" + t.getClass().getName() + ": " + t.getMessage();
        }
        JOptionPane.showMessageDialog(this, msg);
    }

    /**
     * Refresh the RAP parameters from {@link RAP3Client#getParameters()}.
     */
    void refreshRAPParams() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Window w = SwingUtilities.getWindowAncestor(AgentPanel.this);
                if (w != null) {
                    w.toFront();
                }
                ParameterMap params = RAP3Client.getInstance().getParameters();
                AgentPanel.this.txtURL.setText((String) params.get("rap.agent.url"));
                AgentPanel.this.txtUser.setText((String) params.get("rap.agent.user"));
                AgentPanel.this.txtPasswd.setText((String) params.get("rap.agent.password"));
                boolean show = !toggleRAP.isSelected();
                if (show) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            toggleRAP.doClick();
                        }
                    });
                }
                JOptionPane.showMessageDialog(AgentPanel.this, Tools.getInstance().getString("agent.rapParamsImported"));
                if (show) {
                    toggleRAP.doClick();
                }
            }
        });
    }

    /**
     * The minimize, restore and connection enable/disable events are handled on the calling
     * thread. All other events, mostly from the client, are queued on the event dispatch thread
     * before they touch components.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent pce) {

        if (PROPERTY_AGENT_MINIMIZE.equals(pce.getPropertyName())) {
            minimize();
        } else if (PROPERTY_AGENT_RESTORE.equals(pce.getPropertyName())) {
            restore();
        } else if ("enableConnection".equals(pce.getPropertyName())) {
            this.enablePolling = true;
            updateStartButton();
        } else if ("disableConnection".equals(pce.getPropertyName())) {
            this.enablePolling = false;
            updateStartButton();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if ("message".equals(pce.getPropertyName())) {
                        // A null value clears both the message and its tooltip.
                        String s = null;
                        if (pce.getNewValue() != null) {
                            s = pce.getNewValue().toString();
                        }
                        AgentPanel.this.lblMessage.setText(s);
                        AgentPanel.this.lblMessage.setToolTipText(s);

                    } else if ("connected".equals(pce.getPropertyName())) {
                        // Keeps the server details so that resetLocale can redraw the version line
                        // later.
                        AuthResponseBean ab = (AuthResponseBean) pce.getNewValue();
                        rapDetails = ab;
                        lblVersion.setText(Tools.getInstance().getString("agent.controls.RAPVersion",
                                ab.data.serverVersion, ab.data.serverVersionInfo));
                        updateStartButton();

                    } else if ("resource".equals(pce.getPropertyName())) {
                        // The resource name becomes editable and can be saved with the name button
                        // once the server has identified this agent.
                        ResourceBean b = (ResourceBean) pce.getNewValue();
                        txtAgentName.setEditable(true);
                        txtAgentName.setText(b.name);
                        btnAgentName.setEnabled(true);
                    } else if ("queue".equals(pce.getPropertyName())) {
                        List<QueueItemBean> l = (List<QueueItemBean>) pce.getNewValue();
                        queueTable.refresh(l);
                        queueTable.repaint();
                    } else if ("config".equals(pce.getPropertyName())) {
                        Map<String, String> m = (Map<String, String>) pce.getNewValue();
                        configTable.refresh(m);
                        configTable.repaint();
                    } else if ("started".equals(pce.getPropertyName())) {
                        // "started" and "completed" iconify and restore the window, subject to the
                        // minimize option and the iconified flag.
                        minimize();
                    } else if ("completed".equals(pce.getPropertyName())) {
                        restore();
                    } else if ("processingStart".equals(pce.getPropertyName())) {
                        pnlPackages.updateButtons();
                    } else if ("processingEnd".equals(pce.getPropertyName())) {
                        pnlPackages.updateButtons();
                    } else if ("disconnected".equals(pce.getPropertyName())) {
                        // Disconnect empties the server-related fields and makes them read-only
                        // again, until the next connection.
                        btnAgentName.setEnabled(false);
                        txtAgentName.setText(null);
                        txtAgentName.setEditable(false);
                        lblVersion.setText("");
                        updateStartButton();
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless "minimize on automation" is checked and the panel sits in a JFrame. Only
     * then is iconified set, so restore() acts only on this panel's own minimizing.
     */
    private void minimize() {
        boolean minimize = chbMinimize.isSelected();
        if (minimize) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null && (w instanceof JFrame)) {
                ((JFrame) w).setState(JFrame.ICONIFIED);
                iconified = true;
            }
        }
    }

    /**
     * De-iconifies only when this panel iconified the frame and the frame is still iconified.
     */
    private void restore() {
        if (iconified) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null && (w instanceof JFrame) && ((JFrame) w).getState() == JFrame.ICONIFIED) {
                ((JFrame) w).setState(JFrame.NORMAL);
            }
        }
    }

    /**
     * On first display it starts the Robot version check and keeps Start disabled until the result
     * re-enables it. If the client is already polling, it fills the config table and agent name
     * from the active parameters. On the first launch, detected by a missing rap.firstStart, it
     * marks the flag and opens the quick start guide.
     */
    @Override
    public void windowOpened(WindowEvent we) {
        // Query the installed Robot version
        this.btnInstallRobotTop.setVisible(false);
        new RobotVersionQueryThread(txtRobotDir.getText(), this).start();
        this.btnStart.setEnabled(false);
        RAP3Client cl = RAP3Client.getInstance();

        if (cl != null && cl.isRunning()) {
            Map<String, String> m = (Map<String, String>) cl.getActiveParameterMap().get("rapconfig");
            configTable.refresh(m);
            configTable.repaint();

            String name = (String) cl.getActiveParameterMap().get("resname");
            if (name != null) {
                txtAgentName.setEditable(true);
                txtAgentName.setText(name);
                btnAgentName.setEnabled(true);
            }
        }

        // Launch QuickStart if this is the first run
        Object o = cl.getParameters().get("rap.firstStart");
        if (o == null) {
            // This is the very first launch
            cl.getParameters().put("rap.firstStart", "false");
            btnQuickStart.doClick();
        }
    }

    /**
     * With DO_NOTHING_ON_CLOSE, the window closes only when shutDown returns true; cancelling any
     * of its prompts leaves it open.
     */
    @Override
    public void windowClosing(WindowEvent we) {
        shutDown();
    }

    @Override
    public void windowClosed(WindowEvent we) {
    }

    @Override
    public void windowIconified(WindowEvent we) {
    }

    @Override
    public void windowDeiconified(WindowEvent we) {
        // Clearing the flag here means restore() will not act on a frame that has already been
        // brought back.
        iconified = false;
    }

    @Override
    public void windowActivated(WindowEvent we) {
        iconified = false;
    }

    @Override
    public void windowDeactivated(WindowEvent we) {
    }

    /**
     * Routes each document edit by source. Address, user and password go into the parameters and
     * refresh Start. The Robot home restarts the delayed version check. CLI arguments are stored
     * only.
     */
    @Override
    public void insertUpdate(DocumentEvent de) {
        Document doc = de.getDocument();
        if (doc.equals(((JSpinner.DefaultEditor) spnPollTime.getEditor()).getTextField().getDocument())) {
            this.stateChanged(new ChangeEvent(((JSpinner.DefaultEditor) spnPollTime.getEditor()).getTextField().getDocument()));
        } else if (doc.equals(((JSpinner.DefaultEditor) spnMaxThreads.getEditor()).getTextField().getDocument())) {
            this.stateChanged(new ChangeEvent(((JSpinner.DefaultEditor) spnMaxThreads.getEditor()).getTextField().getDocument()));
        } else if (txtURL.getDocument().equals(doc)) {
            RAP3Client.getInstance().getParameters().put("rap.agent.url", txtURL.getText());
            updateStartButton();
        } else if (txtUser.getDocument().equals(doc)) {
            RAP3Client.getInstance().getParameters().put("rap.agent.user", txtUser.getText());
            updateStartButton();
        } else if (txtPasswd.getDocument().equals(doc)) {
            RAP3Client.getInstance().getParameters().put("rap.agent.password", new String(txtPasswd.getPassword()));
            updateStartButton();
        } else if (txtRobotDir.getDocument().equals(doc)) {
            // The version label is blanked and the one-shot timer restarted, so the Robot check
            // runs 500 ms after the last change. CliDialog is reset because it depends on the
            // Robot folder.
            String path = this.txtRobotDir.getText();
            RAP3Client.getInstance().getParameters().put("rap.agent.robotHome", path);
            this.lblRobotVersion.setText("  ");
            // Restart the delayed Robot version check
            this.timer.stop();
            this.timer.start();
            CliDialog.reset();
            updateButtons();
        } else if (txtCLIArgs.getDocument().equals(doc)) {
            RAP3Client.getInstance().getParameters().put("rap.agent.robotCliArgs", txtCLIArgs.getText());
        }
        setChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        // Deletions use the same routing as insertions.
        insertUpdate(de);
        setChanged();
    }

    @Override
    public void changedUpdate(DocumentEvent de) {
        // Attribute-only changes do not alter the text, so no parameter is written.
        setChanged();
    }

    /**
     * Spinner values are stored as whole-number strings: a value of 30 is stored as "30" under
     * rap.agent.pollTimeMillis.
     */
    @Override
    public void stateChanged(ChangeEvent ce) {
        if (spnPollTime.equals(ce.getSource())) {
            RAP3Client.getInstance().getParameters().put("rap.agent.pollTimeMillis", Integer.toString(((Number) spnPollTime.getValue()).intValue()));
        } else if (spnMaxThreads.equals(ce.getSource())) {
            RAP3Client.getInstance().getParameters().put("rap.agent.maxThreads", Integer.toString(((Number) spnMaxThreads.getValue()).intValue()));
        }
        setChanged();
    }

    /**
     * Check boxes write their state into the parameters. The two toggles collapse or expand their
     * panes and swap arrow icons. The dry-run box reaches the client only while it is enabled and
     * carries the "dryRun" command.
     */
    @Override
    public void itemStateChanged(ItemEvent ie) {
        if (chbMinimize.equals(ie.getSource())) {
            RAP3Client.getInstance().getParameters().put("rap.agent.minimizeOnAutomation", Boolean.toString(chbMinimize.isSelected()));
            setChanged();
        } else if (this.chbCLIMode.equals(ie.getSource())) {
            RAP3Client.getInstance().getParameters().put("rap.agent.robotCliMode", Boolean.toString(this.chbCLIMode.isSelected()));
            setChanged();
        } else if (toggleRAP.equals(ie.getSource())) {
            boolean selected = toggleRAP.isSelected();
            rapParams.setCollapsed(!selected);
            toggleRAP.setIcon(Tools.getInstance().getIcon(toggleRAP.isSelected() ? "up24.png" : "down24.png"));
        } else if (toggleRobot.equals(ie.getSource())) {
            boolean selected = toggleRobot.isSelected();
            pnlRobot.setCollapsed(!selected);
            toggleRobot.setIcon(Tools.getInstance().getIcon(toggleRobot.isSelected() ? "up24.png" : "down24.png"));
        } else if (ie.getSource() instanceof JCheckBox) {
            JCheckBox box = (JCheckBox) ie.getSource();
            if (this.chbDry.isEnabled() && "dryRun".equals(box.getActionCommand())) {
                RAP3Client.getInstance().setDryRun(box.isSelected());
            }
        }
    }

    /**
     * Show the About dialog
     */
    void showLicense() {
        // The dialog's owner is the panel's window cast to JFrame.
        AboutDialog about = new AboutDialog((JFrame) SwingUtilities.getWindowAncestor(this));
        about.setVisible(true);
    }

    /**
     * Get the only instance of this panel. Null when not initialized or
     * disposed.
     */
    static AgentPanel getInstance() {
        return instance;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * The warning label only has this listener while the Mac warning is shown. Pressing it runs
     * the install command as if the side install button had been used.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (this.lblRobotWarning.equals(e.getSource())) {
            this.actionPerformed(new ActionEvent(this.btnInstallRobot, ActionEvent.ACTION_PERFORMED, "install"));
        }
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

    /**
     * Handle file drops from file transfer handler.
     */
    @Override
    public void filesDropped(List<File> files) {
        // Drops reach this method through the FileDropHandler set in init and are passed on to the
        // local package panel.
        this.pnlPackages.filesDropped(files);
    }

    /**
     * Close the panel and release the instance.
     */
    boolean shutDown() {
        // Only a close that was not cancelled resets the change flag and releases the static
        // instance.
        if (close()) {
            this.parametersChanged = false;
            instance = null;
            return true;
        }
        return false;
    }

    /**
     * Shuts down the Agent gracefully when the parent window is closed.
     *
     * @return true if the application closed, false on cancel.
     */
    boolean close() {
        Tools t = Tools.getInstance();
        if (parametersChanged) {
            Map<String, Object> m = save();
            if (isChanged(m)) {
                Object[] opts = new Object[]{t.getString("btnYes"), t.getString("btnNo"), t.getString("btnCancel")};
                int opt = JOptionPane.showOptionDialog(this, t.getString("agent.saveParamsMessage"), "", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
                // Yes merges the form into the parameters and saves them. No, or closing the
                // dialog (result -1), goes on without saving.
                switch (opt) {
                    case JOptionPane.CANCEL_OPTION: {
                        return false;
                    }
                    case JOptionPane.YES_OPTION: {
                        ParameterMap params = RAP3Client.getInstance().getParameters();
                        params.putAll(m);
                        params.saveParams();
                        break;
                    }
                }
            }
        }
        if (this.stopClientOnExit) {// Ask user for confirmation
            if (SystemTraySupport.isSupported()) {
                String btn, msg;
                if (!Tools.isMac()) {
                    btn = "tray.toTray";
                    msg = "tray.message";
                } else {
                    btn = "tray.toTray.mac";
                    msg = "tray.message.mac";
                }
                Object[] opts = new Object[]{t.getString(btn), t.getString("tray.exit"), t.getString("btnCancel")};
                int opt = JOptionPane.showOptionDialog(AgentPanel.this, t.getString(msg), "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
                // Index 0 is the tray button, 1 exit and 2 cancel; closing the dialog (-1) goes on
                // like exit. Choosing the tray clears stopClientOnExit, so shutdown leaves polling
                // running and does not end the process.
                switch (opt) {
                    case 2: {
                        return false;
                    }
                    case 0: {
                        this.stopClientOnExit = false;
                        SystemTraySupport.getInstance().install();
                        break;
                    }
                }
            }
        }
        // The ConnectionStoppable handles a forced stop, and the "closeInternal" command performs
        // the normal stop.
        ProgressDialog.runAWTTask(new ConnectionStoppable(), "closeInternal", Tools.getInstance().getString("agent.shutDownMsg"), 3000, true, Tools.getInstance().getString("recorder.forceStopButton"), Tools.getInstance().getIcon("stop16.png"));
        return true;
    }

    /**
     * Disconnects from the server (if such operation is applicable) before
     * shutting down the agent.
     */
    private class ConnectionStoppable implements Stoppable, ActionListener, Runnable, Measurable {

        @Override
        public void setStop() {
            // A forced stop skips stopPolling and disposes the window at once.
            dispose();
        }

        @Override
        public boolean isStopped() {
            return false;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Polling is stopped only when the agent is not going to the tray.
            RAP3Client c = RAP3Client.getInstance();
            if (stopClientOnExit && c.isRunning()) {
                c.stopPolling();
            }
            dispose();
        }

        /**
         * Force this class to Swing/AWT EDT
         */
        private void dispose() {
            // Window disposal and exit must happen on the event dispatch thread, so calls from
            // other threads are queued there.
            if (EventQueue.isDispatchThread()) {
                run();
            } else {
                EventQueue.invokeLater(this);
            }
        }

        @Override
        public void run() {
            // The process exits with status 0 only when stopClientOnExit is still set. After a
            // choice to go to the tray, only the window goes away.
            Window w = SwingUtilities.getWindowAncestor(AgentPanel.this);
            if (w != null) {
                w.dispose();
            }
            if (stopClientOnExit) {
                System.exit(0);
            }
        }

        @Override
        public float getProgress() {
            // The shutdown reports no measured progress and always returns -1.
            return -1;
        }
    }
}
