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
     * Returns a copy of this location.
     */
    public ScriptLocation createCopy() {
        ScriptLocation l = new ScriptLocation();
        l.scriptFile = scriptFile;
        l.source = source;
        l.lineIndex = lineIndex;
        l.command = command;
        return l;
    }
}
