package com.draroren.robot.gui.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.project.ProjectBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project tree of a temporary project: scripts, schedules, images, reports in both views;
 * moving and deleting nodes; the scripts of a drag to the scheduler; selecting a file.
 */
class ProjectTreeTest {

    @TempDir
    Path dir;
    ProjectBean pb;
    ProjectPanel pnl;

    private File write(String path) throws Exception {
        File f = dir.resolve("P").resolve(path).toFile();
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), "<x/>".getBytes()).toFile();
    }

    @BeforeEach
    void open() throws Exception {
        pb = new ProjectBean(dir.resolve("P").toFile(), true);
        for (String s : new String[] {"tpr/a.tpr", "tpr/sub/b.tpr", "src/T.java", "schedules/n.xml", "templates/x.png",
                "templates/x.png.properties", "templates/coll/y.png", "reports/a.tpr_1700000000000.3fa/results.xml",
                "reports/a.tpr_1700000000000.3fa/log.html"}) {
            write(s);
        }
        UserConfiguration.getInstance().setBoolean("project.reportTreeView", true);
        SwingUtilities.invokeAndWait(() -> pnl = new ProjectPanel());
        SwingUtilities.invokeAndWait(() -> ProjectBean.setCurrentProject(pb));
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> ProjectBean.setCurrentProject(null));
    }

    private static String names(TreeNode n) {
        return Collections.list(n.children()).toString();
    }

    private static void delete(DeleteAction da) throws Exception {
        da.setInteractive(false);
        da.setShowProgress(false, 0);
        SwingUtilities.invokeAndWait(() -> da.actionPerformed(null));
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static AbstractProjectTreeNode child(TreeNode n, String name) {
        for (int i = 0; i < n.getChildCount(); i++) {
            if (n.getChildAt(i).toString().equals(name)) {
                return (AbstractProjectTreeNode) n.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + names(n));
    }

    @Test
    void showsScriptsSchedulesImagesAndReports() throws Exception {
        ProjectRoot root = pnl.getRoot();
        assertEquals("[Scripts, Component Images, Schedules, Test Results]", names(root));
        AbstractProjectTreeNode tpr = child(child(root, "Scripts"), "Robot Scripts");
        assertEquals("[sub, a.tpr]", names(tpr));
        assertEquals("[b.tpr]", names(child(tpr, "sub")));
        assertEquals("[T.java]", names(child(child(root, "Scripts"), "Java Scripts")));
        assertEquals("[n.xml]", names(child(root, "Schedules")));
        assertEquals("[coll, x.png]", names(child(root, "Component Images")));
        assertEquals("[y.png]", names(child(child(root, "Component Images"), "coll")));
        AbstractProjectTreeNode run = child(child(root, "Test Results"), "a.tpr");
        assertEquals("[results.xml, log.html]", names(run.getChildAt(0)));
        assertEquals("Open the script in editor", new OpenReportSourceAction(
                ((ReportNode) run.getChildAt(0).getChildAt(0)).reportFile).getValue(OpenReportSourceAction.NAME));

        // A script saved from the editor is announced and selected
        File c = write("tpr/c.tpr");
        SwingUtilities.invokeAndWait(() -> ProjectBean.firePropertyChangeEvent(ProjectBean.PROPERTY_CHANGE_SCRIPT_CREATED, null, c));
        assertEquals("[sub, a.tpr, c.tpr]", names(tpr));
        assertEquals(c, ((FileOwner) pnl.getTree().getLastSelectedPathComponent()).getFile());
        assertNotNull(SelectFileAction.findNode(new File(pb.getScriptPath(1), "sub/b.tpr")));
        // Scripts dragged to the scheduler
        AbstractProjectTreeNode[] nodes = {child(tpr, "a.tpr"), child(child(root, "Component Images"), "x.png")};
        TransferHandler.TransferSupport ts = new TransferHandler.TransferSupport(pnl.getTree(),
                DragAndDropHandler.getInstance().new NodesTransferable(nodes));
        assertArrayEquals(new File[] {new File(pb.getScriptPath(1), "a.tpr")}, ProjectGUIFacade.getScripts(ts));
    }

    @Test
    void reportViewsAndDelete() throws Exception {
        ReportBranchNode rb = (ReportBranchNode) child(pnl.getRoot(), "Test Results");
        UserConfiguration.getInstance().setBoolean("project.reportTreeView", false);
        SwingUtilities.invokeAndWait(() -> rb.createChildren(pb, null));
        assertEquals("[a.tpr_1700000000000.3fa/results.xml, a.tpr_1700000000000.3fa/log.html]", names(rb));
        UserConfiguration.getInstance().setBoolean("project.reportTreeView", true);
        SwingUtilities.invokeAndWait(() -> rb.createChildren(pb, null));
        ReportNode report = (ReportNode) child(rb, "a.tpr").getChildAt(0).getChildAt(0);
        delete(new DeleteAction("Delete report", report.getFilesToDelete(), report));
        assertEquals("[]", names(rb));
        assertTrue(!report.reportFile.getParentFile().exists());
        // All reports of a script, and none of a script whose name begins with it
        write("reports/a.tpr_1700000000002.3fc/results.xml");
        File other = write("reports/a.tpr_old.tpr_1700000000001.3fb/results.xml");
        SwingUtilities.invokeAndWait(() -> rb.createChildren(pb, null));
        ReportFolderNode all = (ReportFolderNode) child(rb, "a.tpr");
        delete(new DeleteAction("Delete all a.tpr reports", all.getFilesToDelete(), all));
        assertEquals("[a.tpr_old.tpr]", names(rb));
        assertTrue(other.isFile());
    }

    @Test
    void moveImagesBetweenCollections() throws Exception {
        ImageBranchNode ib = (ImageBranchNode) child(pnl.getRoot(), "Component Images");
        ImageNode x = (ImageNode) child(ib, "x.png");
        File coll = pb.getTemplatePath().toPath().resolve("coll").toFile();
        // "To collection..." and a drop on a collection move the image with its metadata
        SwingUtilities.invokeAndWait(() -> assertTrue(x.move(coll, false)));
        SwingUtilities.invokeAndWait(() -> ib.createChildren(pb, null));
        assertEquals("[coll]", names(ib));
        assertTrue(new File(coll, "x.png.properties").isFile());
        // A drop with Ctrl copies
        File other = pb.getTemplatePath().toPath().resolve("other").toFile();
        other.mkdirs();
        ImageNode y = (ImageNode) child(child(ib, "coll"), "y.png");
        SwingUtilities.invokeAndWait(() -> assertTrue(y.move(other, true)));
        SwingUtilities.invokeAndWait(() -> ib.createChildren(pb, null));
        assertEquals("[coll, other]", names(ib));
        assertEquals("[x.png, y.png]", names(child(ib, "coll")));
        assertEquals("[y.png]", names(child(ib, "other")));
        ImageCollectionNode o = (ImageCollectionNode) child(ib, "other");
        delete(new DeleteAction("Delete image collection", other, o));
        assertEquals("[coll]", names(ib));
    }

    /** Starting a drag of a folder together with a script deeper inside it leaves the tree as it is. */
    @Test
    void dragOfANodeWithItsDescendantKeepsTheTree() throws Exception {
        AbstractProjectTreeNode tpr = child(child(pnl.getRoot(), "Scripts"), "Robot Scripts");
        AbstractProjectTreeNode b = child(child(tpr, "sub"), "b.tpr");
        SwingUtilities.invokeAndWait(() -> {
            pnl.getTree().setSelectionPaths(new TreePath[] {new TreePath(tpr.getPath()), new TreePath(b.getPath())});
            assertNotNull(DragAndDropHandler.getInstance().createTransferable(pnl.getTree()));
        });
        assertEquals("[sub, a.tpr]", names(tpr));
        assertEquals("[b.tpr]", names(child(tpr, "sub")));
    }
}
