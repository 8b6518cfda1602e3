package com.draroren.robot.gui.codetemplate;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The editor of the code templates ("Edit Code Templates..."): it lists the templates, and lets
 * the user create, change and delete them. Changes are saved to the user's template file
 * (RobotCodeTemplates.properties in the home folder), which is read after the program's own
 * templates, and the menus are rebuilt.
 */
class CodeTemplateDialog extends JDialog implements ActionListener, ListSelectionListener {

    private final DefaultListModel<CodeTemplate> model = new DefaultListModel<CodeTemplate>();
    private final JList<CodeTemplate> list = new JList<CodeTemplate>(model);
    private final JTextField txtName = new JTextField(20);
    private final JTextField txtDesc = new JTextField(30);
    private final JComboBox<CodeTemplateCategory> cmbCategory = new JComboBox<CodeTemplateCategory>();
    private final JTextArea txtCode1 = new JTextArea(6, 40);
    private final JTextArea txtCode2 = new JTextArea(6, 40);
    private final JCheckBox chbStandalone = new JCheckBox("Whole lines of code (not offered for a value)");
    private final JButton btnNew = new JButton("New");
    private final JButton btnSave = new JButton("Save");
    private final JButton btnDelete = new JButton("Delete");
    private final JButton btnClose = new JButton("Close");
    /** The templates as edited, including the deleted ones, by name. */
    private final Map<String, CodeTemplate> work = new LinkedHashMap<String, CodeTemplate>();

    CodeTemplateDialog() {
        super(MainFrame.getInstance(), "Code Templates", ModalityType.APPLICATION_MODAL);
        list.setCellRenderer(new CodeTemplateRenderer());
        list.addListSelectionListener(this);
        txtCode1.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        txtCode2.setFont(txtCode1.getFont());
        JPanel form = new JPanel(new GridBagLayout());
        Insets in = new Insets(2, 4, 2, 4);
        Object[][] rows = {{"Name:", txtName}, {"Description:", txtDesc}, {"Category:", cmbCategory},
            {"Code of .tpr scripts:", new JScrollPane(txtCode1)}, {"Code of Java scripts:", new JScrollPane(txtCode2)}};
        int y = 0;
        for (Object[] r : rows) {
            form.add(new JLabel((String) r[0]), new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, in, 0, 0));
            // Only the code areas (in scroll panes) get vertical weight, so they take all extra
            // height when the dialog is resized.
            form.add((java.awt.Component) r[1], new GridBagConstraints(1, y++, 1, 1, 1, r[1] instanceof JScrollPane ? 1 : 0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, in, 0, 0));
        }
        form.add(chbStandalone, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, in, 0, 0));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), form);
        split.setDividerLocation(220);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : new JButton[] {btnNew, btnSave, btnDelete, btnClose}) {
            b.addActionListener(this);
            buttons.add(b);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        Utils.registerDialogForEscape(this, btnClose);
        // The form is filled from the wizard before the dialog is first shown.
        reset(null);
    }

    /**
     * Reloads the templates and categories from the code template wizard.
     * @param selected the name of the template to select, or null.
     */
    void reset(Object selected) {
        CodeTemplateWizard w = CodeTemplateWizard.getInstance();
        work.clear();
        // The map is copied but its templates are shared with the wizard. Saving and deleting put
        // new objects into it instead of changing these.
        work.putAll(w.templates);
        cmbCategory.removeAllItems();
        for (CodeTemplateCategory c : w.categories.values()) {
            cmbCategory.addItem(c);
        }
        // Any object is accepted; its toString() is taken as the template name.
        refreshList(selected == null ? null : selected.toString());
    }

    private void refreshList(String selected) {
        List<CodeTemplate> l = new ArrayList<CodeTemplate>();
        for (CodeTemplate t : work.values()) {
            if (!t.deleted) {
                l.add(t);
            }
        }
        Collections.sort(l);
        model.clear();
        for (CodeTemplate t : l) {
            model.addElement(t);
            // Selecting the row fires valueChanged, which fills the form from that template.
            if (t.shortcut.equals(selected)) {
                list.setSelectedIndex(model.size() - 1);
            }
        }
        // With no match the form is emptied, so a following Save creates a new template.
        if (list.getSelectedIndex() < 0) {
            clearForm();
        }
    }

    private void clearForm() {
        txtName.setText("");
        txtDesc.setText("");
        txtCode1.setText("");
        txtCode2.setText("");
        // New templates default to whole lines of code.
        chbStandalone.setSelected(true);
        cmbCategory.setSelectedItem(CodeTemplateWizard.getInstance().defaultCategory);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        CodeTemplate t = list.getSelectedValue();
        // Intermediate events are skipped. A null selection, after New or while the list is
        // rebuilt, leaves the form as it is.
        if (t != null && !e.getValueIsAdjusting()) {
            txtName.setText(t.shortcut);
            txtDesc.setText(t.desc);
            // Key 1 holds the .tpr code and key 2 the Java code, as the form labels show. A
            // missing entry shows as an empty area.
            txtCode1.setText(t.code.get(1) == null ? "" : t.code.get(1));
            txtCode2.setText(t.code.get(2) == null ? "" : t.code.get(2));
            chbStandalone.setSelected(t.standalone);
            cmbCategory.setSelectedItem(CodeTemplateWizard.getInstance().categories.get(t.categoryName));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnClose) {
            dispose();
        } else if (e.getSource() == btnNew) {
            list.clearSelection();
            clearForm();
            txtName.requestFocusInWindow();
        } else if (e.getSource() == btnSave) {
            String name = txtName.getText().trim();
            // The name becomes a property key prefix and an entry of a ';'-separated list in the
            // written file, so whitespace and separator characters are refused.
            if (name.isEmpty() || name.matches(".*[\\s;,=:].*")) {
                JOptionPane.showMessageDialog(this, "Enter a name without spaces and the characters ; , = :",
                        "Invalid name", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The code is not trimmed, so text of only blanks counts as code.
            if (txtCode1.getText().isEmpty() && txtCode2.getText().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Enter the code of at least one script type.", "No code",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            CodeTemplate old = list.getSelectedValue();
            // On a rename the old name is removed or marked deleted first, so it does not survive
            // next to the new one.
            if (old != null && !old.shortcut.equals(name)) {
                delete(old);
            }
            CodeTemplate t = new CodeTemplate();
            t.shortcut = name;
            t.desc = txtDesc.getText().trim();
            CodeTemplateCategory c = (CodeTemplateCategory) cmbCategory.getSelectedItem();
            // With no category selected the template goes to the default category.
            t.categoryName = c == null ? CodeTemplateWizard.getInstance().defaultCategory.key : c.key;
            t.categories.add(t.categoryName);
            t.code = new HashMap<Integer, String>();
            if (!txtCode1.getText().isEmpty()) {
                t.code.put(1, txtCode1.getText());
            }
            if (!txtCode2.getText().isEmpty()) {
                t.code.put(2, txtCode2.getText());
            }
            t.standalone = chbStandalone.isSelected();
            // The value type is carried over from the edited template. A new one gets 0, which
            // write() leaves out.
            t.valueType = old == null ? 0 : old.valueType;
            // Only custom templates are written to the user's file.
            t.custom = true;
            // This replaces any entry of the same name, even a deletion marker, so saving under a
            // deleted name brings it back.
            work.put(name, t);
            save(name);
        } else if (e.getSource() == btnDelete) {
            CodeTemplate t = list.getSelectedValue();
            if (t != null && JOptionPane.showConfirmDialog(this, "Delete the code template " + t.shortcut + "?",
                    "Delete", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                delete(t);
                // Nothing is selected after a delete.
                save(null);
            }
        }
    }

    /** Removes a template of the user, or marks one of the program deleted. */
    private void delete(CodeTemplate t) {
        // A template only the user defined is simply dropped. One that the internal file also
        // defines gets a deletion marker instead, because the internal file is loaded first and
        // would bring it back.
        if (t.custom && !isInternal(t.shortcut)) {
            work.remove(t.shortcut);
        } else {
            CodeTemplate d = t.getCopy(1);
            // The marker is the new object d; the shared t is left unchanged.
            d.deleted = true;
            d.custom = true;
            work.put(t.shortcut, d);
        }
    }

    /**
     * The internal file is read again on every call. If it cannot be read, the name counts as not
     * internal.
     */
    private static boolean isInternal(String name) {
        Properties p = new Properties();
        try {
            p.load(CodeTemplateWizard.INTERNAL_TEMPLATE_URL.openStream());
        } catch (IOException ex) {
            return false;
        }
        // A name is internal if the file has its description or any code key for it.
        return p.containsKey(name + ".desc") || p.stringPropertyNames().stream().anyMatch(k -> k.startsWith(name + ".code."));
    }

    /** Writes the user's templates and reloads the menus. */
    private void save(String select) {
        try {
            // The whole user file is rewritten from the working map every time.
            write(work, CodeTemplateWizard.EXTERNAL_TEMPLATE_URL);
        } catch (IOException ex) {
            Utils.showErrorDialog(this, "I/O Error", "Failed to save the code templates to "
                    + CodeTemplateWizard.EXTERNAL_TEMPLATE_URL.getAbsolutePath(), ex);
            // After a write error nothing is reloaded, so the unsaved edits stay in the working
            // map.
            return;
        }
        CodeTemplateWizard w = CodeTemplateWizard.getInstance();
        // Order matters: the internal templates are loaded first, then the user's file, so its
        // changes and deletion markers apply on top of them.
        w.resetMenus();
        w.load(CodeTemplateWizard.INTERNAL_TEMPLATE_URL);
        try {
            w.load(CodeTemplateWizard.EXTERNAL_TEMPLATE_URL.toURI().toURL());
        } catch (IOException ex) {
            // If the user's file cannot be read, only the trace is printed; the internal templates
            // are still shown.
            ex.printStackTrace();
        }
        // The working map is rebuilt from the reloaded wizard, discarding its earlier state.
        reset(select);
    }

    /**
     * Writes the user's templates (the custom and the deleted ones) and their categories in the
     * template file format.
     * @param templates the templates by name.
     * @param file the file.
     * @throws IOException if it cannot be written.
     */
    static void write(Map<String, CodeTemplate> templates, File file) throws IOException {
        Properties p = new Properties();
        Map<String, StringBuilder> lists = new LinkedHashMap<String, StringBuilder>();
        StringBuilder cats = new StringBuilder();
        CodeTemplateWizard w = CodeTemplateWizard.getInstance();
        for (CodeTemplate t : templates.values()) {
            // Templates that came only from the internal file are never written.
            if (!t.custom) {
                continue;
            }
            // One name list per category, kept in the order the categories are first met.
            StringBuilder b = lists.get(t.categoryName);
            if (b == null) {
                lists.put(t.categoryName, b = new StringBuilder());
                CodeTemplateCategory c = w.categories.get(t.categoryName);
                // Internal categories and the default one are only listed, not defined again.
                if (c != null && !c.isInternal() && c != w.defaultCategory) {
                    cats.append(cats.length() > 0 ? ";" : "").append(c.key);
                    p.setProperty(CodeTemplateWizard.CATEGORY_PREFIX + c.key, c.desc);
                }
            }
            // Deleted names stay in their category list. For example, templates a and b in
            // category x give LIST_PREFIX + "x" = "a;b".
            b.append(b.length() > 0 ? ";" : "").append(t.shortcut);
            if (t.deleted) {
                p.setProperty(t.shortcut + ".deleted", "true");
                continue;
            }
            // A null description is written as an empty string.
            p.setProperty(t.shortcut + ".desc", t.desc == null ? "" : t.desc);
            for (Map.Entry<Integer, String> e : t.code.entrySet()) {
                p.setProperty(t.shortcut + ".code." + e.getKey(), e.getValue());
            }
            p.setProperty(t.shortcut + ".standalone", Boolean.toString(t.standalone));
            if (t.valueType != 0) {
                p.setProperty(t.shortcut + ".valueType", Integer.toString(t.valueType));
            }
        }
        // The categories key is written only when the user defined a category.
        if (cats.length() > 0) {
            p.setProperty(CodeTemplateWizard.CATEGORIES, cats.toString());
        }
        for (Map.Entry<String, StringBuilder> e : lists.entrySet()) {
            p.setProperty(CodeTemplateWizard.LIST_PREFIX + e.getKey(), e.getValue().toString());
        }
        // An existing file is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "Code templates of the user");
        }
    }
}
