package com.draroren.robot.gui.capture;

import com.draroren.robot.gui.components.FileComponent;
import com.draroren.robot.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * The fields of the capture dialog that say where the template image is saved: the template
 * folder, an optional collection (a sub-folder) and the file name with its image format.
 */
class TemplatePathComponent extends JPanel implements ActionListener {

    private final FileComponent path = new FileComponent(true);
    private final JComboBox<String> collection = new JComboBox<String>();
    private final JTextField fileName = new JTextField(20);
    private final JComboBox<String> extension = new JComboBox<String>();

    TemplatePathComponent() {
        super(new GridBagLayout());
        // Editable, so the user can type a collection that is not an existing sub-folder.
        // getCollection() reads this typed text.
        collection.setEditable(true);
        for (String s : Utils.getSupportedImageExtensions()) {
            // Each extension is offered with a leading dot, e.g. "png" becomes ".png".
            if (!s.startsWith("jp") && !"wbmp".equals(s)) {
                extension.addItem("." + s);
            }
        }
        // If ".png" is not in the list, the non-editable combo keeps its current selection.
        extension.setSelectedItem(".png");
        // The collections are refilled when the folder field fires an action. Plain typing does
        // not trigger this.
        path.getTextField().addActionListener(this);
        Insets in = new Insets(2, 2, 2, 2);
        add(new JLabel("Folder:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        add(path, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, in, 0, 0));
        add(new JLabel("Collection:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        add(collection, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                in, 0, 0));
        add(new JLabel("File name:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        add(fileName, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                in, 0, 0));
        add(extension, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, in, 0, 0));
    }

    /** @param l the listener told about changes of the file name. */
    void addDocumentListener(DocumentListener l) {
        fileName.getDocument().addDocumentListener(l);
    }

    /** @return true if a file name has been entered. */
    boolean hasFileName() {
        return !fileName.getText().trim().isEmpty();
    }

    /**
     * Fills the fields.
     * @param templatePath the template folder, whose sub-folders are offered as collections.
     * @param path the folder shown.
     * @param collection the collection, or null.
     */
    void setParameters(File templatePath, String path, String collection) {
        this.path.setText(path);
        // Collections are listed from templatePath, not from the folder shown.
        fillCollections(templatePath);
        // Null selects the empty item, which stands for no collection.
        this.collection.setSelectedItem(collection == null ? "" : collection);
    }

    private void fillCollections(File dir) {
        // The previous choice is kept across the refill. Because the combo is editable, it is
        // restored even when it is no longer a sub-folder.
        Object sel = collection.getSelectedItem();
        collection.removeAllItems();
        collection.addItem("");
        // listFiles() gives null for a path that is not a readable directory, which leaves only
        // the empty item.
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs != null) {
            // Sorts by the file's path order, so the collections appear in name order.
            java.util.Arrays.sort(fs);
            for (File f : fs) {
                if (f.isDirectory()) {
                    collection.addItem(f.getName());
                }
            }
        }
        collection.setSelectedItem(sel);
    }

    /** Offers the sub-folders of a newly entered folder as collections. */
    @Override
    public void actionPerformed(ActionEvent e) {
        fillCollections(new File(path.getText()));
    }

    /** @return the folder. */
    String getPath() {
        return path.getText().trim();
    }

    /** @return the file name as entered. */
    String getFileName() {
        return fileName.getText().trim();
    }

    /** @return the chosen format's extension with its dot, e.g. ".png". */
    String getExtension() {
        Object o = extension.getSelectedItem();
        // Falls back to ".png" when nothing is selected.
        return o == null ? ".png" : o.toString();
    }

    /** @return the collection, or null for none. */
    String getCollection() {
        // Reads the editor's text, so uncommitted typing counts. Blank text gives null.
        Object o = collection.getEditor().getItem();
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /** Moves the focus to the file name. */
    void focusTextField() {
        fileName.requestFocusInWindow();
    }
}
