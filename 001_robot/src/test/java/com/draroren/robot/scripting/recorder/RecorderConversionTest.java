package com.draroren.robot.scripting.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The recorder's conversion of user input into script commands: the legacy recorder fed with
 * events of the desktop view writes into a real editor, and the dispatcher keeps the order of
 * commands completed out of order. The editor tests need a display (skipped headless).
 */
class RecorderConversionTest {

    private static MainFrame mf;
    private static final int B1 = InputEvent.BUTTON1_DOWN_MASK;

    private static void needFrame() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        if (mf == null) {
            ScriptManagerImpl sm = new ScriptManagerImpl(false);
            SwingUtilities.invokeAndWait(() -> mf = new MainFrame(sm, false));
        }
    }

    @AfterAll
    static void dispose() throws Exception {
        if (mf != null) {
            SwingUtilities.invokeAndWait(() -> mf.dispose());
        }
    }

    /** Opens an editor of a new script and returns a legacy recorder that records into it. */
    private static ScriptRecorderV3 record(EditorPnl[] ed) throws Exception {
        needFrame();
        ScriptRecorderV3 rec = new ScriptRecorderV3(mf.getDesktopPnl(), mf.getScriptHandler());
        SwingUtilities.invokeAndWait(() -> {
            ed[0] = mf.getDocumentTabbedPane().getEditorForTestScript(TestScriptInterpretFactory.getInstance().createByType(1), true, true);
            rec.setEnabled(true);
        });
        return rec;
    }

    /** Waits until the recorder's commands are in the editor and returns its lines. */
    private static List<String> lines(ScriptRecorderV3 rec, EditorPnl ed) throws Exception {
        for (int i = 0; i < 100 && rec.dispatcher.getPendingCommandCount() > 0; i++) {
            Thread.sleep(50);
        }
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = ed.getEditor().getText());
        List<String> l = new ArrayList<>();
        for (String s : text[0].split("\n")) {
            if (!s.trim().isEmpty()) {
                l.add(s.trim());
            }
        }
        return l;
    }

    private static MouseEvent mouse(int id, int x, int y, int mods, int count, int button) {
        return new MouseEvent(mf.getDesktopPnl(), id, System.currentTimeMillis(), mods, x, y, count, false, button);
    }

    /** A click as AWT reports it: the release and click of a button carry no button mask. */
    private static void click(ScriptRecorderV3 rec, int x, int y, int mods, int count, int button, int releaseMods) {
        rec.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y, mods | InputEvent.getMaskForButton(button), count, button));
        rec.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y, mods | releaseMods, count, button));
        rec.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, x, y, mods | releaseMods, count, button));
    }

    private static KeyEvent key(int id, int mods, int code, char ch) {
        Component c = mf.getDesktopPnl();
        return new KeyEvent(c, id, System.currentTimeMillis(), mods, code, ch);
    }

    @Test
    void waitTimes() {
        assertEquals("800", AbstractScriptRecorder.convertTime(800));
        assertEquals("2s", AbstractScriptRecorder.convertTime(2000));
        assertEquals("2.5s", AbstractScriptRecorder.convertTime(2460));
        assertEquals("61.2s", AbstractScriptRecorder.convertTime(61234));
    }

    @Test
    void legacyEventsBecomeCommands() throws Exception {
        EditorPnl[] ed = new EditorPnl[1];
        ScriptRecorderV3 rec = record(ed);
        click(rec, 10, 20, 0, 1, MouseEvent.BUTTON1, 0);
        click(rec, 10, 20, 0, 2, MouseEvent.BUTTON1, 0);
        rec.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 30, 40, B1, 1, MouseEvent.BUTTON1));
        rec.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 40, 50, B1, 0, MouseEvent.BUTTON1));
        rec.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 50, 60, 0, 1, MouseEvent.BUTTON1));
        rec.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 50, 60, 0, 1, MouseEvent.BUTTON1));
        click(rec, 70, 80, 0, 1, MouseEvent.BUTTON3, InputEvent.META_DOWN_MASK);
        click(rec, 90, 100, InputEvent.CTRL_DOWN_MASK, 1, MouseEvent.BUTTON1, 0);
        rec.keyTyped(key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, 'h'));
        rec.keyPressed(key(KeyEvent.KEY_PRESSED, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        rec.keyTyped(key(KeyEvent.KEY_TYPED, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_UNDEFINED, '"'));
        rec.keyPressed(key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ENTER, '\n'));
        rec.keyTyped(key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, '\n'));
        rec.keyPressed(key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, (char) 3));
        rec.keyPressed(key(KeyEvent.KEY_PRESSED, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
        rec.mouseWheelMoved(new MouseWheelEvent(mf.getDesktopPnl(), MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 6, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
        Thread.sleep(1100);
        click(rec, 1, 1, 0, 1, MouseEvent.BUTTON1, 0);
        SwingUtilities.invokeAndWait(() -> rec.setEnabled(false));

        List<String> l = lines(rec, ed[0]);
        assertTrue(l.get(l.size() - 2).matches("Wait 1\\.[1-4]s"), l.toString());
        l.removeIf(s -> s.startsWith("Wait "));
        assertEquals(List.of(
                "Mouse click to=x:10,y:20 count=2",
                "Mouse drag from=x:30,y:40 to=x:50,y:60",
                "Mouse click to=x:70,y:80 button=right",
                "Mouse click to=x:90,y:100 modifiers=ctrl",
                "Type \"h\\\"\"",
                "Press Enter",
                "Press Ctrl+C",
                "Press Shift+Page_Down",
                "Mouse wheeldown to=x:5,y:6 count=2",
                "Mouse click to=x:1,y:1"), l);
        assertTrue(!lines(rec, ed[0]).get(0).startsWith("Wait"), "no Wait before the first command");
    }

    @Test
    void commandsKeepTheOrderOfTheirActions() throws Exception {
        EditorPnl[] ed = new EditorPnl[1];
        ScriptRecorderV3 rec = record(ed);
        PendingCommand a = rec.insertPendingCommand(false, true, true);
        PendingCommand b = rec.insertPendingCommand(false, false, true);
        PendingCommand c = rec.insertPendingCommand(false, false, true);
        List<Object> told = new ArrayList<>();
        b.setChangeListener(e -> told.add(e.getSource()));
        c.setCommand("Press C");
        b.setCommand("Type \"b b\"");
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(3, rec.dispatcher.getPendingCommandCount());
        assertTrue(ed[0].getEditor().getText().trim().isEmpty(), "waits for the first action");

        rec.dispatcher.remove(a);
        assertEquals(List.of("Type \"b b\"", "Press C"), lines(rec, ed[0]));
        assertEquals(List.of(b), told);
        assertTrue(b.isDispatched() && !a.isDispatched());
        assertEquals("Type", b.command);
        assertEquals("b b", b.params.get("argument"));
        assertEquals(0, b.getElement().getDocument().getDefaultRootElement().getElementIndex(b.getElement().getStartOffset()));

        PendingCommand d = rec.insertPendingCommand(true, false, true);
        d.setCommand("Press D");
        assertEquals(List.of("Type \"b b\"", "Press D"), lines(rec, ed[0]));
        SwingUtilities.invokeAndWait(() -> rec.setEnabled(false));
    }

    @Test
    void closingTheModeDialogKeepsTheMode() throws Exception {
        needFrame();
        ScriptRecorderV4 rec = new ScriptRecorderV4(mf.getDesktopPnl(), mf.getScriptHandler());
        rec.setMode(RecorderMode.RAPID);
        Timer close = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Select Recorder Mode".equals(((JDialog) w).getTitle())) {
                    w.dispose();
                }
            }
        });
        close.start();
        RecorderMode[] mode = new RecorderMode[1];
        SwingUtilities.invokeAndWait(() -> mode[0] = RecorderModePanel.showDialog(rec));
        close.stop();
        assertNull(mode[0]);
        assertEquals(RecorderMode.RAPID, rec.getMode());
    }
}
