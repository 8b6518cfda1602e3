package com.draroren.robot.gui.components;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A list of files, e.g. the template images of a comparison, shown by their paths relative to
 * a template folder. Optional buttons add image files through a file chooser and remove the
 * selected ones.
 */
public class FileListPanel extends JPanel implements ActionListener {

    private final DefaultListModel<File> model = new DefaultListModel<>();
    private final JList<File> list = new JList<>(model);
    private final JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JButton btnAdd = new JButton("Add...", ApplicationSupport.getImageIcon("new16.gif"));
    private final JButton btnRemove = new JButton("Remove", ApplicationSupport.getImageIcon("delete16.gif"));
    private String templatePath;
    /** The collection folders of files listed from a collection. */
    private Map<File, Object> dirs;

    /**
     * Creates the panel.
     * @param templatePath the folder the paths are shown relative to, may be null.
     */
    public FileListPanel(String templatePath) {
        super(new BorderLayout());
        this.templatePath = templatePath;
        // Single selection, so Remove always removes exactly the selected row.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
                super.getListCellRendererComponent(l, value, index, sel, focus);
                File f = (File) value;
                // Replaces the text set by the superclass with the relative display name. The name
                // is worked out on every paint.
                setText(getDisplayName(f));
                setToolTipText(f.getAbsolutePath());
                return this;
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        pnlButtons.add(btnAdd);
        pnlButtons.add(btnRemove);
        btnAdd.addActionListener(this);
        btnRemove.addActionListener(this);
        add(pnlButtons, BorderLayout.SOUTH);
    }

    /** Returns a file's path relative to the template folder (or its collection), else the absolute one. */
    private String getDisplayName(File f) {
        // A file from a collection is shown relative to the collection folder's parent, so the
        // collection name stays visible. For example, folder /t/col and file /t/col/a.png give
        // "col/a.png".
        Object dir = dirs == null ? null : dirs.get(f);
        String base = dir instanceof File ? ((File) dir).getParent() : templatePath;
        if (base != null) {
            try {
                String s = Utils.getRelativePath(f, new File(base));
                // A null result, like an IOException, falls back to the absolute path.
                if (s != null) {
                    return s;
                }
            } catch (IOException ex) {
                // The absolute path is shown
            }
        }
        return f.getAbsolutePath();
    }

    /** Returns the list component. */
    public JList getList() {
        return list;
    }

    /**
     * Shows or hides the add and remove buttons.
     * @param show true to show them.
     */
    public void setShowButtons(boolean show) {
        pnlButtons.setVisible(show);
    }

    /** Returns the selected file, or null. */
    public File getSelectedItem() {
        return list.getSelectedValue();
    }

    /**
     * Sets the folder the paths are shown relative to.
     * @param templatePath the folder, may be null.
     */
    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        // Names are computed while painting, so a repaint is enough to show the new base.
        list.repaint();
    }

    /**
     * Sets the files of the list.
     * @param files the files.
     * @param dirs the collection folders of files that were listed from a collection, may be null.
     */
    public void setValues(List<File> files, Map<File, Object> dirs) {
        // Stores the given map as it is. Files missing from it use the template folder.
        this.dirs = dirs;
        model.clear();
        if (files != null) {
            for (File f : files) {
                model.addElement(f);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnAdd) {
            // A new chooser on each click: it starts in the template folder, not in the folder
            // used last.
            JFileChooser fc = new MultiScreenSupportingFileChooser();
            if (templatePath != null) {
                fc.setCurrentDirectory(new File(templatePath));
            }
            // All chosen files are appended in the chooser's order, with no duplicate check and no
            // change event.
            fc.setMultiSelectionEnabled(true);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                for (File f : fc.getSelectedFiles()) {
                    model.addElement(f);
                }
            }
        } else if (list.getSelectedIndex() >= 0) {
            model.remove(list.getSelectedIndex());
        }
    }
}
