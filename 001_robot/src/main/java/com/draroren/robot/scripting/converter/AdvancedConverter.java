package com.draroren.robot.scripting.converter;

import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.impl.RunCommand;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.lang.model.SourceVersion;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Converts a test script of the script language (.tpr) to a Java test script, a class extending
 * {@link DefaultJavaTestScript} that does what the script does:
 * <ul>
 * <li>a command becomes the <code>run("...")</code> call of its line, which resolves the
 * variable calls when it runs;</li>
 * <li>a comment stays a comment and the code of a <code>java {</code> ... <code>} endjava</code>
 * block goes in as it is;</li>
 * <li>a procedure becomes a method and a line calling it the call of the method;</li>
 * <li><code>if</code>/<code>else if</code>/<code>else</code> blocks and <code>for</code> loops
 * become Java blocks whose conditions {@link TprTestScriptInterpret#evaluateCondition(String,
 * ScriptingContext)} decides;</li>
 * <li>a Run or Include of a script converted to a library class calls that class, its
 * <code>test()</code> and, after Include, its procedures; other Run and Include lines stay
 * commands, their paths relative to the Java file.</li>
 * </ul>
 */
public class AdvancedConverter {

    /**
     * Loads a script and finds the scripts it refers to and its procedures.
     * @param file the script file; null for the content of an editor without a file.
     * @param doc the script, or null to read the file.
     * @return the script's information, to be passed to
     * {@link #convert(PreParseInfo, String, File, Map)}.
     * @throws IOException when the file can not be read.
     */
    public PreParseInfo preParse(File file, StyledDocument doc) throws IOException {
        // A new interpreter per call, so each script is parsed apart from the others.
        TprTestScriptInterpret ti = new TprTestScriptInterpret();
        // The syntax check of the script compiles its Java blocks, which needs a script manager
        ti.setScriptManager(new ScriptManagerImpl(true));
        ti.setURI(file == null ? null : file.getAbsoluteFile().toURI(), doc == null);
        if (doc != null) {
            try {
                // The editor text is copied into the interpreter's own document; the editor
                // document is not changed.
                ti.getDocument().insertString(0, doc.getText(0, doc.getLength()), null);
            } catch (BadLocationException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }
        return new PreParseInfo(ti);
    }

    /**
     * Converts a script to the source of a Java class, after its syntax check, the compilation
     * of the script.
     * @param pi the script, see {@link #preParse(File, StyledDocument)}.
     * @param className the fully qualified name of the class.
     * @param javaFile the file the class goes to.
     * @param references the class names (String values) of the scripts converted to libraries,
     * by file; the other values keep the reference a command.
     * @return the source of the class.
     * @throws SyntaxErrorException the first syntax error of the script, with its line.
     * @throws IOException when a library script can not be read.
     */
    @SuppressWarnings("unchecked")
    public String convert(PreParseInfo pi, String className, File javaFile, Map<File, Object> references)
            throws SyntaxErrorException, IOException {
        // The script must compile first; only the first of its errors is thrown.
        if (!pi.interpret.compile(null)) {
            throw ((List<SyntaxErrorException>) pi.interpret.getCompilationContext().get(ScriptingContext.CONTEXT_COMPILATION_ERRORS)).get(0);
        }
        Conversion c = new Conversion(pi, javaFile.getAbsoluteFile(), references);
        // The calls of all procedures are known before any line is converted, so a line may call a
        // procedure defined further down.
        for (Map.Entry<String, Integer> e : pi.procedures.entrySet()) {
            c.calls.put(e.getKey(), methodName(pi, e.getValue()) + "();");
        }
        // "a.b.Test" gives package a.b and class Test; no dot, or a leading dot as in ".Test",
        // gives no package line.
        int dot = className.lastIndexOf('.');
        StringBuilder sb = new StringBuilder();
        if (dot > 0) {
            sb.append("package ").append(className, 0, dot).append(";\n\n");
        }
        sb.append("import com.draroren.robot.scripting.*;\n")
                .append("import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;\n")
                .append("import java.io.*;\n")
                .append("import java.util.*;\n\n")
                .append("/**\n * Converted from the test script ")
                .append(pi.interpret.getScriptFile() == null ? "of an editor" : pi.interpret.getScriptFile().getName())
                .append(".\n */\npublic class ").append(className.substring(dot + 1)).append(" extends DefaultJavaTestScript {\n\n")
                .append("    public void test() {\n");
        // The lines outside the procedures; the evaluation of conditions and the procedures
        // throw SyntaxErrorException, which test() may not
        c.convert(0, pi.interpret.getDocument().getDefaultRootElement().getElementCount(), "            ");
        // The code was converted with a 12-space indent for the try block; without it, the first 4
        // spaces of each line are removed.
        if (c.checked) {
            sb.append("        try {\n").append(c.out).append("        } catch (SyntaxErrorException ex) {\n")
                    .append("            throw new IllegalArgumentException(ex.getMessage(), ex);\n        }\n");
        } else {
            sb.append(c.out.toString().replaceAll("(?m)^    ", ""));
        }
        sb.append("    }\n");
        // Each procedure becomes a method that may throw SyntaxErrorException; out is reused,
        // while libraryCalled keeps collecting.
        for (int i : pi.procedures.values()) {
            c.out.setLength(0);
            // The body is the lines after the procedure start up to its end line, which is left
            // out.
            c.convert(i + 1, pi.interpret.findEnd(i, null), "        ");
            sb.append("\n    public void ").append(methodName(pi, i)).append("() throws SyntaxErrorException {\n").append(c.out).append("    }\n");
        }
        // The call helper is written only when some converted line uses it.
        if (c.libraryCalled) {
            sb.append("\n    /** Gives a script converted to a library class the context of this one. */\n")
                    .append("    private <T extends DefaultJavaTestScript> T call(T script) {\n")
                    .append("        script.setContext(getContext());\n")
                    .append("        return script;\n    }\n");
        }
        return sb.append("}\n").toString();
    }

    /**
     * Returns the method name of the procedure defined at a line: the characters that Java names
     * may not have are replaced by '_', and a name that is a Java keyword or the name of a method
     * of the class gets '_' at its end.
     */
    private static String methodName(PreParseInfo pi, int line) {
        // matches() must run before group(); the line is known to start a procedure.
        Matcher m = TprTestScriptInterpret.PROCEDURE_START.matcher(pi.interpret.lineText(line));
        m.matches();
        // "my proc" becomes "my_proc", and a name starting with a digit gets a leading '_', e.g.
        // "1x" gives "_1x".
        String s = m.group(1).replaceAll("[^\\p{L}\\p{N}_$]", "_");
        s = Character.isJavaIdentifierStart(s.charAt(0)) ? s : "_" + s;
        // getMethods lists only public methods, so the protected clone and finalize are named
        // here; call is the generated helper.
        boolean taken = SourceVersion.isKeyword(s) || s.equals("call") || s.equals("clone") || s.equals("finalize");
        for (Method method : DefaultJavaTestScript.class.getMethods()) {
            taken |= method.getName().equals(s);
        }
        return taken ? s + "_" : s;
    }

    /**
     * The conversion of one script.
     */
    private class Conversion {

        final TprTestScriptInterpret ti;
        final File javaFile;
        final Map<File, Object> references;
        /** The calls of the procedures by the upper-case procedure names. */
        final Map<String, String> calls = new HashMap<>();
        final StringBuilder out = new StringBuilder();
        /** Whether the code may throw SyntaxErrorException. */
        boolean checked;
        /** Whether the code calls a library class. */
        boolean libraryCalled;

        Conversion(PreParseInfo pi, File javaFile, Map<File, Object> references) {
            this.ti = pi.interpret;
            this.javaFile = javaFile;
            this.references = references;
        }

        /**
         * Converts the lines from index 'from' (inclusive) to 'to' (exclusive).
         */
        void convert(int from, int to, String indent) throws IOException {
            // The loop index also moves forward inside the loop, past blocks converted as a whole.
            for (int i = from; i < to; i++) {
                String line = ti.lineText(i);
                String code = TprTestScriptInterpret.blockCode(line);
                Matcher m;
                if (line.isEmpty()) {
                    // One empty line for the empty lines and the procedures between code lines
                    if (out.length() > 0 && !out.toString().endsWith("\n\n") && !out.toString().endsWith("{\n")) {
                        out.append('\n');
                    }
                } else if (TprTestScriptInterpret.isComment(line)) {
                    // Comment lines starting with "#" become "//" comments; other comments stay as
                    // they are.
                    out.append(indent).append(line.startsWith("#") ? "//" + line.substring(1) : line).append('\n');
                } else if (TprTestScriptInterpret.PROCEDURE_START.matcher(line).matches()) {
                    // Procedures are converted to methods separately; the loop continues after the
                    // procedure's end line.
                    i = ti.findEnd(i, null);
                } else if (code != null) {
                    // The Java block is copied as it is, inside braces that keep its local
                    // variables to the block; blank lines lose their spaces.
                    int end = ti.findEnd(i, code);
                    out.append(indent).append("{\n");
                    for (i++; i < end; i++) {
                        String s = DocumentUtils.getElementText(ti.getDocument().getDefaultRootElement().getElement(i));
                        out.append(s.trim().isEmpty() ? "" : indent + s).append('\n');
                    }
                    out.append(indent).append("}\n");
                } else if ((m = TprTestScriptInterpret.FOR_START.matcher(line)).matches()) {
                    // The -1 limit keeps empty parts, so "i=0;;" still gives the three parts used
                    // below.
                    String[] parts = m.group(1).split(";", -1);
                    int end = ti.findEnd(i, null);
                    out.append(indent).append("for (TprTestScriptInterpret.assign(").append(JavaTestScriptInterpret.quote(parts[0].trim()))
                            .append(", getContext()); ").append(condition(parts[1])).append("; TprTestScriptInterpret.assign(")
                            .append(JavaTestScriptInterpret.quote(parts[2].trim())).append(", getContext())) {\n");
                    convert(i + 1, end, indent + "    ");
                    out.append(indent).append("}\n");
                    i = end;
                } else if (TprTestScriptInterpret.IF_START.matcher(line).matches()) {
                    // The branch list holds the first line of each branch and, last, the end line
                    // of the block.
                    List<Integer> branches = ti.getBranches(i, ti.findEnd(i, null));
                    for (int k = 0; k < branches.size() - 1; k++) {
                        String b = ti.lineText(branches.get(k));
                        m = (k == 0 ? TprTestScriptInterpret.IF_START : TprTestScriptInterpret.ELSE).matcher(b);
                        m.matches();
                        // A branch without a condition is a plain else.
                        out.append(indent).append(k == 0 ? "" : "} else ").append(m.group(1) == null ? "{\n" : "if (" + condition(m.group(1)) + ") {\n");
                        convert(branches.get(k) + 1, branches.get(k + 1), indent + "    ");
                    }
                    out.append(indent).append("}\n");
                    i = branches.get(branches.size() - 1);
                } else {
                    out.append(indent).append(command(line)).append('\n');
                }
            }
            // A block does not end with a blank line.
            if (out.toString().endsWith("\n\n")) {
                out.setLength(out.length() - 1);
            }
        }

        private String condition(String condition) {
            // evaluateCondition can throw SyntaxErrorException, so the code using it is marked as
            // checked.
            checked = true;
            return "TprTestScriptInterpret.evaluateCondition(" + JavaTestScriptInterpret.quote(condition.trim()) + ", getContext())";
        }

        /**
         * Returns the Java code of a command line or procedure call.
         */
        private String command(String line) throws IOException {
            String name = TokenParserImpl.getParser().parseCommandName(line);
            // Procedure calls are looked up by the upper-case command name.
            String call = calls.get(name.toUpperCase());
            if (call != null) {
                // Procedure methods throw SyntaxErrorException; calls starting with "call(" go
                // through a library class.
                checked = true;
                libraryCalled |= call.startsWith("call(");
                return call;
            }
            File f = RunCommand.getReferencedFile(line, ti.getScriptFile());
            // Lines that refer to no file, or that contain "{", stay a run() of the whole line.
            if (f == null || line.contains("{")) {
                return "run(" + JavaTestScriptInterpret.quote(line) + ");";
            }
            Object cls = references.get(f.getAbsoluteFile());
            // A reference not converted to a library stays a command, its path relative to the
            // Java file, or absolute when no relative path exists.
            if (!(cls instanceof String)) {
                String path = Utils.getRelativePath(f.getAbsoluteFile(), javaFile);
                return "run(" + JavaTestScriptInterpret.quote(name + " \"" + (path == null ? f.getAbsolutePath() : path) + "\"") + ");";
            }
            libraryCalled = true;
            if (name.equalsIgnoreCase("include")) {
                // The procedures of an included script that this one does not have
                PreParseInfo lib = preParse(f, null);
                for (Map.Entry<String, Integer> e : lib.procedures.entrySet()) {
                    // putIfAbsent keeps this script's own procedures before those of the included
                    // script; the library file is read again for each Include.
                    calls.putIfAbsent(e.getKey(), "call(new " + cls + "())." + methodName(lib, e.getValue()) + "();");
                }
            }
            return "call(new " + cls + "()).test();";
        }
    }
}
