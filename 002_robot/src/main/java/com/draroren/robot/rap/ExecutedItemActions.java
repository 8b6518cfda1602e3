/*
 * Carries out the commands attached to an executed task or a work item file, choosing a branch
 * from the action command string. Most branches first find the work item file and project
 * directory: from the ExecutedItem task, then from workItemFile, then derived through
 * Tools.getProject. The "execute" command runs the item as a Job inside this process while holding
 * the client's execution lock, with the agent panel's connection disabled and the agent minimized
 * until the job ends. Other commands open files, start Robot as an OS process or resubmit a
 * package item to RAP. setTask, setOwner and setWorkItemFile supply the values the commands read.
 */
package com.draroren.robot.rap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The base actions attached to each run task item representing a task executed 
 * in this window.
 */
class ExecutedItemActions implements ActionListener {

    /**
     * actionPerformed compares these strings with ActionEvent.getActionCommand; any other command
     * string only gets a "Not yet implemented" dialog.
     */
    static final String ACTION_CLOSE = "close";
    static final String ACTION_PROJECT = "project";
    static final String ACTION_REPORT = "report";
    static final String ACTION_WORKITEM = "workitem";
    static final String ACTION_EXPORT_TO_RAP = "exportToRAP";
    static final String ACTION_INSTALL_ROBOT = "robotInstall";
    static final String ACTION_ROBOT = "robot";    
    static final String ACTION_EXECUTE = "execute";
    
    /**
     * Item whose report, project and work item files the commands use; may be null, in which case
     * workItemFile is the only file source.
     */
    private ExecutedItem task;
    private File workItemFile;
    /**
     * Component whose window is disposed by "close" and which parents the error dialogs.
     */
    private Component owner;
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any exception that escapes a branch lands in the catch at the end and is shown in an
        // error dialog parented to owner.
        try {
            if (ACTION_CLOSE.equals(e.getActionCommand())) {
                // getWindowAncestor gives null when owner is not inside a window, so "close" then
                // does nothing.
                Window w = owner == null? null : SwingUtilities.getWindowAncestor(owner);
                if (w != null) {
                    w.dispose();
                }
            } else if (ACTION_REPORT.equals(e.getActionCommand())) {
                File f = task == null? null : task.getReportFile();
                if (f != null) {
                    // The report file is turned into a file: URL; a MalformedURLException goes to
                    // the outer error dialog.
                    Tools.openInBrowser(f.toURI().toURL().toString());
                }
            } else if (ACTION_PROJECT.equals(e.getActionCommand())) {
                File f = task == null? null : task.getProjectFile();
                if (f != null) {
                    Tools.openURLThroughDesktopAPI(f.toURI().toURL().toString());
                }
            } else if (ACTION_EXECUTE.equals(e.getActionCommand())) {
                // Resolution order: the task's files first, then workItemFile for the item, and
                // only if the project is still unknown is it derived from the item file.
                File f = null, project = null;
                if (task != null) {
                    f = task.getWorkitemFile();
                    project = task.getProjectFile();
                }
                if (f == null) {
                    f = workItemFile;
                }
                if (project == null && f != null) {
                    project = Tools.getProject(f);
                }
                // Set only once the lock is really taken, so the finally block at the end of this
                // branch never unlocks a lock this call did not acquire.
                ReentrantLock lock = null;
                try {
                    if (f == null) {
                        throw new FileNotFoundException("Work item file not specified");
                    }
                    WorkItemBean b = new LocalWorkItemBean(f);
                    // A package item without an instance needs Robot 7; without one the message
                    // names the application from the "appName" property.
                    if (b.isPackage() && !b.hasInstance()) {
                        if (!RobotVersionQueryThread.isRobot7()) {
                            throw new IllegalStateException(Tools.getInstance().getString("agent.robot7Required", Tools.getInstance().getProperty("appName")));
                        }
                    } 
                    // Items without an instance need a configured Robot home whose start
                    // executable can be run; items with an instance skip both checks.
                    if (!b.hasInstance()) {
                        String robotHome = getRobotHome();
                        if (robotHome == null || robotHome.trim().isEmpty()) {
                            throw new IllegalStateException(Tools.getInstance().getString("agent.err.robotNotConfigured", Tools.getInstance().getProperty("appName")));
                        }
                        Tools.getInstance();
                        File startScript = Tools.getRobotStartExecutable(robotHome);
                        if (!startScript.canExecute()) {
                            throw new IllegalStateException(Tools.getInstance().getString("agent.err.robotNotConfigured", Tools.getInstance().getProperty("appName")));
                        }
                    }
                    // tryLock waits at most 1000 ms. A lock already held by this thread counts as
                    // busy too, because the check is made before trying. The thrown exception, an
                    // InterruptedException or a timeout all end in the same "task in progress"
                    // message.
                    ReentrantLock l = RAP3Client.getInstance().getExecutionLock();
                    try {
                        if (l.isHeldByCurrentThread() || !l.tryLock(1000, TimeUnit.MILLISECONDS)) {
                            throw new IllegalStateException();
                        } else {
                            lock = l;
                        }
                    } catch (Exception ex) {
                        lock = null;
                        String msg = Tools.getInstance().getString("agent.taskInProgress");
                        throw new IllegalStateException(msg);
                    }
                    // The job gets the client's parameters and the bean built from the resolved
                    // file.
                    Job job = JobFactory.getInstance().createJob(null);
                    job.setProperties(RAP3Client.getInstance().getParameters());
                    job.setWorkItem(b);
                    try {
                        AgentPanel p = AgentPanel.getInstance();
                        if (p != null) {
                            // Sent before the run; the finally block below sends the matching
                            // enable and restore events even when the job fails or throws.
                            p.propertyChange(new PropertyChangeEvent(this, "disableConnection", false, true));
                            p.propertyChange(new PropertyChangeEvent(this, "minimizeAgent", false, true));
                        }
                        // This event handler returns only when the job finishes while events keep
                        // being dispatched. An error from the job is rethrown so it reaches the
                        // popup below.
                        joinDispatchingEvents(job.start());
                        if (job.getError() != null) {
                            throw job.getError();
                        }
                    } finally {
                        AgentPanel p = AgentPanel.getInstance();
                        if (p != null) {
                            p.propertyChange(new PropertyChangeEvent(this, "enableConnection", false, true));
                            p.propertyChange(new PropertyChangeEvent(this, "restoreAgent", false, true));
                        }
                    }
                } catch (Exception ex) {
                    // Popup placement: for a Component source it sits 5 pixels below the
                    // component, e.g. a button at screen y 100 and 30 pixels tall gives y 135. For
                    // an AWT MenuItem it is centred on the screen. For any other source the point
                    // stays null.
                    Point p = null;
                    boolean center = false;
                    if (e.getSource() instanceof Component) {
                        Component cmp = (Component) e.getSource();
                        p = cmp.getLocationOnScreen();
                        p.y += cmp.getHeight() + 5;
                    } else if (e.getSource() instanceof MenuItem) {
                        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
                        p = new Point(size.width / 2, size.height / 2);
                        center = true;
                    }
                    // The message stays 5000 ms, then fades out over 500 ms.
                    new PopupMessageBuilder()
                            .center(center)
                            .at(p)
                            .withMessage(ex.getMessage())
                            .withDelay(5000)
                            .withFadeDelay(500)
                            .withBorderThickness(10)
                            .show();
                } finally {
                    // Released on every path, including errors, but only when this call acquired
                    // it.
                    if (lock != null) {
                        lock.unlock(); 
                    }
                }
            } else if (ACTION_WORKITEM.equals(e.getActionCommand()) ||
                       ACTION_ROBOT.equals(e.getActionCommand()) ||
                       ACTION_EXECUTE.equals(e.getActionCommand()) ||
                       ACTION_INSTALL_ROBOT.equals(e.getActionCommand())) {
                File f = null, project = null;
                if (task != null) {
                    f = task.getWorkitemFile();
                    project = task.getProjectFile();
                }
                if (f == null) {
                    f = workItemFile;
                }
                if (project == null && f != null) {
                    project = Tools.getProject(f);
                }
                // Without a work item file, only the "robot" and "robotInstall" commands go on;
                // they start Robot without opening an item.
                if (f == null && !ACTION_ROBOT.equals(e.getActionCommand()) && !ACTION_INSTALL_ROBOT.equals(e.getActionCommand())) {
                    return;
                }
                RAP3Client client = RAP3Client.getInstance();
                ParameterMap params = client.getParameters();
                String robotHome = params == null? null : (String) params.get("rap.agent.robotHome");
                // When the Robot home is unset or blank, or its start executable cannot be run,
                // the command does nothing and shows no message.
                if (robotHome != null && !robotHome.trim().isEmpty()) {
                    Tools.getInstance();
                    File startScript = Tools.getRobotStartExecutable(robotHome);
                    if (startScript.canExecute()) {
                        List<String> cmd = Tools.getInstance().getJavaStartCommand(startScript);
                        Properties p = Tools.getInstance().readRobotCfg();
                        // A license server is passed only when the Robot configuration holds no
                        // valid license and the client knows a server.
                        if (!Tools.getInstance().isRobotLicenseValid(p)) {
                            String ls = RAP3Client.getInstance().getRobotLicenseServer();
                            if (ls != null) {
                                cmd.add("--licenseserver");
                                cmd.add(ls);
                            }
                        }
                        if (f != null) {
                            if (ACTION_EXECUTE.equals(e.getActionCommand())) {
                                cmd.add("--run");
                                cmd.add(f.getAbsolutePath());
                                String cli = params == null? null : (String) params.get("rap.agent.robotCliMode");
                                if (cli != null && Boolean.parseBoolean(cli)) {
                                    // Run in the non-gui mode
                                    cmd.add("-n");
                                    // Disable end-of-execution messages
                                    cmd.add("-o");
                                    cmd.add("localDesktop.autoResumeTimeoutSecs=10");
                                }
                                cmd.add("-o");
                                cmd.add("schedule.showParams=true");
                            } else {
                                // Extensions are compared in lower case, so "Test.XML" counts as a
                                // schedule. An .xml file becomes the recent schedule, and a .java
                                // or .tpr file is opened with -e. Any other extension only sets
                                // the project.
                                cmd.add("--nologin");
                                String name = f.getName().toLowerCase();
                                if (name.endsWith(".xml")) {
                                    cmd.add("-o");
                                    cmd.add("schedule.recentSchedule="+f.getAbsolutePath());
                                } else if (name.endsWith(".java") || name.endsWith(".tpr")) {
                                    cmd.add("-e");
                                    cmd.add(f.getAbsolutePath());
                                }
                                cmd.add("-o");
                                cmd.add("project.lastProject="+project);
                            }
                        } else if (ACTION_INSTALL_ROBOT.equals(e.getActionCommand())) {
                            // Without a file, "robotInstall" asks Robot to check the license only.
                            cmd.add("-o");
                            cmd.add("robot.licenseCheckOnly=true");
                        }
                        StringBuilder standardOutput = new StringBuilder();
                        StringBuilder errorOutput = new StringBuilder();
                        // Output from the process is collected into the two builders, and the
                        // process runs in the directory of the start executable.
                        OSProcessThread t = new OSProcessThread(cmd, standardOutput, errorOutput, startScript.getParentFile());
                        t.start();
                        if (ACTION_EXECUTE.equals(e.getActionCommand())) {
                            t.join();
                        } else {
                            // The event handler waits at most 5 seconds here, so the Robot window
                            // can stay open after this method returns.
                            t.join(5000);
                        }
                        int result = t.getExitValue();
                        // Output is printed only in debug mode and only for a non-zero exit value.
                        if (result != 0 && RAP3Client.isDebug()) {
                            if (standardOutput != null && standardOutput.length() > 0){
                                Tools.log("Process failed with the exit code of "+result+":\nSTANDARD OUTPUT:\n=================");
                                System.out.println(standardOutput);
                            } 
                            if (errorOutput != null && errorOutput.length() > 0) {
                                Tools.log("\nERROR OUTPUT:\n=================");
                                System.out.println(errorOutput);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPORT_TO_RAP.equals(e.getActionCommand())) {
                // Runs only for package items. The server's work item list is searched for the
                // first item with the same package UID.
                if (task != null && task.getPackageUID() != null) {
                    String PUID = task.getPackageUID();
                    WorkItemsResponseBean r = RAP3Client.getInstance().getWorkItems(false, false);
                    WorkItemBean rapWI = null;
                    if (r.getWorkItems() != null) {
                        for (WorkItemBean w : r.getWorkItems()) {
                            if (PUID.equals(w.getPackageUID())) {
                                rapWI = w;
                                break;
                            }
                        }
                    }
                    // No matching server item ends in the outer error dialog with this message.
                    if (rapWI == null) {
                        throw new IllegalArgumentException("Import the workitem to RAP first!");
                    }
                    // The matched server item is passed together with this task; the join below
                    // keeps the event thread blocked until the request finishes.
                    RAP3Client.getInstance().performSingleItem(rapWI, task);
                    // Wait for the request to finish
                    RAP3Client.getInstance().join();
                }
            } else {
                JOptionPane.showMessageDialog(owner, "Not yet implemented");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "Error: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

   /**
    * Returns the configured Robot home directory or null if it is not set.
    * @return the configured Robot home directory or null if it is not set.
    */
    private String getRobotHome() {
        // Whitespace-only values count as unset, so callers need test only for null.
        RAP3Client client = RAP3Client.getInstance();
        ParameterMap params = client.getParameters();
        String robotHome = params == null? null : (String) params.get("rap.agent.robotHome");
        if (robotHome == null || robotHome.trim().isEmpty()) {
            return null;
        } else {
            return robotHome;
        }
    }

    /**
     * Null is allowed; commands then fall back to workItemFile.
     */
    public void setTask(ExecutedItem task) {
        this.task = task;
    }

    public Component getOwner() {
        return owner;
    }

    /**
     * Also used as the parent of every JOptionPane dialog shown here.
     */
    public void setOwner(Component owner) {
        this.owner = owner;
    }

    public File getWorkItemFile() {
        return workItemFile;
    }

    /**
     * Used only when the task is null or has no work item file of its own.
     */
    public void setWorkItemFile(File workItemFile) {
        this.workItemFile = workItemFile;
    }
    
    /**
     * Waits for a thread in a secondary event loop, so the calling event handler returns only
     * when the thread ends while events keep being dispatched.
     * @param t the thread.
     * @throws InterruptedException if the wait is interrupted.
     */
    static void joinDispatchingEvents(final Thread t) throws InterruptedException {
        // enter() on this loop blocks the calling event handler while the event queue keeps being
        // pumped, until exit() is called.
        final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // The waiter calls exit() in a finally block, so the loop ends whether t finishes or the
        // waiter is interrupted.
        Thread waiter = new Thread() {
            @Override
            public void run() {
                try {
                    t.join();
                } catch (InterruptedException ie) {
                    // Exit the loop below.
                } finally {
                    loop.exit();
                }
            }
        };
        waiter.start();
        loop.enter();
        // After the loop returns, this join makes sure t has really ended even if the waiter
        // stopped early; it returns at once when t is already done.
        t.join();
    }
}
