package com.draroren.robot.gui.toolspanel;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DocumentTabbedPane;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.gui.project.ProjectPanel;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Side panel with the project tab, plus paths, variables, errors and log tabs that are shown only
 * while a supported test script is active.
 */
public class ProjectTabbedPane extends JPanel
                                implements ChangeListener, ScriptListener {
    /** The underlying tabbed pane {@link #getTabbedPane()} */
    private JTabbedPane tabbedPane = new JTabbedPane();

    /** All tabs available in this tabbed pane. */
    private ProjectPanel pnlProject;
        
    private VariableBrowserPanel pnlVars;
    
    private PathPanel pnlPaths;

    private CompilationErrorPanel pnlErrors;

    private ExecutionLogPanel pnlLog;
    
    /** Strings and icons used as titles / tips / labels in the component */
    private static final String TITLE_PROJECT = ApplicationSupport.getString("toolsPanel.recordingPanel.project"); //NOI18N
    private static final String TITLE_VARS = ApplicationSupport.getString("toolsPanel.recordingPanel.vars"); //NOI18N
    private static final String TITLE_PATHS = ApplicationSupport.getString("toolsPanel.recordingPanel.settings"); //NOI18N
    private static final String TITLE_ERRORS = ApplicationSupport.getString("toolsPanel.recordingPanel.errors"); //NOI18N
    private static final String TITLE_LOG = ApplicationSupport.getString("toolsPanel.recordingPanel.execLog"); //NOI18N
    private static final String TT_PROJECT = ApplicationSupport.getString("toolsPanel.recordingPanel.projectTT"); //NOI18N
    private static final String TT_VARS = ApplicationSupport.getString("toolsPanel.recordingPanel.varsTT"); //NOI18N
    private static final String TT_PATHS = ApplicationSupport.getString("toolsPanel.recordingPanel.settingsTT"); //NOI18N
    private static final String TT_ERRORS = ApplicationSupport.getString("toolsPanel.recordingPanel.errorsTT"); //NOI18N
    private static final String TT_LOG = ApplicationSupport.getString("toolsPanel.recordingPanel.execLogTT"); //NOI18N
    private static final Icon ICON_PROJECT = ApplicationSupport.getImageIcon("app_icon.png"); //NOI18N
    private static final Icon ICON_VARS = ApplicationSupport.getImageIcon("vars16.gif"); //NOI18N
    private static final Icon ICON_PATHS = ApplicationSupport.getImageIcon("reportfolder16.gif"); //NOI18N
    private static final Icon ICON_LOG = ApplicationSupport.getImageIcon("execlog16.png"); //NOI18N
    
    /** Constructs the tool panel. */
    public ProjectTabbedPane(MainFrame mf) {
        init(mf);
        mf.getScriptHandler().addScriptListener(this);
        mf.getDocumentTabbedPane().addChangeListener(this);
        // Synthetic event that syncs the tool tabs with the document already selected at
        // construction.
        stateChanged(new ChangeEvent(mf.getDocumentTabbedPane()));
    }
    
    private void init(MainFrame fr) {
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        pnlProject = new ProjectPanel();
        // Registered before the first addTab. Adding the first tab selects it and runs the title
        // logic, and getTitle matches pnlProject before touching the panels not yet created.
        tabbedPane.addChangeListener(this);
        tabbedPane.addTab(TITLE_PROJECT, ICON_PROJECT, pnlProject, TT_PROJECT);
        pnlVars = new VariableBrowserPanel(fr);
        pnlErrors = new CompilationErrorPanel(fr.getDocumentTabbedPane(), tabbedPane, fr.getScriptHandler());
        pnlLog = new ExecutionLogPanel(fr.getDocumentTabbedPane(), fr.getScriptHandler());        
        pnlPaths = new PathPanel(fr);
        pnlPaths.editorChanged();
        fr.setHelpId(this, "gui.toolpanel");
        enableToolsControls();
        setMinimumSize(new Dimension(200, 150));
        setPreferredSize(new Dimension(300, 150));
    }
    
    /** 
     * Returns the tabbed pane of this panel.
     * @return The tabbed pane.
     */
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
    
    /**
     * Notification on active editor change (from {@link DocumentTabbedPane})
     * or on tab selection change in this panel.
     * @param event The change event.
     */
    public void stateChanged(ChangeEvent event) {
        if (event.getSource() instanceof DocumentTabbedPane) {
            boolean hasScript = false;
            // Tool tabs are added without titles because stateChanged titles only the selected
            // tab.
            if (((JTabbedPane)event.getSource()).getTabCount() > 0) {
                Component ed = ((JTabbedPane)event.getSource()).getSelectedComponent();
                hasScript = ed != null && ed instanceof EditorPnl && ((EditorPnl)ed).getTestScript().isSupportedTestScript();
            }
            if (hasScript) {
                if (hasTab(pnlPaths) < 0) {
                    getTabbedPane().addTab(null, ICON_PATHS, pnlPaths, TT_PATHS); 
                }
                if (hasTab(pnlVars) < 0) {
                    getTabbedPane().addTab(null, ICON_VARS, pnlVars, TT_VARS); 
                }
                if (hasTab(pnlErrors) < 0) {
                    getTabbedPane().addTab(null, pnlErrors.getCurrentIcon(), pnlErrors, TT_ERRORS); 
                }
                if (hasTab(pnlLog) < 0) {
                    getTabbedPane().addTab(null, ICON_LOG, pnlLog, TT_LOG); 
                }
                enableToolsControls();
            } else {
                int i = hasTab(pnlVars);
                if (i >= 0) tabbedPane.removeTabAt(i);
                i = hasTab(pnlPaths);
                if (i >= 0) tabbedPane.removeTabAt(i);
                i = hasTab(pnlErrors);
                if (i >= 0) tabbedPane.removeTabAt(i);
                // The log tab stays while it has content, so a run's log remains reachable after
                // switching to a non-script document.
                if (pnlLog.isEmpty()) {
                    i = hasTab(pnlLog);
                    if (i >= 0) tabbedPane.removeTabAt(i);
                }
            }
        } else if (event.getSource().equals(tabbedPane)) {          
            // Show the title on the selected tab only
            int ci = tabbedPane.getSelectedIndex();
            tabbedPane.setTitleAt(ci, TITLE_LOG);
            for (int i=0; i < tabbedPane.getTabCount(); i++) {
                if (i == ci) {
                    // Only the selected tab shows a title; the others show just their icon.
                    tabbedPane.setTitleAt(i,getTitle(tabbedPane.getComponentAt(i)));
                } else {
                    tabbedPane.setTitleAt(i,null);
                }
            }
        }
    }
    
    /**
     * Returns title of the given tab.
     * @param c The tab component.
     */
    private String getTitle(Component c) {
        if (pnlProject.equals(c)) return "Project";
        else if (pnlErrors.equals(c)) return TITLE_ERRORS;
        else if (pnlLog.equals(c)) return TITLE_LOG;
        else if (pnlPaths.equals(c)) return TITLE_PATHS;
        else if (pnlVars.equals(c)) return TITLE_VARS;
        else return null;
    }
    
    /** Enables/disables the tools in the paths and variables tabs */
    private void enableToolsControls() {
        pnlPaths.enableControls();
        pnlVars.enableControls();
    }
    
    /** 
     * Checks whether this tabbed pane has a tab of the given component.
     * @param c The component to check.
     * @return The component index, or -1 if this component is not present in any tab.
     */
    private int hasTab(Component c) {
        // Also matches a component wrapped in a JScrollPane viewport, so tabs added inside a
        // scroll pane are found.
        for (int i=0; i < tabbedPane.getTabCount(); i++) {
            Component cc = tabbedPane.getComponentAt(i);
            if (c.equals(cc) || (cc instanceof JScrollPane && c.equals(((JScrollPane)cc).getViewport().getView()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is a handler of execution related events. The control can be running not in the EDT,
     * therefore this method accommodates for executions not occuring in the UI thread. 
     * See {@link #scriptEventInternal()} for the internal handling of events.
     * @param event The script event.
     */
    public void scriptEvent(ScriptEvent event) {
        // Only type 2 events switch to the log. Script events may arrive off the EDT, so handling
        // is moved onto it.
        if (event.getType() == ScriptEvent.SCRIPT_EXECUTION_STARTED) {
            if (EventQueue.isDispatchThread()) {
                scriptEventInternal();
            } else {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        scriptEventInternal();
                    }
                });
            }
        }
    }
    
    /**
     * Handles the script event by selecting the execution log panel.
     * This method must be run on the EDT.
     */
    private void scriptEventInternal() {        
        // Switch the monitoring pane to the Execution Log tab
        int i = hasTab(pnlLog);
        // The log tab may have been removed for a non-script document, so it is re-added at the
        // end with a title.
        if (i < 0) {
            getTabbedPane().addTab(TITLE_LOG, pnlLog);
            i = getTabbedPane().getTabCount()-1;
        }
        getTabbedPane().setSelectedIndex(i);
    }
    
}
