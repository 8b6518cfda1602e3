package com.draroren.robot.imagecomparison.search;

import java.io.File;

/**
 * Thrown when a comparison needs data the template image does not carry, e.g. the size of the
 * desktop it was taken on.
 */
public class IncompleteImageMetadataException extends RuntimeException {

    /**
     * Creates the exception.
     * @param message the message.
     * @param type the kind of missing data (0: a desktop size).
     * @param image the template file, or null when unknown.
     */
    public IncompleteImageMetadataException(String message, int type, File image) {
        // Only the message is passed on; this class keeps neither type nor image.
        super(message);
    }
}
