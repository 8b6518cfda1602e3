package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.MainFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

/**
 * Opens the recorder history window (the {@link RecorderHistoryPanel}).
 */
class RecorderHistoryAction extends AbstractAction {

    /**
     * Created on first use under the class lock in getSharedInstance.
     */
    private static RecorderHistoryAction instance;
    private JFrame window;

    private RecorderHistoryAction() {
        super("Recorder History");
    }

    /** Returns the action (there is one). */
    static synchronized RecorderHistoryAction getSharedInstance() {
        if (instance == null) {
            instance = new RecorderHistoryAction();
        }
        return instance;
    }

    /**
     * Shows the window, creating it on the first call.
     * @param e the event, may be null.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The window is made once and reused. A JFrame hides on close by default, so reopening
        // shows the same panel in its old state.
        if (window == null) {
            window = new JFrame("Recorder History");
            window.setContentPane(RecorderHistoryPanel.getSharedInstance());
            window.setSize(new Dimension(800, 600));
            // Centred only when created; later calls leave it where the user moved it.
            MainFrame.centerDlg(MainFrame.getInstance(), window);
        }
        window.setVisible(true);
        window.toFront();
    }
}
