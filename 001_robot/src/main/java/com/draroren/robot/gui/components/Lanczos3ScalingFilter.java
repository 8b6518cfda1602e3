package com.draroren.robot.gui.components;

import java.awt.image.BufferedImage;

/**
 * Scales an image to a fixed size with the Lanczos filter of radius 3, first along the rows and
 * then along the columns. Colours are weighted by their alpha, so transparent pixels do not
 * bleed into their neighbours.
 */
public class Lanczos3ScalingFilter {

    private final int width;
    private final int height;

    /**
     * Creates a filter.
     * @param width the target width.
     * @param height the target height.
     */
    public Lanczos3ScalingFilter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Scales an image.
     * @param src the image.
     * @param dst the target image of the target size, or null to create an ARGB one.
     * @return the target image.
     */
    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int sw = src.getWidth(), sh = src.getHeight();
        int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw);
        float[][] ch = new float[4][sw * sh];
        for (int i = 0; i < in.length; i++) {
            // Colours are premultiplied by alpha before filtering, so a fully transparent pixel
            // adds nothing to its neighbours' colour.
            float a = (in[i] >>> 24) / 255f;
            ch[0][i] = in[i] >>> 24;
            ch[1][i] = (in[i] >> 16 & 0xFF) * a;
            ch[2][i] = (in[i] >> 8 & 0xFF) * a;
            ch[3][i] = (in[i] & 0xFF) * a;
        }
        // Rows: sw x sh -> width x sh, then columns: width x sh -> width x height
        float[][] rows = resample(ch, sw, sh, width, true);
        float[][] out = resample(rows, width, sh, height, false);
        int[] px = new int[width * height];
        for (int i = 0; i < px.length; i++) {
            int a = clamp(out[0][i]);
            // Premultiplying is undone here. With alpha 0 the factor is 0, so the pixel becomes
            // transparent black, and there is no division by zero.
            float f = a == 0 ? 0 : 255f / a;
            px[i] = a << 24 | clamp(out[1][i] * f) << 16 | clamp(out[2][i] * f) << 8 | clamp(out[3][i] * f);
        }
        if (dst == null) {
            dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        dst.setRGB(0, 0, width, height, px, 0, width);
        return dst;
    }

    /**
     * Resamples the channels along one axis.
     * @param ch the channels of an image of w x h pixels.
     * @param len the target length along the axis.
     * @param horizontal true to resample the rows, false the columns.
     */
    private static float[][] resample(float[][] ch, int w, int h, int len, boolean horizontal) {
        int srcLen = horizontal ? w : h;
        int lines = horizontal ? h : w;
        int ow = horizontal ? len : w;
        double scale = (double) srcLen / len;
        // When shrinking, the kernel is stretched by the scale factor so it averages over all
        // covered pixels. For example, 300 -> 100 gives scale 3, and the support is 9 source
        // pixels on each side. When enlarging, fs stays 1 and the support is 3.
        double fs = Math.max(scale, 1);
        double support = 3 * fs;
        int[][] idx = new int[len][];
        float[][] wgt = new float[len][];
        for (int t = 0; t < len; t++) {
            // Maps the centre of target pixel t onto source coordinates. With scale 3, t = 0 gives
            // centre 1.0, the middle of source pixels 0..2.
            double center = (t + 0.5) * scale - 0.5;
            // Only samples strictly inside the support are taken: from is above center - support,
            // and to is at most center + support.
            int from = (int) Math.floor(center - support) + 1, to = (int) Math.floor(center + support);
            idx[t] = new int[to - from + 1];
            wgt[t] = new float[to - from + 1];
            double sum = 0;
            for (int i = from; i <= to; i++) {
                double x = (i - center) / fs;
                double v = x == 0 ? 1 : Math.abs(x) >= 3 ? 0 : 3 * Math.sin(Math.PI * x) * Math.sin(Math.PI * x / 3) / (Math.PI * Math.PI * x * x);
                // Indexes past either edge are clamped, so edge pixels are repeated rather than
                // read out of bounds.
                idx[t][i - from] = Math.min(Math.max(i, 0), srcLen - 1);
                wgt[t][i - from] = (float) v;
                sum += v;
            }
            for (int k = 0; k < wgt[t].length; k++) {
                // Weights are normalised to sum 1, so a flat area keeps its value even where the
                // window is cut or clamped at the edges.
                wgt[t][k] /= (float) sum;
            }
        }
        float[][] out = new float[4][ow * (horizontal ? h : len)];
        for (int c = 0; c < 4; c++) {
            float[] s = ch[c], o = out[c];
            for (int l = 0; l < lines; l++) {
                for (int t = 0; t < len; t++) {
                    float v = 0;
                    for (int k = 0; k < idx[t].length; k++) {
                        v += wgt[t][k] * (horizontal ? s[l * w + idx[t][k]] : s[idx[t][k] * w + l]);
                    }
                    // Both passes store row-major. The horizontal pass uses row length len; the
                    // vertical pass keeps row length w.
                    o[horizontal ? l * len + t : t * w + l] = v;
                }
            }
        }
        return out;
    }

    private static int clamp(float v) {
        // Lanczos lobes can overshoot below 0 or above 255, so values are clamped before they are
        // packed into 8 bits.
        return v <= 0 ? 0 : v >= 255 ? 255 : Math.round(v);
    }
}
