package com.draroren.robot.gui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The target path of "Copy/Move Project" follows the location and name fields. Needs a display. */
class ProjectPathDialogTest {

    @Test
    void anotherPathEnablesCopy(@TempDir Path dir) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ProjectBean pb = new ProjectBean(dir.resolve("P").toFile(), true);
        SwingUtilities.invokeAndWait(() -> {
            ProjectPathDialog dlg = new ProjectPathDialog(null, pb, null);
            // OK stays off while the target equals the current path.
            assertFalse(dlg.btnOk.isEnabled());
            assertEquals(pb.getProjectPath().getAbsolutePath(), dlg.txtProjectPath.getText());
            dlg.fcLocation.getTextField().setText(dir.resolve("copies").toString());
            // The target path is the location joined with the project name.
            assertEquals(new File(dir.toFile(), "copies/P").getAbsolutePath(), dlg.txtProjectPath.getText());
            assertTrue(dlg.btnOk.isEnabled());
            // Back in the original parent, the target equals the current path again. Only another
            // name enables OK.
            dlg.fcLocation.getTextField().setText(dir.toString());
            assertFalse(dlg.btnOk.isEnabled());
            dlg.txtProjectName.setText("Q");
            assertTrue(dlg.btnOk.isEnabled());
            dlg.dispose();
        });
    }
}
