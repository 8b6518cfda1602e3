package com.draroren.robot.gui.dialogs;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.w3c.dom.Node;

/**
 * The result manager: a window that shows XML result reports as a tree table of
 * {@link ResultObject}s (see {@link ResultTreeTableModel}). A result can be viewed (a report in
 * the web browser, an element in a table of its attributes), a report or a screenshot can be
 * saved elsewhere, and elements can be deleted before the report is saved again.
 */
public class ResultManagerDialog extends JDialog {

    private final ResultTreeTableModel model;
    private final JXTreeTable table;
    private final JButton btnView = new JButton("View");
    private final JButton btnSave = new JButton("Save As...");
    private final JButton btnDelete = new JButton("Delete");

    private ResultManagerDialog(File[] files) {
        // Modeless, so the main frame stays usable while results are open.
        super(MainFrame.getInstance(), "Result Manager", ModalityType.MODELESS);
        model = new ResultTreeTableModel(files);
        table = new JXTreeTable(model);
        // The root only holds the report nodes. Hiding it makes each report a top row, and the
        // root handles keep those rows expandable.
        table.setRootVisible(false);
        table.setShowsRootHandles(true);
        table.setTreeCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                // The superclass sets the text and selection colours. Only the icon is replaced
                // for result nodes.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof ResultObject) {
                    setIcon(((ResultObject) value).getIcon());
                }
                return this;
            }
        });
        table.getColumnModel().getColumn(0).setPreferredWidth(500);
        // Expands from the last report upwards. Expanding a row inserts rows below it only, so
        // rows 0..n-1 above it keep their indices. With 3 files the order is rows 2, 1, 0.
        for (int i = files.length - 1; i >= 0; i--) {
            table.expandRow(i);
        }
        table.getTreeSelectionModel().addTreeSelectionListener(e -> enableButtons());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click with nothing selected would otherwise reach view() with no object
                // and fail.
                if (e.getClickCount() == 2 && getSelected() != null) {
                    view();
                }
            }
        });
        JScrollPane sc = new JScrollPane(table);
        sc.setPreferredSize(new Dimension(800, 400));
        btnView.addActionListener(e -> view());
        btnSave.addActionListener(e -> save());
        btnDelete.addActionListener(e -> delete());
        JButton btnClose = new JButton(ApplicationSupport.getString("help.About.buttonClose"));
        btnClose.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(btnView);
        south.add(btnSave);
        south.add(btnDelete);
        south.add(btnClose);
        JPanel content = new JPanel(new BorderLayout());
        content.add(sc, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        Utils.registerDialogForEscape(this, btnClose);
        // Sets the buttons for the empty selection before the first layout.
        enableButtons();
        pack();
        setLocationRelativeTo(getOwner());
    }

    private TreePath getSelectedPath() {
        return table.getTreeSelectionModel().getSelectionPath();
    }

    private ResultObject getSelected() {
        TreePath p = getSelectedPath();
        return p == null ? null : (ResultObject) p.getLastPathComponent();
    }

    /** Reports and screenshots can be saved, report elements deleted. */
    private void enableButtons() {
        ResultObject ro = getSelected();
        btnView.setEnabled(ro != null && ro.value != null);
        // Any file-backed node can be saved; an element node only when its type is 1.
        btnSave.setEnabled(ro != null && (ro.value instanceof File || (ro.value instanceof Node && ro.type == 1)));
        // Only elements can be deleted, never whole report files.
        btnDelete.setEnabled(ro != null && ro.value instanceof Node);
    }

    private void view() {
        try {
            getSelected().view(table);
        } catch (Exception ex) {
            // getSelected() is read again for the message, so the text names the object that
            // failed.
            Utils.showErrorDialog(this, "View Failed", "Failed to view " + getSelected() + ":\n" + ex.getMessage(), ex, true);
        }
    }

    private void save() {
        ResultObject ro = getSelected();
        JFileChooser ch = new JFileChooser();
        // The object prepares the chooser. A null title keeps the chooser's default.
        String title = ro.setChooserForSave(ch);
        if (title != null) {
            ch.setDialogTitle(title);
        }
        if (ch.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                ro.save(ch.getSelectedFile());
            } catch (Exception ex) {
                Utils.showErrorDialog(this, "Save Failed", "Failed to save " + ch.getSelectedFile() + ":\n" + ex.getMessage(), ex, true);
            }
        }
    }

    private void delete() {
        TreePath p = getSelectedPath();
        // The tree node goes only when the object reports the delete succeeded, so the tree keeps
        // matching the document.
        if (((ResultObject) p.getLastPathComponent()).delete()) {
            model.remove(p);
        }
    }

    /**
     * Creates an action that opens the result manager on XML result reports.
     * @param files the report files.
     * @return the action.
     */
    public static Action createFileAction(final File[] files) {
        return new AbstractAction("Open in Result Manager...", ApplicationSupport.getImageIcon("results16.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every run opens a new dialog and parses the files again, because the model reads
                // them in its constructor.
                new ResultManagerDialog(files).setVisible(true);
            }
        };
    }
}
