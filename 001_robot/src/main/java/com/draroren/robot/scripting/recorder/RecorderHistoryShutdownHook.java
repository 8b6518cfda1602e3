package com.draroren.robot.scripting.recorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the temporary screenshots of the recorder history when the JVM exits; it is run by a
 * shutdown hook thread.
 */
class RecorderHistoryShutdownHook implements Runnable {

    /**
     * Guarded by this, so files added during run wait until it ends.
     */
    private final List<File> images = new ArrayList<File>();

    /**
     * Adds a file to delete at exit.
     * @param f the file.
     */
    synchronized void addImageToDelete(File f) {
        images.add(f);
    }

    /** Deletes the files. */
    @Override
    public synchronized void run() {
        for (File f : images) {
            // A file that cannot be deleted stays; run does not try it again.
            f.delete();
        }
        // A second run finds nothing to delete.
        images.clear();
    }
}
