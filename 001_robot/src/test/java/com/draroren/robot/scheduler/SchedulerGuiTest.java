package com.draroren.robot.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptManagerImpl;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduler in the main window: create a schedule through NewScheduleDialog, run it with the
 * window's Execute command, stop it, close the tab; needs a display (skipped headless).
 */
class SchedulerGuiTest {

    static MainFrame mf;

    /** Kept: the stopped script's thread may still write its log there when the test ends. */
    @TempDir(cleanup = CleanupMode.NEVER)
    Path dir;

    @BeforeAll
    static void create() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // invokeAndWait, so mf is set before any test runs; a failed assumption skips this and
        // leaves mf null.
        SwingUtilities.invokeAndWait(() -> mf = new MainFrame(new ScriptManagerImpl(false), false));
    }

    @AfterAll
    static void dispose() throws Exception {
        // Null when the class was skipped headless or the frame could not be built.
        if (mf != null) {
            SwingUtilities.invokeAndWait(() -> mf.dispose());
        }
    }

    /**
     * Runs on the event thread and returns only once the command has finished; a command that
     * waits on the user would block here.
     */
    static void command(String cmd) throws Exception {
        SwingUtilities.invokeAndWait(() -> mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, cmd)));
    }

    /** Waits for a showing window of the given type, and of the given title when not null. */
    static <T extends Window> T showing(Class<T> type, String title) throws Exception {
        // 200 tries of 50 ms give about 10 seconds; callers check the null result with
        // assertNotNull.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // The cast is reached only when a title is given, so a title may only be passed
                // with a Dialog type.
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((Dialog) w).getTitle()))) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the Execute command on the scheduler tab and waits for the end event. */
    static void execute(Schedule s, String stopAfterStart) throws Exception {
        // The listener is added before the command, so neither event can pass unseen.
        CountDownLatch started = new CountDownLatch(1), done = new CountDownLatch(1);
        s.addScheduleListener(e -> {
            if (e.getType() == 16) {
                started.countDown();
            } else if (e.getType() == 14) {
                done.countDown();
            }
        });
        command("replay");
        if (stopAfterStart != null) {
            // Stops only once the start has been seen, so the stop reaches a running script.
            assertTrue(started.await(20, TimeUnit.SECONDS));
            assertSame(s, mf.getScriptHandler().getExecutingObject());
            command(stopAfterStart);
        }
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // The report is final once the other listeners of the end event are done
        s.getExecThread().join(10000);
    }

    @Test
    void createRunStopAndClose() throws Exception {
        // invokeLater, not invokeAndWait, so this thread can go on to find and fill the dialog
        // while the command may still be running on the event thread.
        SwingUtilities.invokeLater(() -> mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "newschedule")));
        NewScheduleDialog d = showing(NewScheduleDialog.class, null);
        assertNotNull(d);
        // Removed before OK, so the dialog does not show the overwrite prompt the other test uses.
        new File(Schedule.getDefaultScheduleDir(), "gui.xml").delete(); // left by an earlier build
        SwingUtilities.invokeAndWait(() -> {
            d.txtFile.setText("gui");
            d.txtName.setText("GUI suite");
            d.btnOk.doClick();
        });
        // Waits up to about 10 seconds for the scheduler tab.
        for (int i = 0; i < 200 && mf.getScheduler() == null; i++) {
            Thread.sleep(50);
        }
        // An empty task on the event thread lets the events queued before it finish first.
        SwingUtilities.invokeAndWait(() -> { });
        SchedulerPanel pnl = mf.getScheduler();
        Schedule s = pnl.getSchedule();
        assertEquals(new File(Schedule.getDefaultScheduleDir(), "gui.xml"), s.getFile());
        assertTrue(s.getFile().isFile());
        assertSame(pnl, mf.getDocumentTabbedPane().getSelectedComponent());

        // A script run with the window's Execute command, then a second one stopped while it runs
        Files.write(dir.resolve("a.tpr"), "Wait 300\n".getBytes());
        // Long enough to be still running when the stop comes, while a.tpr ends on its own after
        // 300 ms.
        Files.write(dir.resolve("b.tpr"), "Wait 30s\n".getBytes());
        TestSuite ts = s.getTestSuite();
        // A custom location, so the paths of summary.xml and schedule.png are known.
        ts.setReportLocationType(TestSuite.ReportLocType.CUSTOM, dir.resolve("rep").toString());
        for (String f : new String[] {"a.tpr", "b.tpr"}) {
            Task t = new Task(ts);
            ts.addTask(t);
            t.setScript(dir.resolve(f).toString());
            SwingUtilities.invokeAndWait(() -> s.resetModel());
            execute(s, f.equals("b.tpr") ? "stop" : null);
            // Read only after execute has joined the run thread, so the report is final.
            String xml = new String(Files.readAllBytes(dir.resolve("rep/summary.xml")));
            // The stopped b.tpr must report status 2, the finished a.tpr status 4.
            assertTrue(xml.contains("name=\"XSL_PARAM_STATUS\" value=\"" + (f.equals("b.tpr") ? 2 : 4) + "\""), xml);
        }
        assertTrue(dir.resolve("rep/schedule.png").toFile().isFile());

        // Closing the scheduler (changes discarded) removes its tab
        SwingUtilities.invokeAndWait(() -> pnl.close(true));
        assertEquals(-1, mf.getDocumentTabbedPane().indexOfComponent(pnl));
    }

    /** OK on an existing file, Cancel in the overwrite prompt, then the close button: nothing is saved. */
    @Test
    void declinedOverwriteThenClosedIsCanceled() throws Exception {
        File f = new File(Schedule.getDefaultScheduleDir(), "kept.xml");
        // The test writes into the real default schedule folder, which may not exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "kept".getBytes());
        SwingUtilities.invokeLater(() -> mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "newschedule")));
        NewScheduleDialog d = showing(NewScheduleDialog.class, null);
        assertNotNull(d);
        // invokeLater, because the overwrite prompt opens inside doClick and would block an
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> {
            d.txtFile.setText("kept");
            d.btnOk.doClick();
        });
        JDialog prompt = showing(JDialog.class, "File Exists");
        assertNotNull(prompt);
        // The test relies on the prompt's default button being Cancel.
        SwingUtilities.invokeAndWait(() -> prompt.getRootPane().getDefaultButton().doClick()); // "Cancel"
        // Acts like the window's close button.
        SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(d.isCanceled());
        assertEquals("kept", new String(Files.readAllBytes(f.toPath())));
        f.delete();
    }
}
