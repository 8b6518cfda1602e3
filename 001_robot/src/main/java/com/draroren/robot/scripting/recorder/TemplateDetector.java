package com.draroren.robot.scripting.recorder;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds visual features in a screen image: the bounds of connected edges, such as the frame of a
 * button or the outline of an icon.
 */
class TemplateDetector {

    private TemplateDetector() {
    }

    /**
     * Finds the features of an image. A pixel is an edge when one of its colour components
     * differs by more than the threshold from its right or lower neighbour; each group of
     * touching edge pixels (including diagonal neighbours) is one feature.
     * @param img the image.
     * @param threshold the smallest colour difference of an edge, 0 to 255.
     * @return the bounds of the edge pixels of each feature in image coordinates, in the order of
     * their top-left pixel.
     */
    static List<Rectangle> getFeatures(BufferedImage img, int threshold) {
        int w = img.getWidth(), h = img.getHeight();
        // getRGB with scan size w returns packed pixels row by row, so pixel (x, y) sits at index
        // y * w + x in both px and edge.
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        boolean[] edge = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // The last column is compared only downwards and the bottom row only rightwards,
                // so the bottom-right pixel is never an edge.
                edge[i] = (x + 1 < w && differ(px[i], px[i + 1], threshold))
                        || (y + 1 < h && differ(px[i], px[i + w], threshold));
            }
        }
        List<Rectangle> l = new ArrayList<Rectangle>();
        // w * h entries always suffice because a pixel is cleared when it is pushed and so is
        // pushed at most once.
        int[] stack = new int[w * h];
        for (int start = 0; start < edge.length; start++) {
            if (!edge[start]) {
                continue;
            }
            // Flood fill of one group; the pixels are cleared as they are taken
            int x1 = w, y1 = h, x2 = -1, y2 = -1;
            int top = 0;
            stack[top++] = start;
            edge[start] = false;
            while (top > 0) {
                int i = stack[--top];
                int x = i % w, y = i / w;
                x1 = Math.min(x1, x);
                y1 = Math.min(y1, y);
                x2 = Math.max(x2, x);
                y2 = Math.max(y2, y);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < h && edge[ny * w + nx]) {
                            edge[ny * w + nx] = false;
                            stack[top++] = ny * w + nx;
                        }
                    }
                }
            }
            // The bounds are inclusive pixel indexes, so one is added: x1 = 3 and x2 = 5 give a
            // width of 3.
            l.add(new Rectangle(x1, y1, x2 + 1 - x1, y2 + 1 - y1));
        }
        return l;
    }

    private static boolean differ(int c1, int c2, int threshold) {
        // Only red, green and blue are compared; the alpha bits 24 to 31 are ignored.
        return Math.abs(((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff)) > threshold
                || Math.abs(((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff)) > threshold
                || Math.abs((c1 & 0xff) - (c2 & 0xff)) > threshold;
    }

    /**
     * Joins the features that intersect: every group of features linked by intersections
     * becomes the union of their bounds.
     * @param features the features.
     * @return the unions of groups of two or more features, or null when no features intersect.
     */
    static List<Rectangle> getUnionsOfIntersections(List<Rectangle> features) {
        List<List<Rectangle>> groups = new ArrayList<List<Rectangle>>();
        for (Rectangle f : features) {
            List<Rectangle> joined = new ArrayList<Rectangle>();
            joined.add(f);
            // Going backwards keeps the indexes of the groups not yet visited valid when a group
            // is removed; the break leaves a group once it has been merged.
            for (int i = groups.size() - 1; i >= 0; i--) {
                for (Rectangle g : groups.get(i)) {
                    // Rectangles that only share an edge do not intersect and stay apart.
                    if (g.intersects(f)) {
                        joined.addAll(groups.remove(i));
                        break;
                    }
                }
            }
            groups.add(joined);
        }
        List<Rectangle> unions = new ArrayList<Rectangle>();
        for (List<Rectangle> g : groups) {
            if (g.size() > 1) {
                // Starts from a copy so that adding the other rectangles never changes the
                // features passed in.
                Rectangle u = new Rectangle(g.get(0));
                for (Rectangle r : g) {
                    u.add(r);
                }
                unions.add(u);
            }
        }
        // Callers get null, not an empty list, when nothing was joined.
        return unions.isEmpty() ? null : unions;
    }
}
