package com.draroren.robot.gui.toolspanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ScriptManagerImpl;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The Paths tab of the tools panel on the script of the active editor; needs a display (skipped
 * headless).
 */
class PathPanelTest {

    @Test
    void customOutputFolderGoesIntoTheScript() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String[] text = new String[1];
        // MainFrame and the editors are Swing objects, so all work runs on the event thread. The
        // result leaves the lambda through the one-element array.
        SwingUtilities.invokeAndWait(() -> {
            MainFrame mf = new MainFrame(new ScriptManagerImpl(false), false);
            // The "new" action opens the editor that getActiveEditor() returns below.
            mf.actionPerformed(new ActionEvent(mf, ActionEvent.ACTION_PERFORMED, "new"));
            mf.getActiveEditor().getEditor().setText("Screenshot s.png\n");
            PathComponent output = (PathComponent) new PathPanel(mf).getComponent(1);
            output.getCombo().setSelectedItem(output.getCombo().getItemAt(2));
            // The folder chooser of the Custom... option leaves the folder in quotes
            ((PathEditor) output.getCombo().getEditor()).getTextField().setText("\"/tmp/out\"");
            text[0] = mf.getActiveEditor().getEditor().getText();
            mf.dispose();
        });
        // The quotes are dropped, and the variable line goes above the script's first line.
        assertEquals("Var _REPORT_DIR=/tmp/out\nScreenshot s.png\n", text[0]);
    }
}
