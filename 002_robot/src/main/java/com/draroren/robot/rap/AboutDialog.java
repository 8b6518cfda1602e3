package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The About dialog: the agent's name and version and its licence text.
 */
class AboutDialog extends JDialog {

    AboutDialog(JFrame owner) {
        // Modal, so the owner is blocked until the dialog is closed.
        super(owner, true);
        Tools t = Tools.getInstance();
        String name = t.getProperty("agentName");
        setTitle(name);
        JLabel title = new JLabel(name + " " + RAP3Constants.VERSION, t.getIcon("agent32.png"), SwingConstants.LEFT);
        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        try {
            text.setText(Tools.getLicense());
        } catch (IOException ex) {
            text.setText(ex.getMessage());
        }
        // Setting the text leaves the caret at the end, which would scroll the area to the bottom.
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(500, 300));
        JButton close = new JButton(t.getString("agent.controls.btnClose"));
        close.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(close);
        getContentPane().add(title, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        // Placed after pack, so the final size is known when the dialog is centred on the owner.
        setLocationRelativeTo(owner);
    }
}
