package com.draroren.robot.gui.components;

import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A text field holding a file or folder path with a "..." button that opens a file chooser.
 * A path chosen in the chooser is put into the field and fired as the property
 * "fileSelectedInChooser" (new value: the file). With the relative path option on and its check
 * box selected, a chosen path is put in relative to the option's folder.
 */
public class FileComponent extends JPanel implements ActionListener {

    private final JTextField field = new JTextField(20);
    private final JButton button = new JButton("...");
    private final boolean directories;
    private JFileChooser chooser;
    private final JCheckBox relativeCheckBox = new JCheckBox();
    /**
     * Kept from construction so that setError(null) puts back the field's own border instead of
     * leaving the red one.
     */
    private final Border fieldBorder = field.getBorder();
    /**
     * Null while the relative path option is off. actionPerformed then neither resolves nor
     * creates relative paths.
     */
    private File relativeBase;
    private boolean openMode = true;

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
        // Created on first use only. A chooser given through setFileChooser keeps its own
        // selection mode.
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

    /** Returns the "relative path" check box; the owner adds it to its layout. */
    public JCheckBox getRelativeCheckBox() {
        return relativeCheckBox;
    }

    /**
     * Turns the relative path option on or off.
     * @param enabled true to offer relative paths.
     * @param base the folder the paths are relative to.
     * @param text the text of the check box.
     */
    public void setRelativePathEnabled(boolean enabled, File base, String text) {
        // Turning the option off drops the base folder, so relative paths are off even if the
        // check box is still selected.
        relativeBase = enabled ? base : null;
        relativeCheckBox.setText(text);
        relativeCheckBox.setEnabled(enabled);
    }

    /**
     * Sets whether the chooser opens a file (true, the default) or saves one.
     * @param openMode true for the open dialog, false for the save dialog.
     */
    public void setOpenMode(boolean openMode) {
        this.openMode = openMode;
    }

    /**
     * Marks the field as invalid with a red border and the message as its tool tip.
     * @param error the message, or null to clear the mark.
     */
    public void setError(String error) {
        field.setBorder(error == null ? fieldBorder : BorderFactory.createLineBorder(Color.RED));
        field.setToolTipText(error);
    }

    /** Returns the button that opens the chooser. */
    public AbstractButton getButton() {
        return button;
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
        // A blank field leaves the chooser at whatever folder or selection it had last.
        if (s != null && !s.trim().isEmpty()) {
            File f = new File(s.trim());
            // A relative entry is resolved against the base folder. For example, "img/a.png" with
            // base /proj opens at /proj/img/a.png.
            if (!f.isAbsolute() && relativeBase != null) {
                f = new File(relativeBase, s.trim());
            }
            // An existing folder becomes the start folder. A file, or a path that does not exist,
            // is preselected instead.
            if (f.isDirectory()) {
                fc.setCurrentDirectory(f);
            } else {
                fc.setSelectedFile(f);
            }
        }
        int option = openMode ? fc.showOpenDialog(this) : fc.showSaveDialog(this);
        if (option == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
            File f = fc.getSelectedFile();
            String path = null;
            // If no relative path can be made (null or IOException), the absolute path is used.
            if (relativeBase != null && relativeCheckBox.isSelected()) {
                try {
                    path = Utils.getRelativePath(f, relativeBase);
                } catch (IOException ex) {
                    path = null;
                }
            }
            field.setText(path == null ? f.getAbsolutePath() : path);
            // The old value is null and the file is never null, so the event fires even when the
            // same file is chosen again.
            firePropertyChange("fileSelectedInChooser", null, f);
        }
    }
}
