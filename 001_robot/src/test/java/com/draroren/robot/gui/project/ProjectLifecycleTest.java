package com.draroren.robot.gui.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Projects through ProjectBean and ProjectGUIFacade on a temporary folder, without the window. */
class ProjectLifecycleTest {

    @TempDir
    Path dir;

    @BeforeEach
    void noEditors() throws Exception {
        MainFrame mf = MainFrame.getInstance(); // left by a GUI test, its editors would ask to be saved
        if (mf != null) {
            // Tabs are removed on the EDT.
            SwingUtilities.invokeAndWait(() -> mf.getDocumentTabbedPane().removeAll());
        }
    }

    @AfterEach
    void close() {
        // The current project is static, so it is reset after each test.
        ProjectBean.setCurrentProject(null);
    }

    private ProjectBean create(String name) throws Exception {
        ProjectBean pb = new ProjectBean(dir.resolve(name).toFile(), true);
        // Script path 1 is the project's tpr folder.
        Files.write(new File(pb.getScriptPath(1), "a.tpr").toPath(), "Var A=1\n".getBytes());
        return pb;
    }

    @Test
    void createAndEdit() throws Exception {
        ProjectBean pb = create("P");
        File p = dir.resolve("P").toFile();
        assertTrue(ProjectBean.isProject(p));
        for (File f : new File[] {pb.getReportPath(), pb.getTemplatePath(), pb.getSchedulePath(), new File(p, "tpr"),
                pb.getScriptPath(2)}) {
            assertTrue(f.isDirectory(), f.getName());
        }
        pb.setDescription("Nightly tests");
        pb.save();
        // false opens the existing project, and load() reads back the saved description.
        ProjectBean pb2 = new ProjectBean(p, false);
        pb2.load();
        assertEquals("Nightly tests", pb2.getDescription());
    }

    @Test
    void openAndReopenFromTheRecentList() throws Exception {
        File p1 = create("P1").getProjectPath(), p2 = create("P2").getProjectPath();
        // "Open Project..." accepts the descriptor file too
        ProjectGUIFacade.getReopenAction(new File(p1, ProjectBean.PROJECT_FILE_NAME), false).actionPerformed(null);
        assertEquals(p1, ProjectBean.getCurrentProject().getProjectPath());
        ProjectGUIFacade.getReopenAction(p2, false).actionPerformed(null);
        assertEquals(p2, ProjectBean.getCurrentProject().getProjectPath());
        // While P2 is open, the first reopen entry is P1.
        assertEquals("P1", ProjectGUIFacade.getReopenActions(ProjectBean.getCurrentProject()).get(0).getValue(AbstractAction.NAME));
        ProjectGUIFacade.getCloseAction().actionPerformed(null);
        assertNull(ProjectBean.getCurrentProject());
        // After closing, the first entry is P2, the project just closed.
        ProjectGUIFacade.getReopenActions(null).get(0).actionPerformed(null);
        assertEquals(p2, ProjectBean.getCurrentProject().getProjectPath());
        // Start-up reopens the last project; closing forgets it
        ProjectBean.setCurrentProject(null);
        assertFalse(ProjectBean.reopen(false));
        // Setting the last project again makes reopen find P1.
        UserConfiguration.getInstance().setString(ProjectBean.CFG_LAST_PROJECT, p1.getAbsolutePath());
        assertTrue(ProjectBean.reopen(false));
        assertEquals(p1, ProjectBean.getCurrentProject().getProjectPath());
    }

    @Test
    void copyAndMoveTheProject() throws Exception {
        ProjectBean pb = create("P");
        ProjectBean.setCurrentProject(pb);
        File copy = dir.resolve("copies/C").toFile();
        // A copy leaves the current project at its old path.
        assertTrue(pb.moveOrCopy(copy, true, false, null));
        assertTrue(new File(copy, "tpr/a.tpr").isFile());
        assertEquals(pb.getProjectPath(), ProjectBean.getCurrentProject().getProjectPath());

        File moved = dir.resolve("M").toFile();
        assertTrue(ProjectBean.getCurrentProject().moveOrCopy(moved, false, true, null));
        // The empty task runs after the work the move queued on the EDT, so the checks see its
        // result.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(dir.resolve("P").toFile().exists());
        assertTrue(new File(moved, "tpr/a.tpr").isFile());
        assertEquals(moved, ProjectBean.getCurrentProject().getProjectPath());
        // The new path heads the recent list.
        assertEquals(moved.getAbsolutePath(), ProjectBean.getRecentProjectList().get(0));
        // Not in the recent list, the project is not reopened and the bean itself follows the move
        UserConfiguration.getInstance().setString(ProjectBean.CFG_RECENT_PROJECTS, null);
        ProjectBean current = ProjectBean.getCurrentProject();
        File again = dir.resolve("M2").toFile();
        assertTrue(current.moveOrCopy(again, false, true, null));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(again, current.getProjectPath());
    }

    /** Deletes without asking and waits for it. */
    private static void delete(File... files) throws Exception {
        // Non-interactive and without progress, so nothing waits for input.
        DeleteAction da = new DeleteAction("Delete", files, null, true);
        da.setInteractive(false);
        da.setShowProgress(false, 0);
        da.actionPerformed(null);
        // Lets the EDT finish the deletion before wasDeleted is checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(da.wasDeleted());
    }

    @Test
    void deleteScriptsAndTheProject() throws Exception {
        ProjectBean pb = create("P");
        File p = pb.getProjectPath(), tpr = new File(p, "tpr/a.tpr"), java = new File(pb.getScriptPath(2), "B.java");
        Files.write(java.toPath(), "class B {}\n".getBytes());
        // Both script types are looked up for their temporary files
        delete(tpr, java, pb.getTemplatePath());
        assertFalse(tpr.exists() || java.exists() || new File(p, "templates").exists());
        // Opening and closing puts the project into the recent list. The check below then shows
        // that deleting removes it.
        ProjectGUIFacade.getReopenAction(p, false).actionPerformed(null);
        ProjectGUIFacade.getCloseAction().actionPerformed(null);
        assertNull(ProjectBean.getCurrentProject());
        // The project is no longer current when its folder is deleted.
        delete(p);
        assertFalse(p.exists());
        for (AbstractAction a : ProjectGUIFacade.getReopenActions(null)) {
            assertFalse(p.getAbsolutePath().equals(a.getValue(AbstractAction.SHORT_DESCRIPTION)));
        }
    }
}
