package com.draroren.robot.gui.update;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.update.UpdateManager;
import com.draroren.robot.util.Utils;

import java.awt.KeyboardFocusManager;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks for updates in the background when the main window opens. It reads the release
 * descriptor, saves the time of the check as <code>update.lastUpdateMillis</code> and tells
 * the user when a newer release is available. Nothing is checked when update support is off.
 */
public class AutoUpdaterThread extends Thread {

    /**
     * Creates the thread.
     */
    public AutoUpdaterThread() {
        super("Update check");
        setDaemon(true);
    }

    /**
     * Checks for updates. Errors are printed only.
     */
    @Override
    public void run() {
        UpdateManager um = UpdateManager.getInstance();
        if (!um.isSupportEnabled()) {
            return;
        }
        try {
            Document doc = um.getReleaseDescriptor(null, null);
            UserConfiguration.getInstance().setString("update.lastUpdateMillis", String.valueOf(System.currentTimeMillis()));
            UserConfiguration.saveConfiguration();
            Node best = um.getBestUpdate(doc);
            if (best != null) {
                String msg = "<html><body>Release <b>" + ((Element)best).getAttribute("build") + "</b> is available.<br>"
                        + "Select <b>Update & Upgrade...</b> in the menu to install it.</body></html>";
                SwingUtilities.invokeLater(() -> Utils.showMessageDialog(
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                        "Update available", msg, null, null, null, null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
