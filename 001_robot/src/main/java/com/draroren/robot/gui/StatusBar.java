package com.draroren.robot.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status bar at the bottom of the main window: a message field on the left, the connection
 * field on the right and an optional button that offers a restart (e.g. after an update).
 */
public class StatusBar extends JPanel {

    /**
     * A single space keeps the labels at text height while no message is shown.
     */
    private final JLabel fieldLeft = new JLabel(" ");
    private final JLabel fieldRight = new JLabel(" ");
    private final JButton restartButton = new JButton();
    private final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

    /** Creates an empty status bar. */
    StatusBar() {
        super(new BorderLayout(4, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        fieldLeft.setMinimumSize(new Dimension(10, 16));
        add(fieldLeft, BorderLayout.CENTER);
        // Hidden until setRestartAction supplies an action.
        restartButton.setVisible(false);
        // Clicking it doesn't take the keyboard focus from the window.
        restartButton.setFocusable(false);
        right.add(restartButton);
        right.add(fieldRight);
        add(right, BorderLayout.EAST);
    }

    /**
     * Returns the message field on the left.
     * @return the label showing the messages.
     */
    public JLabel getFieldLeft() {
        return fieldLeft;
    }

    /** Returns the field on the right that shows the connection. */
    JLabel getFieldRight() {
        return fieldRight;
    }

    /**
     * Shows a button with the action, or hides it.
     * @param action the action, or null to remove the button.
     */
    public void setRestartAction(Action action) {
        // The button takes its text and icon from the action. A null action leaves the button
        // hidden.
        restartButton.setAction(action);
        restartButton.setVisible(action != null);
        // Showing or hiding the button changes the layout of the right panel, so it must be laid
        // out again.
        revalidate();
        repaint();
    }
}
