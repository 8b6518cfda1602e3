package com.draroren.robot.gui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;

import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/**
 * New script skeletons of both script types with their paths and report, image scaling
 * and the background transparency preview of the template editor.
 */
class NewScriptAndImageTest {

    private static String text(Document d) throws Exception {
        return d.getText(0, d.getLength());
    }

    @Test
    void newScriptsOfBothTypes() throws Exception {
        PreferenceContainer c = new PreferenceContainer();
        TprTestScriptInterpret tpr = new TprTestScriptInterpret();
        int caret = tpr.createNewScript(c);
        assertTrue(text(tpr.getDocument()).startsWith("# Created on "));
        // The returned caret sits just after the first blank line, where the body starts below the
        // header.
        assertEquals(text(tpr.getDocument()).indexOf("\n\n") + 2, caret);
        tpr.setTemplatePath("{_PROJECT_TEMPLATE_DIR}", -1);
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("argument", "results.htm");
        report.put("desc", "");
        // The template path and the report end up as a Var line followed directly by the Report
        // line.
        tpr.setReport(-1, report);
        String s = text(tpr.getDocument());
        assertTrue(s.contains("\nVar _TEMPLATE_DIR={_PROJECT_TEMPLATE_DIR}\nReport results.htm desc=\"\"\n"), s);
        // A null path takes the Var line out again.
        tpr.setTemplatePath(null, -1);
        assertFalse(text(tpr.getDocument()).contains("_TEMPLATE_DIR"));

        JavaTestScriptInterpret java = new JavaTestScriptInterpret();
        // Java scripts have no preferences to ask for before creating one.
        assertEquals(null, java.getNewScriptPreferences(c));
        caret = java.createNewScript(c);
        s = text(java.getDocument());
        assertTrue(s.contains("public class MyTestScript extends DefaultJavaTestScript {"), s);
        // The caret lands nine characters past the opening brace of test(), inside its body.
        assertEquals(s.indexOf("public void test() {") + "public void test() {".length() + 9, caret);
    }

    @Test
    void scalesImages() {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        assertEquals(80, ImageScalingUtility.scale(img, 8, 80, 40).getWidth());
        assertEquals(10, ImageScalingUtility.scale(img, 0, 20, 10).getHeight());
        // Without the Imgscalr library its methods fall back to the Java scaling
        assertEquals(30, ImageScalingUtility.scale(img, 5, 30, 15).getWidth());
        // Method 5 is not offered in the list, yet scale still accepts it.
        assertFalse(ImageScalingUtility.getMethods().containsValue(5));
    }

    @Test
    void transparencyPreviewOfTheSelection() {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 30);
        g.setColor(Color.BLACK);
        g.fillRect(13, 8, 5, 5);
        g.dispose();
        ImageDrawPanel p = new ImageDrawPanel();
        p.setImage(img);
        // The selection spans x 10 to 29 and y 5 to 24, so the black square at 13..17, 8..12 lies
        // inside it.
        p.setDragRect(new Rectangle(10, 5, 20, 20));
        p.setEnableTransparency(true);
        // The panel is painted into an ARGB image so that the alpha can be read back.
        BufferedImage shot = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = shot.createGraphics();
        p.paint(sg);
        sg.dispose();
        // Point 25,9 is white background inside the selection. Shifting by 24 leaves only the
        // alpha byte.
        assertEquals(0, shot.getRGB(25, 9) >>> 24, "the background in the selection is transparent");
        assertEquals(0xff000000, shot.getRGB(15, 10), "the component stays");
        assertEquals(0xffffffff, shot.getRGB(2, 2), "outside the selection the image is shown");
    }
}
