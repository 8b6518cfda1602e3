package com.draroren.robot.gui.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Renaming a script run by a schedule updates and saves the schedule. Needs a display. */
class RefactoringTest {

    MainFrame mf;

    /** Clicks a dialog's button once it shows. */
    static void answer(String title, String button) throws Exception {
        // Polls up to 400 times, sleeping 50 ms after each pass, so a dialog has about 20 seconds
        // to show.
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
                        ? find(w, button) : null;
                if (b != null) {
                    // The click is queued on the event thread because this method runs on the test
                    // thread.
                    SwingUtilities.invokeLater(b::doClick);
                    return;
                }
            }
        }
        throw new AssertionError("No dialog " + title);
    }

    /**
     * Depth-first search for a button whose text matches exactly; null when no descendant matches.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component k : c.getComponents()) {
            AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) ? (AbstractButton) k
                    : k instanceof Container ? find((Container) k, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    void renamedScriptIsUpdatedInTheSchedule(@TempDir Path dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ProjectBean pb = new ProjectBean(dir.resolve("P").toFile(), true);
        File a = Files.write(new File(pb.getScriptPath(1), "a.tpr").toPath(), "Var A=1\n".getBytes()).toFile();
        // The task names the script by a path relative to the schedule file. After the rename,
        // only the file name part must read b.tpr.
        File sched = Files.write(new File(pb.getSchedulePath(), "n.xml").toPath(), ("<tprschedule><testsuite name=\"s\">"
                + "<start type=\"immediate\"/><task type=\"internal\" uid=\"1\"><script>../tpr/a.tpr</script></task>"
                + "</testsuite></tprschedule>").getBytes()).toFile();
        SwingUtilities.invokeAndWait(() -> {
            mf = new MainFrame(new ScriptManagerImpl(false), false);
            ProjectBean.setCurrentProject(pb);
        });
        try {
            File b = new File(a.getParentFile(), "b.tpr");
            assertTrue(a.renameTo(b));
            // The file is renamed on disk before the move is registered.
            RefactoringManager.registerMoveOrCopy(a, b, false);
            // Queued rather than awaited, so this thread stays free to answer the dialogs the
            // refactoring raises.
            SwingUtilities.invokeLater(() -> RefactoringManager.refactor(ProjectPanel.getProjectPanel().getRoot(), mf, true));
            answer("Perform Refactoring", "Yes");
            answer("Refactoring completed", "OK");
            String xml = new String(Files.readAllBytes(sched.toPath()));
            assertTrue(xml.contains("b.tpr</script>"), xml);
        } finally {
            // Clears the current project and closes the frame on the event thread, so later tests
            // do not see them.
            SwingUtilities.invokeAndWait(() -> {
                ProjectBean.setCurrentProject(null);
                mf.dispose();
            });
        }
    }
}
