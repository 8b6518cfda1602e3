package com.draroren.robot.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result manager's tree of a report written by a run: browse it, delete a step and save the
 * report again, save a screenshot elsewhere.
 */
class ResultManagerTest {

    @TempDir
    File dir;

    @Test
    void browsesEditsAndSavesAReport() throws Exception {
        File desktop = new File(dir, "desktop.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", desktop);
        File run = new File(dir, "run");
        run.mkdirs();
        ScriptTestSupport s = new ScriptTestSupport();
        // The run must exit with 0. Its output is shown if it does not. The report and the
        // screenshot are written into the run folder.
        assertEquals(0, s.run(run, "s.tpr", "Report results.xml\nScript 12 start name=\"Demo\"\nStep \"Login\" pass\n"
                + "Step \"Search\" fail\nScript 12 end\nScreenshot shot.png\n", "-c", "file://" + desktop.getAbsolutePath()), s.output);
        File report = new File(run, "results.xml");

        ResultTreeTableModel m = new ResultTreeTableModel(new File[] {report});
        // Child 0 of the model root is the loaded report. Its label starts with the script name
        // and the report path.
        ResultObject root = (ResultObject) m.getChild(m.getRoot(), 0);
        assertTrue(root.toString().startsWith("s.tpr (" + report.getAbsolutePath()), root.toString());
        // The two children are the Script block and the screenshot.
        assertEquals(2, m.getChildCount(root));
        ResultObject script = (ResultObject) m.getChild(root, 0);
        assertEquals("Script \"12\"", script.toString());
        ResultObject search = (ResultObject) m.getChild(script, 1);
        assertEquals("Step \"Search\": FAIL", search.toString());
        ResultObject shot = (ResultObject) m.getChild(root, 1);
        assertEquals("Screenshot shot.png", shot.toString());

        // delete() changes the report. remove() updates the tree, which then shows one step under
        // the script.
        assertTrue(search.delete());
        m.remove(new TreePath(new Object[] {m.getRoot(), root, script, search}));
        assertEquals(1, m.getChildCount(script));
        File out = new File(dir, "saved/again.xml");
        out.getParentFile().mkdirs();
        // Saving into another folder points the stylesheet href back to the run folder and copies
        // the header image next to the new file.
        root.save(out);
        String xml = ScriptTestSupport.read(out);
        assertTrue(xml.contains("name=\"Login\"") && !xml.contains("name=\"Search\""), xml);
        assertTrue(xml.contains("href=\"../run/report.xsl\""), xml);
        assertTrue(new File(dir, "saved/header_left.png").isFile());

        File copy = new File(dir, "saved/copy.png");
        // A .png target is a byte copy. A .bmp target must still give an image ImageIO can read.
        shot.save(copy);
        assertArrayEquals(Files.readAllBytes(new File(run, "shot.png").toPath()), Files.readAllBytes(copy.toPath()));
        shot.save(new File(dir, "saved/copy.bmp"));
        assertFalse(ImageIO.read(new File(dir, "saved/copy.bmp")) == null);
    }

    /** A comment of the script shows its text, and with steps as parents it stays where it was written. */
    @Test
    void showsACommentOnceWithStepsAsParents() throws Exception {
        // The -o values stay in the shared override table, so the finally block removes them
        // before other tests run.
        Map<String, Object> overrides = UserConfiguration.getInstance().getOverrideTable();
        ScriptTestSupport s = new ScriptTestSupport();
        try {
            assertEquals(0, s.run(dir, "s.tpr", "Report results.xml\nScript 12 start\nStep \"Login\" pass\n# note\nScript 12 end\n"
                    + "Step \"Final\" pass\n", "-o", "reportProvider.enterprise.createCommentTable=true",
                    "-o", "resultmgr.makeStepParent=true"), s.output);
            ResultTreeTableModel m = new ResultTreeTableModel(new File[] {new File(dir, "results.xml")});
            ResultObject root = (ResultObject) m.getChild(m.getRoot(), 0);
            ResultObject script = (ResultObject) m.getChild(root, 0);
            // The comment follows the Login step as the second child of the script.
            assertEquals("Comment: \"note\"", m.getChild(script, 1).toString());
            ResultObject last = (ResultObject) m.getChild(root, 1);
            assertEquals("Step \"Final\": PASS", last.toString());
            assertEquals(0, m.getChildCount(last), "the comment is not moved under the next step");
        } finally {
            overrides.remove("reportProvider.enterprise.createCommentTable");
            overrides.remove("resultmgr.makeStepParent");
        }
    }
}
