package com.draroren.robot.gui.connector;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The dialog of the results to export to the test management server. There is one dialog;
 * {@link #createInstance(MainFrame)} creates it and {@link #setFiles(List)} sets the result
 * reports it lists.
 */
public class ExportResultsDialog extends JDialog {

    private static ExportResultsDialog instance;

    private final DefaultListModel<File> files = new DefaultListModel<>();

    private ExportResultsDialog(MainFrame owner) {
        super(owner, "Export Results", ModalityType.APPLICATION_MODAL);
        JList<File> list = new JList<>(files);
        JScrollPane sc = new JScrollPane(list);
        sc.setPreferredSize(new Dimension(480, 160));
        sc.setBorder(BorderFactory.createTitledBorder("Results to export"));
        JButton btnClose = new JButton(ApplicationSupport.getString("help.About.buttonClose"));
        btnClose.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnClose);
        JPanel content = new JPanel(new BorderLayout());
        content.add(sc, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        Utils.registerDialogForEscape(this, btnClose);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Creates the dialog if it does not exist yet.
     * @param owner the owner frame.
     * @return the dialog.
     */
    public static ExportResultsDialog createInstance(MainFrame owner) {
        if (instance == null) {
            instance = new ExportResultsDialog(owner);
        }
        return instance;
    }

    /** Returns the dialog, or null if it was not created yet. */
    public static ExportResultsDialog getInstance() {
        return instance;
    }

    /**
     * Sets the result reports to export.
     * @param l the XML report files.
     */
    public void setFiles(List<File> l) {
        files.clear();
        for (File f : l) {
            files.addElement(f);
        }
    }
}
