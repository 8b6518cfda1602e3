package com.draroren.robot.gui.update;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A modal dialog asking for a file or URL, with a button to browse for a ZIP file.
 */
public class FileDialog extends JDialog implements ActionListener {

    private final JLabel lbl = new JLabel();
    private final JTextField txt = new JTextField(40);
    private final JButton btnBrowse = new JButton("Browse..."),
                          btnOk = new JButton(ApplicationSupport.getString("btnOk")),
                          btnCancel = new JButton(ApplicationSupport.getString("btnCancel"));
    /** The validator called on OK, or <code>null</code>. */
    private ActionListener validator;
    /** True unless the dialog was closed with OK. */
    private boolean canceled = true;

    /**
     * Creates the dialog.
     *
     * @param owner The owner dialog.
     */
    public FileDialog(Dialog owner) {
        // Modal, so setVisible(true) blocks the caller until the dialog is disposed.
        super(owner, true);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(lbl, BorderLayout.WEST);
        content.add(txt, BorderLayout.CENTER);
        content.add(btnBrowse, BorderLayout.EAST);
        JPanel pnlSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSouth.add(btnOk);
        pnlSouth.add(btnCancel);
        content.add(pnlSouth, BorderLayout.SOUTH);
        btnBrowse.setIcon(ApplicationSupport.getImageIcon("folder_open16.png"));
        btnOk.setIcon(ApplicationSupport.getImageIcon("ok15.gif"));
        btnCancel.setIcon(ApplicationSupport.getImageIcon("cancel16.png"));
        btnBrowse.addActionListener(this);
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        setContentPane(content);
        // Enter presses OK, so it also runs the validator.
        getRootPane().setDefaultButton(btnOk);
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /**
     * Sets the text of the field.
     *
     * @param text The file or URL.
     */
    public void setText(String text) {
        txt.setText(text);
    }

    /**
     * Returns the text of the field.
     *
     * @return The file or URL.
     */
    public String getText() {
        return txt.getText();
    }

    /**
     * Returns <code>true</code> unless the dialog was closed with OK.
     *
     * @return true or false.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Shows or hides the dialog.
     *
     * @param visible true to show the dialog; it blocks until the dialog is closed.
     * @param validator Called on OK, or <code>null</code>. A runtime exception it throws
     * is shown and keeps the dialog open.
     * @param text The text to show in the field, or <code>null</code> to keep the current one.
     * @param title The dialog title.
     * @param label The label of the field.
     */
    public void setVisible(boolean visible, ActionListener validator, String text, String title, String label) {
        this.validator = validator;
        if (text != null) {
            txt.setText(text);
        }
        setTitle(title);
        lbl.setText(label);
        // Reset on every showing so an OK from an earlier showing does not carry over.
        canceled = true;
        // Pack after the title and label are set, so the size fits the new label text.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(visible);
    }

    /**
     * Handles the buttons.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(btnBrowse)) {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("ZIP files", "zip"));
            File f = new File(txt.getText());
            // Only an existing regular file is preselected; a folder, a URL or an empty field
            // leaves the chooser at its default.
            if (f.isFile()) {
                chooser.setSelectedFile(f);
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                txt.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        } else if (e.getSource().equals(btnCancel)) {
            dispose();
        } else {
            if (validator != null) {
                try {
                    // The event source is this dialog, so the validator can read getText().
                    validator.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok"));
                } catch (RuntimeException ex) {
                    Utils.showErrorDialog(this, getTitle(), ex.getMessage(), null);
                    // Returning here keeps the dialog open and canceled still true.
                    return;
                }
            }
            // Set before dispose(), because dispose() ends the modal wait and the caller then
            // reads isCanceled().
            canceled = false;
            dispose();
        }
    }
}
