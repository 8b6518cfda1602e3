package com.draroren.robot.imagecomparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.draroren.robot.scripting.ScriptTestSupport;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.impl.CompareToCommand;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CompareTo and WaitFor on a static image desktop, and their error paths.
 */
class ImageComparisonScriptTest {

    @TempDir
    File dir;

    private final ScriptTestSupport s = new ScriptTestSupport();

    /**
     * Draws "Total 42" on the test desktop and saves it with a matching and a non-matching 12x8
     * template. It then runs the script against the saved desktop and returns the context of the
     * first active script.
     */
    private ScriptingContext run(String script) throws Exception {
        BufferedImage desk = ImageComparisonTest.desktop();
        Graphics2D g = desk.createGraphics();
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        g.drawString("Total 42", 10, 100);
        g.dispose();
        ImageIO.write(desk, "png", new File(dir, "desk.png"));
        // Cut from the first of the two identical marks, so hit.png occurs twice on the desktop.
        ImageIO.write(desk.getSubimage(30, 40, 12, 8), "png", new File(dir, "hit.png"));
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "miss.png"));
        // _TEMPLATE_DIR lets the script name templates by bare file name. It is quoted in case the
        // path contains spaces.
        s.run(dir, "t.tpr", "Var _TEMPLATE_DIR=\"" + dir.getAbsolutePath() + "\"\n" + script,
                "-c", "file://" + new File(dir, "desk.png").getAbsolutePath());
        return s.manager.getActiveTestScripts().get(0).getExecutionContext();
    }

    @Test
    void compareToAndWaitFor() throws Exception {
        ScriptingContext ctx = run("Compareto hit.png method=search2 passrate=100\nVar a={_EXIT_CODE}\n"
                + "Compareto miss.png;hit.png method=search\nVar b={_EXIT_CODE}\n"
                + "Compareto miss.png\nVar c={_EXIT_CODE}\n"
                + "Waitfor match template=hit.png timeout=1s\nVar d={_EXIT_CODE}\n"
                + "Waitfor mismatch template=hit.png timeout=300 interval=100\nVar e={_EXIT_CODE}\n");
        // Exit code 0 means a match and 1 a miss. A list of templates passes when one of them
        // matches. On a static desktop, "mismatch" never occurs before the timeout.
        assertEquals(Arrays.asList("0", "0", "1", "0", "1"), Arrays.asList(ctx.getVariable("a"), ctx.getVariable("b"),
                ctx.getVariable("c"), ctx.getVariable("d"), ctx.getVariable("e")), s.output);
        // Click point is the centre of the first hit: 30 + 12 / 2 = 36.
        assertEquals(36, ctx.getVariable("_COMPARETO_CLICK_X"));
        // Centre of the second hit: 80 + 8 / 2 = 84.
        assertEquals(84, ctx.getVariable("_COMPARETO_CLICK_Y_2"));
        assertEquals(2, ctx.getVariable("_SEARCH_MATCH_COUNT"));
    }

    @Test
    void tesseractReadsText() throws Exception {
        // Skipped unless a tesseract executable is found on the PATH.
        assumeTrue(Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(p -> new File(p, "tesseract").canExecute()),
                "tesseract is not installed");
        // The area spans y 80 to 110, around the text baseline at y 100. The text starts at x 10,
        // hence the match x below 20.
        ScriptingContext ctx = run("Compareto method=tocr cmparea=x:0,y:80,w:200,h:30 text=Total\nVar a={_EXIT_CODE}\n");
        assertEquals("0", ctx.getVariable("a"), s.output);
        assertTrue(ctx.getVariable("_TOCR_TEXT").toString().contains("Total 42"), String.valueOf(ctx.getVariable("_TOCR_TEXT")));
        assertEquals("1", ctx.getVariable("_TOCR_MATCH_COUNT"));
        assertTrue((Integer) ctx.getVariable("_TOCR_MATCH_X") < 20);
    }

    @Test
    void errorPaths() throws Exception {
        ImageIO.write(ImageComparisonTest.desktop(), "png", new File(dir, "t.png"));
        ScriptingContext ctx = new ScriptingContextImpl();
        ctx.setVariable("_TEMPLATE_DIR", dir.getAbsolutePath());
        String[][] bad = {{"none.png"}, {"t.png", "passrate", "150"}, {"t.png", "passrate", "x"}, {"t.png", "method", "nope"},
            {"t.png", "cmparea", "a:1"}, {"t.png", "sort", "up"}, {"method", "search2"}, {"t.png", "language", "eng"}};
        for (String[] b : bad) {
            List<Object> args = new ArrayList<>();
            Map<String, String> values = new HashMap<>();
            args.add(b[0]);
            // Odd length means a template followed by name/value pairs. Even length means pairs
            // only, so b[0] appears twice in args and {"method", "search2"} has no template.
            for (int i = b.length % 2 == 1 ? 1 : 0; i < b.length; i += 2) {
                args.add(b[i]);
                values.put(b[i], b[i + 1]);
            }
            // Every case must be rejected by validate(), before any comparison runs. The message
            // names the failing case.
            assertThrows(SyntaxErrorException.class, () -> new CompareToCommand().validate(args, values, null, ctx), Arrays.toString(b));
        }
    }
}
