package com.draroren.robot.imagecomparison.tesseractocr;

import java.awt.image.BufferedImage;

/**
 * Turns an image with text on a known background colour into black text on white: pixels that
 * differ from the background colour by more than half of the largest difference in the image
 * become black, all others white.
 */
public class TextRGBFilter {

    private TextRGBFilter() {
    }

    /**
     * Filters an image in place.
     * @param img the image, it is changed.
     * @param bg the background colour (RGB; the alpha byte is ignored).
     */
    public static void filter(BufferedImage img, Integer bg) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        int[] diff = new int[px.length];
        int max = 0;
        for (int i = 0; i < px.length; i++) {
            // bg is unboxed for every pixel, so it must not be null.
            int p = px[i], b = bg;
            // The difference is the largest of the red, green and blue differences; alpha is
            // ignored.
            diff[i] = Math.max(Math.abs((p >> 16 & 0xFF) - (b >> 16 & 0xFF)),
                    Math.max(Math.abs((p >> 8 & 0xFF) - (b >> 8 & 0xFF)), Math.abs((p & 0xFF) - (b & 0xFF))));
            max = Math.max(max, diff[i]);
        }
        for (int i = 0; i < px.length; i++) {
            // The threshold is half of the largest difference, rounded down. For example, max 200
            // makes pixels with a difference above 100 black. An image that is all background has
            // max 0 and becomes all white.
            px[i] = diff[i] > max / 2 ? 0xFF000000 : 0xFFFFFFFF;
        }
        img.setRGB(0, 0, w, h, px, 0, w);
    }
}
