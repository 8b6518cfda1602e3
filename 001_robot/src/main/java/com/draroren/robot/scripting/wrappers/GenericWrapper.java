package com.draroren.robot.scripting.wrappers;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.TestWrapper;

import java.io.File;
import java.util.Map;

import javax.swing.text.Element;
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
        super(document, scriptFile);
    }

    /**
     * Returns the local variables, or null.
     */
    public Map getLocalVariables() {
        return localVariables;
    }

    /**
     * Sets a variable: a local one when it exists, otherwise one of the context.
     */
    public void setVariable(ScriptingContext context, String name, Object value) {
        if (localVariables != null && localVariables.containsKey(name)) {
            localVariables.put(name, value);
        } else {
            context.setVariable(name, value);
        }
    }

    /**
     * Returns whether an element is in the part of the script selected for execution; all of
     * it is.
     */
    public boolean isWithinSelection(Element e, boolean validationMode, ScriptingContext context) {
        return true;
    }
}
