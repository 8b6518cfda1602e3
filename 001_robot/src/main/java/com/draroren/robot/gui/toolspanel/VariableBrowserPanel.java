package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The Variables tab of the tools panel: the variables of the script in the active editor, from
 * its last execution or, before any, from its last compilation. It refreshes when a script
 * starts or ends and when another editor is selected.
 */
public class VariableBrowserPanel extends JPanel implements ScriptListener {

    private final MainFrame mf;
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Variable", "Value"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final JButton btnRefresh = new JButton("Refresh");

    /**
     * Creates the panel for the active editor of the main window.
     * @param mf the main window.
     */
    public VariableBrowserPanel(MainFrame mf) {
        super(new BorderLayout());
        this.mf = mf;
        table.setAutoCreateRowSorter(true);
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel south = new JPanel();
        south.add(btnRefresh);
        add(south, BorderLayout.SOUTH);
        btnRefresh.addActionListener(e -> refresh());
        mf.getScriptHandler().addScriptListener(this);
        mf.getDocumentTabbedPane().addChangeListener(e -> refresh());
        refresh();
    }

    /** Shows the variables of the active script. */
    private void refresh() {
        model.setRowCount(0);
        EditorPnl ed = mf.getActiveEditor();
        TestScriptInterpret ti = ed == null ? null : ed.getTestScript();
        ScriptingContext ctx = ti == null ? null : ti.getExecutionContext();
        if (ctx == null && ti != null) {
            ctx = ti.getCompilationContext();
        }
        if (ctx != null) {
            Map<String, Object> vars = ctx.getVariables();
            List<Object[]> rows = new ArrayList<>();
            synchronized (vars) {
                for (Map.Entry<String, Object> e : new TreeMap<>(vars).entrySet()) {
                    rows.add(new Object[] {e.getKey(), e.getValue() == null ? "" : e.getValue().toString()});
                }
            }
            for (Object[] r : rows) {
                model.addRow(r);
            }
        }
        enableControls();
    }

    /** Enables the refresh while a script is open. */
    public void enableControls() {
        btnRefresh.setEnabled(mf.getActiveEditor() != null);
    }

    @Override
    public void scriptEvent(ScriptEvent event) {
        int t = event.getType();
        if (t == ScriptEvent.SCRIPT_EXECUTION_STARTED || t == ScriptEvent.SCRIPT_EXECUTION_FINISHED
                || t == ScriptEvent.SCRIPT_EXECUTION_PAUSED) {
            EventQueue.invokeLater(this::refresh);
        }
    }
}
