package com.draroren.robot.scripting;

import java.io.File;

import javax.swing.text.StyledDocument;

/**
 * The wrapper of a whole script. The wrapper of the script a run started with and the one of the
 * code executing now are kept in the context (CONTEXT_MASTER_SCRIPT_WRAPPER and
 * CONTEXT_CURRENT_SCRIPT_WRAPPER).
 */
public class TestWrapper implements DocumentWrapper {

    /** The document holding the script text. */
    protected StyledDocument document;
    /** The script file, may be null. */
    protected File scriptFile;

    /**
     * Creates a wrapper without a document.
     */
    public TestWrapper() {
    }

    /**
     * Creates a wrapper of a script.
     * @param document the script document.
     * @param scriptFile the script file, may be null.
     */
    public TestWrapper(StyledDocument document, File scriptFile) {
        // Neither argument is checked, and a null file marks a script without a file.
        this.document = document;
        this.scriptFile = scriptFile;
    }

    @Override
    public File getScriptFile() {
        return scriptFile;
    }

    @Override
    public boolean isExecutionAllowed() {
        // This class never blocks execution; a subclass can override this to refuse it.
        return true;
    }
}
