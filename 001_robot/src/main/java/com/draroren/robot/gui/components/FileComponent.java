package com.draroren.robot.gui.components;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field holding a file or folder path with a "..." button that opens a file chooser.
 * A path chosen in the chooser is put into the field and fired as the property
 * "fileSelectedInChooser" (new value: the file).
 */
public class FileComponent extends JPanel implements ActionListener {

    private final JTextField field = new JTextField(20);
    private final JButton button = new JButton("...");
    private final boolean directories;
    private JFileChooser chooser;

    /**
     * Creates the component.
     * @param directories true to choose folders, false to choose files.
     */
    public FileComponent(boolean directories) {
        super(new BorderLayout(2, 0));
        this.directories = directories;
        button.setMargin(new Insets(0, 4, 0, 4));
        button.addActionListener(this);
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    /**
     * Sets the chooser the button opens.
     * @param chooser the chooser.
     */
    public void setFileChooser(JFileChooser chooser) {
        this.chooser = chooser;
    }

    /**
     * Returns the chooser the button opens, created on first use.
     */
    public JFileChooser getFileChooser() {
        if (chooser == null) {
            chooser = new MultiScreenSupportingFileChooser();
            chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        }
        return chooser;
    }

    /** Returns the text field. */
    public JTextField getTextField() {
        return field;
    }

    /** Returns the path in the field. */
    public String getText() {
        return field.getText();
    }

    /**
     * Sets the path in the field.
     * @param text the path, may be null.
     */
    public void setText(String text) {
        field.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = getFileChooser();
        String s = field.getText();
        if (s != null && !s.trim().isEmpty()) {
            File f = new File(s.trim());
            if (f.isDirectory()) {
                fc.setCurrentDirectory(f);
            } else {
                fc.setSelectedFile(f);
            }
        }
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            File f = fc.getSelectedFile();
            field.setText(f.getAbsolutePath());
            firePropertyChange("fileSelectedInChooser", null, f);
        }
    }
}
