package com.draroren.robot.gui.components;

import javax.swing.JMenu;

/**
 * A sub-menu of the application's menus and pop-up menus. Like {@link TPlanPopUpMenu} its pop-up
 * shows as a heavyweight window, so that it is painted over the desktop view.
 */
public class TPlanMenu extends JMenu {

    /** Creates a sub-menu without a label. */
    public TPlanMenu() {
        this("");
    }

    /**
     * Creates a sub-menu.
     * @param text the menu label.
     */
    public TPlanMenu(String text) {
        super(text);
        // The setting is made on the pop-up that JMenu creates for its items; JMenu itself has no
        // such setting.
        getPopupMenu().setLightWeightPopupEnabled(false);
    }
}
