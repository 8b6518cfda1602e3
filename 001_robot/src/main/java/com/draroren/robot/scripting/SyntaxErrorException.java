package com.draroren.robot.scripting;

import java.io.File;

import javax.swing.text.Element;

/**
 * A syntax or validation error of a script, with the place where it was found.
 */
public class SyntaxErrorException extends Exception {

    /**
     * The place starts unknown (-1, null) because no constructor takes it. The setters fill it in
     * after the exception is created.
     */
    private int lineIndex = -1;
    private Element element;
    private File scriptFile;

    /**
     * Creates the exception.
     * @param message the error message.
     */
    public SyntaxErrorException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a cause.
     * @param message the error message.
     * @param cause the cause.
     */
    public SyntaxErrorException(String message, Throwable cause) {
        // The cause is kept so the underlying exception stays in the stack trace.
        super(message, cause);
    }

    /**
     * Returns the zero-based line index of the error, or -1 when it is not known.
     */
    public int getLineIndex() {
        return lineIndex;
    }

    /**
     * Sets the zero-based line index of the error.
     */
    public void setLineIndex(int lineIndex) {
        // The value is stored unchecked, and -1 marks the line as unknown again.
        this.lineIndex = lineIndex;
    }

    /**
     * Returns the document element (line) of the error, or null.
     */
    public Element getElement() {
        return element;
    }

    /**
     * Sets the document element (line) of the error.
     */
    public void setElement(Element element) {
        this.element = element;
    }

    /**
     * Returns the script file of the error, or null.
     */
    public File getScriptFile() {
        return scriptFile;
    }

    /**
     * Sets the script file of the error.
     */
    public void setScriptFile(File scriptFile) {
        this.scriptFile = scriptFile;
    }
}
