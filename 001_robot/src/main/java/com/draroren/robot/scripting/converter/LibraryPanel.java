package com.draroren.robot.scripting.converter;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The "Script Dependencies" step of the {@link JavaConverterDialog}: for each script that the
 * source refers to by Run or Include, whether it is converted to a Java library class, which the
 * converted script calls, or kept as it is. The choice goes to the map of the wizard's
 * <code>ac.referenceMap</code> value: the class name (a String) or false.
 */
class LibraryPanel extends JPanel implements TableModelListener {

    private final JavaConverterDialog owner;
    /**
     * Columns: 0 the script path, 1 the convert flag, 2 the qualified library class name.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Script", "Convert to library", "Library class"}, 0) {
        @Override
        public Class<?> getColumnClass(int column) {
            // The Boolean class makes the table show column 1 as a check box.
            return column == 1 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The path column stays read-only because tableChanged uses it as the key of the map.
            return column > 0;
        }
    };
    private Map<File, Object> references;

    LibraryPanel(JavaConverterDialog owner) {
        super(new BorderLayout(0, 8));
        this.owner = owner;
        setOpaque(false);
        add(Utils.createHTMLMessagePane("<html><body><p>The script calls other test scripts through the Run or Include commands. "
                + "A script converted to a Java library class is called as that class; one that is not converted stays "
                + "a Run or Include command of the Java script.</p></body></html>"), BorderLayout.NORTH);
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        model.addTableModelListener(this);
    }

    /**
     * Shows the referenced scripts of the wizard's values.
     * @param cfg the wizard's values.
     */
    @SuppressWarnings("unchecked")
    public void loadPreferences(UserConfiguration cfg) {
        references = (Map<File, Object>) cfg.getMap().get(JavaConverterDialog.CFG_REFERENCE_MAP);
        // The listener is off while the rows are rebuilt; otherwise each addRow would write back
        // to the map and update the buttons.
        model.removeTableModelListener(this);
        model.setRowCount(0);
        String pkg = cfg.getString(JavaConverterDialog.CFG_PACKAGE);
        for (Map.Entry<File, Object> e : references.entrySet()) {
            boolean convert = e.getValue() instanceof String;
            model.addRow(new Object[]{e.getKey().getPath(), convert,
                convert ? e.getValue() : pkg + "." + JavaUtils.createDefaultClassName(e.getKey())});
        }
        model.addTableModelListener(this);
    }

    /**
     * Returns whether the class names of the scripts to convert are valid.
     */
    public boolean isContentValid() {
        for (int i = 0; i < model.getRowCount(); i++) {
            // Column 2 is read for every row, but only checked rows are validated.
            String cls = model.getValueAt(i, 2).toString().trim();
            try {
                if (Boolean.TRUE.equals(model.getValueAt(i, 1))) {
                    // The whole name must be a qualified name and its last part a class name:
                    // "tests.LoginTest" checks "LoginTest" too.
                    JavaUtils.checkJavaPackage(cls);
                    JavaUtils.checkJavaClassName(cls.substring(cls.lastIndexOf('.') + 1));
                }
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
        return true;
    }

    /** Stores the choice of the changed row and updates the wizard's buttons. */
    @Override
    public void tableChanged(TableModelEvent e) {
        for (int i = 0; i < model.getRowCount(); i++) {
            // Every row is written back, not just the changed one. The key is rebuilt from the
            // shown path, so it equals the original File. A checked row stores the trimmed class
            // name, an unchecked one Boolean.FALSE.
            references.put(new File(model.getValueAt(i, 0).toString()),
                    Boolean.TRUE.equals(model.getValueAt(i, 1)) ? (Object) model.getValueAt(i, 2).toString().trim() : Boolean.FALSE);
        }
        owner.updateButtonState();
    }
}
