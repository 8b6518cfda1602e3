package com.draroren.robot.connectors;

import com.draroren.robot.ApplicationSupport;

/**
 * Starts the application in the mode its command line asks for. It runs once, from the start
 * or from {@link ClazzLoader} when the licence class cannot be defined.
 */
public class RobotStarter implements Runnable {

    private static boolean started;

    @Override
    public void run() {
        synchronized (RobotStarter.class) {
            if (started) {
                return;
            }
            started = true;
        }
        ApplicationSupport app = ApplicationSupport.getSharedInstance();
        if (ApplicationSupport.isGUIMode()) {
            System.err.println("The GUI mode is not available in this build yet.");
            System.exit(1);
        } else {
            System.err.println("Running scripts from the command line is not available in this build yet.");
            System.exit(1);
        }
    }
}
