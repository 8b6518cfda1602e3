package com.draroren.robot.scripting.interpret.java;

import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.DocumentWrapper;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.StopRequestException;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.impl.IncludeCommand;
import com.draroren.robot.scripting.interpret.AbstractTestScriptDocument;
import com.draroren.robot.scripting.interpret.AbstractTestScriptInterpret;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.RefactoringCapable;
import com.draroren.robot.scripting.interpret.RefactoringTask;
import com.draroren.robot.scripting.interpret.ScriptReferenceLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.tpr.TprTestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The interpret of Java test scripts (type 2). The script is a class extending
 * {@link DefaultJavaTestScript}; it is compiled in memory with the Java compiler of the running
 * JDK (javax.tools), with the classes of its source folder (the folder above its package's
 * folders) that it uses, and executed by calling its <code>test()</code> method. A
 * {@link JavaElementMapper} maps a class generated from another document (a Java block of a
 * script) back to that document. The editor support is the one of {@link FallBackJavaParser},
 * but for the comments, new scripts and, without the Java parser library, commands.
 */
public class JavaTestScriptInterpret extends AbstractTestScriptInterpret implements EditorFriendlyInterpret, RefactoringCapable {

    /** The type of this interpret. */
    public static final int TYPE = 2;

    private EditorFriendlyInterpret support;
    private JavaElementMapper mapper;
    /**
     * The class bytes of the last successful compilation, keyed by binary name. Null before one,
     * after a failed compilation and after destroy.
     */
    private Map<String, byte[]> classes;
    /**
     * The binary name of the top-level class extending DefaultJavaTestScript found by a
     * compilation.
     */
    private String className;
    /**
     * The hash of the compiled text, so executeScript can tell whether the document changed. Two
     * different texts with equal hashes count as unchanged.
     */
    private int compiledHash;

    /**
     * Finds the first package declaration that starts a line; "package a.b;" gives "a.b".
     */
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getTypeDescription() {
        return "Java script (.java)";
    }

    /**
     * Sets the mapper to a source document, or null when the script is the source itself.
     */
    public void setElementMapper(JavaElementMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    protected void compileScript(ScriptingContext ctx, List<SyntaxErrorException> errors) {
        // Cleared first, so a failed compilation leaves nothing to execute.
        classes = null;
        String text = getText();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            errors.add(new SyntaxErrorException("Java test scripts need the Java compiler of a JDK, which this Java runtime lacks."));
            return;
        }
        Source source = new Source(text);
        DiagnosticCollector<JavaFileObject> dc = new DiagnosticCollector<>();
        // The UTF-8 charset applies to sources read from -sourcepath; the script text itself comes
        // from the document.
        StandardJavaFileManager std = javac.getStandardFileManager(dc, null, StandardCharsets.UTF_8);
        MemoryFileManager fm = new MemoryFileManager(std, source);
        // -g adds all debug information, including the line numbers that locate maps to document
        // lines.
        List<String> options = new ArrayList<>(Arrays.asList("-classpath", IncludeCommand.getClassPath(ctx), "-proc:none", "-nowarn", "-g"));
        File root = getSourceRoot(text);
        if (root != null) {
            // The classes of the script's source folder that it uses, e.g. scripts converted to Java libraries
            options.addAll(Arrays.asList("-sourcepath", root.getPath()));
        }
        boolean ok = javac.getTask(null, fm, dc, options, null, Collections.singletonList(source)).call();
        // The list may already hold errors. Only those added after count decide whether this
        // compilation succeeded.
        int count = errors.size();
        List<SyntaxErrorException> references = new ArrayList<>();
        if (mapper != null) {
            mapper.processErrors(this, dc, errors, references, source);
        } else {
            for (Diagnostic<? extends JavaFileObject> d : dc.getDiagnostics()) {
                if (d.getKind() == Diagnostic.Kind.ERROR) {
                    SyntaxErrorException e = new SyntaxErrorException(d.getMessage(null));
                    // Diagnostic lines are 1-based and line indexes 0-based, so a diagnostic
                    // without a position gives a negative index.
                    e.setLineIndex((int) d.getLineNumber() - 1);
                    // Errors in the script get its line element. Errors in classes compiled from
                    // the source folder get only that class's file.
                    if (source.equals(d.getSource())) {
                        e.setElement(DocumentUtils.getElementForLine(getDocument(), e.getLineIndex(), getDocument().getDefaultRootElement()));
                        e.setScriptFile(getScriptFile());
                    } else if (d.getSource() != null) {
                        e.setScriptFile(new File(d.getSource().toUri()));
                    }
                    errors.add(e);
                }
            }
        }
        // Errors of other classes are listed after those of the script.
        errors.addAll(references);
        // A failed compilation with no error diagnostic must still report an error.
        if (!ok && errors.size() == count) {
            errors.add(new SyntaxErrorException("The Java compiler failed."));
        }
        if (errors.size() == count) {
            // Loading here uses the context's class path, so missing library classes show up as
            // compilation errors rather than at execution.
            ClassLoader cl = new MemoryClassLoader(fm.classes, ctx);
            for (String name : fm.own) {
                try {
                    // Nested and anonymous classes contain "$" and are skipped. If several
                    // top-level classes qualify, the last one written by the compiler wins.
                    if (!name.contains("$") && DefaultJavaTestScript.class.isAssignableFrom(cl.loadClass(name))) {
                        className = name;
                    }
                } catch (ClassNotFoundException | LinkageError ex) {
                    errors.add(new SyntaxErrorException("Failed to load the class " + name + ": " + ex, ex));
                }
            }
            if (className == null) {
                errors.add(new SyntaxErrorException("The script has no class extending " + DefaultJavaTestScript.class.getName() + "."));
            } else {
                classes = fm.classes;
                compiledHash = text.hashCode();
            }
        }
    }

    @Override
    protected void executeScript(ScriptingContext ctx) throws Exception {
        // Recompiles when nothing is compiled or the document changed since the last compilation;
        // the first error ends the execution.
        if (classes == null || compiledHash != getText().hashCode()) {
            List<SyntaxErrorException> errors = new ArrayList<>();
            compileScript(ctx, errors);
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
        }
        // Each execution gets a new class loader, so static fields of the script start fresh and
        // the context's current class path is used.
        DefaultJavaTestScript script = (DefaultJavaTestScript) new MemoryClassLoader(classes, ctx).loadClass(className)
                .getDeclaredConstructor().newInstance();
        script.setContext(ctx);
        try {
            script.test();
        } catch (StopRequestException ex) {
            // The script was stopped or reached Exit: a normal end.
        } catch (RuntimeException | Error ex) {
            // Points the execution log at the script line that threw before the exception is
            // passed on.
            locate(ex.getStackTrace(), ctx);
            throw ex;
        }
    }

    /**
     * Runs a command line of the script language for the executing Java script, see
     * {@link DefaultJavaTestScript#run(String)}. The execution log position and the current
     * element are set to the calling line, and the executed-line event is fired.
     * @param command the command line.
     * @return the exit code of the command.
     * @throws IllegalArgumentException when the command is invalid.
     * @throws StopRequestException when the script is to end.
     */
    public int runCommand(String command) {
        ScriptingContext ctx = getExecutionContext();
        // A new stack trace reaches the script line that called run, which is the first frame of
        // the script class.
        locate(new Throwable().getStackTrace(), ctx);
        fireScriptEvent(ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED, null);
        // Checked both before and after the command, so a stop that came while the command ran
        // ends the script at once.
        if (checkStop()) {
            throw new StopRequestException("The script was stopped.");
        }
        int code;
        try {
            code = TprTestScriptInterpret.executeCommand(command, ctx);
        } catch (SyntaxErrorException ex) {
            // Rethrown unchecked, keeping the message and cause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        if (checkStop()) {
            throw new StopRequestException("The script ended.");
        }
        return code;
    }

    /**
     * Sets the position of the execution log to the first line of the script class in a stack
     * trace, mapped to the source document when there is a mapper.
     */
    private void locate(StackTraceElement[] trace, ScriptingContext ctx) {
        for (StackTraceElement st : trace) {
            // Frames without a line number are skipped. Nested classes such as "Name$1" count as
            // the script.
            if (st.getLineNumber() > 0 && (st.getClassName().equals(className) || st.getClassName().startsWith(className + "$"))) {
                Element root = getDocument().getDefaultRootElement();
                // Stack trace line numbers are 1-based.
                Element e = DocumentUtils.getElementForLine(getDocument(), st.getLineNumber() - 1, root);
                Object file = getScriptFile();
                // For a generated class, the line is mapped to the source document, and the file
                // is the current script wrapper's, not this interpret's.
                if (e != null && mapper != null) {
                    e = mapper.map(this, e);
                    DocumentWrapper w = (DocumentWrapper) ctx.get(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER);
                    file = w == null ? null : w.getScriptFile();
                }
                if (e != null) {
                    ctx.put(ScriptingContext.CONTEXT_CURRENT_ELEMENT, e);
                    // The line number comes from the element's own document, which is the mapped
                    // one when there is a mapper.
                    ctx.getExecutionLog().setCurrentPosition(ctx, file == null ? "[Unnamed Script]" : file,
                            DocumentUtils.getLineForOffset(e.getDocument(), e.getStartOffset()), DocumentUtils.getElementText(e).trim());
                }
                // Only the innermost frame of the script class counts, even if it maps to no
                // element.
                return;
            }
        }
    }

    // ------------------ Editor support, mostly delegated to the fallback parser ------------------

    /**
     * Returns the editor support: the fallback parser of this package, created on first use. It
     * is loaded by name, as it loads its own optional parser library, so that the interpret does
     * not need the editor classes the parser refers to.
     */
    private synchronized EditorFriendlyInterpret getSupport() {
        if (support == null) {
            try {
                // Loaded by name from this package. If the class or its libraries are missing, the
                // result is IllegalStateException, and since support stays null it is retried on
                // every call.
                Constructor<?> c = Class.forName(getClass().getPackage().getName() + ".FallBackJavaParser")
                        .getDeclaredConstructor(TestScriptInterpret.class);
                // The constructor need not be public.
                c.setAccessible(true);
                support = (EditorFriendlyInterpret) c.newInstance(this);
            } catch (ReflectiveOperationException | LinkageError ex) {
                throw new IllegalStateException("The editor support of Java scripts is not available: " + ex, ex);
            }
        }
        return support;
    }

    @Override
    public LinkedHashMap<String, int[]> getCollapsibleAreas() {
        return getSupport().getCollapsibleAreas();
    }

    @Override
    public int getLastCodeLineOffset() {
        return getSupport().getLastCodeLineOffset();
    }

    @Override
    public List<Action> getPopUpMenuActions(Point p, int offset) {
        return getSupport().getPopUpMenuActions(p, offset);
    }

    @Override
    public boolean canCollapseCode() {
        return getSupport().canCollapseCode();
    }

    @Override
    public CommandHandler getCommandHandlerForElement(int offset, LinkedHashMap<String, Object> parameters) {
        return getSupport().getCommandHandlerForElement(offset, parameters);
    }

    @Override
    public int replace(int offset, int length, String command, LinkedHashMap<String, Object> parameters, int[] outCoords) {
        return getSupport().replace(offset, length, command, parameters, outCoords);
    }

    /**
     * Without the Java parser library the command goes to the line at the offset (replaced) or
     * to a new line before it, as the {@link #create(int, String, LinkedHashMap) run call}; the
     * coordinates are those of the new text, with the line break of a new line.
     */
    @Override
    public int modifyOrInsert(int offset, boolean replace, String command, LinkedHashMap<String, Object> parameters, int[] coords) {
        int end = getSupport().modifyOrInsert(offset, replace, command, parameters, coords);
        // A non-negative end means the parser library handled the command.
        if (end >= 0) {
            return end;
        }
        AbstractTestScriptDocument doc = (AbstractTestScriptDocument) getDocument();
        Element e = DocumentUtils.getElementForOffset(doc, offset);
        // The indentation is that of the line start. A new line carries its own line break, so the
        // line at the offset moves down.
        String text = doc.getSuggestedIndent(e.getStartOffset()) + create(offset, command, parameters) + (replace ? "" : "\n");
        int start = e.getStartOffset();
        try {
            doc.replace(start, replace ? DocumentUtils.getElementText(e).length() : 0, text, null);
        } catch (BadLocationException ex) {
            return -1;
        }
        // Example: indent "    " and 'run("Wait 1s");' (15 characters) inserted at offset 100 give
        // coords {100, 20} and return 120.
        if (coords != null) {
            coords[0] = start;
            coords[1] = text.length();
        }
        return start + text.length();
    }

    @Override
    public boolean canSetBreakPoint(int offset) {
        return getSupport().canSetBreakPoint(offset);
    }

    @Override
    public CharSequence getTemplatePath(int offset, boolean returnCurrent, boolean resolveVariables) {
        return getSupport().getTemplatePath(offset, returnCurrent, resolveVariables);
    }

    @Override
    public CharSequence getOutputPath(int offset, boolean returnCurrent, boolean resolveVariables) {
        return getSupport().getOutputPath(offset, returnCurrent, resolveVariables);
    }

    /**
     * Without the Java parser library a command is the {@link DefaultJavaTestScript#run(String)}
     * call of its line in the script language, e.g. <code>run("Step \"Login\" pass");</code>.
     */
    @Override
    public CharSequence create(int offset, String command, LinkedHashMap<String, Object> parameters) {
        CharSequence s = getSupport().create(offset, command, parameters);
        if (s != null) {
            return s;
        }
        // A new .tpr interpret builds the script-language line, which is then wrapped as a Java
        // string.
        String line = new TprTestScriptInterpret().create(offset, command, parameters).toString();
        return "run(" + quote(line) + ");";
    }

    /**
     * Returns a text as a Java string literal, e.g. <code>"Step \"Login\" pass"</code>.
     * @param s the text.
     * @return the literal, with quotes, backslashes and line breaks escaped.
     */
    public static String quote(String s) {
        // Backslashes are escaped first, or those added for quotes and line breaks would be
        // doubled again. For example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @Override
    public int setOutputPath(CharSequence path, int offset) {
        return getSupport().setOutputPath(path, offset);
    }

    @Override
    public int setTemplatePath(CharSequence path, int offset) {
        return getSupport().setTemplatePath(path, offset);
    }

    @Override
    public boolean canReport() {
        return getSupport().canReport();
    }

    @Override
    public LinkedHashMap<String, Object> getReport(int offset) {
        return getSupport().getReport(offset);
    }

    @Override
    public int setReport(int offs, LinkedHashMap<String, Object> parameters) {
        return getSupport().setReport(offs, parameters);
    }

    @Override
    public Map<File, List<ScriptReferenceLocation>> getUsedImages() {
        return getSupport().getUsedImages();
    }

    @Override
    public Map<String, Object> getUsedVariables(int offset) {
        return getSupport().getUsedVariables(offset);
    }

    @Override
    public TestScriptInterpret getInterpret() {
        return this;
    }

    /** A Java script holds no blocks of other languages. */
    @Override
    public boolean areNestedInterpretsSupported() {
        return false;
    }

    /** Returns the call of a variable of the scripting context in the script's code. */
    @Override
    public String createVariableCall(String variableName, Class returnType) {
        // returnType does not change the call.
        return "getContext().getVariable(\"" + variableName + "\")";
    }

    /** A Java script has no options of a new script. */
    @Override
    public Configurable getNewScriptPreferences(PreferenceContainer preferences) {
        return null;
    }

    /** A new script is the "scriptTemplate.type2" class; returns the caret offset. */
    @Override
    public int createNewScript(PreferenceContainer preferences) {
        return com.draroren.robot.gui.components.NewScriptAction.createScriptFromTemplate("scriptTemplate.type2", this);
    }

    /** The document has no styles. */
    @Override
    public void refreshStyle() {
    }

    /** Returns whether the line at the offset is a <code>//</code> comment. */
    @Override
    public boolean isComment(int offset) {
        // Only a line starting with "//" counts; a line inside a block comment does not.
        return DocumentUtils.getElementText(DocumentUtils.getElementForOffset(getDocument(), offset)).trim().startsWith("//");
    }

    /** Puts <code>// </code> before the code of the line at the offset, or removes it. */
    @Override
    public void toggleComment(int offset, boolean commentOut) {
        Element e = DocumentUtils.getElementForOffset(getDocument(), offset);
        String raw = DocumentUtils.getElementText(e);
        String code = raw.trim();
        // The marker goes at the first non-blank character, after the indentation. A blank line
        // gives the line start.
        int pos = e.getStartOffset() + raw.indexOf(code);
        try {
            if (commentOut && !code.startsWith("//")) {
                getDocument().insertString(pos, "// ", null);
            } else if (!commentOut && code.startsWith("//")) {
                // The space after "//" goes too, so commenting out and back in restores the line.
                getDocument().remove(pos, code.startsWith("// ") ? 3 : 2);
            }
        } catch (BadLocationException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isGradualCommandBuildingSupported() {
        return false;
    }

    @Override
    public String[] getHelpKeyForOffset(int offset) {
        return getSupport().getHelpKeyForOffset(offset);
    }

    @Override
    public boolean isCodeInsertionSupported() {
        return getSupport().isCodeInsertionSupported();
    }

    @Override
    public boolean canInsertCommandTo(int offset) {
        return getSupport().canInsertCommandTo(offset);
    }

    @Override
    public int[] isBlockStartOrEnd(int offset) {
        return getSupport().isBlockStartOrEnd(offset);
    }

    @Override
    public List<RefactoringTask> getFileMoveOrCopyRefactoringTasks(Map<File, File> changes) {
        // This cast, like the two below, requires the support to implement RefactoringCapable as
        // well, or a ClassCastException is thrown.
        return ((RefactoringCapable) getSupport()).getFileMoveOrCopyRefactoringTasks(changes);
    }

    @Override
    public List<File> getTemporaryFiles(File scriptFile) {
        return ((RefactoringCapable) getSupport()).getTemporaryFiles(scriptFile);
    }

    @Override
    public void refactoringCompleted() {
        ((RefactoringCapable) getSupport()).refactoringCompleted();
    }

    @Override
    public void destroy() {
        classes = null;
        super.destroy();
    }

    /**
     * Returns the folder above the folders of the script's package, or null when the script has
     * no file.
     */
    private File getSourceRoot(String text) {
        // Made absolute so that getParentFile also works for a relative path.
        File root = getScriptFile() == null ? null : getScriptFile().getAbsoluteFile().getParentFile();
        Matcher m = PACKAGE.matcher(text);
        // For package a.b and file /s/a/b/T.java, depth is 2 and the root is /s. Without a package
        // it is the script's folder; with too few parents it ends as null.
        int depth = m.find() ? m.group(1).split("\\.").length : 0;
        for (int i = 0; i < depth && root != null; i++) {
            root = root.getParentFile();
        }
        return root;
    }

    private String getText() {
        try {
            return getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException ex) {
            // A failed read counts as an empty script.
            return "";
        }
    }

    /**
     * The script source in memory; it takes any class name.
     */
    private class Source extends SimpleJavaFileObject {

        private final String text;

        Source(String text) {
            // Unsaved scripts get a fixed URI. Diagnostics are matched to the script by this
            // object, not by URI.
            super(getScriptFile() == null ? URI.create("string:///Script.java") : getScriptFile().toURI(), Kind.SOURCE);
            this.text = text;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return text;
        }

        @Override
        public boolean isNameCompatible(String simpleName, Kind kind) {
            // Any class name is accepted, so a public class need not match the file name.
            return kind == Kind.SOURCE;
        }
    }

    /**
     * Keeps the compiled classes in memory.
     */
    private static class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {

        final Map<String, byte[]> classes = Collections.synchronizedMap(new HashMap<>());
        /** The names of the classes compiled from the script, not from other sources. */
        final Set<String> own = Collections.synchronizedSet(new LinkedHashSet<>());
        private final JavaFileObject source;

        MemoryFileManager(JavaFileManager fm, JavaFileObject source) {
            super(fm);
            this.source = source;
        }

        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
            // The script's own classes have the script source as sibling; classes from -sourcepath
            // have their own files.
            if (sibling == source) {
                own.add(name);
            }
            return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                @Override
                public OutputStream openOutputStream() {
                    return new ByteArrayOutputStream() {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            // Bytes are stored only on close, so a class is present once the
                            // compiler has finished writing it.
                            classes.put(name, toByteArray());
                        }
                    };
                }
            };
        }
    }

    /**
     * Loads the compiled classes; the parent loader also loads the archives and folders included
     * in the context.
     */
    private static class MemoryClassLoader extends ClassLoader {

        private final Map<String, byte[]> classes;

        MemoryClassLoader(Map<String, byte[]> classes, ScriptingContext ctx) {
            // The parent is asked first, so a class of the same name in the included archives or
            // the application's classes hides the compiled one.
            super(IncludeCommand.getClassLoader(ctx, JavaTestScriptInterpret.class.getClassLoader()));
            this.classes = classes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] b = classes.get(name);
            if (b == null) {
                throw new ClassNotFoundException(name);
            }
            // A loader defines a class only once; compilation and each execution use a new loader.
            return defineClass(name, b, 0, b.length);
        }
    }
}
