package com.draroren.robot.gui;

/**
 * Listens to changes of the main window state (connection, active editor, running script), so
 * that it can enable or disable its own menu items and buttons.
 */
public interface MenuStateListener {

    /**
     * Called after the main window has updated the state of its menus.
     * @param mainFrame the main window.
     */
    void menuStateChanged(MainFrame mainFrame);
}
