package com.draroren.robot.rap;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the schedule XML files that can be work items.
 */
class WorkItemFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        // Folders are skipped, and the extension check ignores case, so ".XML" also matches.
        return f.isFile() && f.getName().toLowerCase().endsWith(".xml");
    }
}
