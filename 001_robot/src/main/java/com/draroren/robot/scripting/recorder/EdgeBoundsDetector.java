package com.draroren.robot.scripting.recorder;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

/**
 * Measures of the content of an image area, printed by the recorder's debug output when it
 * rates the template candidates.
 */
class EdgeBoundsDetector {

    private EdgeBoundsDetector() {
    }

    private static int[] luminance(BufferedImage img, Rectangle r) {
        // The area is clipped to the image because getRGB accepts only coordinates inside the
        // image.
        Rectangle a = r.intersection(new Rectangle(img.getWidth(), img.getHeight()));
        if (a.isEmpty()) {
            return new int[0];
        }
        int[] px = img.getRGB(a.x, a.y, a.width, a.height, null, 0, a.width);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // These are the 0.299/0.587/0.114 luminance weights scaled by 1000 in integers, with
            // alpha ignored, e.g. pure red gives 299 * 255 / 1000 = 76.
            px[i] = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
        }
        return px;
    }

    /**
     * Returns the variance of the luminance (0 to 255) of the area.
     * @param img the image.
     * @param r the area.
     * @return the variance, 0 for an empty area.
     */
    static double getContrast(BufferedImage img, Rectangle r) {
        int[] l = luminance(img, r);
        if (l.length == 0) {
            return 0;
        }
        double sum = 0, sq = 0;
        for (int v : l) {
            sum += v;
            // The squares are summed as doubles, so large areas cannot overflow an int.
            sq += v * (double) v;
        }
        double mean = sum / l.length;
        // The variance is computed as the mean of the squares less the square of the mean, e.g.
        // for 0 and 255 that is 32512.5 - 16256.25 = 16256.25.
        return sq / l.length - mean * mean;
    }

    /**
     * Returns the range of the luminance of the area as a share of the full range.
     * @param img the image.
     * @param r the area.
     * @return (max - min) / 255, 0 for an empty area.
     */
    static double getNormalizedContrast(BufferedImage img, Rectangle r) {
        int[] l = luminance(img, r);
        // min and max start at the opposite ends; an empty area leaves them there, hence the
        // length check below.
        int min = 255, max = 0;
        for (int v : l) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return l.length == 0 ? 0 : (max - min) / 255d;
    }

    /**
     * Returns the number of distinct colours of the area.
     * @param img the image.
     * @param r the area.
     * @return the count.
     */
    static int getColorCount(BufferedImage img, Rectangle r) {
        Rectangle a = r.intersection(new Rectangle(img.getWidth(), img.getHeight()));
        if (a.isEmpty()) {
            return 0;
        }
        Set<Integer> colors = new HashSet<Integer>();
        for (int c : img.getRGB(a.x, a.y, a.width, a.height, null, 0, a.width)) {
            // Alpha is dropped, so pixels differing only in transparency count as one colour.
            colors.add(c & 0xffffff);
        }
        return colors.size();
    }
}
