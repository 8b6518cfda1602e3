package com.draroren.robot.connectors;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.RemoteDesktopClientFactory;
import com.draroren.robot.remotecontrol.RemoteControlServer;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.Utils;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Starts the application in the mode its command line asks for. It runs once, from the start
 * or from {@link ClazzLoader} when the licence class cannot be defined.
 */
public class RobotStarter implements Runnable {

    /**
     * Guarded by the class lock. It is never reset, so a second start is a no-op.
     */
    private static boolean started;

    @Override
    public void run() {
        // The check and the set are under one lock, so two callers cannot both start the
        // application.
        synchronized (RobotStarter.class) {
            if (started) {
                return;
            }
            started = true;
        }
        // This needs main to have set the shared instance first, or the next line fails on null.
        ApplicationSupport app = ApplicationSupport.getSharedInstance();
        boolean serving = false;
        if (app.getRemoteControlPort() != null) {
            try {
                new RemoteControlServer(app.getRemoteControlPort()).start();
                serving = true;
            } catch (IOException ex) {
                // The start goes on without the server. With -n the script run below then takes
                // place.
                System.err.println("The remote control server could not be started on port " + app.getRemoteControlPort() + ": " + ex.getMessage());
            }
        }
        List<String> args = ApplicationSupport.getInputArguments();
        if (ApplicationSupport.isGUIMode()) {
            startGui(ApplicationSupport.getInputArguments());
        } else if (!serving || args.contains("-r") || args.contains("--run")) {
            // Without a script to run, a headless Robot keeps running while its server does
            app.createAutomatedRunnable("main", ApplicationSupport.getInputArguments().toArray(new String[0]), System.out, true).run();
        }
    }

    /**
     * Opens the main window: reopens the last project, opens the script of -e, and then runs
     * the script of -r (with its -v, -c and -p options) or connects to the desktop of -c.
     */
    private static void startGui(final List<String> args) {
        String run = null, edit = null, connect = null, password = null;
        // An option given as the last argument has no value and is ignored. A repeated option
        // keeps its last value.
        for (int i = 0; i + 1 < args.size(); i++) {
            String a = args.get(i);
            if (a.equals("-r") || a.equals("--run")) {
                run = args.get(++i);
            } else if (a.equals("-e") || a.equals("--edit")) {
                edit = args.get(++i);
            } else if (a.equals("-c") || a.equals("--connect")) {
                connect = args.get(++i);
            } else if (a.equals("-p") || a.equals("--password")) {
                password = args.get(++i);
            }
        }
        final ScriptManagerImpl sm = new ScriptManagerImpl(false);
        if (run != null) {
            // The path is resolved against the working folder now, before the window opens.
            sm.setScriptToRun(new File(run).getAbsoluteFile());
        }
        final String runFile = run, editFile = edit, url = connect, pwd = password;
        SwingUtilities.invokeLater(() -> {
            MainFrame mf;
            try {
                mf = new MainFrame(sm, runFile != null);
            } catch (HeadlessException ex) {
                // Without its window the Robot ends here; the remote control server would keep it running
                System.err.println("The main window could not open: " + ex);
                System.exit(ExecOrCompileThread.EXIT_CODE_ERROR);
                return;
            }
            try {
                ProjectBean.reopen(true);
            } catch (Exception ex) {
                System.err.println("The last project could not be reopened: " + ex.getMessage());
            }
            // Hides the update menu item when updates are off, or plans the automatic check
            com.draroren.robot.gui.update.UpdateManagerDialog.createAction();
            mf.setVisible(true);
            for (String f : new String[] {editFile, runFile}) {
                // A schedule to run is no script to edit
                if (f != null && !(f == runFile && f.toLowerCase().endsWith(".xml"))) {
                    try {
                        mf.getDocumentTabbedPane().getEditorForFile(new File(f), true, true);
                    } catch (IOException ex) {
                        Utils.showErrorDialog(mf, "Open Failed", "The file " + f + " could not be opened:\n" + ex.getMessage(), ex, true);
                    }
                }
            }
            if (runFile != null) {
                // The thread connects to the -c desktop itself; the window shows that client
                final ExecOrCompileThread t = new ExecOrCompileThread(args.toArray(new String[0]), null, sm, mf, null);
                t.start();
                // The Robot ends with the exit code of the run once the script or schedule is done
                new Thread(() -> {
                    try {
                        t.join();
                    } catch (InterruptedException ex) {
                        // When interrupted, the program is not ended.
                        return;
                    }
                    // Here a missing exit code ends with 0, unlike the error code of
                    // AutomatedRunnable.
                    SwingUtilities.invokeLater(() -> mf.exit(t.getExitCode() == null ? 0 : t.getExitCode()));
                }, "Exit on finish").start();
            } else if (url != null) {
                connect(url, pwd);
            }
        });
    }

    /** Connects to a desktop in the background; the main window shows the client once connected. */
    private static void connect(final String url, final String password) {
        new Thread("Connect " + url) {
            @Override
            public void run() {
                try {
                    RemoteDesktopClient c = RemoteDesktopClientFactory.getInstance().getClientForURI(url);
                    Map<String, Object> params = new HashMap<>();
                    params.put("URI", url);
                    // Without -p no PASSWORD entry is passed, not an empty one.
                    if (password != null) {
                        params.put("PASSWORD", password);
                    }
                    c.setLoginParams(params);
                    c.connect();
                } catch (final Exception ex) {
                    // The dialog is shown on the event thread, since this runs on the connect
                    // thread.
                    SwingUtilities.invokeLater(() -> Utils.showErrorDialog(MainFrame.getInstance(), "Connection Failed",
                            "Failed to connect to " + url + ":\n" + ex.getMessage(), ex, true));
                }
            }
        }.start();
    }
}
