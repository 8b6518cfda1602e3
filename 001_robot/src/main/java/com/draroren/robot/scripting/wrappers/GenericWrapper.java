package com.draroren.robot.scripting.wrappers;

import com.draroren.robot.scripting.TestWrapper;

import java.io.File;
import java.util.Map;

import javax.swing.text.StyledDocument;

/**
 * A wrapper of a script or of a block of it that may hold variables of its own.
 */
public class GenericWrapper extends TestWrapper {

    /** Variables local to the wrapped code, or null when it has none. */
    protected Map localVariables;

    /**
     * Creates a wrapper without a document.
     */
    public GenericWrapper() {
    }

    /**
     * Creates a wrapper of a script.
     * @param document the script document.
     * @param scriptFile the script file, may be null.
     */
    public GenericWrapper(StyledDocument document, File scriptFile) {
        // The document and file go unchanged to TestWrapper; localVariables stays null here.
        super(document, scriptFile);
    }
}
