package com.draroren.robot.imagecomparison.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.imagecomparison.ImageComparisonModuleFactory;
import com.draroren.robot.scripting.ScriptTestSupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The character capture: a text image is cut into its characters (a letter of two parts is
 * joined, a missing one is N/A), equal images are found, and the "text" method reads a saved
 * collection back.
 */
class CharacterCaptureTest {

    @Test
    void cutsTextImageIntoCharacters() {
        BufferedImage img = new BufferedImage(40, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 12);
        g.setColor(Color.BLACK);
        // T fills 2..6 x 2..10. The i is a 2x2 dot and a stem 3 pixels lower, joined into
        // 10,2,2,8. The a sits at 16,4. No z is drawn, so its rectangle is invalid.
        g.fillRect(2, 2, 4, 8);
        g.fillRect(10, 2, 2, 2);
        g.fillRect(10, 5, 2, 5);
        g.fillRect(16, 4, 5, 6);
        g.dispose();
        // The pixel at 0,0 gives the background colour. The spaces in the text get no rectangle,
        // so 4 characters result.
        List<CharRectangle> l = CharacterRecognition.getChars2("Ti a z", img.getRGB(0, 0), img, 0);
        assertEquals(4, l.size());
        assertEquals(new java.awt.Rectangle(2, 2, 4, 8), l.get(0));
        assertEquals(new java.awt.Rectangle(10, 2, 2, 8), l.get(1));
        assertTrue(l.get(2).isValidRectangle());
        assertFalse(l.get(3).isValidRectangle());
        assertTrue(CharacterRecognition.isSame(l.get(0).getImage(), l.get(0).getImage()));
        assertFalse(CharacterRecognition.isSame(l.get(0).getImage(), l.get(2).getImage()));
        // One entry per distinct character: T, i and a.
        assertEquals(3, CharacterRecognition.createCharMap(l.subList(0, 3), true).size());
        assertTrue(ImageComparisonModuleFactory.getInstance().getModule("text") instanceof TextRecognitionComparisonModule);
    }

    @Test
    void textMethodReadsRepeatedCharacters(@TempDir File dir) throws Exception {
        BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 60);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 24));
        g.drawString("hello", 20, 40);
        g.dispose();
        ImageIO.write(img, "png", new File(dir, "desk.png"));
        // The collection as Character Capture saves it: a folder per character, two images of "l"
        List<CharRectangle> l = CharacterRecognition.getChars2("hello", img.getRGB(0, 0), img, 0);
        for (Map.Entry<Character, List<CharRectangle>> e : CharacterRecognition.createCharMap(l, true).entrySet()) {
            // Folder name is "u00" plus the hex code, e.g. 'h' gives u0068. This works because
            // every character of "hello" has a two-digit code.
            File d = new File(dir, "chars1/u00" + Integer.toHexString(e.getKey()));
            d.mkdirs();
            for (int i = 0; i < e.getValue().size(); i++) {
                // Image files are numbered from 1 within each character folder.
                ImageIO.write(e.getValue().get(i).getImage(), "png", new File(d, "char" + (i + 1) + ".png"));
            }
        }
        ScriptTestSupport s = new ScriptTestSupport();
        assertEquals(0, s.run(dir, "t.tpr", "Compareto \"" + new File(dir, "chars1") + "\" method=text text=hello\n",
                "-c", "file://" + new File(dir, "desk.png").getAbsolutePath()), s.output);
        // The recognised text ends with a newline.
        assertEquals("hello\n", s.manager.getActiveTestScripts().get(0).getExecutionContext().getVariable("_TEXT"));
    }
}
