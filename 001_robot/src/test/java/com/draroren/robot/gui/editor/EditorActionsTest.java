package com.draroren.robot.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.components.PreferencePanelDialog;
import com.draroren.robot.gui.preferences.DefaultPreferencePanel;
import com.draroren.robot.scripting.ScriptManagerImpl;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor actions on a script document; needs a display (skipped headless).
 */
class EditorActionsTest {

    /**
     * The frame and editor are shared by all tests. Each test sets its own text first.
     */
    static MainFrame mf;
    static EditorPnl pnl;
    static Editor ed;

    @BeforeAll
    static void create() throws Exception {
        // Skipping in @BeforeAll skips every test of the class.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        SwingUtilities.invokeAndWait(() -> {
            mf = new MainFrame(new ScriptManagerImpl(false), false);
            // The "new" action opens an empty editor that becomes the active one.
            mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "new"));
            pnl = mf.getActiveEditor();
            ed = pnl.getEditor();
        });
    }

    @AfterAll
    static void dispose() throws Exception {
        // mf is null when the class was skipped headless or creation failed.
        if (mf != null) {
            SwingUtilities.invokeAndWait(() -> mf.dispose());
        }
    }

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    void commentTogglesTheSelectedLines() throws Exception {
        edt(() -> {
            ed.setText("Var a=1\nLog \"x\"\nWait 1s\n");
            // "Var a=1\n" is 8 characters, so 0..10 reaches into the second line, and both touched
            // lines are commented.
            ed.select(0, 10);
            CommentAction ca = new CommentAction(ed);
            assertTrue(ca.isEnabled());
            assertEquals("Comment Out Selection", ca.getValue(CommentAction.NAME));
            ca.actionPerformed(null);
            assertEquals("# Var a=1\n# Log \"x\"\nWait 1s\n", ed.getText());
            ed.select(0, 4);
            // The selection lies in a commented line, so the same action now uncomments, and only
            // that line.
            assertTrue(ca.isComment());
            ca.actionPerformed(null);
            assertEquals("Var a=1\n# Log \"x\"\nWait 1s\n", ed.getText());
        });
    }

    @Test
    void proceduresFoldAndCallsNavigate() throws Exception {
        edt(() -> {
            ed.setText("procedure greet {\n  Log \"hi\"\n}\ngreet\n");
            // The script is compiled so the procedure is known to folding and to the call lookup.
            pnl.compile();
            assertTrue(pnl.getCompilationErrors().isEmpty());
            CollapsibleEditorKit kit = (CollapsibleEditorKit) ed.getEditorKit();
            assertFalse(kit.areAllBlocksCollapsed());
            assertEquals("  ", kit.getIndent());
            // Lay the lines out, as painting would
            ed.setSize(600, 400);
            ed.getUI().getRootView(ed).setSize(600, 400);
            CollapsibleParagraphView v = (CollapsibleParagraphView) CollapsibleView.getCollapsibleView(ed, 0, CollapsibleParagraphView.class);
            assertNotNull(v);
            // The procedure is the only block, so one click collapses all and the next expands
            // all.
            assertNotNull(v.click());
            assertTrue(kit.areAllBlocksCollapsed());
            v.click();
            assertFalse(kit.areAllBlocksCollapsed());
            assertNotNull(GoToProcedureAction.isProcedureCall("greet", pnl.getTestScript().getCompilationContext()));
            assertNull(GoToProcedureAction.isProcedureCall("Log \"x\"", pnl.getTestScript().getCompilationContext()));
        });
    }

    @Test
    void propertiesPartialExecutionAndSearch() throws Exception {
        edt(() -> {
            ed.setText("Step \"login\" pass\nLog \"x\"\n");
            assertTrue(ed.getPropertyActionForOffset(0, null) instanceof PropertiesAction);
            // "Step \"login\" pass\n" is 18 characters, so offset 18 is the start of the Log line.
            ed.setCaretPosition(18);
            ExecuteFromOrToAction from = new ExecuteFromOrToAction(pnl, false);
            from.configure();
            assertTrue(from.isEnabled());
            assertEquals(18, from.start);
            SearchDialog sd = new SearchDialog(null, false);
            sd.setSource(ed);
            ed.setCaretPosition(0);
            // The caret and an empty selection at 0 make the search start at the top.
            ed.select(0, 0);
            ((javax.swing.JTextField) findText(sd.getContentPane())).setText("LOG \"");
            assertTrue(sd.find());
            assertEquals("Log \"", ed.getSelectedText());
            sd.dispose();
            ed.setText("");
        });
    }

    @Test
    void propertiesOfACompareToLineRewriteThePassRate(@TempDir File dir) throws Exception {
        File t = new File(dir, "t.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", t);
        edt(() -> ed.setText("CompareTo " + t + " method=search2\nLog \"x\"\n"));
        // invokeLater keeps the test thread free to look for the dialog while the action runs.
        SwingUtilities.invokeLater(() -> ed.getPropertyActionForOffset(0, null).actionPerformed(new ActionEvent(ed, 0, null)));
        PreferencePanelDialog dlg = null;
        // Polls up to 200 times 50 ms, 10 s in all. If no dialog shows, dlg stays null and the
        // next line fails.
        for (int i = 0; i < 200 && dlg == null; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                dlg = w instanceof PreferencePanelDialog && w.isShowing() ? (PreferencePanelDialog) w : dlg;
            }
        }
        DefaultPreferencePanel p = (DefaultPreferencePanel) dlg.getComponent();
        PreferencePanelDialog d = dlg;
        edt(() -> {
            ((JCheckBox) p.getComponent("dummy.passrate")).setSelected(true);
            ((JTextField) p.getComponent("passrate")).setText("70");
            d.getRootPane().getDefaultButton().doClick();
        });
        // passrate=70 is appended after the existing parameters. The other line stays as it was.
        edt(() -> assertEquals("CompareTo " + t + " method=search2 passrate=70\nLog \"x\"\n", ed.getText()));
    }

    /**
     * Returns the first JTextField depth first, or null if there is none.
     */
    private static java.awt.Component findText(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof javax.swing.JTextField) {
                return k;
            }
            if (k instanceof java.awt.Container && findText((java.awt.Container) k) != null) {
                return findText((java.awt.Container) k);
            }
        }
        return null;
    }
}
