package com.draroren.robot.gui.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A dialog that finds text in a text component: forward or backward from the caret, optionally
 * matching the case, wrapping around at the document end. A match is selected.
 */
public class SearchDialog extends JDialog implements ActionListener {

    private JTextComponent source;
    private final JTextField text = new JTextField(20);
    private final JCheckBox matchCase = new JCheckBox("Match case");
    private final JCheckBox backward = new JCheckBox("Search backward");
    private final JLabel status = new JLabel(" ");

    /**
     * Creates the dialog.
     * @param owner the owner dialog, may be null.
     * @param modal true for a modal dialog.
     */
    public SearchDialog(Dialog owner, boolean modal) {
        super(owner, "Find", modal);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.add(new JLabel("Find:"), BorderLayout.WEST);
        row.add(text, BorderLayout.CENTER);
        p.add(row, BorderLayout.NORTH);
        JPanel opts = new JPanel(new GridLayout(3, 1));
        opts.add(matchCase);
        opts.add(backward);
        opts.add(status);
        p.add(opts, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton find = new JButton("Find Next");
        find.setActionCommand("find");
        find.addActionListener(this);
        JButton close = new JButton("Close");
        close.setActionCommand("close");
        close.addActionListener(this);
        buttons.add(find);
        buttons.add(close);
        p.add(buttons, BorderLayout.SOUTH);
        setContentPane(p);
        getRootPane().setDefaultButton(find);
        text.setActionCommand("find");
        text.addActionListener(this);
        // Escape takes the same path as the Close button and only hides the dialog.
        getRootPane().registerKeyboardAction(this, "close", KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
    }

    /**
     * Sets the text component to search in.
     * @param source the component.
     */
    public void setSource(JTextComponent source) {
        this.source = source;
        String sel = source == null ? null : source.getSelectedText();
        // Only a non-empty, single-line selection replaces the search text. Otherwise the previous
        // text stays.
        if (sel != null && !sel.isEmpty() && sel.indexOf('\n') < 0) {
            text.setText(sel);
        }
        // The text is selected so that typing replaces it.
        text.selectAll();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("close".equals(e.getActionCommand())) {
            setVisible(false);
        } else if ("find".equals(e.getActionCommand())) {
            // A single space clears the message without emptying the label.
            status.setText(find() ? " " : "Text not found");
        }
    }

    /**
     * Finds the next match of the text and selects it.
     * @return true when found.
     */
    boolean find() {
        String what = text.getText();
        if (source == null || what.isEmpty()) {
            return false;
        }
        Document doc = source.getDocument();
        String content;
        try {
            content = doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            return false;
        }
        if (!matchCase.isSelected()) {
            // Case is ignored by lower-casing both the content and the searched text.
            content = content.toLowerCase();
            what = what.toLowerCase();
        }
        int i;
        if (backward.isSelected()) {
            // The search starts one character before the selection, so the current match is not
            // found again. With a selection starting at 10, only matches starting at 9 or earlier
            // are found.
            int from = source.getSelectionStart() - 1;
            i = from < 0 ? -1 : content.lastIndexOf(what, from);
            if (i < 0) {
                // Wraps around to the last match in the document.
                i = content.lastIndexOf(what);
            }
        } else {
            // Searching from the selection end skips the match that is selected now.
            i = content.indexOf(what, source.getSelectionEnd());
            if (i < 0) {
                i = content.indexOf(what);
            }
        }
        if (i < 0) {
            return false;
        }
        // Placing the caret and then moving it selects from i to the end of the match, leaving the
        // caret after the match.
        source.setCaretPosition(i);
        source.moveCaretPosition(i + what.length());
        // Keeps the selection visible while the focus is in the dialog.
        source.getCaret().setSelectionVisible(true);
        return true;
    }
}
