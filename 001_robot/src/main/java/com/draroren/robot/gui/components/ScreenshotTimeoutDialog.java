package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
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
 * A dialog that asks for a delay before a screen is captured, e.g. "5s" or "500ms" (the time
 * format of the script language). OK is enabled only while the time is valid.
 */
public class ScreenshotTimeoutDialog extends JDialog implements ActionListener, DocumentListener {

    private final JTextField txtTime = new JTextField(8);
    private final JPanel center = new JPanel(new BorderLayout(4, 4));
    private final JButton btnOk = new JButton(ApplicationSupport.getString("btnOk"), ApplicationSupport.getImageIcon("ok15.gif"));
    private final JButton btnCancel = new JButton(ApplicationSupport.getString("btnCancel"), ApplicationSupport.getImageIcon("cancel16.png"));
    private final boolean allowZero;
    /**
     * Starts true so that closing through the window button or Escape counts as a cancel; only OK
     * clears it.
     */
    private boolean canceled = true;
    /**
     * -1 marks a time that is not valid; update() recomputes it on every edit of the field.
     */
    private long time = -1;

    /**
     * Creates the dialog.
     * @param owner the owner frame, may be null.
     * @param title the dialog title.
     * @param modality the modality.
     * @param message the message shown above the time field, plain text or HTML.
     * @param time the initial time, e.g. "5s".
     * @param allowZero true to accept a zero delay.
     */
    public ScreenshotTimeoutDialog(Frame owner, String title, ModalityType modality, String message, String time, boolean allowZero) {
        super(owner, title, modality);
        this.allowZero = allowZero;
        JPanel pnlTime = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlTime.add(new JLabel("Delay:"));
        pnlTime.add(txtTime);
        pnlTime.add(new JLabel("(for example 5s or 500ms)"));
        center.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        if (message != null) {
            center.add(Utils.createHTMLMessagePane(message), BorderLayout.CENTER);
        }
        center.add(pnlTime, BorderLayout.SOUTH);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnOk);
        south.add(btnCancel);
        JPanel content = new JPanel(new BorderLayout());
        content.add(center, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        // Enter in the field goes through actionPerformed and closes the dialog only while OK is
        // enabled, so an invalid time keeps the dialog open.
        txtTime.addActionListener(this);
        // The listener is added before the text is set, so that setting it runs update() and OK
        // starts in the state of the initial time.
        txtTime.getDocument().addDocumentListener(this);
        txtTime.setText(time);
        getRootPane().setDefaultButton(btnOk);
        Utils.registerDialogForEscape(this, btnCancel);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Sets a titled border around the message and the time field.
     * @param title the border title.
     */
    public void setBorderTitle(String title) {
        center.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6),
                BorderFactory.createTitledBorder(title)));
        pack();
    }

    /** Returns true if the dialog was closed other than through OK. */
    public boolean isCanceled() {
        return canceled;
    }

    /** Returns the delay in milliseconds, or -1 if the time is not valid. */
    public long getTime() {
        return time;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reset on each showing so a dialog shown again does not report the OK of an earlier
            // showing.
            canceled = true;
        }
        super.setVisible(visible);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnCancel) {
            dispose();
        } else if (btnOk.isEnabled()) {
            canceled = false;
            dispose();
        }
    }

    /** Parses the time and enables OK when it is valid. */
    private void update() {
        try {
            // Any exception of the parser leaves the time at -1, which disables OK.
            time = TokenParserImpl.getParser().parseTime(txtTime.getText(), "delay").longValue();
        } catch (Exception ex) {
            time = -1;
        }
        // Example: with allowZero false, "0s" parses to 0 and OK stays disabled; a negative value
        // never enables it.
        btnOk.setEnabled(time > 0 || (allowZero && time == 0));
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }
}
