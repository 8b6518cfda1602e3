package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A modal dialog that asks for a name, e.g. of a new or renamed folder. On OK it sends an
 * action event with the dialog as its source to the listener given to
 * {@link #setVisible(boolean, ActionListener, String, String, String)}; the dialog closes unless
 * the listener throws an exception, which keeps it open for another name.
 */
public class NameDialog extends JDialog implements ActionListener, DocumentListener {

    private final JTextField text = new JTextField(30);
    private final JLabel label = new JLabel();
    private final JPanel center = new JPanel(new BorderLayout(4, 4));
    private final JButton btnOk = new JButton(ApplicationSupport.getString("btnOk"), ApplicationSupport.getImageIcon("ok15.gif"));
    private final JButton btnCancel = new JButton(ApplicationSupport.getString("btnCancel"), ApplicationSupport.getImageIcon("cancel16.png"));
    private ActionListener listener;
    private String originalName;
    /**
     * By default OK is allowed with an empty name and with the unchanged name.
     */
    private boolean allowEmptyName = true;
    private boolean allowSameName = true;
    private boolean canceled = true;

    /** Creates the dialog, owned by the active window. */
    public NameDialog() {
        this(null);
    }

    /**
     * Creates the dialog.
     * @param owner the owner window, or null for the active window.
     */
    public NameDialog(Window owner) {
        // Application-modal, so showing the dialog blocks the caller until it closes.
        super(owner, ModalityType.APPLICATION_MODAL);
        JPanel content = new JPanel(new BorderLayout());
        center.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        center.add(label, BorderLayout.WEST);
        center.add(text, BorderLayout.CENTER);
        content.add(center, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnOk);
        south.add(btnCancel);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        // Enter in the field goes through actionPerformed, so it obeys the same OK-enabled check
        // as the button.
        text.addActionListener(this);
        text.getDocument().addDocumentListener(this);
        getRootPane().setDefaultButton(btnOk);
        Utils.registerDialogForEscape(this, btnCancel);
    }

    /**
     * Sets a titled border around the name field.
     * @param title the border title.
     */
    public void setBorderTitle(String title) {
        center.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6),
                BorderFactory.createTitledBorder(title)));
    }

    /**
     * Shows or hides the dialog. Showing blocks until the dialog closes.
     * @param visible true to show.
     * @param listener the listener told on OK.
     * @param name the initial name, may be null.
     * @param title the dialog title.
     * @param labelText the label of the name field.
     */
    public void setVisible(boolean visible, ActionListener listener, String name, String title, String labelText) {
        this.listener = listener;
        this.originalName = name;
        // Reset on each showing, so a reused dialog starts canceled again.
        this.canceled = true;
        setTitle(title);
        // A colon is appended to the label. A null label gives an empty one.
        label.setText(labelText == null ? "" : labelText + ":");
        // originalName is set before this, so the document events it fires already compare against
        // the new initial name.
        text.setText(name == null ? "" : name);
        // Selects the whole name, so typing replaces it.
        text.selectAll();
        // Still needed when setText fires no document event, e.g. empty to empty.
        updateOk();
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(visible);
    }

    /**
     * Returns the name entered.
     */
    public String getRenameText() {
        return text.getText();
    }

    /**
     * Returns whether the dialog was closed without OK.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets whether OK is allowed with an empty name.
     */
    public void setAllowEmptyName(boolean allow) {
        this.allowEmptyName = allow;
        updateOk();
    }

    /**
     * Sets whether OK is allowed with the unchanged initial name.
     */
    public void setAllowSameName(boolean allow) {
        this.allowSameName = allow;
        updateOk();
    }

    private void updateOk() {
        String s = text.getText();
        // Whitespace-only counts as empty. The same-name test is exact and untrimmed, so "a "
        // differs from "a"; a null initial name never matches.
        boolean ok = (allowEmptyName || !s.trim().isEmpty()) && (allowSameName || !s.equals(originalName));
        btnOk.setEnabled(ok);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel, and Escape through it, close the dialog with canceled left true.
        if (e.getSource() == btnCancel) {
            dispose();
        } else if (btnOk.isEnabled()) {
            try {
                if (listener != null) {
                    listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok"));
                }
                // canceled is cleared only after the listener has returned without throwing.
                canceled = false;
                dispose();
            } catch (RuntimeException ex) {
                // The listener refused the name and has told the user; the dialog stays open
                text.requestFocus();
            }
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateOk();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateOk();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        updateOk();
    }
}
