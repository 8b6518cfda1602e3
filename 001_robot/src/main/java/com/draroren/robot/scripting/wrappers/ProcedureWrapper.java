package com.draroren.robot.scripting.wrappers;

import java.io.File;

import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * A procedure of a script, defined by the lines between <code>procedure &lt;name&gt; {</code>
 * and <code>}</code> and called by its name. The procedures of a script are kept in the context
 * under CONTEXT_PROCEDURE_MAP, keyed by their upper-case names.
 */
public class ProcedureWrapper extends GenericWrapper {

    private final String name;
    /**
     * The two lines bound the procedure body; both are fixed when it is created.
     */
    private final Element startElement, endElement;

    /**
     * Creates a procedure.
     * @param document the script document.
     * @param scriptFile the script file, may be null.
     * @param name the procedure name.
     * @param startElement the line of the definition.
     * @param endElement the closing line.
     */
    public ProcedureWrapper(StyledDocument document, File scriptFile, String name, Element startElement, Element endElement) {
        // The procedure works on the whole script document and file; only the start and end lines
        // mark its part.
        super(document, scriptFile);
        // Stored as given; this class does not upper-case it.
        this.name = name;
        this.startElement = startElement;
        this.endElement = endElement;
    }

    /**
     * Returns the procedure name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the line of the definition.
     */
    public Element getStartElement() {
        return startElement;
    }

    /**
     * Returns the closing line.
     */
    public Element getEndElement() {
        return endElement;
    }
}
