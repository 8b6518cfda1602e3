package com.draroren.robot.scripting.interpret.java;

import com.draroren.robot.scripting.SyntaxErrorException;

import java.util.List;

import javax.swing.text.Element;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
 * Maps a Java class generated from another document (e.g. a Java block of a script) back to
 * that document: the compilation errors and the executed lines.
 */
public interface JavaElementMapper {

    /**
     * Turns the compilation diagnostics into errors of the source document.
     * @param interpret the Java interpret.
     * @param src the diagnostics.
     * @param target the list to receive the errors of the compiled class.
     * @param referenceErrors the list to receive the errors of other classes.
     * @param mo the file object of the compiled class.
     */
    void processErrors(JavaTestScriptInterpret interpret, DiagnosticCollector<JavaFileObject> src,
            List<SyntaxErrorException> target, List<SyntaxErrorException> referenceErrors, SimpleJavaFileObject mo);

    /**
     * Maps a line of the generated class to the line of the source document.
     * @param interpret the Java interpret.
     * @param e the line element of the generated class.
     * @return the line element of the source document.
     */
    Element map(JavaTestScriptInterpret interpret, Element e);
}
