package com.draroren.robot.gui;

/**
 * A plugin that extends the main window, for example with menu items or tool bar buttons.
 * The main window calls it once, when the window is built. A plugin that also implements
 * {@link MenuStateListener} is told whenever the menu state may have changed.
 */
public interface GuiComponent {

    /**
     * Called once the main window has its menu bar and tool bar.
     * @param frame the main window.
     */
    void setMainFrame(MainFrame frame);
}
