package com.draroren.robot.gui.project;

import com.draroren.robot.preferences.UserConfiguration;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Switches the thumbnails of images and image collections on and off; they pop up when the
 * mouse rests on such a node of the project tree. The state is kept in the user configuration.
 * The action is meant for a check box menu item.
 */
class ThumbnailViewToggleAction extends AbstractAction {

    /** The configuration key of the state. */
    private static final String CFG_KEY = "project.showThumbnails";

    private static ThumbnailViewToggleAction instance;

    private ThumbnailViewToggleAction() {
        super("Show image thumbnails");
        putValue(SELECTED_KEY, isThumbnailEnabled());
    }

    /** Returns the shared instance. */
    static ThumbnailViewToggleAction getInstance() {
        if (instance == null) {
            instance = new ThumbnailViewToggleAction();
        }
        return instance;
    }

    /** Returns true if the thumbnails are on (the default). */
    boolean isThumbnailEnabled() {
        Boolean b = UserConfiguration.getInstance().getBoolean(CFG_KEY);
        return b == null || b;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean on = !isThumbnailEnabled();
        UserConfiguration.getInstance().setBoolean(CFG_KEY, on);
        putValue(SELECTED_KEY, on);
    }
}
