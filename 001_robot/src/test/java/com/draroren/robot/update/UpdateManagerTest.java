package com.draroren.robot.update;

import static org.junit.jupiter.api.Assertions.*;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.update.ReleaseObject;
import com.draroren.robot.gui.update.ReleaseTreeModel;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Version parsing, release choice and the command-line tool of the update manager. */
class UpdateManagerTest {

    /**
     * Each release covers one rule of the choice: a platform no machine reports, a same-minor beta
     * patch, a beta of a newer minor version, and another product.
     */
    static final String DESCRIPTOR = "<releases>"
            + "<release product='robot' build='4.1.3-20160101.1' platform='all' type='standalone' url='a.zip'/>"
            + "<release product='robot' build='4.1.5-20160901.1' platform='nonexistentos' type='standalone' url='b.zip'/>"
            + "<release product='robot' build='4.1.5-20160901.1' platform='all' type='standalone' url='c.zip'><desc>C</desc></release>"
            + "<release product='robot' build='4.1.6Beta-20160910.1' platform='all' type='patch' url='d.zip'/>"
            + "<release product='robot' build='4.2.1Beta-20161201.1' platform='all' type='standalone' url='e.zip'/>"
            + "<release product='agent' build='9.0-20170101.1' platform='all' type='standalone' url='f.zip'/>"
            + "</releases>";

    @TempDir
    File dir;

    UpdateManager um = UpdateManager.getInstance();

    @Test
    void versionsAreParsedAndComparedNewestFirst() {
        // A letter qualifier parses to its first letter minus 'Z', so "Beta" gives 'B' - 'Z' = -24
        // and sorts below a stable build, which gives 0.
        assertArrayEquals(new int[] {4, 1, 4, 'B' - 'Z', 20160705, 1}, um.parseVersion("4.1.4Beta-20160705.1"));
        // Missing parts parse as zeros, so "4.2" matches a stable 4.2.0 with no date or build
        // number.
        assertArrayEquals(new int[] {4, 2, 0, 0, 0, 0}, um.parseVersion("4.2"));
        assertTrue(um.isStable("4.1.5-20160901.1"));
        assertFalse(um.isStable("4.1.5RC-20160901.1"));
        // compare orders newest first: it is negative when the first build is newer, so a beta
        // compares after the stable build of the same version.
        assertTrue(um.compare("4.1.4Beta-20160705.1", "4.1.4-20160601.1") > 0, "the stable 4.1.4 is newer than its beta");
        assertTrue(um.compare("4.1.5-20160901.1", "4.1.4-20160601.1") < 0);
        assertEquals(0, um.compare("4.1.5-20160901.1", "4.1.5-20160901.1"));
    }

    @Test
    void theBestUpdateIsTheHighestStableOrSameMinorBetaAndTheTreeIsFiltered() throws Exception {
        Document doc = Utils.toDocument(DESCRIPTOR, true);
        // n[0] is the best update and n[1] the latest; the 4.2 beta is only the latest because it
        // has a different minor version.
        Node[] n = um.getBestAndLatestUpdates(doc);
        assertEquals("d.zip", ((Element)n[0]).getAttribute("url"));
        assertEquals("e.zip", ((Element)n[1]).getAttribute("url"), "the newest build by date");

        UserConfiguration cfg = UserConfiguration.getInstance();
        ReleaseTreeModel model = new ReleaseTreeModel(new DefaultMutableTreeNode("Releases"));
        // The configuration is a shared singleton, so the key is removed in finally to keep later
        // tests on the default.
        try {
            cfg.setBoolean("update.filterBeta", true);
            model.refresh(doc);
            // With the beta filter on, a beta build has no path in the tree.
            assertNull(model.getBuildPath("4.1.6Beta-20160910.1"));
            cfg.setBoolean("update.filterBeta", false);
            model.refresh(doc);
            TreeNode[] path = model.getBuildPath("4.1.5-20160901.1");
            // Root, version node and release node.
            assertEquals(3, path.length);
            // The newest version is the first child of the root.
            assertEquals("Version 4.2.1Beta", ((DefaultMutableTreeNode)model.getChild(model.getRoot(), 0)).getUserObject());
            ReleaseObject ro = (ReleaseObject)((DefaultMutableTreeNode)path[2]).getUserObject();
            assertEquals("c.zip", ro.getAttribute("url"), "the release for another OS is hidden");
            assertEquals("C", ro.getDescription());
            assertTrue(ro.canInstall());
            assertFalse(ro.isScheduled());
            // Scheduling an update is global state, so it is discarded in finally before the next
            // test runs.
            um.updateRobot(new File(dir, "c.zip"), "4.1.5-20160901.1");
            try {
                assertTrue(ro.isScheduled());
                assertTrue(UpdateManager.isUpdatePending());
            } finally {
                um.discardPlannedUpdates();
            }
            assertFalse(ro.isScheduled());
        } finally {
            cfg.remove("update.filterBeta");
        }
    }

    @Test
    void theLicenceGateStopsTheDescriptorFromBeingRead() throws Exception {
        // This test relies on no licence being loaded; the assertion makes that precondition
        // explicit.
        assertNull(ApplicationSupport.lc);
        File f = new File(dir, "descriptor.xml");
        Files.write(f.toPath(), DESCRIPTOR.getBytes("UTF-8"));
        assertNull(um.readData(new ByteArrayInputStream(DESCRIPTOR.getBytes("UTF-8"))));
        URL url = new URL("file://localhost" + f.getAbsolutePath());
        assertThrows(Exception.class, () -> um.getReleaseDescriptor(url, new float[1]));
    }

    @Test
    void mainPrintsAReleaseEntryForAFileAndWritesCheckSumsForAFolder() throws Exception {
        // main takes the build from the file name after the product prefix, as the assertion below
        // shows.
        File zip = new File(dir, "tplan_robot_enterprise4.1.5-20160901.1.zip");
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        File sub = new File(dir, "lib");
        sub.mkdir();
        Files.write(new File(sub, "x.jar").toPath(), "x".getBytes("UTF-8"));
        // System.out is swapped to capture main's output and restored in finally even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bout, true, "UTF-8"));
        try {
            UpdateManager.main(new String[] {zip.getPath()});
        } finally {
            System.setOut(out);
        }
        String s = bout.toString("UTF-8");
        assertTrue(s.contains("build=\"4.1.5-20160901.1\" url=\"" + zip.getName() + "\""), s);
        assertTrue(s.contains("cksum=\"" + UpdateManager.getCheckSum(zip) + "\" size=\"3\""), s);

        UpdateManager.main(new String[] {dir.getPath()});
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, UpdateManager.CRC32_FILE))) {
            p.load(in);
        }
        // The zip and lib/x.jar only; the checksum file itself is not listed.
        assertEquals(2, p.size(), p.toString());
        // Keys are paths relative to the folder, using the platform separator.
        assertEquals(String.valueOf(UpdateManager.getCheckSum(new File(sub, "x.jar"))), p.getProperty("lib" + File.separator + "x.jar"));
    }
}
