package com.draroren.robot.imagecomparison.histogram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The colour histogram of an image: how many pixels have each ARGB value.
 */
public class ImageHistogram {

    private final Map<Integer, int[]> pointers = new LinkedHashMap<>();

    /**
     * Counts the colours of an image.
     * @param pixels the ARGB pixels of the image.
     */
    public ImageHistogram(int[] pixels) {
        for (int px : pixels) {
            // A one-element array lets the count grow in place. The LinkedHashMap keeps colours in
            // the order they first occur, which is what ties keep after sorting.
            pointers.computeIfAbsent(px, k -> new int[1])[0]++;
        }
    }

    /**
     * Returns the histogram.
     * @return a map of ARGB values (Integer) to one-element arrays holding the pixel count.
     */
    public Map getPointers() {
        return pointers;
    }

    /**
     * Returns the colours from the rarest one. Colours that are not fully opaque come after all
     * opaque ones; colours with the same count keep the order in which they first occur.
     * @param count the maximum number of colours to return.
     * @return the ARGB values.
     */
    public int[] getSortedListOfColors(int count) {
        List<Map.Entry<Integer, int[]>> l = new ArrayList<>(pointers.entrySet());
        l.sort((e1, e2) -> {
            // >>> 24 gives the alpha as 0 to 255. Opaque colours sort first, then by ascending
            // count. List.sort is stable, so equal counts keep map order.
            boolean o1 = e1.getKey() >>> 24 == 255, o2 = e2.getKey() >>> 24 == 255;
            return o1 != o2 ? (o1 ? -1 : 1) : Integer.compare(e1.getValue()[0], e2.getValue()[0]);
        });
        // A count above the number of colours gives all of them; count must not be negative.
        int[] colors = new int[Math.min(count, l.size())];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = l.get(i).getKey();
        }
        return colors;
    }
}
