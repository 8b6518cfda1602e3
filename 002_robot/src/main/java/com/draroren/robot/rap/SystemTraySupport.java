/*
 * Keeps a single system tray icon that shows the agent's connection state and offers a menu to
 * open the GUI, run local work items or exit. install() builds the menu and icon and registers
 * this object with RAP3Client and LocalPackageWatchDog. Status events from the client change the
 * icon and tooltip. Work item lists from discovery or package events rebuild the Run submenu.
 * Lists that arrive before the menu exists are held in the static packages field and applied at
 * the end of install(). propertyChange moves itself onto the Swing event thread, so all menu and
 * packages updates run there.
 */
package com.draroren.robot.rap;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SystemTraySupport implements ActionListener, PropertyChangeListener, ChangeListener {

    /**
     * Created lazily by getInstance(); the static helpers resetLocale and resetMenu do nothing to
     * the tray while it is null.
     */
    private static SystemTraySupport instance;
    private static final ImageIcon ICON_DISCONNECTED = Tools.getInstance().getIcon("agent-disconnected16.png");
    private static final ImageIcon ICON_CONNECTED = Tools.getInstance().getIcon("agent-ok16.png");
    private static final ImageIcon ICON_EXECUTING = Tools.getInstance().getIcon("agent-executing16.png");
    /**
     * Set from a non-empty error in a "disconnected" event and cleared on "connected" or
     * "completed".
     */
    private String lastConnectError = null;
    /**
     * Last status event that was applied. updateLabels replays it to rebuild the tooltip text
     * after a locale change.
     */
    private PropertyChangeEvent lastStatus;
    private MenuItem miManage;
    private PopupMenu popupExecute;
    private MenuItem miExit;
    /**
     * Shared between the static resetMenu and the listener. It holds the latest list while the
     * submenu does not exist yet, and it collects items between "taskStarted" and "taskFinished".
     */
    private static List<LocalWorkItemBean> packages;

    PopupMenu popup;
    private TrayIcon trayIcon;

    private SystemTraySupport() {
        
    }
    
    /**
     * Synchronized so that concurrent first callers all get the same instance.
     */
    static synchronized SystemTraySupport getInstance() {
        if (instance == null)
            instance = new SystemTraySupport();
        return instance;
    }
    
    static boolean isSupported() {
        return SystemTray.isSupported();
    }

    void uninstall() {
        if (trayIcon!=null)
            SystemTray.getSystemTray().remove(trayIcon);
    }

    /**
     * Throws when the platform has no tray. A second call returns early because trayIcon is
     * already set.
     */
    void install() throws IllegalStateException {
        if (!isSupported())
            throw new IllegalStateException ("System tray is not supported!");

        if (trayIcon != null)
            return;

        // Started before the menu exists; package lists reported in the meantime are stored by
        // resetMenu and applied at the end of this method.
        LocalPackageWatchDog.start(RAP3Constants.APP_PACKAGE_DIR, this);
            
        RAP3Client client = RAP3Client.getInstance();
        client.addListener(this);
        // Create menu
        popup = new PopupMenu();
        MenuItem mi = new MenuItem(Tools.getInstance().getString("tray.manage"));
        mi.setActionCommand("gui");
        mi.addActionListener(this);
        popup.add(mi);
        miManage = mi;
        
        // The Run submenu stays disabled until resetMenu receives a non-empty list.
        popupExecute = new PopupMenu(Tools.getInstance().getString("toolbar.RunText"));
        popupExecute.setEnabled(false);
        popup.add(popupExecute);
        
        popup.addSeparator();
        
        mi = new MenuItem(Tools.getInstance().getString("tray.exit"));
        mi.setActionCommand("exit");
        mi.addActionListener(this);
        popup.add(mi);
        miExit = mi;

        String title;
        ImageIcon icon;
        // Picks the first icon and tooltip from the client's current state; later changes come
        // through propertyChange.
        if (client.isRunning()) {
            title = Tools.getInstance().getString("tray.connected", Tools.getInstance().getProperty("agentName"));
            icon = ICON_CONNECTED;
        } else {
            title = Tools.getInstance().getString("tray.disconnected", Tools.getInstance().getProperty("agentName"));            
            icon = ICON_DISCONNECTED;
        }
        trayIcon = new TrayIcon(icon.getImage(), title, popup);
        trayIcon.addActionListener(this);
        // Install the tray icon
        try {
            // If adding fails, the error is only printed; trayIcon stays set, so a later install()
            // returns early.
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e) {
            System.err.println(e);
        }
        // Applies any list that was stored in packages while popupExecute was still null.
        resetMenu(packages);
            
    }
    
    static void resetLocale() {
        if (instance != null)
            instance.updateLabels();
    }
    
    /**
     * Each item's action command is the absolute path of its file, and actionPerformed runs the
     * file named by that path. A null or empty list leaves the submenu empty and disabled.
     */
    static void resetMenu(List<LocalWorkItemBean> workItems) {
        if (instance == null || instance.popupExecute == null) {
            packages = workItems;
            return;
        }
        
        // Cleared first so that repeated calls replace the entries instead of adding to them.
        instance.popupExecute.removeAll();
        if (workItems != null && !workItems.isEmpty()) {
            instance.popupExecute.setEnabled(true);
            for (LocalWorkItemBean item: workItems) {
                MenuItem mi = new MenuItem(item.getLabel());
                mi.setEnabled(canExecute(item));
                mi.setActionCommand(item.getFile().getAbsolutePath());
                mi.addActionListener(instance);
                instance.popupExecute.add(mi);
            }
        } else {
            instance.popupExecute.setEnabled(false);
        }        
    }
    
    /**
     * True when the bean has an instance subtype or RobotVersionQueryThread reports a non-null
     * version. For example, a bean without an instance is still enabled once a version is known.
     */
    private static boolean canExecute(LocalWorkItemBean bean) {
        boolean hasRobot = bean.hasInstance();

        if (!hasRobot) {
            String version = RobotVersionQueryThread.getVersion();            
            if (version != null)
                hasRobot = true;            
        }        
        return hasRobot;
    }
    
    /**
     * Without a stored status it replays a synthetic "disconnected" event with a null value, which
     * gives the plain disconnected tooltip. The replay may run later on the event thread.
     */
    void updateLabels() {
        if (trayIcon != null) {
            PropertyChangeEvent evt = lastStatus;
            if (evt == null)
                evt = new PropertyChangeEvent(this, "disconnected", "", null);
            propertyChange(evt);
            if (miExit != null) {            
                miExit.setLabel(Tools.getInstance().getString("tray.exit"));
                miManage.setLabel(Tools.getInstance().getString("tray.manage"));
            }
            popupExecute.setLabel(Tools.getInstance().getString("toolbar.RunText"));
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        
        // A version result can change what canExecute returns, so the submenu is rebuilt from the
        // stored list.
        if (e.getSource() instanceof RobotVersionQueryThread) {
            resetMenu(packages);
            return;
        }
        
        if ("gui".equals(e.getActionCommand())) {
            // Bring up the frame manager or create a new one
            final JFrame f = ShutdownSupport.getInstance().getGUI();
            // An existing frame is restored from the iconified state, or shown, and brought to
            // front on the event thread. With no frame, a new GUI is started.
            if (f != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (f.isVisible()) {
                            if (f.getExtendedState() == JFrame.ICONIFIED) {
                                f.setExtendedState(JFrame.NORMAL);
                            }
                            f.toFront();
                        } else {
                            f.setVisible(true);
                        }
                    }
                });
            } else {
                AgentPanel.startGUI(false);
            }
        } else if ("exit".equals(e.getActionCommand())) {
            // Shutdown order: GUI, then the connection, then the error log, then the JVM exits
            // with status 0.
            if (RAP3Client.isDebug())
                Tools.log("Shut down triggered from the system tray");            
            ShutdownSupport s = ShutdownSupport.getInstance();
            s.closeGUI();
            s.closeConnection();
            if (RAP3Client.isDebug())
                Tools.log("Terminated");            
            ErrorLog.shutDown();
            System.exit(0);
        } else if (e.getActionCommand() != null) {
            File f = new File(e.getActionCommand());
            // An unreadable path, for example a file deleted since the menu was built, is silently
            // skipped.
            if (f.canRead()) {
                ExecutedItemActions action = new ExecutedItemActions();
                action.setWorkItemFile(f);
                try {
                    // The tray has no popup while the item runs. The finally block puts it back on
                    // the event thread even if execution throws, then reloads the stored executed
                    // items.
                    trayIcon.setPopupMenu(null);
                    action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "execute"));
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            trayIcon.setPopupMenu(popup);
                            ExecutedItems.getInstance().reloadStoredItems();
                        }
                    });
                }
            }
        }
        
        
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        
        // Events from other threads are posted back to the event thread and handled there.
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    propertyChange(evt);
                }
            });
            return;
        }
        
        // Discovery protocol: "taskStarted" starts a new list, "workitemAvailable" appends one
        // bean, and "taskFinished" publishes the list to the menu.
        if (evt.getSource() instanceof LocalWorkitemDiscoveryThread) {
            if ("taskStarted".equals(evt.getPropertyName())) {
                packages = new ArrayList();
            } else if ("workitemAvailable".equals(evt.getPropertyName())) {
                packages.add((LocalWorkItemBean)evt.getNewValue());
            } else if ("taskFinished".equals(evt.getPropertyName())) {
                resetMenu(packages);
            }
            return;
        } else if (evt.getSource() instanceof LocalPackageRunnable) {
            // Only list values count; elements that are not LocalWorkItemBean are dropped before
            // the menu is rebuilt.
            if (evt.getNewValue() instanceof List) {
                List list = (List)evt.getNewValue();
                packages = new ArrayList();
                for (Object obj: list) {
                    if (obj instanceof LocalWorkItemBean)
                        packages.add((LocalWorkItemBean)obj);
                }
                resetMenu(packages);
            }
            return;
        }       

        // "connected" and "completed" both show the connected icon. Property names not handled
        // here leave lastStatus unchanged.
        if ("connected".equals(evt.getPropertyName()) || "completed".equals(evt.getPropertyName())) {
            trayIcon.setImage(ICON_CONNECTED.getImage());
            trayIcon.setToolTip(Tools.getInstance().getString("tray.connected", Tools.getInstance().getProperty("agentName")));
            lastConnectError = null;
            lastStatus = evt;
        } else if ("started".equals(evt.getPropertyName())) {
            trayIcon.setImage(ICON_EXECUTING.getImage());
            // The new value must be a QueueItemBean; its id is shown in the tooltip.
            QueueItemBean queueItem = (QueueItemBean) evt.getNewValue();
            trayIcon.setToolTip(Tools.getInstance().getString("tray.executing", Tools.getInstance().getProperty("agentName"), Integer.toString(queueItem.id.intValue())));
            lastStatus = evt;
        } else if ("disconnected".equals(evt.getPropertyName())) {
            trayIcon.setImage(ICON_DISCONNECTED.getImage());
            // The new value must be a String or null. A non-empty error goes into the tooltip
            // through "tray.connectError".
            String err = evt.getNewValue() == null ? null : (String) evt.getNewValue();
            String msg;
            if (err != null && !err.isEmpty()) {
                lastConnectError = err;
                msg = Tools.getInstance().getString("tray.connectError", Tools.getInstance().getProperty("agentName"), err);
            } else
                msg = Tools.getInstance().getString("tray.disconnected", Tools.getInstance().getProperty("agentName"));            
            trayIcon.setToolTip(msg);
            lastStatus = evt;            
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        
        // Any change event from the package watchdog opens the GUI, as if "gui" had been chosen
        // from the menu.
        if (e.getSource() instanceof LocalPackageWatchDog) {
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "gui"));
        }
    }
    
}
