package com.draroren.robot.scripting.wrappers;

import com.draroren.robot.scripting.DocumentWrapper;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;

import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * A block of another language inside a script, written as <code>&lt;code&gt; {</code> ...
 * <code>} end&lt;code&gt;</code>, e.g. <code>java {</code> ... <code>} endjava</code>. Its
 * implementations are plugins registered by their code.
 */
public interface NestedBlockInterpret {

    /**
     * Initializes the block from its first line; it compiles the block and, unless in the
     * validation mode, executes it.
     * @param document the script document.
     * @param parentWrapper the wrapper of the code holding the block.
     * @param startElement the first line of the block.
     * @param ctx the scripting context.
     * @param validationMode true to compile only.
     * @throws SyntaxErrorException when the block is invalid.
     */
    void init(StyledDocument document, DocumentWrapper parentWrapper, Element startElement, ScriptingContext ctx,
            boolean validationMode) throws SyntaxErrorException;

    /**
     * Returns the closing line of the block, known after {@link #init}.
     */
    Element getEndElement();

    /**
     * Returns the code of the block language, e.g. "java".
     */
    String getCode();

    /**
     * Returns whether an element is in the part selected for execution.
     */
    boolean isWithinSelection(Element e, boolean validationMode, ScriptingContext context);
}
