package com.draroren.robot.scripting.interpret;

import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptedExecutable;
import com.draroren.robot.scripting.ScriptingContext;

import java.io.IOException;
import java.net.URI;

import javax.swing.text.StyledDocument;

/**
 * An interpret of one test script: it holds the script text in a document, compiles
 * (validates) it and executes it.
 */
public interface TestScriptInterpret extends ScriptedExecutable {

    /**
     * Returns the script type: 1 for the Robot's script language (.tpr), 2 for Java.
     */
    int getType();

    /**
     * Returns the description of the script type shown to the user.
     */
    String getTypeDescription();

    /**
     * Returns the document holding the script text.
     */
    StyledDocument getDocument();

    /**
     * Returns the URI of the script file, or null for an unsaved script.
     */
    URI getURI();

    /**
     * Sets the URI of the script file.
     * @param uri the URI, may be null.
     * @param load true to load the file content into the document.
     * @throws IOException when the file can not be read.
     */
    void setURI(URI uri, boolean load) throws IOException;

    /**
     * Sets the script manager that runs this script.
     */
    void setScriptManager(ScriptManager manager);

    /**
     * Returns the script manager that runs this script.
     */
    ScriptManager getScriptManager();

    /**
     * Returns the context of the last (or current) execution, or null.
     */
    ScriptingContext getExecutionContext();

    /**
     * Returns the context of the last compilation, or null.
     */
    ScriptingContext getCompilationContext();

    /**
     * Compiles (validates) the script. The errors are added to the list held by the context
     * under CONTEXT_COMPILATION_ERRORS.
     * @param ctx the compilation context, or null for a new one.
     * @return true when there is no error.
     */
    boolean compile(ScriptingContext ctx);

    /**
     * Executes the script.
     * @param ctx the execution context.
     * @return the exit code.
     */
    int execute(ScriptingContext ctx);

    /**
     * Returns whether the stop was asked for by the user.
     */
    boolean isManualStop();

    /**
     * Returns whether the interpret runs test scripts (rather than only holding a document).
     */
    boolean isSupportedTestScript();

    /**
     * Returns whether the script has a source document (false e.g. for a compiled Java class).
     */
    boolean hasSource();

    /**
     * Limits the next execution to a part of the document.
     * @param start the start offset, -1 to execute the whole script.
     * @param end the end offset.
     */
    void setSelection(int start, int end);

    /**
     * Returns whether a part of the document can be executed on its own.
     * @param start the start offset.
     * @param end the end offset.
     * @param reason receives the reason when it can not, may be null.
     */
    boolean isPartialExecutionAllowed(int start, int end, StringBuilder reason);
}
