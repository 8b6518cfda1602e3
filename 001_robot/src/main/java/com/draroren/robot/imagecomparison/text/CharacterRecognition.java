package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.scripting.commands.impl.CompareToCommand;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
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
        // The whole name must match, so "u00410" and "U0041" are rejected.
        return f.getName().matches("u[0-9a-fA-F]{4}");
    }

    /**
     * Returns the characters of a collection and their images.
     * @param collection the collection folder.
     * @return a map of characters (in their order) to their image files, or null when the
     * collection is not a folder.
     */
    public static Map<Character, List<File>> getCoverage(File collection) {
        // listFiles() returns null when the collection is not a folder or can't be read.
        File[] entries = collection == null ? null : collection.listFiles(new CharacterRecognition());
        if (entries == null) {
            return null;
        }
        // The TreeMap orders the characters by their char value.
        Map<Character, List<File>> m = new TreeMap<>();
        for (File f : entries) {
            // Plain files with a matching name count as empty. Characters with no images are left
            // out of the map.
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
        // from is raised to 0 and to is cut to the list size. When from > to, the result is null.
        for (int i = Math.max(from, 0); i <= to && i < coords.size(); i++) {
            CharRectangle c = coords.get(i);
            // Zero-size entries such as line ends are skipped.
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
        // Sorting by x means characters are placed left to right, so each line grows rightwards
        // and its last element is the most recent one.
        sorted.sort(Comparator.comparingInt((CharRectangle c) -> c.x).thenComparingInt(c -> c.y));
        List<List<CharRectangle>> lines = new ArrayList<>();
        for (CharRectangle c : sorted) {
            List<CharRectangle> best = null;
            int bestGap = Integer.MAX_VALUE;
            for (List<CharRectangle> line : lines) {
                CharRectangle last = line.get(line.size() - 1);
                Rectangle b = bounds(line);
                int cc = c.y + c.height / 2, bc = b.y + b.height / 2;
                // The gap is negative when c overlaps the previous character. Down to -1 is still
                // accepted.
                int gap = c.x - (last.x + last.width);
                // Only one centre has to lie within the other's height. This lets a small glyph
                // such as '.' join a line of tall ones.
                boolean row = (cc >= b.y && cc < b.y + b.height) || (bc >= c.y && bc < c.y + c.height);
                // Of the lines that qualify, the one with the smallest gap wins. Without a maximum
                // for the collection, twice c's width is used.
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
        // Lines go top to bottom, then left to right. The LinkedHashMap keeps that order. Keys
        // compare by bounds, so two lines with the same bounds share one entry.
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
                    // A space needs a gap over half the average width. For example, with an
                    // average of 8, a gap of 5 (10 > 8) is a space and a gap of 4 is not. Without
                    // an average, c's width is used.
                    if (gap * 2 > get(averageWidths, c.collection, c.width)) {
                        s.append(' ');
                        // The space fills the gap at full line height, so coords stays aligned
                        // with the text.
                        add(coords, new CharRectangle(desktop, new Point(p.x + p.width, b.y), gap, b.height, ' ', null, null));
                    }
                }
                s.append(c.getCharacter());
                add(coords, c);
            }
            // A zero-width line end at the line's right edge is added to coords only. The line's
            // string gets none.
            add(coords, new CharRectangle(desktop, new Point(b.x + b.width, b.y), 0, b.height, '\n', null, null));
            text.put(b, s.toString());
        }
        return text;
    }

    private static Rectangle bounds(List<CharRectangle> line) {
        // A line is never empty, because each one gets a character as soon as it is created.
        Rectangle r = new Rectangle(line.get(0));
        for (CharRectangle c : line) {
            r = r.union(c);
        }
        return r;
    }

    private static int get(Map<File, Integer> m, File collection, int dflt) {
        // A null map, a null collection or a missing entry gives the default.
        Integer v = m == null || collection == null ? null : m.get(collection);
        return v == null ? dflt : v;
    }

    private static void add(List<CharRectangle> coords, CharRectangle c) {
        if (coords != null) {
            coords.add(c);
        }
    }

    /**
     * Groups character images by their character, in the order of first appearance.
     * @param chars the character images.
     * @param skipWhitespace true to leave out white space characters.
     * @return the images by character.
     */
    public static LinkedHashMap<Character, List<CharRectangle>> createCharMap(List<CharRectangle> chars, boolean skipWhitespace) {
        LinkedHashMap<Character, List<CharRectangle>> m = new LinkedHashMap<>();
        for (CharRectangle c : chars) {
            // Characters that are null are always left out. The LinkedHashMap keeps the order of
            // first appearance.
            if (c.getCharacter() != null && !(skipWhitespace && Character.isWhitespace(c.getCharacter()))) {
                m.computeIfAbsent(c.getCharacter(), k -> new ArrayList<>()).add(c);
            }
        }
        return m;
    }

    /**
     * Tests whether two images have the same size and pixels.
     * @param a an image.
     * @param b another image.
     * @return true if they are the same.
     */
    public static boolean isSame(BufferedImage a, BufferedImage b) {
        // Pixels are compared as full ARGB values, so a difference in alpha alone counts.
        if (a == null || b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cuts an image of a known text into its characters: columns holding a pixel that differs from
     * the background by more than the tolerance in a colour channel are ink; each run of ink
     * columns is a character, trimmed to its ink rows. When there are more runs than characters
     * (letters made of parts, like "i"), the runs with the smallest gaps are joined. Characters
     * left without a run get an empty (invalid) rectangle.
     * @param text the text of the image; white space is skipped.
     * @param bg the background RGB colour.
     * @param img the image of the text.
     * @param tolerance the largest channel difference of background pixels.
     * @return a rectangle for each character of the text except white space, in order.
     */
    public static List<CharRectangle> getChars2(String text, int bg, BufferedImage img, int tolerance) {
        List<int[]> runs = new ArrayList<>();
        int start = -1;
        // x runs one past the last column so that a run reaching the right edge is closed. Runs
        // are [start, end) column ranges.
        for (int x = 0; x <= img.getWidth(); x++) {
            boolean ink = x < img.getWidth() && isInkColumn(img, x, bg, tolerance);
            if (ink && start < 0) {
                start = x;
            } else if (!ink && start >= 0) {
                runs.add(new int[] {start, x});
                start = -1;
            }
        }
        List<Character> chars = new ArrayList<>();
        for (char c : text.toCharArray()) {
            if (!Character.isWhitespace(c)) {
                chars.add(c);
            }
        }
        // Runs are joined until there are no more runs than characters, but at least one run
        // always remains.
        while (runs.size() > chars.size() && runs.size() > 1) {
            // Find the run with the smallest gap to its predecessor; on a tie the leftmost wins.
            // For example, with runs [0,2), [3,5), [9,12) and two characters, the gaps are 1 and
            // 4, so the runs become [0,5), [9,12).
            int best = 1;
            for (int i = 2; i < runs.size(); i++) {
                if (runs.get(i)[0] - runs.get(i - 1)[1] < runs.get(best)[0] - runs.get(best - 1)[1]) {
                    best = i;
                }
            }
            runs.get(best - 1)[1] = runs.remove(best)[1];
        }
        List<CharRectangle> l = new ArrayList<>();
        for (int i = 0; i < chars.size(); i++) {
            if (i < runs.size()) {
                // y0 is the first ink row and y1 is one past the last ink row within the run's
                // columns. Each row stops at its first ink pixel.
                int x0 = runs.get(i)[0], x1 = runs.get(i)[1], y0 = -1, y1 = -1;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = x0; x < x1; x++) {
                        if (differs(img.getRGB(x, y), bg, tolerance)) {
                            y0 = y0 < 0 ? y : y0;
                            y1 = y + 1;
                            break;
                        }
                    }
                }
                l.add(new CharRectangle(img, new Point(x0, Math.max(y0, 0)), x1 - x0, Math.max(y1 - y0, 0), chars.get(i), null, null));
            } else {
                // A character without a run gets a 0x0 rectangle, which isValidRectangle rejects.
                l.add(new CharRectangle(img, new Point(0, 0), 0, 0, chars.get(i), null, null));
            }
        }
        return l;
    }

    private static boolean isInkColumn(BufferedImage img, int x, int bg, int tolerance) {
        for (int y = 0; y < img.getHeight(); y++) {
            if (differs(img.getRGB(x, y), bg, tolerance)) {
                return true;
            }
        }
        return false;
    }

    private static boolean differs(int rgb, int bg, int tolerance) {
        // Shifts 0, 8 and 16 are blue, green and red. Alpha is ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((bg >> shift) & 0xff)) > tolerance) {
                return true;
            }
        }
        return false;
    }
}
