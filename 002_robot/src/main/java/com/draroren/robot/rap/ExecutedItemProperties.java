/*
 * Shows the details of one executed queue item in a Swing panel. At the top are the result text,
 * the report, project and work-item paths with a button for each, and below them tabs for standard
 * output, error output, input parameters and, when present, output parameters. The constructor
 * runs init once to build the empty layout, and set fills it from an item. Every button command,
 * including the dialog's close button added by show, goes through actionPerformed to a shared
 * ExecutedItemActions, which receives this panel as owner in init and the item as task in set.
 */
package com.draroren.robot.rap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/** This panel contains tabs representing various details about an executed item.*/
public class ExecutedItemProperties extends JPanel implements ActionListener{
    
    /**
     * Text areas for the item's standard and error output, each placed in its own scrolled tab by
     * init.
     */
    JTextArea std = new JTextArea();
    JTextArea err = new JTextArea();
    JTextField txtResult = new JTextField();
    JTextField txtWorkitem = new JTextField();
    JTextField txtProject = new JTextField();
    JTextField txtReport = new JTextField();
    /**
     * These buttons are only assigned in init, and set dereferences them, so set works only on a
     * panel built through the constructor.
     */
    JButton btnReport;
    JButton btnProject;
    JButton btnWorkitem;
    /**
     * The item last passed to set, which may be null.
     */
    ExecutedItem t;
    /**
     * Receives this panel as owner in init and the shown item in set, and handles the "report",
     * "project", "workitem" and "close" commands.
     */
    ExecutedItemActions actions = new ExecutedItemActions();
    JTabbedPane tp = new JTabbedPane();
    /**
     * Input parameter table; its tab is added in init, and set replaces its model.
     */
    ParamTable input = new ParamTable();
    
    public ExecutedItemProperties(){
        init();
    }
    
    /**
     * Builds a dialog around a new panel and sizes it with pack, centred on the owner, with an OK
     * button whose command "close" goes to that panel. The title calls t.getQueueItemId(), so t
     * must be non-null here even though set itself accepts null.
     */
    static void show(ExecutedItem t, Window owner){
        JDialog dlg = new JDialog(owner);
        JPanel content = new JPanel(new BorderLayout());
        ExecutedItemProperties props = new ExecutedItemProperties();
        props.set(t);
        content.add(props, BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btn = new JButton();
        Tools to = Tools.getInstance();
        btn.setIcon(Tools.getInstance().getIcon("ok15.png"));
        btn.setText(to.getString("agent.ok"));
        btn.setActionCommand("close");
        btn.addActionListener(props);
        south.add(btn);
        content.add(south, BorderLayout.SOUTH);
        dlg.setTitle(to.getString("agent.execItems.propsTitle", Integer.toString(t.getQueueItemId())));
        dlg.setContentPane(content);
        dlg.pack();
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
    }
    
    /**
     * Fills every field from the item; with a null item, all texts are cleared and all three
     * buttons are disabled.
     */
    void set(ExecutedItem t){
        this.t = t;
        String result = null;
        String report = null;
        String project = null;
        String workitem = null;
        String stdOut = null;
        String errOut = null;
        
        if (t != null){
            // A null result has three cases: still executing, cancelled, or failed to start, with
            // the error message added when one exists.
            if (t.getResult() == null){
                if (t.isExecuting()){
                    result = Tools.getInstance().getString("agent.result.executing");
                }else{
                    if (RAP3Constants.RAPResultType.Cancelled.equals(t.getRapResult())){
                        result = Tools.getInstance().getString("agent.result.cancelled");
                    }else{
                        result = (t.getError() == null)
                            ? Tools.getInstance().getString("agent.result.failedToStart")
                            : Tools.getInstance().getString("agent.result.failedToStartWithReason", t.getError().getMessage());
                    }
                }
            }else if (t.getReportFile() != null){
                result = Integer.toString(t.getResult());
            }else{
                // An item without a report file shows the code followed by its standard
                // description in brackets, for example an exit code of 3 becomes "3 (" +
                // getStdErrorDescription(3) + ")".
                result = Integer.toString(t.getResult()) + " (" +
                    ExecutionTask.getStdErrorDescription(t.getResult().intValue())
                    + ")";
            }
            
            if (t.getReportFile() != null){
                report = t.getReportFile().getAbsolutePath();
            }
            if (t.getProjectFile() != null){
                project = t.getProjectFile().getAbsolutePath();
            }
            if (t.getWorkitemFile() != null){
                workitem = t.getWorkitemFile().getAbsolutePath();
            }
            
            stdOut = t.getStandardOutput();
            errOut = t.getErrorOutput();
            input.set(t.getInputParams());
            // The output tab is added only when the item has at least one output parameter, after
            // the three fixed tabs.
            if (t.getOutputParams() != null && !t.getOutputParams().isEmpty()){
                ParamTable output = new ParamTable();
                output.set(t.getOutputParams());
                tp.add(new JScrollPane(output), Tools.getInstance().getString("agent.param.output"));
            }
        }
        // Null values set here leave the fields empty.
        txtResult.setText(result);
        txtReport.setText(report);
        txtProject.setText(project);
        txtWorkitem.setText(workitem);
        std.setText(stdOut);
        err.setText(errOut);
        
        actions.setTask(t);
        // Each button is enabled only if the file exists on disk when set runs; the check is not
        // repeated later.
        btnReport.setEnabled(t != null && t.getReportFile() != null && t.getReportFile().exists());
        btnProject.setEnabled(t != null && t.getProjectFile() != null && t.getProjectFile().exists());
        btnWorkitem.setEnabled(t != null && t.getWorkitemFile() != null && t.getWorkitemFile().exists());
    }
    
    /**
     * Builds a three-column grid with a label, a field and a button on each of the result, report,
     * project and work-item rows, and the tabbed pane across all three columns below them.
     */
    void init(){
        actions.setOwner(this);
        for (JTextArea area: new JTextArea[]{std, err}){
            area.setWrapStyleWord(true);
            // 80 columns by 22 rows fixes the preferred size of the text areas, which pack uses
            // when sizing the dialog.
            area.setColumns(80);
            area.setRows(22);
            area.setTabSize(3);
        }
        Tools t = Tools.getInstance();
        tp.add(new JScrollPane(std), t.getString("agent.execItems.stdOut"));
        tp.add(new JScrollPane(err), t.getString("agent.execItems.errOut"));
        tp.add(new JScrollPane(input), t.getString("agent.param.input"));
        JPanel pnl = new JPanel(new GridBagLayout());
        // The buttons carry only an icon, since the text is null, and their action commands are
        // the names that ExecutedItemActions handles.
        btnReport = createButton(null, "reportfolder16.png", "report");
        btnProject = createButton(null, "folder_open16.png", "project");
        btnWorkitem = createButton(null, "robot16.png", "workitem");
        txtResult.setEditable(false);
        txtWorkitem.setEditable(false);
        txtProject.setEditable(false);
        txtReport.setEditable(false);
        int y = 0;
        pnl.add(new JLabel(t.getString("agent.tableColumn.result")), 
            new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        // The result row has no button, so its field spans columns 1 and 2; weightx 1 lets it take
        // the extra width.
        pnl.add(txtResult, 
            new GridBagConstraints(1,y,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,3,3,3),0,0));
        y++;
        pnl.add(new JLabel(t.getString("agent.execItems.report")), 
            new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        // Path fields take only column 1 and get the extra width, so the button in column 2 stays
        // at its natural size.
        pnl.add(txtReport, 
            new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,3,3,3),0,0));
        pnl.add(btnReport, 
            new GridBagConstraints(2,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        y++;
        pnl.add(new JLabel(t.getString("agent.execItems.project")),
            new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        pnl.add(txtProject, 
            new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,3,3,3),0,0));
        pnl.add(btnProject, 
            new GridBagConstraints(2,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        y++;
        pnl.add(new JLabel(t.getString("agent.execItems.workitem")), 
            new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        pnl.add(txtWorkitem, 
            new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,3,3,3),0,0));
        pnl.add(btnWorkitem, 
            new GridBagConstraints(2,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,3,3,3),0,0));
        y++;
        // Fill is HORIZONTAL with weighty 0, so the tabs keep their preferred height when the
        // panel grows.
        pnl.add(tp, new GridBagConstraints(0,y,3,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,3,3,3),0,0));
        setLayout(new BorderLayout());
        add(pnl, BorderLayout.CENTER);
        setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), 
            t.getString("agent.execItems.propsBorder")));
    }
    
    /**
     * Registers this panel as the listener, so each press reaches actionPerformed and then
     * ExecutedItemActions.
     */
    private JButton createButton(String text, String icon, String command){
        JButton button = new JButton();
        button.setText(text);
        if (icon != null) button.setIcon(Tools.getInstance().getIcon(icon));
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
       actions.actionPerformed(e);
    }
    
    /** A simple table holding parameters of a given queue item.*/
    private class ParamTable extends JTable{
        /**
         * Each call builds a new three-column model (name, value, type) and swaps it in; a null
         * list gives an empty table that still shows its headers.
         */
        void set(List<ParamBean> params){
            DefaultTableModel model = new DefaultTableModel(){
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
            };
            Tools t = Tools.getInstance();
            model.addColumn(t.getString("agent.param.name"));
            model.addColumn(t.getString("agent.param.value"));
            model.addColumn(t.getString("agent.param.type"));
            if (params != null){
                for (ParamBean bean: params){
                    model.addRow(new Object[]{bean.name, bean.value, bean.type});
                }
            }
            setModel(model);
        }
    }
    
}
