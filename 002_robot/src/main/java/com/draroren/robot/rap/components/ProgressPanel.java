package com.draroren.robot.rap.components;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A panel with a description and a progress bar that polls a {@link Measurable}. A negative
 * progress shows an indeterminate bar; when the progress reaches 1 the panel stops and fires the
 * property change "processFinished".
 */
public class ProgressPanel extends JPanel {

    private final JLabel lblDescription = new JLabel();
    /**
     * A range of 0 to 1000 keeps tenths of a percent on the bar.
     */
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final Timer timer;
    private Measurable measurable;
    private boolean timeEstimateEnabled;
    private long startTime;

    public ProgressPanel() {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(lblDescription, BorderLayout.NORTH);
        add(bar, BorderLayout.CENTER);
        bar.setStringPainted(true);
        // Polls on the event dispatch thread every 500 ms until setUpdateInterval changes it.
        timer = new Timer(500, e -> update());
    }

    public void setDescription(String description) {
        lblDescription.setText(description);
    }

    public void setMeasurable(Measurable measurable) {
        this.measurable = measurable;
    }

    /**
     * Starts polling the measurable.
     */
    public void startMeasuring() {
        startTime = System.currentTimeMillis();
        // Updated at once, so the bar is filled in before the first timer tick.
        update();
        timer.start();
    }

    public void stopMeasuring() {
        timer.stop();
    }

    /** Whether the bar shows the estimated remaining time beside the percentage. */
    public void setTimeEstimateEnabled(boolean enabled) {
        this.timeEstimateEnabled = enabled;
    }

    /** How often the measurable is polled, in milliseconds. */
    public void setUpdateInterval(int updateInterval) {
        timer.setDelay(updateInterval);
    }

    private void update() {
        if (measurable == null) {
            return;
        }
        if (measurable instanceof DescriptionProvider) {
            String d = ((DescriptionProvider) measurable).getProgressDescription();
            if (d != null) {
                lblDescription.setText(d);
            }
        }
        float p = measurable.getProgress();
        // A negative progress shows an indeterminate bar with no text.
        if (p < 0) {
            bar.setIndeterminate(true);
            bar.setString("");
        } else {
            bar.setIndeterminate(false);
            // Progress above 1 is clamped, so the bar and the text never pass 100%.
            bar.setValue((int) (Math.min(p, 1) * 1000));
            String s = (int) (Math.min(p, 1) * 100) + "%";
            if (timeEstimateEnabled && p > 0 && p < 1) {
                // Remaining time is elapsed × (1 − p) / p: 60 s elapsed at p = 0.25 gives 180 s,
                // shown as "(3:00)".
                long left = (long) ((System.currentTimeMillis() - startTime) * (1 - p) / p) / 1000;
                s += String.format(" (%d:%02d)", left / 60, left % 60);
            }
            bar.setString(s);
        }
        // The timer stops first, so "processFinished" fires only once per start.
        if (p >= 1) {
            timer.stop();
            firePropertyChange("processFinished", false, true);
        }
    }
}
