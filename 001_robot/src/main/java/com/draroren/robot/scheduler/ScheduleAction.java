package com.draroren.robot.scheduler;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.project.ProjectGUIFacade;
import com.draroren.robot.util.FileUtils;
import com.draroren.robot.util.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This action handles opening, creating, saving and moving of {@linkplain Schedule} instances.
 */
public class ScheduleAction extends AbstractAction implements Runnable, WindowListener {
    /** The file associate with the action. */
    private File file;
    /** Indication that any runtime exceptions get thrown to the caller. */
    private boolean throwError;
    /** The action mode. */
    private int mode;
    /** The schedule object. It is used instead of the file if specified so that any
     * changes to that instance underway are kept in. */
    private Schedule schedule;
    /** The listener that will receive an event when this action completes. */
    ChangeListener listener;
    
    /** Mode in which the action creates a schedule. */
    public static final int MODE_CREATE = 0;
    /** Mode in which the action opens the schedule in the Scheduler tab. */
    public static final int MODE_EDIT = 1;
    /** Mode in which the action copies a schedule to a location specified by the user. */
    public static final int MODE_COPY = 2;
    /** Mode in which the action saves an instance of the schedule to a location specified by the user. */
    public static final int MODE_SAVE_TO = 3;
    
    /**
     * Construct with the specified file, listener and mode.
     * @param file the schedule file.
     * @param listener a listener to receive a {@code ChangeEvent} upon completion of this action.
     * @param mode the action mode as one of the action constants.
     */
    public ScheduleAction(File file, ChangeListener listener, int mode) {
        this(file, listener, false, mode);
    }
    
    /** Construct with a schedule and listener. The mode is {@link #MODE_SAVE_TO} if the schedule
     * has no file, {@link #MODE_COPY} otherwise.
     * @param schedule the schedule object.
     * @param listener a listener to receive a {@code ChangeEvent} upon completion of this action.
     */
    public ScheduleAction(Schedule schedule, ChangeListener listener) {
        // Without a file there is nothing to copy on disk, so the schedule is saved to a new
        // location instead.
        this(schedule, schedule.getFile(), listener, false, schedule.getFile() == null ? MODE_SAVE_TO : MODE_COPY);
    }

    
    /**
     * Construct with the specified file.
     * @param file the schedule file.
     */
    public ScheduleAction(File file, ChangeListener listener, boolean throwError, int mode) {
        this(null, file, listener, throwError, mode);
    }
    
    /**
     * Construct with the specified file or a schedule.
     * @param schedule the schedule object or null.
     * @param file the schedule file.
     * @param listener a listener to receive a {@code ChangeEvent} upon completion of this action.
     * @param throwError true if the caller wants that the runtime exceptions are thrown, false if they are displayed in a dialog.
     * @param mode the action mode as one of the action constants.
     */
    public ScheduleAction(Schedule schedule, File file, ChangeListener listener, boolean throwError, int mode) {
        this.mode = mode;
        this.file = file;
        this.listener = listener;
        this.throwError = throwError;
        this.schedule = schedule;
        String name = null;
        Icon icon = null;
        // An unknown mode leaves name and icon null, and actionPerformed() then throws
        // UnsupportedOperationException.
        switch (mode) {
            case MODE_CREATE :
                name = "Create schedule...";
                icon = ApplicationSupport.getImageIcon("schedule_new16.png");
                break;
            case MODE_EDIT :
                name = "Edit schedule";
                icon = ApplicationSupport.getImageIcon("schedule_edit16.png");
                break;
            case MODE_COPY :
                name = "Move/copy schedule...";
                icon = ApplicationSupport.getImageIcon("copy16.png");
                break;
            case MODE_SAVE_TO :
                name = "Save schedule to...";
                icon = ApplicationSupport.getImageIcon("save16.png");
                break;
        }
        putValue(NAME, name);
        putValue(SMALL_ICON, icon);
    }
    
    /** 
     * Invoke the action. Depending on the mode it creates, saves or moves a schedule,
     * or opens an existing one in the Scheduler tab.
     * 
     * @param e the action event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        File targetFile = null; // Used to reflect the change in project tree data
        try {
            MainFrame mf = MainFrame.getInstance();
            Schedule schedule = this.schedule;
            
            // Without the main frame the action does nothing at all, and does not even notify the
            // listener.
            if (mf != null) {
                // The field is overwritten, so getFile() returns the resolved absolute path
                // afterwards.
                if (file != null && !file.isAbsolute()) {
                    file = new File(Schedule.getDefaultScheduleDir(), file.toString());
                }
                switch (mode) {
                    case MODE_CREATE :
                    case MODE_COPY :
                    case MODE_SAVE_TO :
                        NewScheduleDialog dlg = new NewScheduleDialog(mf, Schedule.getDefaultScheduleDir(), mode);
                        dlg.setFile(file);
                        dlg.setVisible(true);
                        if (!dlg.isCanceled()) {
                            // MODE_SAVE_TO needs the schedule passed to the constructor. Only
                            // MODE_CREATE builds a new one.
                            if (mode == MODE_CREATE || mode == MODE_SAVE_TO) {
                                targetFile = dlg.getFile();
                                if (mode == MODE_CREATE) {
                                    // Create a new schedule with the name entered in the dialog
                                    schedule = new Schedule(dlg.getScheduleName());
                                }
                                schedule.saveAs(targetFile);
                            } else if (mode == MODE_COPY) {
                                boolean copy = dlg.isCopy();
                                targetFile = dlg.getFile();
                                // An in-memory schedule is saved to the target so unsaved edits
                                // are kept, and the dialog's copy option is not used. With only a
                                // file, FileUtils moves or copies it on disk.
                                if (schedule != null) {
                                    schedule.saveAs(targetFile);
                                } else {
                                    Map<File, File> m = new HashMap<>();
                                    FileUtils.rename(MainFrame.getInstance(), file, targetFile, copy, true, m);
                                }
                                // Only the file case can leave a schedule open in the Scheduler
                                // pointing at the old path.
                                if (schedule == null) {
                                    // Update the schedule open in the Scheduler panel if it points to the moved file
                                    SchedulerPanel pnl = MainFrame.getInstance().getScheduler();
                                    if (pnl != null) {
                                        Schedule s = pnl.getSchedule();
                                        if (s != null) {
                                            File fs = s.getFile();
                                            if (file.equals(fs)) {
                                                s.setFile(targetFile);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case MODE_EDIT :
                        // Read the file and open it in Scheduler
                        schedule = new Schedule();
                        // A missing file opens a new default schedule that has no file.
                        if (file.exists()) {
                            schedule.read(file);
                        }
                        this.schedule = schedule;
                        break;
                    default :
                        throw new UnsupportedOperationException();
                }

                // After a file-only move or copy the schedule is null, so the Scheduler is not
                // shown and the listener is not notified.
                if (schedule != null) {
                    // Keeps the action's file in step with where the schedule now lives. It
                    // becomes null when editing a file that did not exist.
                    file = schedule.getFile();
                    mf.showScheduler(schedule);
                    if (listener != null) {
                        listener.stateChanged(new ChangeEvent(this));
                    }
                    if (mode == MODE_EDIT && schedule != null) {
                        // The compliance check runs later on the event thread through run().
                        SwingUtilities.invokeLater(this);
                    }
                }
            }
        } catch (Throwable ex) {
            if (throwError) {
                // Checked exceptions and Errors are wrapped in a RuntimeException.
                throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
            }
            Utils.showErrorDialog(MainFrame.getInstance(), "Error", "The action crashed with an error:", ex);
        } finally {
            // Runs even after an error, as long as the dialog produced a target.
            if (targetFile != null) {
                // Update the project data by signalling the changed file. The respective branch in
                // the GUI will reload to show the proper content.
                ProjectGUIFacade.refreshScheduleBranch(targetFile);
            }
        }
    }
    
    /** Return the file.
     * @return the file.
     */
    public File getFile() {
        return file;
    }
    
    @Override
    public void run() {
        MainFrame mf = MainFrame.getInstance();
        // There is no check without a GUI or when started in exec mode.
        if (mf == null || mf.isStartedInExecMode()) {
            return;
        }
        if (mf.isVisible()) {
            SchedulePopupMessages.testLicenseCompliance(schedule, true, MainFrame.getInstance());
        } else {
           // The frame is not shown yet, so windowOpened() reschedules this method once it is.
           mf.addWindowListener(this);
        }
    }
    
    @Override
    public void windowOpened(WindowEvent e) {
        SwingUtilities.invokeLater(this);
        // Removing the listener makes the deferred check run only once.
        e.getWindow().removeWindowListener(this);
    }
    
    @Override
    public void windowClosing(WindowEvent e) {
    }
    
    @Override
    public void windowClosed(WindowEvent e) {
    }
    
    @Override
    public void windowIconified(WindowEvent e) {
    }
    
    @Override
    public void windowDeiconified(WindowEvent e) {
    }
    
    @Override
    public void windowActivated(WindowEvent e) {
    }
    
    @Override
    public void windowDeactivated(WindowEvent e) {
    }        
}
