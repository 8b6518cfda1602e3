package com.draroren.robot.gui.components;

/**
 * A task that a {@link PreferencePanelDialog} performs when it is closed with the OK button.
 */
public interface PreferencePanelDialogTask {

    /**
     * Called after the dialog was closed with OK and its values were saved.
     * @param dlg the dialog.
     */
    void dialogClosedWithOK(PreferencePanelDialog dlg);
}
