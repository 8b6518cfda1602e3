package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.components.MultiScreenSupportingFileChooser;
import com.draroren.robot.gui.editor.SearchDialog;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.gui.project.ProjectGUIFacade;
import com.draroren.robot.gui.toolspanel.ProjectTabbedPane;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;
import com.draroren.robot.remoteclient.RemoteDesktopServerEvent;
import com.draroren.robot.remoteclient.RemoteDesktopServerListener;
import com.draroren.robot.remoteclient.capabilities.SimplifiedLoginParamsCapable;
import com.draroren.robot.remoteclient.rfb.PasswordRequiredException;
import com.draroren.robot.scheduler.Schedule;
import com.draroren.robot.scheduler.ScheduleAction;
import com.draroren.robot.scheduler.ScheduleListener;
import com.draroren.robot.scheduler.SchedulerPanel;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.scripting.converter.ConversionTask;
import com.draroren.robot.scripting.converter.JavaConverterDialog;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.scripting.recorder.ScriptRecorder;
import com.draroren.robot.scripting.recorder.ScriptRecorderFactory;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window of the Robot: menus and tool bar, the script editors, the tools panel, the
 * desktop view and the status bar. It is a singleton; {@link #getInstance()} is null when the
 * Robot runs without its GUI. Its {@link #actionPerformed(ActionEvent)} executes the commands of
 * the menus and tool bar.
 */
public class MainFrame extends JFrame implements TranslucentWindow, ActionListener, WindowListener, ScriptListener {

    private static MainFrame instance;

    /** The client property of a component that holds its help ID, see {@link #setHelpId}. */
    private static final String HELP_ID_KEY = "helpId";

    /** The configuration key of the recently used desktop URLs. */
    private static final String CFG_RECENT_SERVERS = "io.recentServers";

    private final ScriptManager scriptManager;
    private final boolean execMode;
    private final ActionManager actionManager;
    private final DocumentTabbedPane documentTabbedPane;
    private final DesktopViewer desktopViewer;
    private final RightView rightView;
    private final StatusBar statusBar;
    private final ProjectTabbedPane pnlTools;
    private final List<MenuStateListener> menuStateListeners = new ArrayList<>();
    private final RemoteDesktopServerListener serverListener;
    /**
     * Volatile because getClient may be called from threads other than the one that sets the
     * client.
     */
    private volatile RemoteDesktopClient client;
    private ScriptRecorder recorder;
    private HelpWindow helpWindow;
    private SearchDialog searchDialog;
    private boolean exitOnFinish;
    private SchedulerPanel scheduler;

    /** Refreshes the menus when a schedule starts, pauses, resumes, stops or ends. */
    private final ScheduleListener scheduleListener = e -> {
        // invokeLater runs menuEnabler on the event dispatch thread whatever thread fires the
        // schedule event.
        if (e.getType() >= 10 && e.getType() <= 14) {
            EventQueue.invokeLater(this::menuEnabler);
        }
    };

    /**
     * Creates the main window and loads the GUI plugins. The window is not shown yet.
     * @param scriptManager the script manager of the GUI.
     * @param execMode true when started to execute a script given on the command line.
     */
    public MainFrame(ScriptManager scriptManager, boolean execMode) {
        // The instance is set before any component is built, so code run from this constructor,
        // including the plugins, already gets the window from getInstance().
        instance = this;
        this.scriptManager = scriptManager;
        this.execMode = execMode;
        // Closing goes through windowClosing and exit, which can cancel when the user keeps
        // unsaved work.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        try {
            setIconImages(Utils.getRobotIcons());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        actionManager = new ActionManager(this);
        setJMenuBar(actionManager.getMenuBar());
        statusBar = new StatusBar();
        documentTabbedPane = new DocumentTabbedPane(this);
        desktopViewer = new DesktopViewer();
        rightView = new RightView(desktopViewer);
        recorder = ScriptRecorderFactory.getInstance().createRecorder(desktopViewer, scriptManager);
        pnlTools = new ProjectTabbedPane(this);

        documentTabbedPane.setPreferredSize(new Dimension(500, 480));
        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, documentTabbedPane, pnlTools);
        left.setResizeWeight(0.6);
        left.setOneTouchExpandable(true);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, rightView);
        main.setResizeWeight(0.4);
        main.setOneTouchExpandable(true);
        JPanel content = new JPanel(new BorderLayout());
        content.add(actionManager.getToolBar(), BorderLayout.NORTH);
        content.add(main, BorderLayout.CENTER);
        content.add(statusBar, BorderLayout.SOUTH);
        setContentPane(content);
        // The cast picks the client overload, which builds the product title, over
        // JFrame.setTitle(String).
        setTitle((RemoteDesktopClient) null);
        setHelpId(documentTabbedPane, "gui.editor");
        setHelpId(rightView, "gui.desktop");

        scriptManager.addScriptListener(this);
        documentTabbedPane.addChangeListener(e -> menuEnabler());
        serverListener = new RemoteDesktopServerListener() {
            @Override
            public void serverMessageReceived(RemoteDesktopServerEvent evt) {
                // The factory may fire from any thread; serverEvent moves the work to the event
                // dispatch thread.
                serverEvent(evt);
            }
        };
        RemoteDesktopClientFactory.getInstance().addRemoteDesktopServerListener(serverListener);
        rebuildScriptMenu("menu.Reopen", UserConfiguration.getInstance().getListOfStrings(DocumentTabbedPane.CFG_RECENT_SCRIPTS));
        rebuildServerMenu();
        setSize(new Dimension(1200, 800));
        setLocationRelativeTo(null);

        // Plugins are loaded only once the menu bar, tool bar and panels exist, and before the
        // first menuEnabler, so their listeners get the initial menu state.
        loadGuiComponents();
        menuEnabler();
    }

    /**
     * Returns the main window.
     * @return the window, or null when the Robot runs without its GUI.
     */
    public static MainFrame getInstance() {
        return instance;
    }

    /**
     * Returns the local help.
     * @return the location of the help index, or null when no help is installed.
     */
    public static URL getHelpBroker() {
        return HelpWindow.getIndex();
    }

    /**
     * Centers a dialog on its owner window, or on the screen without an owner.
     * @param owner the owner, may be null.
     * @param dlg the dialog.
     */
    public static void centerDlg(Window owner, Window dlg) {
        // An owner that is hidden falls back to the screen center.
        if (owner != null && owner.isShowing()) {
            dlg.setLocationRelativeTo(owner);
        } else {
            Utils.centerOnScreen(dlg);
        }
    }

    /** Loads the GUI plugins (service providers of {@link GuiComponent}) and hands them the window. */
    private void loadGuiComponents() {
        Iterator<GuiComponent> it = ServiceLoader.load(GuiComponent.class).iterator();
        while (true) {
            GuiComponent gc;
            try {
                // A broken provider can throw from hasNext() as well as next(); the error is
                // reported and the loop goes on to the next provider.
                if (!it.hasNext()) {
                    break;
                }
                gc = it.next();
            } catch (ServiceConfigurationError | NoClassDefFoundError ex) {
                System.err.println("A GUI plugin is not available: " + ex.getMessage());
                continue;
            }
            try {
                if (gc instanceof Plugin) {
                    ((Plugin) gc).checkDependencies(new PluginManager());
                }
                gc.setMainFrame(this);
                if (gc instanceof MenuStateListener) {
                    // The plugin is registered only after setMainFrame returns, so one that throws
                    // there gets no menu state calls.
                    menuStateListeners.add((MenuStateListener) gc);
                }
            } catch (DependencyMissingException ex) {
                System.err.println("The GUI plugin " + gc.getClass().getName() + " is not loaded: " + ex.getMessage());
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Getters
    // ---------------------------------------------------------------------------------------

    /** Returns the script manager of the GUI. */
    public ScriptManager getScriptHandler() {
        return scriptManager;
    }

    /** Returns the tools panel: the project, paths, variables, errors and execution log tabs. */
    public ProjectTabbedPane getPnlTools() {
        return pnlTools;
    }

    /**
     * Returns the script recorder.
     * @return the recorder, or null when the Robot has none.
     */
    public ScriptRecorder getRecordingModule() {
        return recorder;
    }

    /** Returns the right pane, which brings the desktop view to the front (pop). */
    public RightView getDesktopManager() {
        return rightView;
    }

    /**
     * Returns the client of the desktop the window is connected to.
     * @return the client, or null.
     */
    public RemoteDesktopClient getClient() {
        return client;
    }

    /** Returns the builder of the menus and the tool bar. */
    public ActionManager getActionManager() {
        return actionManager;
    }

    /** Returns the tabbed pane of the script editors. */
    public DocumentTabbedPane getDocumentTabbedPane() {
        return documentTabbedPane;
    }

    /**
     * Returns the editor of the selected tab.
     * @return the editor, or null when no script is open.
     */
    public EditorPnl getActiveEditor() {
        return documentTabbedPane.getActiveEditorPanel();
    }

    /** Returns the status bar. */
    public StatusBar getStatusBar() {
        return statusBar;
    }

    /** Returns the desktop view. */
    public DesktopViewer getDesktopPnl() {
        return desktopViewer;
    }

    /**
     * Shows a component over the desktop view, e.g. the drawings of the script visualizer. It
     * covers the whole view and lets the mouse through unless it listens to the mouse.
     * @param c the component.
     */
    public void addDesktopPaint(final JComponent c) {
        // invokeLater lets scripts call this from their own threads.
        EventQueue.invokeLater(() -> {
            // The component fills the whole cell with weight 1, so it covers the entire view.
            desktopViewer.add(c, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER,
                    java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
            desktopViewer.revalidate();
            desktopViewer.repaint();
        });
    }

    /**
     * Removes a component added by {@link #addDesktopPaint(JComponent)}.
     * @param c the component.
     */
    public void removeDesktopPaint(final JComponent c) {
        EventQueue.invokeLater(() -> {
            // Removing a component twice, or one never added, does nothing.
            if (c.getParent() == desktopViewer) {
                desktopViewer.remove(c);
                desktopViewer.repaint();
            }
        });
    }

    /** Returns the tool bar. */
    public JToolBar getToolBar() {
        return actionManager.getToolBar();
    }

    /**
     * Returns the scheduler panel.
     * @return the panel, or null before a schedule was shown.
     */
    public SchedulerPanel getScheduler() {
        return scheduler;
    }

    /**
     * Shows a schedule in the scheduler tab of the editor pane, creating the tab when needed.
     * The scheduler asks to save the changes of a schedule it replaces.
     * @param schedule the schedule.
     */
    public void showScheduler(Schedule schedule) {
        if (scheduler == null) {
            scheduler = new SchedulerPanel();
            setHelpId(scheduler, "scripting.scheduler");
            scheduler.addPropertyChangeListener("exitRequested", e -> {
                scriptManager.removeActiveSchedule(scheduler.getSchedule());
                documentTabbedPane.remove(scheduler);
            });
        }
        // The replaced schedule is kept so it can be dropped from the script manager's active
        // schedules.
        Schedule old = scheduler.getSchedule();
        scheduler.setSchedule(schedule);
        setActiveSchedule(old);
        // The tab is added only the first time or after "exitRequested" removed it; the one panel
        // is reused for every schedule.
        if (documentTabbedPane.indexOfComponent(scheduler) < 0) {
            documentTabbedPane.addTab("Scheduler", ApplicationSupport.getImageIcon("schedule_edit16.png"), scheduler);
        }
        documentTabbedPane.setSelectedComponent(scheduler);
        menuEnabler();
    }

    /** Makes the scheduler's schedule the active one of the script manager in place of old. */
    private void setActiveSchedule(Schedule old) {
        Schedule s = scheduler.getSchedule();
        // Re-activating the same schedule, as replay does, must not remove it from the script
        // manager.
        if (old != s) {
            scriptManager.removeActiveSchedule(old);
        }
        if (s != null) {
            scriptManager.addActiveSchedule(s);
            s.addScheduleListener(scheduleListener);
        }
    }

    /** Returns whether the scheduler tab is selected. */
    private boolean isSchedulerSelected() {
        return scheduler != null && documentTabbedPane.getSelectedComponent() == scheduler;
    }

    /** Returns whether the window was started to execute a script given on the command line. */
    public boolean isStartedInExecMode() {
        return execMode;
    }

    /** Returns whether the local help is installed. */
    public boolean isHelpAvailable() {
        return getHelpBroker() != null;
    }

    /**
     * Sets whether the Robot exits when the running script finishes.
     * @param exit true to exit.
     */
    public void setExitOnFinish(boolean exit) {
        this.exitOnFinish = exit;
    }

    /** Brings the desktop view to the front of the right pane. */
    public void ensureDesktopVisible() {
        rightView.setSelectedIndex(0);
    }

    // ---------------------------------------------------------------------------------------
    // TranslucentWindow
    // ---------------------------------------------------------------------------------------

    /**
     * Lets a mirrored local application show through the desktop view. The window itself is
     * decorated, so only the view turns transparent.
     */
    @Override
    public void setTranslucent(boolean translucent) {
        desktopViewer.setOpacity(!translucent);
    }

    /**
     * Sets the window title: the product with the connect URL and desktop size of a connected
     * client, or the product alone.
     */
    @Override
    public void setTitle(RemoteDesktopClient c) {
        String name = Utils.getProductNameAndVersion();
        if (c != null && c.isConnected()) {
            String url = c.getConnectString();
            if (url != null) {
                int index = url.indexOf("://");
                if (index > 0) {
                    url = url.substring(0, index).toLowerCase() + url.substring(index);
                }
            }
            int w = c.getDesktopWidth();
            int h = c.getDesktopHeight();
            setTitle(MessageFormat.format(ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.connectedWindowTitle"),
                    name, url == null ? "" : url, w > 0 ? String.valueOf(w) : "?", h > 0 ? String.valueOf(h) : "?", ""));
        } else {
            setTitle(MessageFormat.format(ApplicationSupport.getString("com.draroren.robot.gui.MainFrame.initialWindowTitle"), name, ""));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Help and options
    // ---------------------------------------------------------------------------------------

    /**
     * Marks a component with a help topic that the help command (F1) shows while the focus is in
     * the component.
     * @param c the component.
     * @param helpId the help ID.
     */
    public void setHelpId(Component c, String helpId) {
        // Only JComponents carry client properties; other components are left without a help ID.
        if (c instanceof JComponent) {
            ((JComponent) c).putClientProperty(HELP_ID_KEY, helpId);
        }
    }

    /**
     * Shows a topic of the local help.
     * @param helpId a help ID ("gui.execlog") or a page path with an optional anchor
     * ("gui/project.html#migrate").
     * @param owner the component asking, may be null.
     */
    public void showHelpDialog(String helpId, Component owner) {
        if (helpWindow == null) {
            helpWindow = new HelpWindow(this);
            helpWindow.setLocationRelativeTo(this);
        }
        helpWindow.showPage(HelpWindow.resolve(helpId));
    }

    /**
     * Shows the options dialog.
     * @param node the name of the node to select, e.g. "Log Command", or null.
     * @param subNode the name of a child of the node to select, or null.
     */
    public void showOptionsDialog(String node, String subNode) {
        OptionsDialog dlg = new OptionsDialog(this);
        dlg.select(node, subNode);
        dlg.setVisible(true);
    }

    // ---------------------------------------------------------------------------------------
    // Menus
    // ---------------------------------------------------------------------------------------

    /**
     * Refreshes the state of the menus and tool bar and tells the menu state listeners.
     */
    public void menuEnabler() {
        EditorPnl ed = getActiveEditor();
        ScriptedExecutable running = scriptManager.getExecutingObject();
        boolean connected = client != null && client.isConnected();
        for (String cmd : new String[] {"save", "saveas", "close", "compile", "find"}) {
            actionManager.setEnabled(cmd, ed != null);
        }
        // This call must stay after the loop, which first enables "compile" with just an editor;
        // compiling is also blocked while a script runs.
        actionManager.setEnabled("compile", ed != null && running == null);
        // Replay stays enabled while a script runs, because it then pauses or resumes it.
        actionManager.setEnabled("replay", running != null || ed != null || (isSchedulerSelected() && scheduler.getSchedule() != null));
        actionManager.setEnabled("stop", running != null);
        actionManager.setEnabled("disconnect", connected);
        // Detach stays enabled while detached, even without a connection, so the view can always
        // be put back.
        actionManager.setEnabled("detach", connected || desktopViewer.isDetached());
        // Record stays enabled while recording after a disconnect, so the recording can still be
        // stopped.
        actionManager.setEnabled("record", recorder != null && (connected || recorder.isEnabled()));
        actionManager.setLabel("record", recorder != null && recorder.isEnabled() ? "menu.stopRecord" : "menu.record", "record16.png");
        if (running == null) {
            actionManager.setLabel("replay", "menu.replay", "play16.gif");
        } else if (running.isPause()) {
            actionManager.setLabel("replay", "menu.resume", "play16.gif");
        } else {
            actionManager.setLabel("replay", "menu.pause", "pause16.gif");
        }
        for (MenuStateListener l : menuStateListeners) {
            l.menuStateChanged(this);
        }
    }

    /**
     * Rebuilds the sub-menu of recent scripts.
     * @param menuKey the sub-menu key, "menu.Reopen".
     * @param files the paths of the scripts, most recent first; may be null.
     */
    public void rebuildScriptMenu(String menuKey, List<String> files) {
        JMenu menu = actionManager.getSubMenu(menuKey);
        if (menu == null) {
            return;
        }
        menu.removeAll();
        if (files != null) {
            int i = 1;
            for (String path : files) {
                // Only the first nine entries get a number and a matching digit mnemonic, '1' to
                // '9'; the tenth and later show just the file name.
                JMenuItem mi = new JMenuItem((i < 10 ? i + " " : "") + new File(path).getName());
                if (i < 10) {
                    mi.setMnemonic('0' + i);
                }
                mi.setToolTipText(path);
                // The full path follows the prefix and actionPerformed cuts off only the prefix,
                // so paths containing colons survive.
                mi.setActionCommand("reopen:" + path);
                mi.addActionListener(this);
                menu.add(mi);
                i++;
            }
        }
        // An empty list leaves the sub-menu disabled rather than empty.
        menu.setEnabled(menu.getItemCount() > 0);
    }

    /** Rebuilds the sub-menu of recent desktops. */
    private void rebuildServerMenu() {
        JMenu menu = actionManager.getSubMenu("menu.Reconnect");
        menu.removeAll();
        List<String> l = UserConfiguration.getInstance().getListOfStrings(CFG_RECENT_SERVERS);
        if (l != null) {
            for (String url : l) {
                menu.add(createConnectAction(url, false));
            }
        }
        menu.setEnabled(menu.getItemCount() > 0);
    }

    // ---------------------------------------------------------------------------------------
    // Desktop connection
    // ---------------------------------------------------------------------------------------

    /**
     * Creates an action that connects the window to a desktop.
     * @param url the connect URL, e.g. "rfb://host:5901" or "file:///path/image.png".
     * @param force true to replace a current connection without asking.
     * @return the action.
     */
    public AbstractAction createConnectAction(final String url, final boolean force) {
        AbstractAction a = new AbstractAction(url) {
            @Override
            public void actionPerformed(ActionEvent e) {
                connect(url, null, force);
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, "Connect to " + url);
        return a;
    }

    /**
     * Asks for a protocol and the login parameters its client specifies (its simplified ones if it
     * has them), and connects. The fields come with their buttons, e.g. the device list of adb.
     */
    private void showConnectDialog() {
        final JComboBox<String> protocols = new JComboBox<>(new String[] {"rfb", "local", "file", "adb", "apple"});
        // A one-element array lets the listener replace the panel from inside the lambda.
        final DefaultPreferencePanel[] params = {new DefaultPreferencePanel()};
        final JPanel p = new JPanel(new BorderLayout(4, 4));
        p.add(protocols, BorderLayout.NORTH);
        ActionListener show = e -> {
            RemoteDesktopClient c = RemoteDesktopClientFactory.getInstance().getClientForURI(protocols.getSelectedItem() + "://");
            p.remove(params[0]);
            params[0] = new DefaultPreferencePanel();
            params[0].setCreateBorders(false);
            for (Preference pr : c instanceof SimplifiedLoginParamsCapable
                    ? ((SimplifiedLoginParamsCapable) c).getSimplifiedLoginParams() : c.getLoginParamsSpecification()) {
                params[0].addPreference(pr);
            }
            params[0].init();
            p.add(params[0], BorderLayout.CENTER);
            if (SwingUtilities.getWindowAncestor(p) != null) {
                // A new protocol brings other fields, so the open dialog is resized to fit them.
                SwingUtilities.getWindowAncestor(p).pack();
            }
        };
        // The panel is filled once for the first protocol before the listener is added; the dialog
        // does not exist yet, so no repack happens.
        show.actionPerformed(null);
        protocols.addActionListener(show);
        String[] opts = {ApplicationSupport.getString("btnOk"), ApplicationSupport.getString("btnCancel")};
        if (Utils.showMessageDialog(this, "Connect", p, null, opts, null, opts[0]) == 0) {
            Map<String, Object> login = new HashMap<>();
            params[0].savePreferences(login);
            // A URI field without the protocol (or none, e.g. local://) gets the chosen one
            String uri = login.get("URI") == null ? "" : login.get("URI").toString().trim();
            connect(uri.contains("://") ? uri : protocols.getSelectedItem() + "://" + uri, login, false);
        }
    }

    /**
     * Connects to a desktop in a background thread. The window shows the client once it fires
     * its connected event.
     */
    private void connect(final String url, final Map<String, Object> login, boolean force) {
        final RemoteDesktopClient old = client;
        // Replacing a live connection needs the user's consent unless forced; the recent-desktop
        // menu never forces.
        if (old != null && old.isConnected() && !force) {
            String[] opts = {ApplicationSupport.getString("btnOk"), ApplicationSupport.getString("btnCancel")};
            if (Utils.showMessageDialog(this, "Connect", "Disconnect from " + old.getConnectString() + " and connect to " + url + "?",
                    null, opts, null, opts[0]) != 0) {
                return;
            }
        }
        final RemoteDesktopClient c;
        try {
            c = RemoteDesktopClientFactory.getInstance().getClientForURI(url);
            // The login map is copied and "URI" always set to the final URL, so a stale value from
            // the dialog can't win.
            Map<String, Object> params = login == null ? new HashMap<>() : new HashMap<>(login);
            params.put("URI", url);
            c.setLoginParams(params);
        } catch (IllegalArgumentException ex) {
            Utils.showErrorDialog(this, "Connection Failed", ex.getMessage(), null);
            return;
        }
        statusBar.getFieldLeft().setText("Connecting to " + url + " ...");
        new Thread("Connect " + url) {
            @Override
            public void run() {
                try {
                    // Closing the old client is skipped when the factory handed back the same
                    // instance, because closing it here would undo the connection about to be
                    // made.
                    if (old != null && old != c && old.isConnected()) {
                        old.close();
                    }
                    c.connect();
                    // The recent list grows and the view switches only after a successful connect,
                    // on the event dispatch thread.
                    EventQueue.invokeLater(() -> {
                        addRecentServer(url);
                        setClient(c);
                    });
                } catch (final PasswordRequiredException ex) {
                    EventQueue.invokeLater(() -> {
                        JPasswordField pwd = new JPasswordField(20);
                        String[] opts = {ApplicationSupport.getString("btnOk"), ApplicationSupport.getString("btnCancel")};
                        statusBar.getFieldLeft().setText(" ");
                        if (Utils.showMessageDialog(MainFrame.this, "Password Required", pwd, null, opts, null, opts[0]) == 0) {
                            Map<String, Object> m = login == null ? new HashMap<>() : new HashMap<>(login);
                            m.put("PASSWORD", new String(pwd.getPassword()));
                            // The retry passes force so the user is not asked again about
                            // replacing the connection; cancelling just leaves the status cleared.
                            connect(url, m, true);
                        }
                    });
                } catch (final Exception ex) {
                    EventQueue.invokeLater(() -> {
                        statusBar.getFieldLeft().setText(" ");
                        Utils.showErrorDialog(MainFrame.this, "Connection Failed",
                                "Failed to connect to " + url + ":\n" + ex.getMessage(), ex, true);
                    });
                }
            }
        }.start();
    }

    /** Disconnects the window's client in a background thread. */
    private void disconnect() {
        // The view is not reset here; the window updates when the client reports the disconnection
        // through serverEvent.
        final RemoteDesktopClient c = client;
        if (c != null) {
            new Thread("Disconnect") {
                @Override
                public void run() {
                    try {
                        c.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private void addRecentServer(String url) {
        UserConfiguration cfg = UserConfiguration.getInstance();
        List<String> l = cfg.getListOfStrings(CFG_RECENT_SERVERS);
        if (l == null) {
            l = new ArrayList<>();
        }
        // The URL moves to the front without duplicates and the list is cut to ten: adding b to
        // [a, b, c] gives [b, a, c].
        l.remove(url);
        l.add(0, url);
        while (l.size() > 10) {
            l.remove(l.size() - 1);
        }
        cfg.setListOfObjects(CFG_RECENT_SERVERS, l);
        rebuildServerMenu();
    }

    /** Shows a client in the desktop view, title and status bar. */
    private void setClient(RemoteDesktopClient c) {
        client = c;
        desktopViewer.setClient(c);
        setTitle(c);
        boolean connected = c != null && c.isConnected();
        statusBar.getFieldRight().setText(connected ? c.getConnectString() : "Not connected");
        statusBar.getFieldLeft().setText(connected ? "Connected to " + c.getConnectString() : " ");
        if (connected) {
            ensureDesktopVisible();
        }
        menuEnabler();
    }

    /** Follows the desktop clients: adopts a client that connects and notes a disconnection. */
    private void serverEvent(final RemoteDesktopServerEvent evt) {
        final int type = evt.getMessageType();
        // The event is filtered on the firing thread, so only the listed types queue work on the
        // event dispatch thread.
        if (type != 102 && type != 105 && type != 106 && type != 107) {
            return;
        }
        EventQueue.invokeLater(() -> {
            RemoteDesktopClient c = evt.getClient();
            // A connected event is taken from any client, so a client connected elsewhere takes
            // over the view; all other event types are ignored unless they come from the current
            // client.
            if (type == 102) {
                if (c != client) {
                    setClient(c);
                } else {
                    setTitle(c);
                }
            } else if (c == client) {
                if (type == 105) {
                    // setClient with the same, now disconnected client shows "Not connected" and
                    // clears the left field, so the disconnect text must be set after it.
                    setClient(c);
                    statusBar.getFieldLeft().setText("Disconnected from " + c.getConnectString());
                } else if (type == 107 && evt.getMessage() != null) {
                    statusBar.getFieldLeft().setText(evt.getMessage());
                } else if (type == 106 && evt.getMessage() != null) {
                    statusBar.getFieldLeft().setText("Connection error: " + evt.getMessage());
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Script execution
    // ---------------------------------------------------------------------------------------

    /**
     * Compiles the script of an editor and, when it has no errors, executes it in a background
     * thread against the connected desktop.
     * @param ed the editor.
     */
    public void executeScript(EditorPnl ed) {
        ed.compile();
        // A script with compilation errors is never executed.
        if (!ed.getCompilationErrors().isEmpty()) {
            statusBar.getFieldLeft().setText("The script has errors; see the Errors tab.");
            return;
        }
        new ExecOrCompileThread(ed.getTestScript(), false, this).start();
    }

    /**
     * Inserts a CompareTo command into the active editor and opens the dialog of its parameters.
     * @param offset the offset to insert at.
     * @param params the parameters, e.g. "template" and "method".
     */
    public void showComparetoDialog(int offset, LinkedHashMap<String, Object> params) {
        insertCommand("compareto", offset, params);
    }

    /**
     * Inserts a WaitFor command into the active editor and opens the dialog of its parameters.
     * @param owner not used.
     * @param offset the offset to insert at.
     * @param params the parameters, e.g. "argument" (the event, "match"), "template" and "method".
     */
    public void showWaitforDialog(Object owner, int offset, LinkedHashMap<String, Object> params) {
        insertCommand("waitfor", offset, params);
    }

    /** Inserts a command into the active editor's script and opens the dialog of its parameters. */
    private void insertCommand(String command, int offset, LinkedHashMap<String, Object> params) {
        EditorPnl ed = getActiveEditor();
        // Editors whose script is not an EditorFriendlyInterpret get nothing inserted.
        if (ed != null && ed.getTestScript() instanceof EditorFriendlyInterpret) {
            ((EditorFriendlyInterpret) ed.getTestScript()).modifyOrInsert(offset, false, command, params, null);
            // The property action is looked up at the same offset so it opens the command just
            // inserted.
            AbstractAction a = ed.getEditor().getPropertyActionForOffset(offset, params);
            if (a != null) {
                a.actionPerformed(new ActionEvent(ed.getEditor(), ActionEvent.ACTION_PERFORMED, "properties"));
            }
        }
    }

    @Override
    public void scriptEvent(final ScriptEvent event) {
        final int type = event.getType();
        final Object custom = event.getCustomObject();
        // The event's values are read on the script's thread, and the status bar and menus change
        // only on the event dispatch thread.
        EventQueue.invokeLater(() -> {
            switch (type) {
                case ScriptEvent.SCRIPT_EXECUTION_STARTED:
                    File f = event.getInterpret() == null || event.getInterpret().getURI() == null ? null : new File(event.getInterpret().getURI());
                    statusBar.getFieldLeft().setText("Executing " + (f == null ? "the script" : f.getName()) + " ...");
                    break;
                case ScriptEvent.SCRIPT_EXECUTION_FINISHED:
                    int code = event.getContext() == null ? 0 : event.getContext().getExitCode();
                    statusBar.getFieldLeft().setText("The script finished with the exit code " + code + ".");
                    break;
                case ScriptEvent.SCRIPT_MESSAGE:
                    statusBar.getFieldLeft().setText(custom == null || custom.toString().isEmpty() ? " " : custom.toString());
                    break;
                case ScriptEvent.SCRIPT_EXECUTION_PAUSED:
                    statusBar.getFieldLeft().setText("Paused" + (custom == null ? "" : ": " + custom));
                    break;
                case ScriptEvent.SCRIPT_EXECUTION_RESUMED:
                    statusBar.getFieldLeft().setText("Resumed" + (custom == null ? "" : ": " + custom));
                    break;
                default:
                    break;
            }
            if (type == ScriptEvent.SCRIPT_EXECUTION_STARTED || type == ScriptEvent.SCRIPT_EXECUTION_FINISHED
                    || type == ScriptEvent.SCRIPT_EXECUTION_PAUSED || type == ScriptEvent.SCRIPT_EXECUTION_RESUMED
                    || type == ScriptEvent.SCRIPT_THREAD_FINISHED) {
                menuEnabler();
            }
            if (type == ScriptEvent.SCRIPT_THREAD_FINISHED && exitOnFinish) {
                // exit can still return when the user cancels saving, leaving the Robot open.
                exit(0);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------------------------

    /**
     * Executes a command of the menus and tool bar: new, open, reopen:&lt;path&gt;, save,
     * saveas, close, exit, find, connect, disconnect, detach (the desktop view to its own
     * window and back), compile, replay (execute the script or, with the scheduler tab selected,
     * send the scheduler the "execute" command; pause and resume a running schedule or script),
     * stop, record (start or stop the script recorder), javaconverter (the wizard converting a .tpr
     * script to Java), newschedule, openschedule, options, help.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd == null) {
            return;
        }
        // The editor and running script are read once, so every branch sees the same state.
        EditorPnl ed = getActiveEditor();
        ScriptedExecutable running = scriptManager.getExecutingObject();
        if ("new".equals(cmd)) {
            documentTabbedPane.newScript();
        } else if ("open".equals(cmd)) {
            documentTabbedPane.open();
        } else if (cmd.startsWith("reopen:")) {
            documentTabbedPane.open(new File(cmd.substring("reopen:".length())));
        } else if ("save".equals(cmd) || "saveas".equals(cmd)) {
            if (ed != null) {
                documentTabbedPane.save(ed, "saveas".equals(cmd));
            }
        } else if ("close".equals(cmd)) {
            if (ed != null) {
                documentTabbedPane.close(ed);
            }
        } else if ("exit".equals(cmd)) {
            exit(0);
        } else if ("find".equals(cmd)) {
            if (ed != null) {
                if (searchDialog == null) {
                    // One search dialog is kept and pointed at whichever editor is active.
                    searchDialog = new SearchDialog((Dialog) null, false);
                }
                searchDialog.setSource(ed.getEditor());
                searchDialog.setLocationRelativeTo(this);
                searchDialog.setVisible(true);
            }
        } else if ("connect".equals(cmd)) {
            showConnectDialog();
        } else if ("disconnect".equals(cmd)) {
            disconnect();
        } else if ("detach".equals(cmd)) {
            desktopViewer.setDetached(!desktopViewer.isDetached(), false);
        } else if ("compile".equals(cmd)) {
            if (ed != null && running == null) {
                ed.compile();
                statusBar.getFieldLeft().setText(ed.getCompilationErrors().isEmpty() ? "Compiled without errors."
                        : "Compilation found " + ed.getCompilationErrors().size() + " error(s).");
            }
        } else if ("replay".equals(cmd)) {
            if (running != null) {
                // Both arguments read the state before the toggle: a paused script gets
                // setPause(false, "Resumed by the user"), a running one setPause(true, "Paused by
                // the user").
                running.setPause(this, !running.isPause(), running.isPause() ? "Resumed by the user" : "Paused by the user");
            } else if (isSchedulerSelected()) {
                // The shown schedule is registered as active and listened to before it is told to
                // execute.
                setActiveSchedule(scheduler.getSchedule());
                scheduler.actionPerformed(new ActionEvent(actionManager.getButton("replay"), ActionEvent.ACTION_PERFORMED, "execute"));
            } else if (ed != null) {
                executeScript(ed);
            }
            // The replay label and icon change at once, without waiting for the script's own
            // event.
            menuEnabler();
        } else if ("stop".equals(cmd)) {
            if (running != null) {
                running.setStop(this, true, true, "Stopped by the user");
            }
        } else if ("record".equals(cmd)) {
            if (recorder != null) {
                recorder.setEnabled(!recorder.isEnabled());
            }
        } else if ("javaconverter".equals(cmd)) {
            // The wizard converts the script of the active .tpr editor or a file that it asks for
            JavaConverterDialog dlg = new JavaConverterDialog(this, "Convert Test Script To Java", Dialog.ModalityType.APPLICATION_MODAL,
                    null, new ConversionTask());
            if (ed != null && ed.getTestScript() instanceof TprTestScriptInterpret) {
                dlg.setSourceFile(ed.getFile());
                dlg.setSourceDocument(ed.getTestScript().getDocument());
            }
            dlg.setVisible(true);
        } else if ("newschedule".equals(cmd)) {
            new ScheduleAction((File) null, null, ScheduleAction.MODE_CREATE).actionPerformed(e);
        } else if ("openschedule".equals(cmd)) {
            JFileChooser fc = new MultiScreenSupportingFileChooser(Schedule.getDefaultScheduleDir());
            fc.setFileFilter(new FileNameExtensionFilter("Schedules (*.xml)", "xml"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
                new ScheduleAction(fc.getSelectedFile(), null, ScheduleAction.MODE_EDIT).actionPerformed(e);
            }
        } else if ("options".equals(cmd)) {
            showOptionsDialog(null, null);
        } else if ("imagedoctor".equals(cmd)) {
            new com.draroren.robot.imagedoctor.ImageDoctorAction().actionPerformed(e);
        } else if ("logviewer".equals(cmd)) {
            new com.draroren.robot.gui.dialogs.AppLogViewer(this).setVisible(true);
        } else if ("licensekeys".equals(cmd) && ApplicationSupport.lc == null) {
            Utils.showMessageDialog(this, "License Keys", "No license is loaded.", null, null, null, null);
        } else if ("licensekeys".equals(cmd)) {
            com.draroren.robot.gui.connector.LicenseKeyManager.getInstance().setVisible(true);
        } else if ("update".equals(cmd)) {
            javax.swing.Action a = com.draroren.robot.gui.update.UpdateManagerDialog.createAction();
            if (a != null) {
                a.actionPerformed(e);
            }
        } else if ("help".equals(cmd)) {
            showHelpDialog(getFocusedHelpId(), this);
        }
    }

    /** Returns the help ID of the focused component or its nearest ancestor that has one. */
    private String getFocusedHelpId() {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        while (c != null) {
            // The search walks up the parents, so a help ID on a container covers everything
            // inside it; with none found the main window page is shown.
            if (c instanceof JComponent && ((JComponent) c).getClientProperty(HELP_ID_KEY) != null) {
                return ((JComponent) c).getClientProperty(HELP_ID_KEY).toString();
            }
            c = c.getParent();
        }
        return "gui.mainwindow";
    }

    /**
     * Exits the Robot after the modified scripts were saved or discarded; the open editors are
     * stored in the current project. A running script is stopped. The scheduler asks to save a
     * modified schedule first.
     * @param code the exit code of the Robot.
     */
    public void exit(int code) {
        // The scheduler and the project can both cancel the exit, and both are asked before
        // anything is stopped or closed, so a cancel leaves the script running and the desktop
        // connected.
        if (scheduler != null && !scheduler.close()) {
            return;
        }
        // A false result means the user kept unsaved work open; the window stays and nothing else
        // happens.
        if (!ProjectGUIFacade.saveProjectAndCloseEditors(true)) {
            return;
        }
        ScriptedExecutable running = scriptManager.getExecutingObject();
        if (running != null) {
            // A running script is stopped only after the user has agreed to exit.
            running.setStop(this, true, true, "The application is exiting");
        }
        RemoteDesktopClient c = client;
        if (c != null && c.isConnected()) {
            try {
                c.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The configuration, including the recent lists, is saved before the process ends.
        UserConfiguration.saveConfiguration();
        dispose();
        System.exit(code);
    }

    // ---------------------------------------------------------------------------------------
    // WindowListener
    // ---------------------------------------------------------------------------------------

    /** Suggests creating a project when none is open (see GuiStartupMessages). */
    @Override
    public void windowOpened(WindowEvent e) {
        GuiStartupMessages.checkProjectStatus(this);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // exit may return without closing when the user cancels.
        exit(0);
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

}
