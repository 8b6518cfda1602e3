package com.draroren.robot.imagecomparison.search;

import com.draroren.robot.imagecomparison.ImageComparisonModule;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.ExtendedParamsObject;
import com.draroren.robot.util.Stoppable;
import com.draroren.robot.util.Utils;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "search" method: finds the template on the desktop pixel by pixel. A template pixel
 * matches when each of its colour channels differs from the desktop pixel by at most the
 * <code>tolerance</code> parameter (0 to 255, default 0); a location matches when the share of
 * matching pixels reaches the pass rate. Only fully opaque template pixels are compared.
 * <p>
 * The hits are published as the <code>_SEARCH_X_n</code>, <code>_SEARCH_Y_n</code> (from 1),
 * <code>_SEARCH_X</code>, <code>_SEARCH_Y</code> (the first hit, -1 when none) and
 * <code>_SEARCH_MATCH_COUNT</code> variables and as the context's search hits.
 */
public class SearchImageComparisonModule implements ImageComparisonModule, ExtendedParamsObject, Stoppable {

    /** The observer used to read image sizes. */
    public static ImageObserver imgConsumer = (img, flags, x, y, w, h) -> (flags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;

    private static final String PARAM_TOLERANCE = "tolerance";

    /** The maximum number of hits of one search. */
    protected int MAX_HITS = 100;
    /** The template pixels (ARGB, row by row). */
    protected int[] pixels;
    /** The template rectangle (the template size at 0,0). */
    protected Rectangle r;
    /** The stop flag; a running search ends when it is set. */
    protected boolean stop;

    private int rgbTolerance;
    private int opaqueCount;

    @Override
    public String getMethodName() {
        return "search";
    }

    @Override
    public String getMethodDescription() {
        return "Search for a template in an image using pixel comparison with a colour tolerance.";
    }

    @Override
    public void setBaseImage(Image img) {
        // The template rectangle sits at 0,0 with the image size. The observer reports the size
        // only once the image is fully loaded.
        setPixelsFromImage(img, new Rectangle(0, 0, img.getWidth(imgConsumer), img.getHeight(imgConsumer)));
    }

    /**
     * Loads the template pixels.
     * @param img the template image.
     * @param rect the template rectangle, it becomes {@link #r}.
     * @return true when the template has pixels that are not fully opaque.
     */
    protected boolean setPixelsFromImage(Image img, Rectangle rect) {
        // opaqueCount is counted again for each template because matchesAt derives the allowed
        // failures from it.
        r = rect;
        pixels = Utils.getPixels(img, rect);
        opaqueCount = 0;
        for (int px : pixels) {
            if (px >>> 24 == 255) {
                opaqueCount++;
            }
        }
        return opaqueCount < pixels.length;
    }

    @Override
    public float compare(Image desktopImage, Rectangle area, Image image, String methodParams, ScriptingContext ctx, float passRate) {
        setBaseImage(image);
        return compareToBaseImage(desktopImage, area, methodParams, ctx, passRate);
    }

    @Override
    public float compareToBaseImage(Image desktopImage, Rectangle area, String methodParams, ScriptingContext ctx, float passRate) {
        // The flag is cleared so a stop of an earlier search does not end this one.
        stop = false;
        Rectangle full = new Rectangle(desktopImage.getWidth(imgConsumer), desktopImage.getHeight(imgConsumer));
        // The area is clipped to the desktop so Utils.getPixels reads only existing pixels.
        area = area == null ? full : area.intersection(full);
        List<Point> hits = new ArrayList<>();
        if (!area.isEmpty()) {
            int[] source = Utils.getPixels(desktopImage, area);
            // The next search starts one index past the previous hit, so overlapping hits are
            // found too. Collecting ends at MAX_HITS.
            for (int i = indexOf(source, 0, area, passRate); i >= 0 && hits.size() < MAX_HITS; i = indexOf(source, i + 1, area, passRate)) {
                // The index is relative to the area, so the area location is added to give desktop
                // coordinates.
                hits.add(new Point(area.x + getDx(i, area), area.y + getDy(i, area)));
            }
        }
        if (ctx != null) {
            // The context receives the list itself, wrapped, not a copy.
            ctx.put("SEARCH_COORD_LIST", Collections.synchronizedList(hits));
            Map<String, Object> vars = ctx.getVariables();
            for (int i = 0; i < hits.size(); i++) {
                vars.put("_SEARCH_X_" + (i + 1), hits.get(i).x);
                vars.put("_SEARCH_Y_" + (i + 1), hits.get(i).y);
            }
            vars.put("_SEARCH_X", hits.isEmpty() ? -1 : hits.get(0).x);
            vars.put("_SEARCH_Y", hits.isEmpty() ? -1 : hits.get(0).y);
            vars.put("_SEARCH_MATCH_COUNT", hits.size());
        }
        // A search that was stopped returns 0 even when it found hits.
        return stop || hits.isEmpty() ? 0f : 1f;
    }

    /**
     * Tests whether the template matches the source at an offset.
     * @param source the source pixels, row by row.
     * @param offset the index of the source pixel under the template's top left corner.
     * @param sourceRect the source rectangle (its width is the row length).
     * @param passRate the share of template pixels that must match, 0 to 1.
     * @return true on a match.
     */
    public boolean matches(int[] source, int offset, Rectangle sourceRect, float passRate) {
        // The row length of the source is its rectangle width.
        return matchesAt(source, offset, sourceRect.width, passRate);
    }

    private boolean matchesAt(int[] source, int offset, int width, float passRate) {
        // This is how many opaque pixels may fail. For 200 opaque pixels and pass rate 0.95, (1 -
        // 0.95) * 200 can come out as 9.9999 in float, so 1e-4 keeps it at 10. Pass rate 1 allows
        // no failure. A template with no opaque pixel matches everywhere.
        int allowed = (int) Math.floor((1f - passRate) * opaqueCount + 1e-4);
        int failed = 0;
        int tw = r.width;
        for (int ti = 0; ti < pixels.length; ti++) {
            int px = pixels[ti];
            if (px >>> 24 == 255) {
                // This is row ti / tw, column ti % tw of the template placed at offset. indexOf
                // keeps the template inside the source.
                int spx = source[offset + (ti / tw) * width + ti % tw];
                if (Math.abs((px >> 16 & 0xFF) - (spx >> 16 & 0xFF)) > rgbTolerance
                        || Math.abs((px >> 8 & 0xFF) - (spx >> 8 & 0xFF)) > rgbTolerance
                        || Math.abs((px & 0xFF) - (spx & 0xFF)) > rgbTolerance) {
                    // The test stops at the first failure over the allowance, so a poor location
                    // costs few pixel tests.
                    if (++failed > allowed) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds the next location where the template matches.
     * @param source the source pixels, row by row.
     * @param fromIndex the source index to start at.
     * @param sourceRect the source rectangle.
     * @param passRate the pass rate, 0 to 1.
     * @return the index of the source pixel under the template's top left corner, or -1.
     */
    protected int indexOf(int[] source, int fromIndex, Rectangle sourceRect, float passRate) {
        int w = sourceRect.width;
        // maxX and maxY are the last top-left positions where the template still fits. If the
        // template is larger than the source, nothing can match.
        int maxX = w - r.width;
        int maxY = sourceRect.height - r.height;
        if (maxX < 0 || maxY < 0) {
            return -1;
        }
        // The top-left index of the last position that fits.
        int max = getIndex(maxX, maxY, sourceRect);
        // A negative start is clamped to 0. The stop flag is checked at every location.
        for (int i = Math.max(fromIndex, 0); i <= max && !stop; i++) {
            // Columns past maxX would put the template across the row end, where it would wrap
            // into the next row.
            if (i % w <= maxX && matchesAt(source, i, w, passRate)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the RGB tolerance set by the <code>tolerance</code> parameter.
     * @return the tolerance, 0 to 255.
     */
    public int getRgbTolerance() {
        return rgbTolerance;
    }

    /**
     * Returns the index of a pixel.
     * @param x the x coordinate in the rectangle.
     * @param y the y coordinate in the rectangle.
     * @param rect the rectangle whose pixels are indexed row by row.
     * @return the index.
     */
    protected int getIndex(int x, int y, Rectangle rect) {
        // For example, x 3 and y 2 in a width-10 rectangle give index 23.
        return y * rect.width + x;
    }

    /**
     * Returns the x coordinate of a pixel index.
     * @param index the index.
     * @param rect the rectangle whose pixels are indexed row by row.
     * @return the x coordinate in the rectangle.
     */
    protected int getDx(int index, Rectangle rect) {
        return index % rect.width;
    }

    /**
     * Returns the y coordinate of a pixel index.
     * @param index the index.
     * @param rect the rectangle whose pixels are indexed row by row.
     * @return the y coordinate in the rectangle.
     */
    protected int getDy(int index, Rectangle rect) {
        return index / rect.width;
    }

    @Override
    public boolean isSecondImageRequired() {
        return true;
    }

    @Override
    public boolean isMethodParamsSupported() {
        return false;
    }

    @Override
    public void stop() {
        stop = true;
    }

    @Override
    public boolean isStopped() {
        return stop;
    }

    @Override
    public List<String> getParameters() {
        return Arrays.asList(PARAM_TOLERANCE);
    }

    @Override
    public List getParameterValues(String parameterName) {
        return null;
    }

    /**
     * Sets the parameters; a parameter that is not given gets its default. Unknown ones are
     * ignored.
     * @throws IllegalArgumentException when the tolerance is not a number from 0 to 255.
     */
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
        // The tolerance is reset first so that a call without it, or with a rejected value, leaves
        // 0.
        rgbTolerance = 0;
        Map<String, String> m = new HashMap<>();
        if (paramsAndValues != null) {
            // Keys are lower-cased so "Tolerance" is also read.
            paramsAndValues.forEach((k, v) -> m.put(k.toLowerCase(), v));
        }
        String v = m.get(PARAM_TOLERANCE);
        if (v != null) {
            try {
                rgbTolerance = Integer.parseInt(v.trim());
            } catch (NumberFormatException ex) {
                // -1 sends text that is not a number to the same range error below.
                rgbTolerance = -1;
            }
            if (rgbTolerance < 0 || rgbTolerance > 255) {
                rgbTolerance = 0;
                throw new IllegalArgumentException("The '" + PARAM_TOLERANCE + "' parameter must be a number from 0 to 255: " + v);
            }
        }
    }

    @Override
    public List<Preference> getVisualParameters() {
        Preference p = new Preference(PARAM_TOLERANCE, 1, "RGB tolerance", "The highest difference of a colour channel at which two pixels still match.");
        p.setPreferredContainerName("Image Search Parameters");
        p.setMinValue(0);
        p.setMaxValue(255);
        p.setDefaultValue(0);
        // The list is mutable so subclasses can add their own parameters.
        return new ArrayList<>(Collections.singletonList(p));
    }

    @Override
    public String getShortDescription() {
        return getMethodDescription();
    }

    @Override
    public String getLongDescription() {
        return getMethodDescription();
    }
}
