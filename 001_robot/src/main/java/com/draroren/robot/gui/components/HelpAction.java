package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action that shows a help topic of the local help, or opens a URL (e.g. a report file) in
 * the web browser.
 */
public class HelpAction extends AbstractAction {

    private final Component owner;
    private final String helpId;

    /**
     * Creates the action.
     * @param owner the component the help is shown for, may be null.
     * @param helpId a help ID such as "gui.project", or a URL containing "://".
     * @param label the action label.
     */
    public HelpAction(Component owner, String helpId, String label) {
        super(label, ApplicationSupport.getImageIcon("help16.gif"));
        this.owner = owner;
        this.helpId = helpId;
        // The tool tip repeats the label.
        putValue(Action.SHORT_DESCRIPTION, label);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (helpId.contains("://")) {
            try {
                Utils.execOpenURL(helpId);
            } catch (Exception ex) {
                // Failures are shown to the user instead of being thrown from the event handler.
                Utils.showErrorDialog(owner, "Failed to Open", "The URL " + helpId + " could not be opened:\n" + ex.getMessage(), ex, true);
            }
        } else if (MainFrame.getInstance() != null) {
            MainFrame.getInstance().showHelpDialog(helpId, owner);
        }
    }
}
