package com.draroren.robot.imagecomparison.tesseractocr;

import com.draroren.robot.imagecomparison.histogram.ImageHistogram;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Cleans a screen image before OCR by painting over lines that are not text: thin straight
 * horizontal and vertical lines of one colour at least the minimum length long (component borders
 * and separators), optionally underlines (horizontal lines with text just above them) and dashed
 * lines described by patterns.
 * <p>
 * A pattern such as "1100" is a run of ones and zeros starting with 1 and at most 8 long: 1 is
 * the line colour, 0 any other colour. A line that repeats it over the minimum length is removed.
 * <p>
 * The removed pixels get the most frequent colour of the image, or with the hierarchy enabled
 * the colour beside the line, so that lines inside components with their own background take that
 * background. For Chinese, Japanese and Korean, whose characters contain long straight strokes,
 * lines must be twice as long.
 */
public class ScreenAnalysis {

    /**
     * These are the mark values; 0 means unmarked. beside() reads the direction to know which way
     * to look across the line.
     */
    private static final int HORIZONTAL = 1, VERTICAL = 2;

    private final BufferedImage image;
    private String[] hpat, vpat;
    private int minLength = TesseractOCR.DEFAULT_FONT_SIZE;
    private boolean removeUnderlines;
    private boolean hierarchy;
    private String language;

    /**
     * These fields are set by filter() and hold no meaning before it runs.
     */
    private int w, h, bg, lineLength, maxThickness;
    private int[] px;
    private byte[] marks;

    /**
     * Creates an analysis of an image.
     * @param image the image, it is not changed.
     */
    public ScreenAnalysis(BufferedImage image) {
        this.image = image;
    }

    /**
     * Sets the patterns of horizontal dashed lines.
     * @param patterns the patterns, or null for none.
     */
    public void setHorizontalPatterns(String[] patterns) {
        hpat = patterns;
    }

    /**
     * Sets the patterns of vertical dashed lines.
     * @param patterns the patterns, or null for none.
     */
    public void setVerticalPatterns(String[] patterns) {
        vpat = patterns;
    }

    /**
     * Sets the minimum line length, usually the font size in pixels.
     * @param minLength the length.
     */
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * Sets whether underlines are removed too.
     * @param remove true to remove underlines.
     */
    public void setRemoveUnderlines(boolean remove) {
        removeUnderlines = remove;
    }

    /**
     * Sets whether removed lines take the colour beside them instead of the image background.
     * @param enable true to use the colour beside the line.
     */
    public void setEnableHierarchy(boolean enable) {
        hierarchy = enable;
    }

    /**
     * Sets the Tesseract language code of the text, e.g. "eng" or "chi_sim".
     * @param language the code, or null.
     */
    public void setTargetLanguage(String language) {
        this.language = language;
    }

    /**
     * Removes the lines.
     * @return a new image without them.
     */
    public BufferedImage filter() {
        w = image.getWidth();
        h = image.getHeight();
        // The pixels are stored row by row, so pixel (x, y) is at index y * w + x.
        px = image.getRGB(0, 0, w, h, null, 0, w);
        marks = new byte[px.length];
        bg = background();
        // This matches language codes that start with chi, jpn or kor, in any case, such as
        // "chi_sim".
        boolean cjk = language != null && language.toLowerCase().matches("(chi|jpn|kor).*");
        // The line length is at least 2. For example, minLength 12 gives 12, or 24 for Chinese,
        // Japanese and Korean.
        lineLength = Math.max(2, cjk ? 2 * minLength : minLength);
        // A line may be at most minLength / 5 thick, but never less than 2. For example, 12 gives
        // 2 and 20 gives 4.
        maxThickness = Math.max(2, minLength / 5);
        // Every search reads the unchanged px and writes only marks. A dash found later overwrites
        // the direction of an earlier mark.
        findLines(true);
        findLines(false);
        findDashes(hpat, true);
        findDashes(vpat, false);
        // The output is a copy, so beside() still reads the original colours of neighbouring
        // pixels.
        int[] out = px.clone();
        for (int i = 0; i < px.length; i++) {
            if (marks[i] != 0) {
                out[i] = hierarchy ? beside(i) : bg;
            }
        }
        // TYPE_INT_RGB drops any alpha of the source image.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, out, 0, w);
        return bi;
    }

    /** Returns the most frequent colour. */
    private int background() {
        // count starts at -1, so the first entry always wins over it. On a tie the entry met first
        // is kept. With no entries the result is 0.
        int best = 0, count = -1;
        for (Object o : new ImageHistogram(px).getPointers().entrySet()) {
            Map.Entry<Integer, int[]> e = (Map.Entry<Integer, int[]>) o;
            if (e.getValue()[0] > count) {
                count = e.getValue()[0];
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * This maps a position a along line b to a pixel index. Horizontally a is x and b is y;
     * vertically a is y and b is x.
     */
    private int at(int a, int b, boolean horizontal) {
        return horizontal ? b * w + a : a * w + b;
    }

    /** Marks the solid lines along rows (horizontal) or columns. */
    private void findLines(boolean horizontal) {
        int len = horizontal ? w : h, lines = horizontal ? h : w;
        for (int b = 0; b < lines; b++) {
            for (int a = 0; a < len; ) {
                // The run spans [a, e) and holds pixels of exactly colour c.
                int c = px[at(a, b, horizontal)], e = a + 1;
                while (e < len && px[at(e, b, horizontal)] == c) {
                    e++;
                }
                // A run is marked when it is not background, is long enough and is thin enough. A
                // horizontal run with text just above it is an underline and is kept unless
                // underline removal is on. Vertical runs are never checked for text.
                if (c != bg && e - a >= lineLength && thickness(a, e, b, c, horizontal) <= maxThickness
                        && (!horizontal || removeUnderlines || !textAbove(a, e, b, c))) {
                    for (int i = a; i < e; i++) {
                        marks[at(i, b, horizontal)] = (byte) (horizontal ? HORIZONTAL : VERTICAL);
                    }
                }
                // Runs never overlap; the scan resumes at the first pixel of a different colour.
                a = e;
            }
        }
    }

    /** Returns how thick a run of colour c is at its middle. */
    private int thickness(int a, int e, int b, int c, boolean horizontal) {
        // Thickness is measured only at the middle of the run, counting the run's own row or
        // column. For example, a 3 pixel thick border gives 3 for each of its three rows.
        int m = (a + e) / 2, lines = horizontal ? h : w, t = 1;
        for (int i = b - 1; i >= 0 && px[at(m, i, horizontal)] == c; i--) {
            t++;
        }
        for (int i = b + 1; i < lines && px[at(m, i, horizontal)] == c; i++) {
            t++;
        }
        return t;
    }

    /** Tests whether there are text pixels up to three rows above a horizontal run. */
    private boolean textAbove(int a, int e, int y, int c) {
        // Climb to the top of a thick line first, so its own upper rows are not mistaken for text.
        int top = y;
        while (top > 0 && px[(top - 1) * w + (a + e) / 2] == c) {
            top--;
        }
        // At most three rows above the top are checked, clipped at row 0. Any pixel that is
        // neither background nor the line colour counts as text.
        for (int yy = Math.max(0, top - 3); yy < top; yy++) {
            for (int x = a; x < e; x++) {
                int p = px[yy * w + x];
                if (p != bg && p != c) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Marks the dashed lines matching the patterns along rows (horizontal) or columns. */
    private void findDashes(String[] patterns, boolean horizontal) {
        if (patterns == null) {
            return;
        }
        int len = horizontal ? w : h, lines = horizontal ? h : w;
        for (String pat : patterns) {
            pat = pat.trim();
            // A pattern must start with 1 and be 1 to 8 characters long; any other pattern is
            // skipped without notice.
            if (!pat.matches("1[01]{0,7}")) {
                continue;
            }
            int pl = pat.length();
            for (int b = 0; b < lines; b++) {
                for (int a = 0; a < len; a++) {
                    int c = px[at(a, b, horizontal)], e = a;
                    // The run grows while '1' positions equal c and '0' positions differ from it.
                    // For example, "1100" with black c needs black, black, non-black, non-black,
                    // and so on.
                    while (e < len && (pat.charAt((e - a) % pl) == '1') == (px[at(e, b, horizontal)] == c)) {
                        e++;
                    }
                    if (c != bg && e - a >= lineLength) {
                        for (int i = a; i < e; i++) {
                            // Only the '1' positions are marked, so the gaps keep their colour.
                            if (pat.charAt((i - a) % pl) == '1') {
                                marks[at(i, b, horizontal)] = (byte) (horizontal ? HORIZONTAL : VERTICAL);
                            }
                        }
                        // The loop's a++ resumes at e, just after the matched run.
                        a = e - 1;
                    }
                }
            }
        }
    }

    /** Returns the colour of the nearest unmarked pixel across a marked line pixel. */
    private int beside(int i) {
        // Horizontal lines look up and down, vertical lines look left and right.
        boolean horizontal = marks[i] == HORIZONTAL;
        int x = i % w, y = i / w;
        // Distances go from 1 to maxThickness + 1, trying above or left before below or right. For
        // example, maxThickness 2 tries distances 1, 2 and 3. If every pixel there is marked, the
        // background is used.
        for (int d = 1; d <= maxThickness + 1; d++) {
            for (int s = -1; s <= 1; s += 2) {
                int xx = horizontal ? x : x + s * d, yy = horizontal ? y + s * d : y;
                if (xx >= 0 && yy >= 0 && xx < w && yy < h && marks[yy * w + xx] == 0) {
                    return px[yy * w + xx];
                }
            }
        }
        return bg;
    }
}
