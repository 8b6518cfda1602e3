package com.draroren.robot.imagecomparison.search;

import com.draroren.robot.imagecomparison.ExtendedSearchCapabilities;
import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.util.Utils;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "object" method: finds objects of one colour, i.e. areas of touching pixels (left, right,
 * up or down) whose colour channels differ from the <code>color</code> parameter (hexadecimal RGB,
 * default 000000) by at most the <code>tolerance</code> parameter (0 to 255, default 0). The
 * <code>min</code> and <code>max</code> parameters (<code>w:&lt;n&gt;,h:&lt;n&gt;</code>) limit
 * the object size. No template is used.
 * <p>
 * The objects, from the top left, are published as <code>_OBJECT_CLICK_X_n</code> and
 * <code>_OBJECT_CLICK_Y_n</code> (their centres, numbered from 1) and <code>_OBJECT_COUNT</code>.
 */
public class ObjectSearchModule implements ImageComparisonModule, ExtendedParamsObject, ExtendedSearchCapabilities {

    private int color;
    private int tolerance;
    private Rectangle min, max;
    private List<Rectangle> hits;

    @Override
    public String getMethodName() {
        return "object";
    }

    @Override
    public String getMethodDescription() {
        return "Search for objects of a colour.";
    }

    @Override
    public void setBaseImage(Image img) {
        // no template
    }

    @Override
    public float compare(Image desktopImage, Rectangle area, Image image, String methodParams, ScriptingContext ctx, float passRate) {
        return compareToBaseImage(desktopImage, area, methodParams, ctx, passRate);
    }

    @Override
    public float compareToBaseImage(Image desktopImage, Rectangle area, String methodParams, ScriptingContext ctx, float passRate) {
        // The area is clipped to the desktop so pixel reads stay inside the image. An area wholly
        // outside leaves an empty rectangle.
        Rectangle full = new Rectangle(desktopImage.getWidth(null), desktopImage.getHeight(null));
        area = area == null ? full : area.intersection(full);
        hits = new ArrayList<>();
        int w = area.width;
        // An empty area reads no pixels, so no object is found and _OBJECT_COUNT is still set to
        // 0.
        int[] px = area.isEmpty() ? new int[0] : Utils.getPixels(desktopImage, area);
        // seen marks every pixel already joined to an object, so each object is flooded once, from
        // its first pixel in row order.
        boolean[] seen = new boolean[px.length];
        // A pixel is marked seen before it is pushed, so it is pushed at most once and the stack
        // cannot overflow.
        int[] stack = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            if (seen[i] || !matches(px[i])) {
                continue;
            }
            // The bounding box starts as the seed pixel and grows as the flood reaches new pixels.
            int n = 0, x0 = i % w, y0 = i / w, x1 = x0, y1 = y0;
            stack[n++] = i;
            seen[i] = true;
            while (n > 0) {
                int j = stack[--n], x = j % w, y = j / w;
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                // Left and right neighbours are taken only inside the same row, so an object at a
                // row end does not join the next row. The range check below drops up and down
                // neighbours outside the area. Diagonal pixels are not neighbours.
                for (int k : new int[]{x > 0 ? j - 1 : -1, x < w - 1 ? j + 1 : -1, j - w, j + w}) {
                    if (k >= 0 && k < px.length && !seen[k] && matches(px[k])) {
                        seen[k] = true;
                        stack[n++] = k;
                    }
                }
            }
            // The box is inclusive and moved to desktop coordinates. For example, x0 3 and x1 7
            // give width 5.
            Rectangle r = new Rectangle(area.x + x0, area.y + y0, x1 - x0 + 1, y1 - y0 + 1);
            // Only the width and height of min and max are used, and both bounds are inclusive.
            // Objects left out still stay marked seen.
            if ((min == null || (r.width >= min.width && r.height >= min.height))
                    && (max == null || (r.width <= max.width && r.height <= max.height))) {
                hits.add(r);
            }
        }
        // Numbering goes by the top left corner of the box, top to bottom, then left to right.
        hits.sort((a, b) -> a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x));
        if (ctx != null) {
            for (int i = 0; i < hits.size(); i++) {
                // The centre uses integer division, so x 10 and width 5 give 12.
                ctx.setVariable("_OBJECT_CLICK_X_" + (i + 1), hits.get(i).x + hits.get(i).width / 2);
                ctx.setVariable("_OBJECT_CLICK_Y_" + (i + 1), hits.get(i).y + hits.get(i).height / 2);
            }
            ctx.setVariable("_OBJECT_COUNT", hits.size());
        }
        // The pass rate is not used; any object found passes.
        return hits.isEmpty() ? 0f : 1f;
    }

    private boolean matches(int p) {
        // Only the RGB channels are compared; alpha is ignored.
        return Math.abs((p >> 16 & 0xFF) - (color >> 16 & 0xFF)) <= tolerance
                && Math.abs((p >> 8 & 0xFF) - (color >> 8 & 0xFF)) <= tolerance
                && Math.abs((p & 0xFF) - (color & 0xFF)) <= tolerance;
    }

    @Override
    public boolean isSecondImageRequired() {
        return false;
    }

    @Override
    public boolean isMethodParamsSupported() {
        return false;
    }

    @Override
    public List<String> getParameters() {
        return Arrays.asList("color", "tolerance", "min", "max");
    }

    @Override
    public List getParameterValues(String parameterName) {
        return null;
    }

    /**
     * Sets the parameters; a parameter that is not given gets its default. Unknown ones are
     * ignored.
     * @throws IllegalArgumentException when a value is invalid.
     */
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
        // Keys are lower-cased and values trimmed. A null value counts as not given.
        Map<String, String> m = new HashMap<>();
        if (paramsAndValues != null) {
            paramsAndValues.forEach((k, v) -> m.put(k.toLowerCase(), v == null ? null : v.trim()));
        }
        // The defaults are set first so that parameters left out do not keep the values of an
        // earlier call.
        color = 0;
        tolerance = 0;
        min = max = null;
        // v is declared outside the try so the error message can name the value that failed.
        String v = null;
        try {
            if ((v = m.get("color")) != null) {
                // The value is hexadecimal with an optional '#', e.g. "#FF0000" or "ff0000".
                color = Integer.parseInt(v.startsWith("#") ? v.substring(1) : v, 16);
            }
            // An out-of-range tolerance is thrown as a NumberFormatException so it gets the same
            // message as text that is not a number.
            if ((v = m.get("tolerance")) != null && ((tolerance = Integer.parseInt(v)) < 0 || tolerance > 255)) {
                throw new NumberFormatException();
            }
            if ((v = m.get("min")) != null) {
                min = TokenParserImpl.getParser().parseRectangle(v, "min");
            }
            if ((v = m.get("max")) != null) {
                max = TokenParserImpl.getParser().parseRectangle(v, "max");
            }
        } catch (NumberFormatException | SyntaxErrorException ex) {
            throw new IllegalArgumentException("Invalid object search parameter value: '" + v
                    + "' (color: hexadecimal RGB, tolerance: 0 to 255, min and max: w:<n>,h:<n>)", ex);
        }
    }

    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> l = new ArrayList<>();
        Preference p = new Preference("color", 13, "Object color", null);
        p.setDefaultValue(Color.BLACK);
        l.add(p);
        p = new Preference("tolerance", 1, "Color tolerance", null);
        p.setMinValue(0);
        p.setMaxValue(255);
        p.setDefaultValue(0);
        l.add(p);
        return l;
    }

    @Override
    public String getShortDescription() {
        return getMethodDescription();
    }

    @Override
    public String getLongDescription() {
        return getMethodDescription();
    }

    @Override
    public List<Rectangle> getHits() {
        // This is null before the first comparison.
        return hits;
    }

    @Override
    public Rectangle getRectangle() {
        return null;
    }

    @Override
    public boolean isTrackingOfFailedPixelsSupported() {
        return false;
    }

    @Override
    public void setTrackingOfFailedPixelsEnabled(boolean enabled) {
    }

    @Override
    public Map<Rectangle, int[]> getAllFailedPixels() {
        return null;
    }
}
