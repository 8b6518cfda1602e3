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
import java.util.List;
import java.util.Map;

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
 * JDK (javax.tools) and executed by calling its <code>test()</code> method. A
 * {@link JavaElementMapper} maps a class generated from another document (a Java block of a
 * script) back to that document. The editor support is the one of {@link FallBackJavaParser}.
 */
public class JavaTestScriptInterpret extends AbstractTestScriptInterpret implements EditorFriendlyInterpret, RefactoringCapable {

    /** The type of this interpret. */
    public static final int TYPE = 2;

    private EditorFriendlyInterpret support;
    private JavaElementMapper mapper;
    private Map<String, byte[]> classes;
    private String className;
    private int compiledHash;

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
        classes = null;
        String text = getText();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            errors.add(new SyntaxErrorException("Java test scripts need the Java compiler of a JDK, which this Java runtime lacks."));
            return;
        }
        Source source = new Source(text);
        DiagnosticCollector<JavaFileObject> dc = new DiagnosticCollector<>();
        StandardJavaFileManager std = javac.getStandardFileManager(dc, null, StandardCharsets.UTF_8);
        MemoryFileManager fm = new MemoryFileManager(std);
        List<String> options = Arrays.asList("-classpath", IncludeCommand.getClassPath(ctx), "-proc:none", "-nowarn", "-g");
        boolean ok = javac.getTask(null, fm, dc, options, null, Collections.singletonList(source)).call();
        int count = errors.size();
        List<SyntaxErrorException> references = new ArrayList<>();
        if (mapper != null) {
            mapper.processErrors(this, dc, errors, references, source);
        } else {
            for (Diagnostic<? extends JavaFileObject> d : dc.getDiagnostics()) {
                if (d.getKind() == Diagnostic.Kind.ERROR) {
                    SyntaxErrorException e = new SyntaxErrorException(d.getMessage(null));
                    e.setLineIndex((int) d.getLineNumber() - 1);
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
        errors.addAll(references);
        if (!ok && errors.size() == count) {
            errors.add(new SyntaxErrorException("The Java compiler failed."));
        }
        if (errors.size() == count) {
            ClassLoader cl = new MemoryClassLoader(fm.classes, ctx);
            for (String name : fm.classes.keySet()) {
                try {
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
        if (classes == null || compiledHash != getText().hashCode()) {
            List<SyntaxErrorException> errors = new ArrayList<>();
            compileScript(ctx, errors);
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
        }
        DefaultJavaTestScript script = (DefaultJavaTestScript) new MemoryClassLoader(classes, ctx).loadClass(className)
                .getDeclaredConstructor().newInstance();
        script.setContext(ctx);
        try {
            script.test();
        } catch (StopRequestException ex) {
            // The script was stopped or reached Exit: a normal end.
        } catch (RuntimeException | Error ex) {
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
        locate(new Throwable().getStackTrace(), ctx);
        fireScriptEvent(ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED, null);
        if (checkStop()) {
            throw new StopRequestException("The script was stopped.");
        }
        int code;
        try {
            code = TprTestScriptInterpret.executeCommand(command, ctx);
        } catch (SyntaxErrorException ex) {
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
            if (st.getLineNumber() > 0 && (st.getClassName().equals(className) || st.getClassName().startsWith(className + "$"))) {
                Element root = getDocument().getDefaultRootElement();
                Element e = DocumentUtils.getElementForLine(getDocument(), st.getLineNumber() - 1, root);
                Object file = getScriptFile();
                if (e != null && mapper != null) {
                    e = mapper.map(this, e);
                    DocumentWrapper w = (DocumentWrapper) ctx.get(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER);
                    file = w == null ? null : w.getScriptFile();
                }
                if (e != null) {
                    ctx.put(ScriptingContext.CONTEXT_CURRENT_ELEMENT, e);
                    ctx.getExecutionLog().setCurrentPosition(ctx, file == null ? "[Unnamed Script]" : file,
                            DocumentUtils.getLineForOffset(e.getDocument(), e.getStartOffset()), DocumentUtils.getElementText(e).trim());
                }
                return;
            }
        }
    }

    // ------------------ Editor support, delegated to the fallback parser ------------------

    /**
     * Returns the editor support: the fallback parser of this package, created on first use. It
     * is loaded by name, as it loads its own optional parser library, so that the interpret does
     * not need the editor classes the parser refers to.
     */
    private synchronized EditorFriendlyInterpret getSupport() {
        if (support == null) {
            try {
                Constructor<?> c = Class.forName(getClass().getPackage().getName() + ".FallBackJavaParser")
                        .getDeclaredConstructor(TestScriptInterpret.class);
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

    @Override
    public int modifyOrInsert(int offset, boolean replace, String command, LinkedHashMap<String, Object> parameters, int[] coords) {
        return getSupport().modifyOrInsert(offset, replace, command, parameters, coords);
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

    @Override
    public CharSequence create(int offset, String command, LinkedHashMap<String, Object> parameters) {
        return getSupport().create(offset, command, parameters);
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

    @Override
    public boolean areNestedInterpretsSupported() {
        return getSupport().areNestedInterpretsSupported();
    }

    @Override
    public String createVariableCall(String variableName, Class returnType) {
        return getSupport().createVariableCall(variableName, returnType);
    }

    @Override
    public Configurable getNewScriptPreferences(PreferenceContainer preferences) {
        try {
            return getSupport().getNewScriptPreferences(preferences);
        } catch (UnsupportedOperationException ex) {
            // The editor support without the Java parser library has no options
            return null;
        }
    }

    /** Writes the skeleton; without the Java parser library it is the "scriptTemplate.type2" text. */
    @Override
    public int createNewScript(PreferenceContainer preferences) {
        try {
            return getSupport().createNewScript(preferences);
        } catch (UnsupportedOperationException ex) {
            return com.draroren.robot.gui.components.NewScriptAction.createScriptFromTemplate("scriptTemplate.type2", this);
        }
    }

    @Override
    public void refreshStyle() {
        getSupport().refreshStyle();
    }

    @Override
    public boolean isComment(int offset) {
        return getSupport().isComment(offset);
    }

    @Override
    public void toggleComment(int offset, boolean commentOut) {
        getSupport().toggleComment(offset, commentOut);
    }

    @Override
    public boolean isGradualCommandBuildingSupported() {
        return getSupport().isGradualCommandBuildingSupported();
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

    private String getText() {
        try {
            return getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException ex) {
            return "";
        }
    }

    /**
     * The script source in memory; it takes any class name.
     */
    private class Source extends SimpleJavaFileObject {

        private final String text;

        Source(String text) {
            super(getScriptFile() == null ? URI.create("string:///Script.java") : getScriptFile().toURI(), Kind.SOURCE);
            this.text = text;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return text;
        }

        @Override
        public boolean isNameCompatible(String simpleName, Kind kind) {
            return kind == Kind.SOURCE;
        }
    }

    /**
     * Keeps the compiled classes in memory.
     */
    private static class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {

        final Map<String, byte[]> classes = Collections.synchronizedMap(new HashMap<>());

        MemoryFileManager(JavaFileManager fm) {
            super(fm);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
            return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                @Override
                public OutputStream openOutputStream() {
                    return new ByteArrayOutputStream() {
                        @Override
                        public void close() throws IOException {
                            super.close();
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
            super(IncludeCommand.getClassLoader(ctx, JavaTestScriptInterpret.class.getClassLoader()));
            this.classes = classes;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] b = classes.get(name);
            if (b == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, b, 0, b.length);
        }
    }
}
