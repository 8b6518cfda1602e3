package com.draroren.robot.scripting.converter;

import com.draroren.robot.rap.components.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "Conversion Progress" step of the {@link JavaConverterDialog}: it runs the conversion task,
 * shows its progress and then its result or error, and enables the wizard's button when the task
 * is done.
 */
class FinalPanel extends JPanel implements PropertyChangeListener {

    /**
     * Not null once started; this is what keeps a second showing of the step from running the
     * conversion again.
     */
    private final ConversionTask task;
    private final JButton button;
    private final ProgressPanel pnlProgress = new ProgressPanel();
    private final JTextArea txtResult = new JTextArea(6, 40);
    private Thread thread;

    FinalPanel(ConversionTask task, JButton button) {
        super(new BorderLayout());
        this.task = task;
        this.button = button;
        setOpaque(false);
        txtResult.setEditable(false);
        txtResult.setLineWrap(true);
        txtResult.setWrapStyleWord(true);
        pnlProgress.setOpaque(false);
        pnlProgress.setMeasurable(task);
        // Only the "processFinished" property reaches propertyChange, so the result is shown once,
        // when the task has ended.
        pnlProgress.addPropertyChangeListener("processFinished", this);
        add(pnlProgress, BorderLayout.NORTH);
        add(new JScrollPane(txtResult), BorderLayout.CENTER);
    }

    /**
     * Starts the conversion the first time the step shows.
     * @param cfg the wizard's values, which the task reads.
     */
    public void loadPreferences(Object cfg) {
        if (thread == null) {
            // Stays disabled until propertyChange reports the task done.
            button.setEnabled(false);
            thread = new Thread(task, "Java conversion");
            thread.start();
            pnlProgress.startMeasuring();
        }
    }

    /**
     * Returns whether the conversion is done.
     */
    public boolean isContentValid() {
        // A progress of 1 or more counts as done.
        return task.getProgress() >= 1;
    }

    /** Shows the result when the progress panel reports the task done. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        txtResult.setText(task.getProgressDescription());
        // A task with an error shows its description in red.
        txtResult.setForeground(task.error == null ? getForeground() : Color.red);
        button.setEnabled(true);
    }
}
