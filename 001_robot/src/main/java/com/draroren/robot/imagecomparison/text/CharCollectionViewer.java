package com.draroren.robot.imagecomparison.text;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * A modal dialog listing the character images of a collection, where images can be deleted.
 */
class CharCollectionViewer extends JDialog {

    /**
     * The list shows the model directly; refresh() rebuilds it from disk.
     */
    private final DefaultListModel<File> model = new DefaultListModel<File>();
    private final JList<File> list = new JList<File>(model);
    private final File collection;

    CharCollectionViewer(Window owner, File collection) {
        super(owner, "Character Collection \"" + collection.getName() + "\"", ModalityType.APPLICATION_MODAL);
        this.collection = collection;
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a row count of -1 fits as many cells in a row as the viewport
        // width allows.
        list.setVisibleRowCount(-1);
        list.setCellRenderer(new ListCellRenderer<File>() {
            // One label is reused for every cell. Each call sets every property it uses, so
            // nothing carries over from the previous cell.
            private final JLabel l = new JLabel();

            @Override
            public Component getListCellRendererComponent(JList<? extends File> lst, File f, int i, boolean sel, boolean focus) {
                l.setIcon(new ImageIcon(f.getAbsolutePath()));
                // The character comes from the image's folder name: "u" is dropped and the rest
                // parsed as hexadecimal, e.g. "u0041" gives 0x41, 'A'.
                char c = (char) Integer.parseInt(f.getParentFile().getName().substring(1), 16);
                l.setText("'" + c + "'");
                l.setToolTipText(f.getAbsolutePath());
                // The label is opaque only when selected, so only selected cells paint the
                // selection background.
                l.setOpaque(sel);
                l.setBackground(lst.getSelectionBackground());
                return l;
            }
        });
        JButton delete = new JButton("Delete");
        delete.addActionListener(e -> delete());
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(delete);
        south.add(close);
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new java.awt.Dimension(480, 300));
        getContentPane().add(sp, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // The list is filled before pack() so the dialog opens with its contents.
        refresh();
        pack();
        setLocationRelativeTo(owner);
    }

    private void refresh() {
        model.clear();
        // This is null when the collection isn't a folder, and the list then stays empty. Images
        // come in character order.
        Map<Character, List<File>> m = CharacterRecognition.getCoverage(collection);
        if (m != null) {
            for (List<File> l : m.values()) {
                for (File f : l) {
                    model.addElement(f);
                }
            }
        }
    }

    private void delete() {
        // The selection is read before anything changes, because refresh() clears the model.
        List<File> sel = list.getSelectedValuesList();
        if (!sel.isEmpty() && JOptionPane.showConfirmDialog(this, "Delete " + sel.size() + " character image(s)?",
                "Delete", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            for (File f : sel) {
                // The result isn't checked. refresh() lists what is still on disk, so an image
                // that could not be deleted shows up again.
                f.delete();
                File dir = f.getParentFile();
                // A character folder whose last image is gone is removed as well. list() returns
                // null on an I/O error, and the folder is then kept.
                String[] rest = dir.list();
                if (rest != null && rest.length == 0) {
                    dir.delete();
                }
            }
            refresh();
        }
    }
}
