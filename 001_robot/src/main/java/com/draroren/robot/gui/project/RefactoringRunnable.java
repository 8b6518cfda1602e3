/*
 * Runs the reference refactoring over a list of script and schedule files on a background thread
 * while a progress dialog displays its progress. The same run method is a small state machine:
 * phase 0 does the work, then sets phase 1 or 2 and reposts itself through EventQueue.invokeLater
 * to show either a "no changes" message or a summary of the updated files. The work starts from
 * windowOpened once the dialog it was registered on appears. The dialog reads progress,
 * description and stop state through the interface methods at the bottom. In mode 1 each change is
 * confirmed through a shared modal dialog while the worker thread sleeps and polls.
 */
package com.draroren.robot.gui.project;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scheduler.Schedule;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.interpret.RefactoringCapable;
import com.draroren.robot.scripting.interpret.RefactoringTask;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.rap.components.DescriptionProvider;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.rap.components.Measurable;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

class RefactoringRunnable implements Runnable, Measurable, Stoppable, DescriptionProvider, WindowListener {

    /**
     * scripts are the files to check; parentUpdates are the move targets whose references are
     * replaced together with their parent.
     */
    final List<File> scripts, parentUpdates;
    /**
     * Maps each new file to its old file and is passed to every file's
     * getFileMoveOrCopyRefactoringTasks.
     */
    final Map<File, File> updates;
    /**
     * Mode 1 opens each script in the editor and asks about every change; any other value applies
     * changes without asking.
     */
    private int mode;
    private Component parent;
    /**
     * Selects what run does: 0 is the work, 1 is the "no changes" report and 2 is the summary of
     * updated files.
     */
    private int phase = 0;
    /**
     * Set by stop(), by Cancel in the confirm dialog and at the end of phase 0; it is checked only
     * at the start of each file.
     */
    private boolean stop = false;
    private float progress = 0;
    private String taskName = null;
    private boolean finished = false;
    /**
     * Shared by all instances; the soft reference lets the confirm dialog be reused between runs
     * yet reclaimed under memory pressure.
     */
    private static SoftReference<RefactoringConfirmDlg> dlg;

    /**
     * Display names of changed files (a relative path, or the bare file name), kept without
     * duplicates.
     */
    private List<String> updatedFiles = new ArrayList<>();

    RefactoringRunnable(Component parent, int mode, List<File> scripts, List<File> parentUpdates, Map<File, File> updates) {
        this.scripts = scripts;
        this.parentUpdates = parentUpdates;
        this.updates = updates;
        this.parent = parent;
        this.mode = mode;
    }

    /** Adds window listener to launch the "run" method after the dialog becomes visible. */
    public void startOnWindowPopUp(Window w) {
        w.addWindowListener(this);
    }

    @Override
    public void run() {
        // The state is reset at the start so that phase 0 begins from zero.
        if (phase == 0) {
            finished = false;
            progress = 0;
            stop = false;
            taskName = "Starting...                                                         ";
            updatedFiles.clear();
            float loop = 0;
            // The count is a float so that loop / fileCnt divides fractionally; for example, the
            // third of 4 files gives 2 / 4 = 0.5.
            float fileCnt = scripts.size();
            ProjectBean project = ProjectBean.getCurrentProject();
            try {
                for (File f : scripts) {
                    if (stop) {
                        // Returning here still runs the outer finally but skips the phase switch
                        // below, so no report is shown after a stop.
                        return;
                    }
                    RefactoringCapable rc = null;
                    List<RefactoringTask> tasks = null;
                    String file = null;
                    boolean isSchedule = false;
                    // For the first of 4 files, loop is 0, so this gives " (file 1 of 4)".
                    String suffix = " (file " + (int) (loop + 1) + " of " + (int) fileCnt + ")";
                    progress = Math.min(1, loop / fileCnt);
                    try {
                        // A file ending in .xml (in any case) is handled as a schedule, and any
                        // other file as a script.
                        if (f.getName().toLowerCase().endsWith(".xml")) {
                            // Schedule
                            ScriptManager sm = MainFrame.getInstance().getScriptHandler();
                            Schedule schedule = null;
                            // A schedule that is already active is preferred so that changes reach
                            // the live object. Otherwise the file is read into a new Schedule, and
                            // if the read fails, rc stays null and the file is only counted.
                            List<Schedule> ls = sm.getActiveSchedules();
                            if (ls != null && !ls.isEmpty()) {
                                for (Schedule se : ls) {
                                    if (f.equals(se.getFile())) {
                                        schedule = se;
                                        break;
                                    }
                                }
                            }
                            if (schedule == null) {
                                schedule = new Schedule();
                                try {
                                    schedule.read(f);
                                }
                                catch (Exception e) {
                                    schedule = null;
                                }
                            }

                            if (schedule != null) {
                                if (project != null) {
                                    // The name is made relative to the project's schedule folder;
                                    // if no relative path results, the bare file name is used.
                                    file = FileUtils.getRelativePath(f, project.getSchedulePath());
                                }
                                if (file == null || file.isEmpty()) {
                                    file = f.getName();
                                }
                                rc = schedule;
                                isSchedule = true;
                            }
                        }
                        else {
                            // Script
                            TestScriptInterpret ti = TestScriptInterpretFactory.getInstance().createByExtension(f.toURI());
                            // Only interpreters that implement RefactoringCapable are handled; for
                            // any other, rc stays null and the file is skipped.
                            if (ti instanceof RefactoringCapable) {
                                EditorPnl ed = MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(f, false, false);
                                // If the file is open in an editor, the editor's script is used so
                                // the changes show there; otherwise the new interpreter is bound
                                // to the file.
                                if (ed != null) {
                                    ti = ed.getTestScript();
                                }
                                else {
                                    ti.setScriptManager(MainFrame.getInstance().getScriptHandler());
                                    ti.setURI(f.toURI(), true);
                                }
                                if (project != null) {
                                    file = FileUtils.getRelativePath(f, ProjectBean.getCurrentScriptPath(ti.getType()));
                                }
                                if (file == null || file.isEmpty()) {
                                    file = f.getName();
                                }
                                rc = (RefactoringCapable) ti;
                            }
                        }
                        taskName = "Checking " + file + suffix;
                        if (rc != null) {
                            // Each file reports its own tasks for the moved files; a null or empty
                            // list means the file needs no change.
                            tasks = rc.getFileMoveOrCopyRefactoringTasks(updates);
                        }
                        if (tasks != null && tasks.size() > 0) {
                            taskName = "Updating " + file + suffix;
                            // Tasks are sorted first; in headless mode the order is then reversed
                            // so that later parts of the file change before earlier ones.
                            Collections.sort(tasks);
                            Editor editor = null;
                            RefactoringConfirmDlg dlg = null;

                            // If this is a schedule or we should not change the editor, use
                            // the headless mode. Otherwise, use the UI mode.
                            if (isSchedule || mode != 1) {
                                // Run tasks from the last to the first - important if several lines from a file are affected.
                                Collections.reverse(tasks);
                            }
                            else {
                                // Make sure the editor for this file is open
                                editor = MainFrame.getInstance().getDocumentTabbedPane().getEditorForFile(f, true, true).getEditor();
                                // Waits at most 200 × 25 ms = 5 s for the editor to appear, then
                                // goes on whether it is showing or not.
                                int cnt = 0;
                                while (!editor.isShowing() && cnt < 200) {
                                    cnt++;
                                    Utils.sleep(25);
                                }
                            }

                            // taskNo is the 1-based position shown as "n of total" in the confirm
                            // dialog.
                            int taskNo = 1;
                            boolean change = false;
                            for (RefactoringTask rt : tasks) {
                                if (editor != null) {
                                    // Prompt a dialog and wait for the user's choice
                                    dlg = getConfirmDialog(taskNo, tasks.size());
                                    try {
                                        dlg.setVisible(editor, rt);
                                        int o;
                                        // Polls every 5 ms; the option stays negative until the
                                        // user picks a button.
                                        while ((o = dlg.getOption()) < 0) {
                                            Utils.sleep(5);
                                        }
                                        // Button indexes: 0 Yes applies this task, 1 No skips it,
                                        // 2 Skip this script drops the remaining tasks, and 3
                                        // Cancel also sets stop so that no further files are
                                        // processed.
                                        if (o == 1) {
                                            taskNo++;
                                            continue;
                                        }
                                        if (o == 2) {
                                            break;
                                        }
                                        if (o == 3) {
                                            stop = true;
                                            break;
                                        }
                                    }
                                    finally {
                                        // The highlight is cleared even when a task is skipped,
                                        // the loop breaks or an exception is thrown.
                                        editor.setHighlightSelection(false);
                                    }
                                    taskNo++;
                                }
                                // Each task is told whether its target was marked for parent
                                // replacement when the move was registered.
                                rt.setReplaceWithParent(parentUpdates.contains(rt.getTarget()));
                                rt.execute();
                                change = true;
                            }
                            // A file counts as updated once any task has run; it is then told that
                            // its refactoring is complete (a schedule saves itself). Files are
                            // listed by display name, without duplicates.
                            if (change) {
                                rc.refactoringCompleted();
                                if (file != null && !updatedFiles.contains(file)) {
                                    updatedFiles.add(file);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // A failure in one file is printed, and processing continues with the next
                        // file.
                        ex.printStackTrace();
                    }
                    loop++;
                }
            }
            finally {
                // Runs after normal completion, after a stop and after an error; stop is also set
                // so the progress dialog treats the task as ended.
                progress = 1;
                taskName = "Finished!";
                stop = true;
                finished = true;
            }
            // The report is shown on the event dispatch thread by running this object again in the
            // phase chosen here.
            if (updatedFiles.isEmpty()) {
                phase = 1;
                EventQueue.invokeLater(this);
            }
            else {
                phase = 2;
                EventQueue.invokeLater(this);
            }
        }
        else if (phase == 1) {
            String msg = "<html><body>No changes were performed.</body></html>";
            Utils.showMessageDialog(parent, "No updates needed", msg, null, null, null, null);
        }
        else if (phase == 2) {
            StringBuilder msg = new StringBuilder("<html><body>");
            // A single file gets a sentence that depends on its .xml suffix; only scripts are told
            // to save, because a schedule saves itself when its refactoring is complete.
            if (updatedFiles.size() == 1) {
                String s = updatedFiles.get(0);
                msg.append("The <code>").append(s).append("</code> ");
                if (s.toLowerCase().endsWith(".xml")) {
                    msg.append("schedule was updated.");
                }
                else {
                    msg.append("script was updated.<br/>");
                    msg.append("Save the file to apply the changes permanently.");
                }
            }
            else {
                // There was more than one file changed - separate the lists
                List<String> scripts = new ArrayList<>();
                List<String> schedules = new ArrayList<>();
                for (String s : updatedFiles) {
                    if (s.toLowerCase().endsWith(".xml")) {
                        schedules.add(s);
                    }
                    else {
                        scripts.add(s);
                    }
                }
                if (!schedules.isEmpty()) {
                    // For example, with 2 updated schedules this writes "The total of 2 schedules
                    // were updated:" followed by one name per line.
                    msg.append("The total of ").append(schedules.size()).append(" schedules were updated:<br/><ul>");
                    for (String s : schedules) {
                        msg.append("<code>").append(s).append("</code><br/>");
                    }
                    msg.append("</ul>");
                }
                if (!scripts.isEmpty()) {
                    msg.append("The total of ").append(scripts.size()).append(" scripts were updated:<br/><ul>");
                    for (String s : scripts) {
                        msg.append("<code>").append(s).append("</code><br/>");
                    }
                    msg.append("</ul>");
                    msg.append("Save the file(s) to apply the changes permanently.");
                }
            }
            Utils.showMessageDialog(parent, "Refactoring completed", msg.toString(), null, null, null, null);
        }
    }

    /**
     * Reuses the dialog held by the soft reference, or builds and caches a new one if it was never
     * made or has been reclaimed.
     */
    private static RefactoringConfirmDlg getConfirmDialog(int no, int total) {
        RefactoringConfirmDlg cd = dlg == null ? null : dlg.get();
        if (cd == null) {
            cd = new RefactoringConfirmDlg(MainFrame.getInstance(), "Approve line update", true);
            String[] opts = {"Yes", "No", "Skip this script", "Cancel"};
            Icon[] icons = new Icon[] {
                ApplicationSupport.getImageIcon("ok15.gif"),
                ApplicationSupport.getImageIcon("no16.png"),
                ApplicationSupport.getImageIcon("script_close16.png"),
                ApplicationSupport.getImageIcon("cancel16.png")};
            cd.setButtons(opts, icons, "Yes");
            cd.pack();
            dlg = new SoftReference<RefactoringConfirmDlg>(cd);
        }
        // The counter appears only when there is more than one task; for example, the second of 5
        // reads "(2 of 5)".
        if (total > 1) {
            cd.setText("<html><body>Update this reference (" + no + " of " + total + ")?</body></html>");
        }
        else {
            cd.setText("<html><body>Update this reference?</body></html>");
        }
        return cd;
    }

    // Implements Measurable

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public void stop() {
        // Only sets the flag, so the file being processed is finished before the loop sees it.
        stop = true;
    }

    @Override
    public boolean isStopped() {
        return stop;
    }

    // Implements DescriptionProvider

    @Override
    public String getProgressDescription() {
        return taskName;
    }

    public boolean isFinished() {
        return finished;
    }

    // Implements WindowListener

    @Override
    public void windowOpened(WindowEvent e) {
        // The listener is removed first so that the worker thread starts only once for each
        // dialog.
        e.getWindow().removeWindowListener(this);
        // After the form pops up we run the refactoring process
        new Thread(this).start();
    }

    @Override public void windowClosing(WindowEvent e) {}
    @Override public void windowClosed(WindowEvent e) {}
    @Override public void windowIconified(WindowEvent e) {}
    @Override public void windowDeiconified(WindowEvent e) {}
    @Override public void windowActivated(WindowEvent e) {}
    @Override public void windowDeactivated(WindowEvent e) {}
}
