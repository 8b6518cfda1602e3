package com.draroren.robot.scripting.interpret;

import java.io.File;

/**
 * A place in a script: a frame of the call stack of the execution log.
 */
public class ScriptLocation {

    /** The script file, or null when the script has none. */
    public File scriptFile;
    /** The source of a script without a file, e.g. its name. */
    public Object source;
    /** The zero-based line index, -1 when not known. */
    public int lineIndex = -1;
    /** The text of the line. */
    public String command;

    /**
     * Returns the offset of the location's line in a document of the script.
     * @param doc the document.
     * @return the start offset of the line, 0 when the line is not known or out of the document.
     */
    public int getOffset(javax.swing.text.Document doc) {
        // The root's child elements are the lines. A negative index or one past the last line, for
        // example after the document was shortened, gives offset 0 instead of throwing.
        javax.swing.text.Element root = doc.getDefaultRootElement();
        return lineIndex < 0 || lineIndex >= root.getElementCount() ? 0 : root.getElement(lineIndex).getStartOffset();
    }

    /**
     * Returns a copy of this location.
     */
    public ScriptLocation createCopy() {
        // Only the references are copied, so the file, source and command objects are shared with
        // this location.
        ScriptLocation l = new ScriptLocation();
        l.scriptFile = scriptFile;
        l.source = source;
        l.lineIndex = lineIndex;
        l.command = command;
        return l;
    }
}
