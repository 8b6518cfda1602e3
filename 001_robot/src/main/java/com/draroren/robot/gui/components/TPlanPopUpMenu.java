package com.draroren.robot.gui.components;

import javax.swing.JPopupMenu;

/**
 * The pop-up menu of the application. It keeps its items in the look of the menu bar items and
 * shows as a heavyweight window, so that it is painted over the desktop view.
 */
public class TPlanPopUpMenu extends JPopupMenu {

    /** Creates an empty pop-up menu. */
    public TPlanPopUpMenu() {
        // Set once here, so it holds for every showing of the menu, whatever items are added
        // later.
        setLightWeightPopupEnabled(false);
    }
}
