package com.draroren.robot.imagecomparison;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.components.Lanczos3ScalingFilter;
import com.draroren.robot.imagecomparison.histogram.ImageHistogram;
import com.draroren.robot.imagecomparison.search.BgTransparencyFilter;
import com.draroren.robot.imagecomparison.search.SearchImageComparisonModule2;
import com.draroren.robot.imagecomparison.tesseractocr.ScreenAnalysis;
import com.draroren.robot.imagecomparison.tesseractocr.TextRGBFilter;
import com.draroren.robot.imagecomparison.text.CharRectangle;
import com.draroren.robot.imagecomparison.text.CharacterRecognition;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The comparison modules and their helpers on generated images with known answers.
 */
public class ImageComparisonTest {

    /** A 200x120 grey desktop with the same 12x8 mark at 30,40 and 150,80. */
    public static BufferedImage desktop() {
        // Grey background of 220. Each mark is red with a 3x3 blue spot at +3,+2, so both marks
        // are pixel-identical and no other area is red.
        BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(220, 220, 220));
        g.fillRect(0, 0, 200, 120);
        for (Point p : new Point[]{new Point(30, 40), new Point(150, 80)}) {
            g.setColor(Color.RED);
            g.fillRect(p.x, p.y, 12, 8);
            g.setColor(Color.BLUE);
            g.fillRect(p.x + 3, p.y + 2, 3, 3);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /**
     * Parameters come as name/value pairs. Bad values throw IllegalArgumentException here, at
     * setting time, which the parameter tests rely on.
     */
    private static ImageComparisonModule module(String method, String... params) {
        ImageComparisonModule m = ImageComparisonModuleFactory.getInstance().getModule(method);
        Map<String, String> p = new java.util.HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        ((ExtendedParamsObject) m).setParameters(p);
        return m;
    }

    @Test
    void searchMethodsFindTheTemplate() {
        BufferedImage desk = desktop();
        BufferedImage tpl = desk.getSubimage(30, 40, 12, 8);
        for (String method : new String[]{"search", "search2"}) {
            // search takes every location over the rate (overlaps too), search2 filters overlaps
            for (float rate : method.equals("search") ? new float[]{1f} : new float[]{1f, .5f}) {
                ScriptingContextImpl ctx = new ScriptingContextImpl();
                ImageComparisonModule m = module(method, "sort", "top");
                // 1f means found. A rate of 1 demands every pixel to match.
                assertEquals(1f, m.compare(desk, null, tpl, null, ctx, rate), method);
                List<Point> hits = ctx.getSearchHits();
                // sort=top puts the hit at y 40 before the one at y 80.
                assertEquals(new Point(30, 40), hits.get(0), method);
                assertTrue(hits.contains(new Point(150, 80)), method);
                assertEquals(30, ctx.getVariable("_SEARCH_X"));
                // At .5, partly overlapping locations can pass as well, so the count and the
                // second hit are checked only at the exact rate.
                if (rate == 1f) {
                    assertEquals(2, ctx.getVariable("_SEARCH_MATCH_COUNT"));
                    assertEquals(150, ctx.getVariable("_SEARCH_X_2"));
                }
            }
            ScriptingContextImpl ctx = new ScriptingContextImpl();
            // No green exists in the area. This yields 0f, a count of 0 and _SEARCH_X of -1.
            assertEquals(0f, module(method).compare(desk, new Rectangle(0, 0, 100, 60), solid(12, 8, Color.GREEN), null, ctx, 1f));
            assertEquals(0, ctx.getVariable("_SEARCH_MATCH_COUNT"));
            assertEquals(-1, ctx.getVariable("_SEARCH_X"));
        }
        ScriptingContextImpl ctx = new ScriptingContextImpl();
        // sort=right puts the mark at x 150 first.
        module("search2", "sort", "right").compare(desk, null, tpl, null, ctx, 1f);
        assertEquals(150, ctx.getVariable("_SEARCH_X"));
        // A fuzzy hit records the template pixel that differs
        BufferedImage tpl2 = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
        // Copied into a new image because getSubimage shares its pixels with desk. Editing tpl
        // directly would change the desktop.
        tpl2.createGraphics().drawImage(tpl, 0, 0, null);
        tpl2.setRGB(0, 0, 0xFFC30000);
        SearchImageComparisonModule2 m2 = (SearchImageComparisonModule2) module("search2");
        m2.setTrackingOfFailedPixelsEnabled(true);
        // Only 1 of the 96 template pixels differs: 95 / 96 ≈ 0.99, which passes the rate of .9 at
        // both marks.
        assertEquals(1f, m2.compare(desk, null, tpl2, null, ctx, .9f));
        assertEquals(2, m2.getHits().size());
        assertArrayEquals(new int[]{0}, m2.getAllFailedPixels().get(m2.getHits().get(1)));
        // Only the area is searched
        module("search").compare(desk, new Rectangle(100, 60, 100, 60), tpl, null, ctx, 1f);
        assertEquals(List.of(new Point(150, 80)), ctx.getSearchHits());
    }

    @Test
    void toleranceAndBadParameters() {
        BufferedImage desk = desktop();
        // Each channel is 10 off the marks' red, so an exact search fails. With tolerance 10, only
        // the 9 blue pixels fail: 87 / 96 ≈ 0.906 ≥ 0.9.
        BufferedImage tpl = solid(12, 8, new Color(245, 10, 10));
        assertEquals(0f, module("search").compare(desk, null, tpl, null, new ScriptingContextImpl(), 1f));
        // The blue spot (3x3 of 96 pixels) fails, so 90 % passes with a tolerance of 10
        assertEquals(1f, module("search", "tolerance", "10").compare(desk, null, tpl, null, new ScriptingContextImpl(), .9f));
        assertThrows(IllegalArgumentException.class, () -> module("search", "tolerance", "300"));
        assertThrows(IllegalArgumentException.class, () -> module("search2", "sort", "sideways"));
        assertThrows(IllegalArgumentException.class, () -> module("search2", "scale", "-1.5"));
        assertThrows(IllegalArgumentException.class, () -> module("tocr", "mode", "x"));
    }

    @Test
    void factoryCreatesAFreshModulePerCall() {
        ImageComparisonModuleFactory f = ImageComparisonModuleFactory.getInstance();
        // Each call returns a new instance, so parameters set on one module never reach another.
        assertNotSame(f.getModule("search2"), f.getModule("search2"));
        // Lookup ignores case. "default" and null give no module.
        assertEquals("tocr", f.getModule("TOCR").getMethodName());
        assertEquals("search", f.getModule("search").getMethodName());
        assertNull(f.getModule("default"));
        assertNull(f.getModule(null));
    }

    @Test
    void objectSearchFindsColouredAreas() {
        BufferedImage desk = desktop();
        ScriptingContextImpl ctx = new ScriptingContextImpl();
        // No template is needed; the colour selects the areas. Second click x is 150 + 12 / 2 =
        // 156, and first click y is 40 + 8 / 2 = 44.
        assertEquals(1f, module("object", "color", "ff0000").compare(desk, null, null, null, ctx, 1f));
        assertEquals(2, ctx.getVariable("_OBJECT_COUNT"));
        assertEquals(156, ctx.getVariable("_OBJECT_CLICK_X_2"));
        assertEquals(44, ctx.getVariable("_OBJECT_CLICK_Y_1"));
        // The spot's blue of 255 is 15 off F0, which is within tolerance 20. The 3x3 maximum
        // admits the spots, and the area holds only the spot of the right mark.
        module("object", "color", "#0000F0", "tolerance", "20", "max", "w:3,h:3").compare(desk, new Rectangle(100, 0, 100, 120), null, null, ctx, 1f);
        assertEquals(1, ctx.getVariable("_OBJECT_COUNT"));
        // A minimum width of 13 excludes the 12-pixel-wide marks.
        assertEquals(0f, module("object", "color", "ff0000", "min", "w:13,h:1").compare(desk, null, null, null, ctx, 1f));
        assertThrows(IllegalArgumentException.class, () -> module("object", "color", "red"));
    }

    @Test
    void textLinesFromCharacters() {
        BufferedImage desk = desktop();
        List<CharRectangle> chars = new ArrayList<>();
        // Characters sit at x 10, 18 and 34. The 10-pixel gap after b is read as a space. The
        // first line spans 10 to 40, width 30; z at y 50 starts a second line.
        String s = "ab c";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                chars.add(new CharRectangle(desk, new Point(10 + 8 * i, 10), 6, 10, s.charAt(i), null, null));
            }
        }
        chars.add(new CharRectangle(desk, new Point(12, 50), 6, 10, 'z', null, null));
        List<CharRectangle> coords = new ArrayList<>();
        Map<Rectangle, String> text = CharacterRecognition.getText(desk, chars, null, null, coords);
        // The map must iterate its lines top to bottom.
        assertEquals(List.of("ab c", "z"), new ArrayList<>(text.values()));
        assertEquals(new Rectangle(10, 10, 30, 10), text.keySet().iterator().next());
        // coords includes an entry for the space, so index 3 is 'c' and 'z' comes at index 5.
        assertEquals(new Rectangle(34, 10, 6, 10), CharacterRecognition.getStringRect(coords, 3, 3));
        assertEquals('z', coords.get(5).getCharacter());
        assertTrue(chars.get(0).isValidRectangle());
        assertEquals(6, chars.get(0).getImage().getWidth());
    }

    @Test
    void imageFilters() {
        ImageHistogram h = new ImageHistogram(new int[]{0xFF000001, 0xFF000002, 0xFF000002, 0x00000003});
        assertArrayEquals(new int[]{0xFF000001, 0xFF000002}, h.getSortedListOfColors(2));
        assertEquals(2, ((int[]) h.getPointers().get(0xFF000002))[0]);

        BgTransparencyFilter f = new BgTransparencyFilter(Color.WHITE);
        f.setEnableStatistics(true);
        assertEquals(0, f.filterRGB(0, 0, 0xFFFFFFFF) >>> 24);
        assertEquals(0xFFFFFFF0, f.filterRGB(0, 0, 0xFFFFFFF0));
        assertEquals(240, f.getLowerAlpha());

        BufferedImage bi = solid(20, 10, Color.WHITE);
        bi.setRGB(5, 5, 0xFF202020);
        // With a white background, the dark pixel turns black and the background stays white.
        TextRGBFilter.filter(bi, 0xFFFFFF);
        assertEquals(0xFF000000, bi.getRGB(5, 5));
        assertEquals(0xFFFFFFFF, bi.getRGB(0, 0));

        BufferedImage screen = solid(60, 30, Color.WHITE);
        for (int x = 0; x < 60; x++) {
            // The 60-pixel line is longer than the minimum of 15 and is removed. The single dot at
            // 10,5 is kept.
            screen.setRGB(x, 25, 0xFF000000);
        }
        screen.setRGB(10, 5, 0xFF000000);
        ScreenAnalysis sa = new ScreenAnalysis(screen);
        sa.setMinLength(15);
        BufferedImage clean = sa.filter();
        assertEquals(0xFFFFFFFF, clean.getRGB(30, 25));
        assertEquals(0xFF000000, clean.getRGB(10, 5));

        BufferedImage big = new Lanczos3ScalingFilter(40, 20).filter(solid(20, 10, Color.ORANGE), null);
        assertEquals(40, big.getWidth());
        // Scaling a solid colour keeps it unchanged, including near the edge.
        assertEquals(Color.ORANGE.getRGB(), big.getRGB(17, 9));
    }
}
