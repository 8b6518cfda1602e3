/*
 * Shows the agent's work items (local files and packages, plus items fetched from the server) in a
 * filterable table, with a toolbar whose buttons all route through actionPerformed by their action
 * command string. Long jobs such as discovery, server retrieval, export and download run as
 * separate tasks. They report back either through property change events or through a follow-up
 * action command, and every table or button update from them is posted to the event dispatch
 * thread. Directory watchdogs on the package and configuration folders trigger refreshes through
 * stateChanged. Execute, delete, export and download share one execution lock owned by RAP3Client,
 * so only one of them runs at a time.
 */
package com.draroren.robot.rap;

import com.draroren.robot.rap.components.L10nComponent;
import com.draroren.robot.rap.components.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The panel managing local RAP workitems in Agent.
 */
class LocalPackagePanel extends JPanel implements ActionListener, ChangeListener, ListSelectionListener, PropertyChangeListener, ItemListener, L10nComponent, FileDropListener {

    /**
     * Used both as the delete button's action command and in isLockNeeded, so the two stay in step
     * by sharing this constant.
     */
    private static final String CMD_DELETE_PACKAGE = "deletePackage";

    /**
     * The table is the single model behind the panel: every refresh path, import, drop and filter
     * change ends here, and its selection drives updateButtons.
     */
    private final LocalPackageTable table = new LocalPackageTable();
    
	/**
	 * Created in init with null tooltips; resetLocale supplies the localized tooltip text, so it
	 * must run after init.
	 */
	private JButton btnAddWI, btnDeleteWI, btnOpenFolder, btnExecuteInRobot,
		btnOpenInRobot, btnExportWI, btnRefreshRobotWI, btnRefreshRAPWI,
                btnDownloadRAPWI;
        
        /**
         * Filter toggles that decide which work item types the table shows; all three start
         * selected.
         */
        private JToggleButton btnShowRaw, btnShowRAP, btnShowPackages;
	/**
	 * Current local discovery task; it is replaced under synchronized(this), and a still-running
	 * predecessor is told to stop first.
	 */
	private LocalWorkitemDiscoveryThread wiLookup;
	/**
	 * Created lazily on the first import and reused afterwards; resetLocale clears it so the
	 * filter description is rebuilt in the new language.
	 */
	private JFileChooser workitemChooser;
        private JLabel lblFilter = new JLabel();
        /**
         * Kept as a field so resetLocale can update its drop message label.
         */
        private DropTableScrollPane scroll;
        
    /**
     * Creates a new LocalPackagePanel.
     */
	public LocalPackagePanel() {
		setLayout(new BorderLayout());
		// init has to finish before the watchdogs start, because their change events reach
		// stateChanged, which refreshes the table.
		init();
        // Start monitoring local package and configuration directories for changes
        LocalPackageWatchDog.start(AgentPanel.APP_PACKAGE_DIR, this);
        LocalPackageWatchDog.start(AgentPanel.APP_CONFIG_DIR, this);
	}

    /**
     * Refreshes the table.
     * @param async If true then the refresh will happen in a separate thread.
     */
    void refresh(boolean async) {
        // Delegates to the table; async=true moves the reload off the calling thread.
        table.refresh(async);
    }
        
	/**
	 * Builds the toolbar and table; the order of the tb.add calls is the left-to-right order of
	 * the buttons, and the glue splits command buttons (left) from the filter controls (right).
	 */
	private void init() {
		GenericToolBar tb = new GenericToolBar();
                table.setToolBar(tb);
                
		// Each button's action command string is the key that actionPerformed matches on; this
		// panel is passed as the listener for all of them.
		btnAddWI = AgentPanel.createButton("workitem-add16.png", 
				null, "addWorkitem", this);
		tb.add(btnAddWI);

		btnRefreshRobotWI = AgentPanel.createButton("findwi16.png", 
				null, "refreshRobotWorkitem", this);
		tb.add(btnRefreshRobotWI);

        btnRefreshRAPWI = AgentPanel.createButton("rapdownload16.png", 
				null, "refreshRAPWorkitem", this);
		tb.add(btnRefreshRAPWI);

		btnDownloadRAPWI = AgentPanel.createButton("download16.png", 
				null, "downloadRAPWorkitem", this);
		tb.add(btnDownloadRAPWI);
                
		btnDeleteWI = AgentPanel.createButton("delete16.png", 
				null, CMD_DELETE_PACKAGE, this);
		tb.add(btnDeleteWI);
		
		tb.addSeparator();
                // The export button is created here but added only after the second separator, so
                // two separators in a row sit before it.
                btnExportWI = AgentPanel.createButton("rapexport16.png", 
				null, "exportWorkitem", this);
                tb.addSeparator();
                tb.add(btnExportWI);

		btnOpenFolder = AgentPanel.createButton("folder_open16.png", 
				null, "openWorkitemFolder", this);
		tb.add(btnOpenFolder);		
		
		tb.addSeparator();
                
		btnOpenInRobot = AgentPanel.createButton("robot16.png", 
				null, "openWorkitemInRobot", this);
		tb.add(btnOpenInRobot);

		btnExecuteInRobot = AgentPanel.createButton("play16.png", 
				null, "executeInRobot", this);
		tb.add(btnExecuteInRobot);
                // Horizontal glue pushes the filter label and the three toggles to the right end
                // of the toolbar.
                tb.add(Box.createHorizontalGlue());
                
		// The panel is registered as ItemListener, so every toggle change goes through
		// itemStateChanged and recomputes the visible types.
		btnShowRaw = createToggleButton("robot16.png", 
				null, "showRaw", this);

		btnShowRAP = createToggleButton("agent16.png", 
				null, "showRAP", this);

		btnShowPackages = createToggleButton("zip_full16.png", 
				null, "showPackages", this);

                // The default is showing everything
                btnShowRaw.setSelected(true);
                // The listener is already attached, so each setSelected fires itemStateChanged,
                // which updates the table filter and tooltips; after the third call all three
                // types are visible.
                btnShowRAP.setSelected(true);
                btnShowPackages.setSelected(true);

                tb.add(lblFilter);
                tb.addSeparator(new Dimension(2, 1));
                tb.add(btnShowPackages);
                tb.addSeparator(new Dimension(1, 1));
                tb.add(btnShowRaw);
                tb.addSeparator(new Dimension(1, 1));
                tb.add(btnShowRAP);

		scroll = new DropTableScrollPane(table);
		// Files dropped on the scroll pane are handed to the table through its FileDropHandler.
		scroll.setTransferHandler(new FileDropHandler(table));
        scroll.setPreferredSize(new Dimension(200, 180));
    	add(scroll, BorderLayout.CENTER);
    	add(tb, BorderLayout.NORTH);
    	// Selection changes go to valueChanged, which re-evaluates which buttons are enabled.
    	table.getSelectionModel().addListSelectionListener(this);
        // Sets the initial enabled state before any row exists.
        updateButtons();
        // The first local discovery is queued to run after construction. It reuses the button's
        // command path, so the button disabling and the discovery-thread replacement apply exactly
        // as for a user click.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                actionPerformed(new ActionEvent(LocalPackagePanel.this, 
                        ActionEvent.ACTION_PERFORMED, "refreshRobotWorkitem"));
            }
        });
	}

        /**
         * Toggle without border or focus painting; if no icon name is given, the action command
         * doubles as the visible text. The listener is attached before returning, so any later
         * setSelected call fires an ItemEvent.
         */
        static JToggleButton createToggleButton(String iconName, String toolTip, String actionCommand, ItemListener listener) {
                JToggleButton b = new JToggleButton();
                b.setBorderPainted(false);
                b.setFocusPainted(false);
                if (iconName != null) {
                    b.setIcon(Tools.getInstance().getIcon(iconName));
                } else {
                    b.setText(actionCommand);
                }
                b.setToolTipText(toolTip);
                b.setActionCommand(actionCommand);
                b.addItemListener(listener);
                return b;
        }

        /**
         * Returns true if the specified command requires a lock to prevent multiple parallel
         * executions.
         * @param command The command.
         * @return True if the specified command requires a lock to prevent multiple parallel
         * executions, false otherwise.
         */
        private boolean isLockNeeded(String command) {
            // Only these four commands take the shared execution lock; for example,
            // "refreshRAPWorkitem" returns false and runs without it.
            return ("executeInRobot".equals(command) ||
                    CMD_DELETE_PACKAGE.equals(command) ||
                    "exportWorkitem".equals(command) ||
                    "downloadRAPWorkitem".equals(command));
        }
        
        
    /**
     * Runs in three stages: a pre-check that is only for executeInRobot, lock acquisition for
     * commands needing it, then dispatch by command. Failures in the dispatch stage are shown
     * later on the event thread, and the finally block releases the lock only if this call
     * acquired it.
     */
    public void actionPerformed(ActionEvent e) {
        
        if ("executeInRobot".equals(e.getActionCommand())) {
            // Check if it can be executed
            try {
                // The execute button is only enabled with exactly one row selected (see
                // updateButtons), so index 0 is the item to run.
                WorkItemBean b = table.getSelectedItems().get(0);
                // A package with no running instance can only be executed when Robot 7 is
                // detected.
                if (b.isPackage() && !b.hasInstance() && !RobotVersionQueryThread.isRobot7()) {
                    throw new IllegalStateException(Tools.getInstance().
                            getString("agent.robot7Required", 
                            Tools.getInstance().getProperty("appName")));
                }
                // Items that already have an instance skip the robot home and start script checks.
                if (!b.hasInstance()) {
                    String robotHome = getRobotHome();
                    if ((robotHome == null || robotHome.trim().isEmpty())) {
                            throw new IllegalStateException(Tools.getInstance().
                                    getString("agent.err.robotNotConfigured", Tools.getInstance().getProperty("appName")));
                    } else {
                        // A configured home is not enough: its start executable must also be
                        // executable, otherwise the same not-configured message is shown.
                        File startScript = Tools.getRobotStartExecutable(robotHome);
                        if (!startScript.canExecute()) {
                            throw new IllegalStateException(Tools.getInstance().
                                    getString("agent.err.robotNotConfigured", Tools.getInstance().getProperty("appName")));
                        }
                    }
                }
            } catch (Exception ex) {
                // Pre-check failures end here with a popup placed 5 pixels below the button, shown
                // for 5000 ms with a 500 ms fade, and the command is abandoned.
                JComponent cmp = (JComponent)e.getSource();
                Point p = cmp.getLocationOnScreen();
                p.y += cmp.getHeight() + 5;
                new PopupMessageBuilder().at(p).
                        withMessage(ex.getMessage()).withDelay(5000).
                        withFadeDelay(500).withBorderThickness(10).show();
                return;
            }
        }

        // A lock is acquired in case the task requires execution of the available package
        java.util.concurrent.locks.ReentrantLock lock = null;
        // The lock variable is set only after a successful tryLock, so the finally block never
        // unlocks a lock held by someone else.
        try {
            if (this.isLockNeeded(e.getActionCommand())) {
                // The lock belongs to RAP3Client, so other holders of the same lock also block
                // these commands.
                java.util.concurrent.locks.ReentrantLock l = RAP3Client.getInstance().getExecutionLock();
                try {
                    // A lock already held by this thread also counts as busy. While an execution
                    // waits and keeps dispatching events, a second click on a locked command
                    // arriving on the same thread is refused instead of being nested; otherwise
                    // the call waits up to 1000 ms.
                    if (l.isHeldByCurrentThread() || !l.tryLock(1000, TimeUnit.MILLISECONDS)) {
                        // Execution thread is running already. This is actually a 'tryLock'.
                        // This lock needs to prevent threads from running in parallel.
                        throw new IllegalStateException();
                    } else {
                        // Got the lock. The thread needs to free it. 
                        lock = l;
                    }
                } catch (Exception ex) {
                    // Execution lock already held by another thread
                    lock = null;
                    // Busy feedback goes to a popup under the button when it is on screen,
                    // otherwise to standard output.
                    String msg = Tools.getInstance().getString("agent.taskInProgress");
                    JComponent cmp = (JComponent)e.getSource();
                    if (cmp.isShowing()) {
                        Point p = cmp.getLocationOnScreen();
                        p.y += cmp.getHeight() + 5;
                        new PopupMessageBuilder().at(p).
                                withMessage(msg).withDelay(5000).
                                withFadeDelay(500).withBorderThickness(10).show();
                    } else {
                        System.out.println(msg);
                    }
                    // The return skips all dispatch; lock is null, so the finally block releases
                    // nothing.
                    return;
                }
            }
            
            if ("executeInRobot".equals(e.getActionCommand())) {
                // The robot home is read again here; if it is blank, the execute command silently
                // does nothing.
                String robotHome = getRobotHome();
                if ((robotHome != null && !robotHome.trim().isEmpty())) {
                    WorkItemBean b = table.getSelectedItems().get(0);
                    // The job gets the client's current parameters and the selected item before it
                    // starts.
                    Job job = JobFactory.getInstance().createJob(null);
                    job.setProperties(RAP3Client.getInstance().getParameters());
                    job.setWorkItem(b);
                    try {
                        // These events ask the listeners to disable the connection and minimize
                        // the agent; the finally block below always sends the matching enable and
                        // restore events, even when the job fails.
                        firePropertyChange("disableConnection", false, true);
                        firePropertyChange("minimizeAgent", false, true);
                        // The job runs in its own thread and the caller waits until it ends while
                        // events keep being dispatched, so the lock stays held for the whole
                        // execution and the finally block restores the agent only afterwards.
                        ExecutedItemActions.joinDispatchingEvents(job.start());
                        // A job error is first attached to the executed item as a crash report and
                        // then rethrown, so the outer catch also shows it in a dialog.
                        if (job.getError() != null) {
                            // The exception was not reported in the executed items
                            // list -> the executed items list might not show the error.
                            // Need to create a crash report. The item is already
                            // in the Executed Items list.
                            ExecutedItem ei = ExecutedItems.getInstance().get(job.getId());
                            if (ei != null) {
                                File targetDir;
                                // Example: for project file /p the report goes under /p/reports;
                                // items without a project file use the shared work item directory.
                                if (ei.getProjectFile() != null) {
                                    targetDir = new File(ei.getProjectFile(), "reports");
                                } else {
                                    targetDir = RAP3Constants.APP_WORKITEM_DIR;
                                }
                                File f = RAP3Client.createCrashReport(targetDir, job.getError());
                                if (f != null) {
                                    // The crash report may be a folder; in that case its
                                    // summary.xml is the file linked to the executed item.
                                    if (f.isDirectory()) {
                                        f = new File(f, "summary.xml");
                                    }
                                    ei.crash(f);
                                }
                            }
                            throw job.getError();
                        }
                    } finally {
                        firePropertyChange("enableConnection", false, true);
                        firePropertyChange("restoreAgent", false, true);
                    }
                }
                
            } else if (CMD_DELETE_PACKAGE.equals(e.getActionCommand())) {
            	// Only LocalWorkItemBean entries are deleted; other selected items are skipped
            	// without notice.
            	List<WorkItemBean> l = table.getSelectedItems();
                if (l == null || l.isEmpty()) {
                    return;
                }
                int result = JOptionPane.showConfirmDialog(this, 
                        Tools.getInstance().getString("agent.localPackages.deleteConfirm"),
                        Tools.getInstance().getString("warning"), JOptionPane.YES_NO_OPTION);
                switch (result) {
                    case JOptionPane.YES_OPTION:
                        // The package-folder watchdog is paused so each deleted file does not
                        // trigger its own refresh. The finally block re-enables it and runs a
                        // single asynchronous refresh if at least one item was removed.
                        LocalPackageWatchDog.setEnabled(AgentPanel.APP_PACKAGE_DIR, false);
                        boolean change = false;
                        try {
                            for (WorkItemBean b : l) {
                                if (b instanceof LocalWorkItemBean) {
                                    try {
                                        Tools.delete(((LocalWorkItemBean)b).getFile(), 
                                                null, false);
                                        change = true;
                                    } catch (IOException ex) {
                                        JOptionPane.showMessageDialog(this, ex.getMessage());
                                        // The first failed delete stops the loop: later items stay
                                        // on disk, but items already deleted still cause the
                                        // refresh.
                                        break;
                                    }
                                }
                            }
                        } finally {
                            LocalPackageWatchDog.setEnabled(AgentPanel.APP_PACKAGE_DIR, true);
                            if (change) {
                                table.refresh(true);
                            }
                        }
                        break;
                    case JOptionPane.NO_OPTION:
                    case JOptionPane.CANCEL_OPTION:
                        break;
                }
				
			} else if ("openWorkitemFolder".equals(e.getActionCommand())) {
            	// Opens the parent folder of every selected local file that is readable and has a
            	// parent; with several rows selected, several folders are opened.
            	List<WorkItemBean> l = table.getSelectedItems();
				for (WorkItemBean b : l) {
					if (b instanceof LocalWorkItemBean) {
						File f = ((LocalWorkItemBean)b).getFile();
						if (f != null && f.getParent() != null && f.canRead()) {
							Desktop.getDesktop().open(f.getParentFile());
						}
					}
				}
				
			} else if ("addWorkitem".equals(e.getActionCommand())) {
				// The chooser accepts several files and folders at once and offers only the
				// xml/zip filter, with no "all files" option.
				JFileChooser c = this.workitemChooser;
				if (c == null) {
					c = new JFileChooser();
					c.setMultiSelectionEnabled(true);
					c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					c.setAcceptAllFileFilterUsed(false);
					c.addChoosableFileFilter(
						new FileNameExtensionFilter(Tools.getInstance().getString("agent.wiFileFilter", Tools.getInstance().getProperty("appName")), "xml", "zip"));
					c.setFileView(new WorkItemFileView(c));
					this.workitemChooser = c;
				}
				if (c.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					// A mutable copy is used because the loop appends to the list while walking it
					// by index, so appended files are checked in later passes. Example: choosing a
					// project folder that contains tprproject.xml appends the files of its
					// schedules folder, and each one is then accepted as an xml file whose parent
					// is named schedules.
					List<File> files = new ArrayList<File>(Arrays.asList(c.getSelectedFiles()));
					List<File> failed = new ArrayList<File>();
					List<File> filesToAdd = new ArrayList<File>();
					for (int i = 0; i < files.size(); i++) {
						File f = files.get(i);
						if (f.isDirectory()) {
							boolean ok = false;
							try {
								// A project folder is recognised by a readable tprproject.xml; its
								// schedules subfolder supplies the work items.
								if (new File(f, "tprproject.xml").canRead()) {
									files.addAll(Arrays.asList(new File(f, "schedules").listFiles(new WorkItemFileFilter())));
									ok = true;
								} else if ("schedules".equals(f.getName())) {
									files.addAll(Arrays.asList(f.listFiles(new WorkItemFileFilter())));
									ok = true;
								} 
							} catch (SecurityException e1) {
								// No access
							}
							// Any folder that is neither a project nor a schedules folder, or that
							// raised a SecurityException, is reported as skipped.
							if (!ok) {
								failed.add(f);
							}
						} else if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")) {
							filesToAdd.add(f);
						// An xml per schedules dir
						} else if (f.getParentFile().getName().equals("schedules") &&
								f.isFile() && 
								f.getName().toLowerCase().endsWith(".xml")) {
							filesToAdd.add(f);
						} else {
							failed.add(f);
						}
					}
					// Show failed files
					if (!failed.isEmpty()) {
						StringBuilder b = new StringBuilder(Tools.getInstance().getString("agent.wiSkipped"));
						for (File ff : failed) {
							b.append("\n    ").append(ff.getName());
						}
						showError(b.toString(), null);
					}
					// import files
					table.filesDropped(filesToAdd);
				}
            } else if ("exportWorkitem".equals(e.getActionCommand())) {
            	// The export button stays disabled until the WorkItemImportThread reports
            	// taskFinished, which propertyChange handles by re-enabling it.
            	List<LocalWorkItemBean> l = table.getSelectedLocalItems();
                if (l != null && !l.isEmpty()) {
                    // Disable components
                    this.btnExportWI.setEnabled(false);
                    ProgressDialog.runAWTTask(new WorkItemImportThread(this, l), "exportWorkitem", 
                            Tools.getInstance().getString("agent.progressExporting"));
                }
            } else if ("refreshRobotWorkitem".equals(e.getActionCommand())) {
                // The button is re-enabled only when the discovery thread reports taskFinished in
                // propertyChange.
                this.btnRefreshRobotWI.setEnabled(false);
                // Synchronizing on the panel makes stopping the old discovery thread and
                // installing the new one a single step.
                synchronized(this) {
                    if (wiLookup != null && wiLookup.isAlive()) {
                        wiLookup.setStop();
                    }
                    wiLookup = new LocalWorkitemDiscoveryThread(LocalPackagePanel.this);
                    ProgressDialog.runAWTTask(wiLookup, "refreshRobotWorkitem", 
                                Tools.getInstance().getString("agent.progressSearchingLocalWi"));
                }				
            } else if ("refreshRAPWorkitem".equals(e.getActionCommand())) {
                // A retrieval from the server; the button comes back on with any of the finish,
                // result, failure or stop events in propertyChange.
                this.btnRefreshRAPWI.setEnabled(false);
                ProgressDialog.runAWTTask(new WorkItemsRequestThread(this, 
                        false, true), "refreshRAPWorkitem", 
                        Tools.getInstance().getString("agent.progressWiRetrieving"));
            } else if ("openWorkitemInRobot".equals(e.getActionCommand())) {
                // A local package that is not encrypted is first expanded into the package folder
                // and then opened. A non-local item is downloaded first, and the "download_open"
                // callback then opens it.
                String robotHome = getRobotHome();
                if ((robotHome != null && !robotHome.trim().isEmpty())) {
                    WorkItemBean b = table.getSelectedItems().get(0);
                    if (b instanceof LocalWorkItemBean) {
                        if (b.isPackage() && !b.isEncrypted()) {
                            // Extract the zip file
                            b = ((LocalWorkItemBean)b).expand(AgentPanel.APP_PACKAGE_DIR, null);
                        }
                        
                        // Execute the action
                        ExecutedItemActions a = new ExecutedItemActions();
                        a.setWorkItemFile(((LocalWorkItemBean)b).getFile());
                        a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "workitem"));
                    } else {
                        this.download("download_open");
                    }
                }
            } else if ("downloadRAPWorkitem".equals(e.getActionCommand())) {
                // Downloads the selection; the "download_finished" callback only refreshes the
                // table.
                this.download("download_finished");
            } else if ("download_finished".equals(e.getActionCommand())) {
                // The DownloadWorkitemAction reports back with the command it was given and itself
                // as the source, so the cast recovers the downloaded items.
                List<WorkItemBean> lw = ((DownloadWorkitemAction)e.getSource()).getDownloadedItems();
                if (lw != null && !lw.isEmpty()) {
                    table.refresh(lw);
                }
            } else if ("download_open".equals(e.getActionCommand())) {
                // Refreshes the downloaded rows, then opens only the first one, expanding it first
                // when it is an unencrypted package, exactly as the local open path does.
                List<WorkItemBean> lw = ((DownloadWorkitemAction)e.getSource()).getDownloadedItems();
                if (lw != null && !lw.isEmpty()) {
                    table.refresh(lw);
                    String robotHome = getRobotHome();
                    if ((robotHome != null && !robotHome.trim().isEmpty())) {
                        WorkItemBean b = lw.get(0);
                        if (b instanceof LocalWorkItemBean) {
                            if (b.isPackage() && !b.isEncrypted()) {
                                // Extract the zip file
                                b = ((LocalWorkItemBean)b).expand(AgentPanel.APP_PACKAGE_DIR, null);
                            }

                            // Execute the action
                            ExecutedItemActions a = new ExecutedItemActions();
                            a.setWorkItemFile(((LocalWorkItemBean)b).getFile());
                            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "workitem"));
                        }
                    }
                }
            
            } else if ("download_execute".equals(e.getActionCommand())) {
                // Runs the first downloaded item with the "execute" action between minimize and
                // restore events; unlike the open paths, it does not expand packages first.
                List<WorkItemBean> lw = ((DownloadWorkitemAction)e.getSource()).getDownloadedItems();
                if (lw != null && !lw.isEmpty()) {
                    table.refresh(lw);
                    String robotHome = getRobotHome();
                    if ((robotHome != null && !robotHome.trim().isEmpty())) {
                        WorkItemBean b = lw.get(0);
                        if (b instanceof LocalWorkItemBean) {
                            ExecutedItemActions a = new ExecutedItemActions();
                            a.setWorkItemFile(((LocalWorkItemBean)b).getFile());
                            firePropertyChange("minimizeAgent", false, true);
                            // Execute the action
                            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "execute"));
                            firePropertyChange("restoreAgent", false, true);
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            // Errors from any command are shown later on the event thread, after the finally block
            // has already released the lock.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showError(ex.getMessage(), ex);
                }
            });
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }
    
    /**
     * Asks where to download the selected items. Option 0 uses the package folder, option 1 lets
     * the user pick a folder, and Cancel returns. Closing the dialog yields -1, which matches no
     * case and leaves targetFolder null, so nothing is downloaded.
     */
    private void download(String postDownloadCommand) {
        java.util.List<WorkItemBean> l = table.getSelectedItems();
        if (l != null && !l.isEmpty()) {
            File targetFolder = null;
            Window owner = SwingUtilities.getWindowAncestor(this);
            Tools t = Tools.getInstance();
            Object[] opts = new Object[] {
                t.getString("btnYes"), 
                t.getString("agent.downloadCustom", t.getProperty("appName")),
                t.getString("btnCancel")
            };
            int opt = JOptionPane.showOptionDialog(owner, 
                t.getString("agent.downloadLegend"),
                "", JOptionPane.YES_NO_CANCEL_OPTION,  
                JOptionPane.QUESTION_MESSAGE,
                null, opts, opts[0]);
            switch (opt) {
                case 0:
                    targetFolder = AgentPanel.APP_PACKAGE_DIR;
                    break;
                case 1:
                    JFileChooser chooser = new JFileChooser();
                    chooser.setAcceptAllFileFilterUsed(false);
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    int o = chooser.showSaveDialog(owner);
                    if (o == JFileChooser.APPROVE_OPTION) {
                        targetFolder = chooser.getSelectedFile();
                    } else {
                        return;
                    }
                    break;
                case 2:
                    return;
            }
            if (targetFolder != null) {
                // postDownloadCommand is the command that actionPerformed later receives, with
                // this action as the event source.
                ActionListener a = new DownloadWorkitemAction(l, targetFolder, this, postDownloadCommand);
                // The download runs through a ProgressDialog that offers a localized Cancel button
                // with its icon.
                ProgressDialog.runAWTTask(a, "download_internal", 
                        Tools.getInstance().getString("agent.downloadRAPWi") + "...",
                        -1, true, Tools.getInstance().getString("btnCancel"),
                        Tools.getInstance().getIcon("cancel16.png"));
            }
        }
    }

    /**
     * Returns null when there are no parameters, when the key is missing, or when the value is
     * blank; for example, "  " gives null, so callers only need a null check, although they also
     * test for blank.
     */
    private String getRobotHome() {
        RAP3Client client = RAP3Client.getInstance();
        ParameterMap params = client.getParameters();
        String robotHome = params == null ? null : (String)params.get("rap.agent.robotHome");
        if (robotHome == null || robotHome.trim().isEmpty()) {
            return null;
        }
        return robotHome;
    }

        /**
         * Recomputes every button's enabled state from the current selection; it is called after
         * selection changes, at init and on locale reset.
         */
        void updateButtons() {
            int[] rows = this.table.getSelectedRows();
            // single means exactly one row is selected; execute, open-in-robot and open-folder all
            // depend on it.
            boolean single = (rows != null && rows.length == 1);

            boolean canExecute = false;
            boolean canEdit = false;
            boolean canBrowse = false;
            // Delete and export require that every selected row is a local item.
            boolean localOnly = this.table.isLocalSelectedOnly();
            boolean processing = false;
            boolean canDelete = localOnly && !processing;
            if (single) {
                WorkItemBean b = this.table.getSelectedItems().get(0);
                canExecute = true;
                if (b.isPackage()) {
                    // Packages may only run where the local OS is supported
                    canExecute = b.isLocalOSSupported();
                }
                if (canExecute) {
                    canExecute = !processing;
                }
                canEdit = !b.isEncrypted();
                // Browsing needs a local file whose parent folder is readable and a platform that
                // supports Desktop.
                if (b instanceof LocalWorkItemBean) {
                    canBrowse = ((LocalWorkItemBean)b).getFile().getParentFile().canRead() &&
                            Desktop.isDesktopSupported();
                }
            }
            this.btnDeleteWI.setEnabled(canDelete);
            // Export needs at least one selected row, all of them local.
            this.btnExportWI.setEnabled(rows != null && rows.length > 0 && localOnly && !processing);
            this.btnExecuteInRobot.setEnabled(canExecute);
            this.btnOpenInRobot.setEnabled(canEdit && !processing);
            this.btnOpenFolder.setEnabled(canBrowse);
            // Download is enabled only while the selection consists of server items alone.
            this.btnDownloadRAPWI.setEnabled(table.isRAPSelectedOnly() && !processing);
        }

    /**
     * Watchdog events: a change in the package folder reloads the table, and a change in the
     * configuration folder restarts local work item discovery.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() instanceof LocalPackageWatchDog) {
            File dir = ((LocalPackageWatchDog)e.getSource()).getDir();
            if (AgentPanel.APP_PACKAGE_DIR.equals(dir)) {
                // Refresh asynchronously when called from the event dispatch thread
                if (EventQueue.isDispatchThread()) {
                    refresh(true);
                } else {
                    // Off the event thread the reload runs synchronously on the watchdog's own
                    // thread.
                    refresh(false);
                }
            } else if (AgentPanel.APP_CONFIG_DIR.equals(dir)) {
                LocalWorkitemDiscoveryThread.refreshOnRobotConfigFileChange(this);
            }
        }
    }

    /**
     * Deferred with invokeLater so updateButtons reads the selection after the selection event has
     * fully finished.
     */
    public void valueChanged(ListSelectionEvent e) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                updateButtons();
            }
        });
    }

	/**
	 * Handles progress events from three task types. Each handler is posted to the event thread,
	 * which is why evt is final; the event name decides the action.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
        if (evt.getSource() instanceof WorkItemImportThread) {
        	SwingUtilities.invokeLater(new Runnable() {
                public void run() {
		        	if ("taskFinished".equals(evt.getPropertyName())) {
		                // When an export finishes, the export button comes back on, the exported
		                // rows are refreshed and any stored error is shown.
		                btnExportWI.setEnabled(true);
		                WorkItemImportThread t = (WorkItemImportThread)evt.getSource();
		                List<WorkItemBean> l = t.getExportedItems();
		                if (l != null && !l.isEmpty()) {
		                	table.refresh(l);
		                }
		                if (t.getError() != null) {
		                    showError(t.getError().getMessage(), t.getError());
		                }
		            }
                }
            });
        } else if (evt.getSource() instanceof WorkItemsRequestThread) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if ("taskFinished".equals(evt.getPropertyName())) {
                        btnRefreshRAPWI.setEnabled(true);
                    } else if ("rapWorkitemsAvailable".equals(evt.getPropertyName())) {
                        // The new value is taken to be the list of server work items, and those
                        // rows are refreshed.
                        table.refresh((List<WorkItemBean>)evt.getNewValue());
                        btnRefreshRAPWI.setEnabled(true);
                    } else if ("taskFailed".equals(evt.getPropertyName())) {
                        btnRefreshRAPWI.setEnabled(true);
                        // A null message makes showError build the text from the throwable.
                        showError(null, (Throwable)evt.getNewValue());
                    } else if ("taskStopped".equals(evt.getPropertyName())) {
                        btnRefreshRAPWI.setEnabled(true);
                    }
                }    
            });
        } else if (evt.getSource() instanceof LocalWorkitemDiscoveryThread) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if ("taskStarted".equals(evt.getPropertyName())) {
                        // The wait cursor stays on until taskFinished restores the default cursor.
                        setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    } else if ("taskFailed".equals(evt.getPropertyName())) {
                        showError(null, (Throwable)evt.getNewValue());
                    } else if ("taskFinished".equals(evt.getPropertyName())) {
                        btnRefreshRobotWI.setEnabled(true);
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        List<WorkItemBean> l = new ArrayList<WorkItemBean>();
                        table.refresh(l);
                    } else if ("workitemAvailable".equals(evt.getPropertyName())) {
                        // Each discovered local item is added to the table as soon as it is
                        // reported, before the discovery run ends.
                        table.add((LocalWorkItemBean)evt.getNewValue());
                    }
                }    
            });
        }
    }

    /**
     * Shows either the message or the throwable message in a popup dialog.
     * @param msg The message.
     * @param t The throwable.
     */
    void showError(String msg, Throwable t) {
        // When msg is null, t must be non-null. Example: an IOException with message "denied" is
        // shown as "An error was thrown:" followed by "java.io.IOException: denied".
        if (msg == null) {
            msg = "An error was thrown:\n\n" + t.getClass().getName() + 
                ": " + t.getMessage();
        }
        JOptionPane.showMessageDialog(this, msg);
    }

    /**
     * Reapplies every localized text: button tooltips, filter label, drop message, the table's own
     * texts and the filter tooltips. It drops the cached chooser so its filter text is rebuilt,
     * and finally re-evaluates the buttons.
     */
    public void resetLocale() {
    	Tools t = Tools.getInstance();
        btnAddWI.setToolTipText(t.getString("agent.localPackages.import"));
        btnRefreshRobotWI.setToolTipText(t.getString("agent.findWi"));
        btnDeleteWI.setToolTipText(t.getString("agent.localPackages.delete"));
        btnExportWI.setToolTipText(t.getString("agent.exportWi"));
        btnOpenInRobot.setToolTipText(t.getString("agent.openWiInRobot", t.getProperty("appName")));
        btnOpenFolder.setToolTipText(t.getString("agent.openWiFolder"));
        btnExecuteInRobot.setToolTipText(t.getString("agent.localPackages.execute"));
        btnDownloadRAPWI.setToolTipText(t.getString("agent.downloadRAPWi"));
        btnRefreshRAPWI.setToolTipText(t.getString("agent.loadRAPWi"));
        this.workitemChooser = null;
        this.lblFilter.setText(Tools.getInstance().getString("agent.filter"));
        scroll.setLabel(Tools.getInstance().getString("agent.localPackages.dropMsg"));
        table.resetLocale();
        resetFilterToolTips();
        updateButtons();
    }
    
    /**
     * Each toggle's tooltip describes its current state, using the "showing" key when selected and
     * the "hiding" key otherwise.
     */
    private void resetFilterToolTips() {
        Tools t = Tools.getInstance();
        String s = btnShowRaw.isSelected() ? "agent.showingRaw" : "agent.hidingRaw";
        btnShowRaw.setToolTipText(t.getString(s, t.getProperty("appName")));
        s = btnShowRAP.isSelected() ? "agent.showingRAP" : "agent.hidingRAP";
        btnShowRAP.setToolTipText(t.getString(s, t.getProperty("appName")));
        s = btnShowPackages.isSelected() ? "agent.showingEP" : "agent.hidingEP";
        btnShowPackages.setToolTipText(t.getString(s, t.getProperty("appName")));
    }

    /**
     * Invoked when the item state changes.
     * @param   e the event to be processed
     * @see ItemEvent
     */
    public void itemStateChanged(ItemEvent e) {
        // The list is rebuilt from all three toggles, whichever one changed. Example: with
        // packages off and the other two on, the table receives [RAP, RAW].
        List<WorkItemBean.TYPE> l = new ArrayList<WorkItemBean.TYPE>();
        
        if (btnShowPackages.isSelected()) {
            l.add(WorkItemBean.TYPE.EXECUTABLE_PACKAGE);
        }
        if (btnShowRAP.isSelected()) {
            l.add(WorkItemBean.TYPE.RAP);
        }
        if (btnShowRaw.isSelected()) {
            l.add(WorkItemBean.TYPE.RAW);
        }
        table.setVisibleTypes(l);
        resetFilterToolTips();
    }

    /**
     * Callback triggered when files or folders are dropped into the table.
     * This method receives a list of all files/folders, the implementation 
     * is responsible for importing the files.
     * @param files The files and folders dropped into the table.
     */
    public void filesDropped(List<File> files) {
        // Dropped files go straight to the table, without the folder and schedules checks that the
        // addWorkitem chooser applies.
        this.table.filesDropped(files);
    }
}
