package com.draroren.robot.gui.dialogs;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * The login dialog the Robot shows before its main window.
 */
public class LoginDialog extends JDialog {

    /**
     * Returns the window of the dialog.
     * @return this dialog.
     */
    public Window getWindow() {
        // Callers that need a Window get this dialog itself.
        return this;
    }
}
