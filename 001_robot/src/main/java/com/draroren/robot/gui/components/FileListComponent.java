package com.draroren.robot.gui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * An editable list of files with Add and Remove buttons. Before a file is added it fires the
 * vetoable change "itemWillBeAdded" (new value the file); after the list changed it fires the
 * property change "parametersChanged".
 */
public class FileListComponent extends JPanel implements ActionListener, ListSelectionListener {

    private final DefaultListModel<File> model = new DefaultListModel<File>();
    private final JList<File> list = new JList<File>(model);
    private final JLabel description = new JLabel();
    private final JButton btnAdd = new JButton("Add...");
    private final JButton btnRemove = new JButton("Remove");
    private final JFileChooser chooser = new MultiScreenSupportingFileChooser();
    /**
     * Null, or a file missing from the map, shows the absolute path.
     */
    private Map<File, String> displayValues;

    /** Creates an empty list. */
    public FileListComponent() {
        super(new BorderLayout(2, 2));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                // Looked up by File equality. The tool tip always shows the absolute path,
                // whatever text is displayed.
                String text = displayValues != null && displayValues.containsKey(v) ? displayValues.get(v)
                        : ((File) v).getAbsolutePath();
                super.getListCellRendererComponent(l, text, i, s, f);
                setToolTipText(((File) v).getAbsolutePath());
                return this;
            }
        });
        list.addListSelectionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAdd);
        buttons.add(btnRemove);
        btnAdd.addActionListener(this);
        btnRemove.addActionListener(this);
        // Enabled by valueChanged only while a row is selected.
        btnRemove.setEnabled(false);
        add(description, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** @return the list. */
    public JList getList() {
        return list;
    }

    /**
     * Adds a filter to the file chooser of the Add button.
     * @param extensions the extensions without the dot.
     * @param desc the filter description.
     */
    public void addFileExtensionFilter(String[] extensions, String desc) {
        FileNameExtensionFilter f = new FileNameExtensionFilter(desc, extensions);
        chooser.addChoosableFileFilter(f);
        // Each added filter also becomes the active one, so the last filter added is selected when
        // the chooser opens.
        chooser.setFileFilter(f);
    }

    /** @param text the text shown above the list, or null for none. */
    public void setListDescription(String text) {
        description.setText(text);
        // Only null hides the label; an empty string keeps it visible.
        description.setVisible(text != null);
    }

    /** @param values the texts shown instead of the paths of some files, or null. */
    public void setDisplayValuesTable(Map<File, String> values) {
        displayValues = values;
        list.repaint();
    }

    /** @param files the files of the list. */
    public void setValues(List<File> files) {
        // Replaces the whole list without firing "parametersChanged". Only Add and Remove fire it.
        model.clear();
        if (files != null) {
            for (File f : files) {
                model.addElement(f);
            }
        }
    }

    /** @return the files of the list. */
    public List<File> getValues() {
        List<File> l = new ArrayList<File>();
        for (int i = 0; i < model.size(); i++) {
            l.add(model.get(i));
        }
        return l;
    }

    /** @return the selected file, or null. */
    public Object getSelectedItem() {
        return list.getSelectedValue();
    }

    /** @return the Remove button. */
    public JButton getRemoveButton() {
        return btnRemove;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        btnRemove.setEnabled(list.getSelectedIndex() >= 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnAdd) {
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                try {
                    // A listener may reject the file by throwing PropertyVetoException. The list
                    // then stays unchanged and no change event fires.
                    fireVetoableChange("itemWillBeAdded", null, f);
                } catch (PropertyVetoException ex) {
                    return;
                }
                model.addElement(f);
                // The old value is null, so listeners are always notified. The new value is a
                // fresh list of all files.
                firePropertyChange("parametersChanged", null, getValues());
            }
        } else if (e.getSource() == btnRemove && list.getSelectedIndex() >= 0) {
            // getSelectedIndex() is the lowest selected row, so one row is removed per click.
            model.remove(list.getSelectedIndex());
            firePropertyChange("parametersChanged", null, getValues());
        }
    }
}
