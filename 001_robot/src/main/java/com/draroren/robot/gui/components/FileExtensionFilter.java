package com.draroren.robot.gui.components;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and the files with one of a list of
 * extensions, compared without case.
 */
public class FileExtensionFilter extends FileFilter {

    /** The extensions (lower case, without the dot) in their order, mapped to the description. */
    private final Map<String, String> extensions = new LinkedHashMap<>();
    private final String description;

    /**
     * Creates the filter.
     * @param exts the extensions without the dot, e.g. {"html", "htm"}.
     * @param desc the description shown in the chooser.
     */
    public FileExtensionFilter(String[] exts, String desc) {
        for (String e : exts) {
            // Keys are lower-cased so accept() can match without case. Repeated extensions
            // collapse into one key.
            extensions.put(e.toLowerCase(), desc);
        }
        this.description = desc;
    }

    /**
     * Returns the extensions of the filter (keys, in the order given) mapped to the description.
     */
    public Map<String, String> getExtensionMap() {
        // Returns the filter's own map, not a copy.
        return extensions;
    }

    @Override
    public boolean accept(File f) {
        // Folders always pass, so the user can still browse into them.
        if (f.isDirectory()) {
            return true;
        }
        String n = f.getName();
        int i = n.lastIndexOf('.');
        // Only the text after the last dot counts: "a.tar.gz" is checked as "gz". A name without a
        // dot is rejected.
        return i >= 0 && extensions.containsKey(n.substring(i + 1).toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }
}
