package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.rap.components.ProgressPanel;
import com.draroren.robot.util.Stoppable;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * An application modal dialog with a progress bar that follows a {@link Measurable} task. It
 * closes itself when the task reports its end; a task that is {@link Stoppable} gets a Stop
 * button.
 */
public class ProgressDialog extends JDialog implements ActionListener, PropertyChangeListener {

    private final ProgressPanel pnlProgress = new ProgressPanel();
    private final JButton btnStop = new JButton("Stop", ApplicationSupport.getImageIcon("stop16.gif"));
    private Measurable measurable;

    /**
     * Creates the dialog.
     * @param owner the owner window, may be null.
     * @param title the title.
     * @param description the text above the progress bar, may be null.
     */
    public ProgressDialog(Window owner, String title, String description) {
        // Application modal means setVisible(true) blocks until the dialog is disposed.
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        // The window close button does nothing; only Stop or the task's end closes the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout());
        setContentPane(content);
        pnlProgress.setDescription(description);
        pnlProgress.addPropertyChangeListener(this);
        content.add(pnlProgress, BorderLayout.CENTER);
        btnStop.addActionListener(this);
        btnStop.setVisible(false);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
        south.add(btnStop);
        content.add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Sets the text above the progress bar.
     * @param desc the text, may be null.
     */
    public void setDescription(String desc) {
        pnlProgress.setDescription(desc);
        // A longer or shorter text changes the size, so the dialog is packed and centred again.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Sets the task whose progress the dialog shows.
     * @param measurable the task.
     */
    public void setMeasurable(Measurable measurable) {
        this.measurable = measurable;
        pnlProgress.setMeasurable(measurable);
        btnStop.setVisible(measurable instanceof Stoppable);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Turns the estimate of the remaining time on or off.
     * @param enabled true to show it.
     */
    public void setTimeEstimateEnabled(boolean enabled) {
        pnlProgress.setTimeEstimateEnabled(enabled);
    }

    /**
     * Shows the dialog and starts following the task. Showing blocks until the task ends or is
     * stopped.
     */
    @Override
    public void setVisible(boolean visible) {
        // Measuring must start before super.setVisible, because that call blocks while the modal
        // dialog is shown.
        if (visible && measurable != null) {
            pnlProgress.startMeasuring();
        }
        super.setVisible(visible);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnStop) {
            // The dialog closes at once and does not wait for the task to report its end.
            if (measurable instanceof Stoppable) {
                ((Stoppable) measurable).stop();
            }
            pnlProgress.stopMeasuring();
            dispose();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A finish event is acted on only while the dialog is shown.
        if ("processFinished".equals(evt.getPropertyName()) && isVisible()) {
            dispose();
        }
    }
}
