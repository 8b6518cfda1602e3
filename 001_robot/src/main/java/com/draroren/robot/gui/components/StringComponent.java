package com.draroren.robot.gui.components;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field with a "..." button beside it. The owner listens to the button to offer a choice
 * of values, e.g. a dialog that fills the field.
 */
public class StringComponent extends JPanel {

    private final JTextField field = new JTextField();
    private final JButton button = new JButton("...");

    /** Creates the component. */
    public StringComponent() {
        super(new BorderLayout(2, 0));
        // Narrow side margins keep the "..." button close to the width of its text.
        button.setMargin(new Insets(0, 4, 0, 4));
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    /** Returns the button. */
    public JButton getButton() {
        return button;
    }

    /** Returns the text field. */
    public JTextField getTextField() {
        return field;
    }

    /** Returns the text field as a component. */
    public JComponent getField() {
        // The same object as getTextField(), typed as a JComponent.
        return field;
    }

    /** Returns the text. */
    public String getText() {
        return field.getText();
    }

    /**
     * Sets the text.
     * @param text the text, may be null.
     */
    public void setText(String text) {
        field.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // JPanel.setEnabled does not pass on to the children, so the field and the button are
        // switched here as well.
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
