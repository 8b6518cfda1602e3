package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.scripting.commands.impl.CompareToCommand;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads text from the characters found on the desktop. A character image collection is a
 * folder with one subfolder per character, named "u" and the four hexadecimal digits of the
 * character (e.g. "u0041" for "A"), holding images of that character. As a file filter it accepts
 * these subfolders.
 */
public class CharacterRecognition implements FileFilter {

    /**
     * Accepts the entries of a collection: names of "u" and four hexadecimal digits.
     */
    @Override
    public boolean accept(File f) {
        return f.getName().matches("u[0-9a-fA-F]{4}");
    }

    /**
     * Returns the characters of a collection and their images.
     * @param collection the collection folder.
     * @return a map of characters (in their order) to their image files, or null when the
     * collection is not a folder.
     */
    public static Map<Character, List<File>> getCoverage(File collection) {
        File[] entries = collection == null ? null : collection.listFiles(new CharacterRecognition());
        if (entries == null) {
            return null;
        }
        Map<Character, List<File>> m = new TreeMap<>();
        for (File f : entries) {
            List<File> l = f.isDirectory() ? CompareToCommand.retrieveImagesFromFolder(f) : new ArrayList<>();
            if (!l.isEmpty()) {
                m.put((char) Integer.parseInt(f.getName().substring(1), 16), l);
            }
        }
        return m;
    }

    /**
     * Returns the bounds of a part of the recognized text.
     * @param coords the character locations in the order of the text, as filled by
     * {@link #getText}.
     * @param from the index of the first character.
     * @param to the index of the last character.
     * @return the union of their rectangles, or null when they have none.
     */
    public static Rectangle getStringRect(List<CharRectangle> coords, int from, int to) {
        Rectangle r = null;
        for (int i = Math.max(from, 0); i <= to && i < coords.size(); i++) {
            CharRectangle c = coords.get(i);
            if (c.width > 0 && c.height > 0) {
                r = r == null ? new Rectangle(c) : r.union(c);
            }
        }
        return r;
    }

    /**
     * Joins the characters found on the desktop into text. Characters whose vertical centres lie
     * within each other's height and whose gap is at most the collection's maximum width form one
     * line; a gap wider than half of the collection's average character width is a space.
     * @param desktop the desktop image.
     * @param chars the characters found, without duplicates.
     * @param averageWidths the average character widths by collection.
     * @param maxWidths the largest gaps within a line by collection (twice the widest character).
     * @param coords if not null, receives the character locations in the order of the text, with
     * spaces and a line end after each line, so that an index of the text is an index of the list.
     * @return the lines (their bounds and text) from the top left, in the reading order.
     */
    public static Map<Rectangle, String> getText(Image desktop, List<CharRectangle> chars,
            Map<File, Integer> averageWidths, Map<File, Integer> maxWidths, List<CharRectangle> coords) {
        List<CharRectangle> sorted = new ArrayList<>(chars);
        sorted.sort(Comparator.comparingInt((CharRectangle c) -> c.x).thenComparingInt(c -> c.y));
        List<List<CharRectangle>> lines = new ArrayList<>();
        for (CharRectangle c : sorted) {
            List<CharRectangle> best = null;
            int bestGap = Integer.MAX_VALUE;
            for (List<CharRectangle> line : lines) {
                CharRectangle last = line.get(line.size() - 1);
                Rectangle b = bounds(line);
                int cc = c.y + c.height / 2, bc = b.y + b.height / 2;
                int gap = c.x - (last.x + last.width);
                boolean row = (cc >= b.y && cc < b.y + b.height) || (bc >= c.y && bc < c.y + c.height);
                if (row && gap >= -1 && gap <= get(maxWidths, c.collection, 2 * c.width) && gap < bestGap) {
                    best = line;
                    bestGap = gap;
                }
            }
            if (best == null) {
                best = new ArrayList<>();
                lines.add(best);
            }
            best.add(c);
        }
        lines.sort(Comparator.comparingInt((List<CharRectangle> l) -> bounds(l).y).thenComparingInt(l -> bounds(l).x));
        Map<Rectangle, String> text = new LinkedHashMap<>();
        for (List<CharRectangle> line : lines) {
            Rectangle b = bounds(line);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < line.size(); i++) {
                CharRectangle c = line.get(i);
                if (i > 0) {
                    CharRectangle p = line.get(i - 1);
                    int gap = c.x - (p.x + p.width);
                    if (gap * 2 > get(averageWidths, c.collection, c.width)) {
                        s.append(' ');
                        add(coords, new CharRectangle(desktop, new Point(p.x + p.width, b.y), gap, b.height, ' ', null, null));
                    }
                }
                s.append(c.getCharacter());
                add(coords, c);
            }
            add(coords, new CharRectangle(desktop, new Point(b.x + b.width, b.y), 0, b.height, '\n', null, null));
            text.put(b, s.toString());
        }
        return text;
    }

    private static Rectangle bounds(List<CharRectangle> line) {
        Rectangle r = new Rectangle(line.get(0));
        for (CharRectangle c : line) {
            r = r.union(c);
        }
        return r;
    }

    private static int get(Map<File, Integer> m, File collection, int dflt) {
        Integer v = m == null || collection == null ? null : m.get(collection);
        return v == null ? dflt : v;
    }

    private static void add(List<CharRectangle> coords, CharRectangle c) {
        if (coords != null) {
            coords.add(c);
        }
    }
}
