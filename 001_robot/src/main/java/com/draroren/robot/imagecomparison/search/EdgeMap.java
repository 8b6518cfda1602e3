package com.draroren.robot.imagecomparison.search;

import com.draroren.robot.util.Utils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * An advanced one byte per pixel format for image edges. This class is used 
 * by the <i>search</i> algorithm. 
 */
public class EdgeMap {

    /**
     * Constant the represents the red channel
     */
    public static final int TYPE_RED = 4;
    
    /**
     * Constant the represents the green channel
     */
    public static final int TYPE_GREEN = 2;

    /**
     * Constant the represents the blue channel
     */
    public static final int TYPE_BLUE = 1;

    /**
     * Constant the represents the red, green and blue channels.
     */
    public static final int TYPE_RGB = TYPE_RED | TYPE_GREEN | TYPE_BLUE;
   
    /**
     * Constant for horizontal direction.
     */
    public static final int DIRECTION_HORIZONTAL = 0x01;
    
    /**
     * Constant for vertical direction.
     */
    public static final int DIRECTION_VERTICAL = 0x02;
    
    /**
     * Constant for both horizontal and vertical direction
     */
    public static final int DIRECTION_BOTH = DIRECTION_HORIZONTAL | DIRECTION_VERTICAL;
        
    /** The <i>full</i> edge type. */
    public static final int EDGE_TYPE_FULL = 0;

    /** The <i>thin</i> edge type. */
    public static final int EDGE_TYPE_THIN = 1;

    
    /*
     * The map type, see the TYPE_XY constants
     */
    private final int type;

    private final int width;
    
    private final int height;
    
    /**
     * The color intensity difference threshold that determines whether there is 
     * an edge.
     */
    private final int threshold;
    
    private final int direction;
    
    private final int edgeType;
    
    /** A two-dimensional array that holds the edge values. Only the values 
        1 (left edge) and 2 (right edge) are used. 0 means that there is no edge. */ 
    protected final byte[][] edgeMap;

    /**
     * Creates a new instance of EdgeMap with the given parameters.
     * @param img the input image.
     * @param type  the type of image edges
     * @param edgeType the type of edges: EDGE_TYPE_THIN or EDGE_TYPE_FULL. With
     *      thin edges only the first pixel of a run of equal edge values is marked.
     * @param threshold the threshold value between 0 and 255. 
     * @param direction the direction of edges; one or more of the direction constants.
     */
    public EdgeMap(BufferedImage img, int type, int edgeType, int threshold, int direction) {
        this.type = type;
        this.edgeType = edgeType;
        width = img.getWidth();
        height = img.getHeight();
        this.threshold = threshold;
        this.direction = direction;
        edgeMap = init(img, type, threshold);
    }

    /**
     * Creates an instance of the edge map.
     */
    protected EdgeMap(byte[][] edgeMap, int type, int edgeType, int threshold, int direction) {
        this.type = type;
        this.edgeType = edgeType;
        width  = edgeMap[0].length;
        height = edgeMap.length;
        this.threshold = threshold;
        this.direction = direction;
        this.edgeMap = edgeMap;
    }


    /**
     * Creates an array that defines the order and which color channels will be
     * processed.
     */
    protected int[] createShiftMap(int type) {
        List<Integer> l = new ArrayList<Integer>();
        // Channels are processed in the order green, blue, red
        if ((type & TYPE_GREEN) != 0) {
            l.add(8);
        }
        if ((type & TYPE_BLUE) != 0) {
            l.add(0);
        }
        if ((type & TYPE_RED) != 0) {
            l.add(16);
        }
        int listSize = l.size();
        int[] ret = new int[listSize];
        for (int x=0; x<listSize; x++) {
            ret[x] = l.get(x);
        }
        return ret;
    }
    
    /**
     * Builds the edge map from packed RGB pixels; the horizontal pass runs before the vertical
     * one, so a horizontal edge value is never overwritten by a vertical one.
     */
    private byte[][] init(BufferedImage img, int type, int threshold) {
        byte[][] edges = new byte[height][width];
        
        byte prev = 0;
        int px, prevPx;
        int pixIdx=0;
        
        // Pixels are read row by row, so index y*w+x addresses pixel (x,y); the horizontal pass
        // relies on pixIdx advancing continuously across rows.
        int[] pixels = Utils.getPixels(img, new Rectangle(img.getWidth(), img.getHeight()));
        
        int[] masks = createShiftMap(type);
        int maskLen = masks.length;
        
        byte edgeValue;     // Calculate edges for horizontal direction
        int intensityDiff, w = getWidth(), h = getHeight();
        if ((direction & DIRECTION_HORIZONTAL)!=0) {
            for (int y=0; y<h; y++) {
                // Column 0 has no left neighbour, so it only seeds prevPx and never holds an edge
                // in the horizontal pass.
                prevPx  = pixels[pixIdx++];
                // The channel state is reset per row so an edge at the end of one row cannot
                // suppress a thin edge at the start of the next.
                prev = 0;
                for (int x=1; x<w; x++) {

                    px = pixels[pixIdx++];
                    for (int i=0; i < maskLen; i++) {
                        final int mask = masks[i];
                        // A positive difference means the intensity drops from left to right, e.g.
                        // 200 then 190 with threshold 5 gives 10 and value 2.
                        intensityDiff = ((prevPx >> mask) & 0xff) - ((px >> mask) & 0xff);

                        if (intensityDiff > 0) {
                            edgeValue = intensityDiff > threshold ? (byte)2 : (byte)0; // right edge
                        } else if (intensityDiff < 0) {
                            edgeValue = intensityDiff < -threshold ? (byte)1 : (byte)0; // left edge
                        } else {
                            edgeValue = 0;
                        }
                        // A channel whose value equals the previous one gives no new information,
                        // so the next channel is tried; the first channel that changes decides the
                        // pixel.
                        if (prev == edgeValue) {    // continue to  next RGB child
                            continue;
                        }
                        // In thin mode only the first pixel of a run is marked: prev must be 0, so
                        // two adjacent right edges mark only the first.
                        if (edgeValue != 0 && (edgeType == EDGE_TYPE_FULL || prev == 0)) {
                            edges[y][x] = edgeValue;
                        }
                        prev = edgeValue;
                        break; // break the RGB loop
                    }

                    prevPx = px;
                }
            }
        }

        // Now calculate edges for vertical direction
        if ((direction & DIRECTION_VERTICAL)!=0) {
            for (int x=0; x<w; x++) {
                // Walks one column by stepping pixIdx by the row width; row 0 only seeds prevPx.
                pixIdx = x;
                prevPx = pixels[pixIdx];
                prev = 0;
                for (int y=1; y<h; y++) {

                    pixIdx += w;
                    px = pixels[pixIdx];
                    for (int i=0; i < maskLen; i++) {
                        final int mask = masks[i];
                        intensityDiff = ((prevPx >> mask) & 0xff) - ((px >> mask) & 0xff);

                        if (intensityDiff > 0) {
                            edgeValue = intensityDiff > threshold ? (byte)2 : (byte)0; // right edge
                        } else if (intensityDiff < 0) {
                            edgeValue = intensityDiff < -threshold ? (byte)1 : (byte)0; // left edge
                        } else {
                            edgeValue = 0;
                        }
                        // prev is reset per column, so no state left by the previous column or
                        // by the horizontal pass carries over.
                        if (prev == edgeValue) {    // continue to next RGB child
                            continue;
                        }
                        // Cells already set by the horizontal pass are kept; the vertical pass
                        // only fills empty cells and ignores the thin edge type.
                        if (edgeValue != 0 && edges[y][x] == 0) {
                            edges[y][x] = edgeValue;
                        }
                        prev = edgeValue;
                        break; // break the RGB loop
                    }

                    prevPx = px;
                }
            }
        }
        return edges;
    }

    @Override
    public boolean equals(Object obj) {
        
        byte[][] map = null;
        if (obj instanceof EdgeMap) {
            // Identity short cut; otherwise another EdgeMap is compared cell by cell, and a raw
            // byte[][] of the same size is compared as well.
            if (super.equals(obj)) {
                return true;
            }
            map = ((EdgeMap)obj).edgeMap;
        } else if (obj instanceof byte[][]) {
            map = (byte[][])obj;
        }
        // Maps of a different size fall back to identity comparison, which is false for distinct
        // objects.
        if (map == null || map.length != getHeight() || map[0].length != getWidth()) {
            return super.equals(obj);
        }
        for (int y=0; y<getHeight(); y++) {
            for (int x=0; x<getWidth(); x++) {
                if (edgeMap[y][x] != map[y][x]) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    @Override
    public String toString() {
        return toString(edgeMap, true, null);
    }

    /**
     * Returns the type of edge map.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the width in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height in pixels.
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Returns the threshold value.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Returns the two-dimensional array that with 0, 1 or 2 depending on whether
     * there is an edge : 0 - no edge, 1 - a left edge, 2 - right edge.
     */
    public byte[][] getEdgeMap() {
        return edgeMap;
    }

    /**
     * Outputs to the standard output a visual representation where each
     * cell shows its edge value.
     */
    static void debug(byte[][] array) {
        System.out.println(toString(array, false, null));
    }

    /**
     * Returns a String representation where each cell shows its edge value,
     * optionally limited to the given rectangle.
     */
    static String toString(byte[][] array, boolean condensed, Rectangle r) {
        int x1 = r == null ? 0 : r.x, y1 = r == null ? 0 : r.y,
            y2 = y1 + (r == null ? array.length : r.height);
        StringBuilder sb = new StringBuilder();
        for (int y=y1; y<y2; y++) {
            final byte[] row = array[y];
            sb.append('|');
            if (row != null) {
                int x2 = x1 + (r == null ? row.length : r.width);
                for (int x=x1; x<x2; x++) {
                    if (!condensed) {
                        sb.append(' ');
                    }
                    sb.append(row[x]);
                }
            }
            if (!condensed) {
                sb.append(' ');
            }
            sb.append("|\n");
        }
        return sb.toString();
    }
}
