package com.draroren.robot.rap;

/**
 * Look-and-feel settings applied on macOS before the window is built: the menu bar at the top
 * of the screen and the application name in it.
 */
class MacTweaks implements Runnable {

    @Override
    public void run() {
        // These properties take effect only when set before the first AWT window is created.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.application.name", Tools.getInstance().getProperty("agentName"));
    }
}
