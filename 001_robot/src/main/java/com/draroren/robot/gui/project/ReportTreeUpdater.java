package com.draroren.robot.gui.project;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Keeps the test results branch up to date: when a script run ends, and again when its thread
 * has finished writing the logs, it announces the run's report (the file of the
 * <code>_REPORT_FILE</code> variable, or else the execution log in the output folder) as a
 * created report, so that the branch rebuilds and selects it.
 */
class ReportTreeUpdater implements ScriptListener {

    /**
     * Created once, on the first registration while the main frame exists; later registrations
     * only replace the branch.
     */
    private static ReportTreeUpdater instance;

    /** The branch of the current project tree. */
    private WeakReference<ReportBranchNode> node;

    /**
     * Registers the results branch and, the first time, the listener of script runs.
     * @param n the branch.
     */
    static void registerNode(ReportBranchNode n) {
        if (instance == null) {
            MainFrame mf = MainFrame.getInstance();
            if (mf == null) {
                // Without a main frame nothing is registered, and a later call tries again.
                return;
            }
            instance = new ReportTreeUpdater();
            mf.getScriptHandler().addScriptListener(instance);
        }
        // A weak reference lets a replaced project tree be collected; events that arrive after
        // that are ignored.
        instance.node = new WeakReference<>(n);
    }

    @Override
    public void scriptEvent(ScriptEvent event) {
        int type = event.getType();
        // Both end events announce the report. The second one also sees logs written after the run
        // ended, so the same report can be announced twice.
        if ((type != ScriptEvent.SCRIPT_EXECUTION_FINISHED && type != ScriptEvent.SCRIPT_THREAD_FINISHED) || node.get() == null
                || event.getContext() == null) {
            return;
        }
        ScriptingContext ctx = event.getContext();
        File report = null;
        Object o = ctx.getVariable("_REPORT_FILE");
        if (o != null) {
            // The variable takes precedence over the output folder, and its value is read as a
            // path through toString().
            report = new File(o.toString());
        } else if (ctx.getOutputDir() != null) {
            report = new File(ctx.getOutputDir(), ScriptLogger.LOG_FILE_NAME);
        }
        if (report != null && report.exists()) {
            ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_REPORT_CREATED, null, report);
        }
    }
}
