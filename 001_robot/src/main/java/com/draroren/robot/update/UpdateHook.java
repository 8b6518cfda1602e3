package com.draroren.robot.update;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The JVM shutdown hook which runs the planned update actions when the application exits.
 * It writes an update log, whose path it saves in the configuration as <code>update.log</code>,
 * and opens the log in the web browser if an action fails.
 */
class UpdateHook extends Thread {

    /** The planned update actions, run in this order. */
    final List<AbstractUpdateAction> tasks = new ArrayList<AbstractUpdateAction>();

    /**
     * Creates the hook.
     */
    UpdateHook() {
        super("Update hook");
    }

    /**
     * Runs the planned actions. It stops at the first action that fails.
     */
    @Override
    public void run() {
        File logFile = null;
        PrintStream log;
        try {
            logFile = File.createTempFile("robot_update_", ".log", AbstractUpdateAction.getTempDirectory());
            log = new PrintStream(new FileOutputStream(logFile), true);
            UserConfiguration.getInstance().setString("update.log", logFile.getAbsolutePath());
        } catch (IOException ex) {
            ex.printStackTrace();
            logFile = null;
            log = System.err;
        }
        log.println("Update started on " + new Date());
        boolean failed = false;
        for (AbstractUpdateAction task : tasks) {
            try {
                task.execute(log);
            } catch (Exception ex) {
                failed = true;
                log.println("The update failed:");
                ex.printStackTrace(log);
                break;
            }
        }
        if (!failed) {
            log.println("Update finished on " + new Date());
        }
        if (logFile != null) {
            log.close();
        }
        UserConfiguration.saveConfiguration();
        if (failed && logFile != null) {
            try {
                Utils.execOpenURL(logFile.toURI().toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
