package com.draroren.robot.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command routing of the main window on real editors; needs a display (skipped headless).
 */
class MainFrameTest {

    /**
     * One frame for the whole class, so each test closes or clears what it opens.
     */
    static MainFrame mf;
    static ScriptManagerImpl sm;

    @BeforeAll
    static void create() throws Exception {
        // When skipped, mf stays null, which is why dispose checks it.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        sm = new ScriptManagerImpl(false);
        SwingUtilities.invokeAndWait(() -> mf = new MainFrame(sm, false));
    }

    @AfterAll
    static void dispose() throws Exception {
        if (mf != null) {
            SwingUtilities.invokeAndWait(() -> mf.dispose());
        }
    }

    private static void command(String cmd) throws Exception {
        // The command runs on the event thread and invokeAndWait returns only after it is handled.
        SwingUtilities.invokeAndWait(() -> mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, cmd)));
    }

    private static EditorPnl newScript(String text) throws Exception {
        command("new");
        // The editor made by "new" is the active one.
        EditorPnl ed = mf.getActiveEditor();
        SwingUtilities.invokeAndWait(() -> ed.getEditor().setText(text));
        return ed;
    }

    @Test
    void newCompileAndSave(@TempDir Path dir) throws Exception {
        // Only the second line is invalid, so compile must report exactly one error.
        EditorPnl ed = newScript("Var a=1\nBogus command\n");
        assertSame(MainFrame.getInstance(), mf);
        assertTrue(ed.isModified());
        command("compile");
        assertEquals(1, ed.getCompilationErrors().size());
        assertNotNull(ed.getErrorElement(ed.getCompilationErrors().get(0)));
        SwingUtilities.invokeAndWait(() -> ed.getEditor().setText("Var a=1\n"));
        command("compile");
        assertTrue(ed.getCompilationErrors().isEmpty());

        File f = dir.resolve("s.tpr").toFile();
        ed.save(f);
        assertEquals("Var a=1\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertTrue(!ed.isModified());
        // While the file is open the lookup returns the same editor; after close a lookup with
        // false flags finds none, and with true flags the file is read again from disk.
        assertSame(ed, mf.getDocumentTabbedPane().getEditorForFile(f, true, true));
        command("close");
        assertNull(mf.getDocumentTabbedPane().getEditorForFile(f, false, false));
        EditorPnl reopened = mf.getDocumentTabbedPane().getEditorForFile(f, true, true);
        assertEquals("Var a=1\n", reopened.getEditor().getText());
        command("close");
    }

    @Test
    void replayExecutesTheActiveScript() throws Exception {
        // The log is written after the finish event, so the folder is not one JUnit deletes
        Path dir = Files.createTempDirectory("replay");
        EditorPnl ed = newScript("Var b=2\nLog \"b is {b}\"\n");
        // A saved script writes its log beside itself
        ed.save(dir.resolve("run.tpr").toFile());
        CountDownLatch done = new CountDownLatch(1);
        // The listener is added before replay so the finish event cannot be missed.
        sm.addScriptListener(e -> {
            if (e.getType() == ScriptEvent.SCRIPT_EXECUTION_FINISHED) {
                done.countDown();
            }
        });
        command("replay");
        // Bounds the wait so a run that never finishes fails the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        ScriptingContext ctx = ed.getTestScript().getExecutionContext();
        assertEquals("2", ctx.getVariableAsString("b"));
        assertEquals(0, ctx.getExitCode());
        // A script with errors is not started; the errors are shown instead
        EditorPnl bad = newScript("Nonsense\n");
        command("replay");
        assertEquals(1, bad.getCompilationErrors().size());
        // No execution context means the script never started.
        assertNull(bad.getTestScript().getExecutionContext());
        // Empties both editors so the shared frame holds no script text when it is disposed.
        SwingUtilities.invokeAndWait(() -> {
            bad.getEditor().setText("");
            ed.getEditor().setText("");
        });
    }
}
