/*
 * Turns a `java {` … `} endjava` block of a test script document into a Java class, compiles it,
 * optionally runs it, and maps compiler errors and executed lines back to the script. getBlockText
 * collects the lines between the start and end lines, and createJavaClass places them into a
 * configurable class template, moving any import lines in front of the class.
 * compileOrExecuteJavaClass caches one compiled interpret per start element in static weak maps,
 * together with a hash of the generated class text, and recompiles only when that text changes or
 * the last compile reported errors. While compiling or executing, this wrapper acts as the
 * interpret's element mapper and script listener, so errors, line mapping and stop or pause
 * requests go through it.
 */
package com.draroren.robot.scripting.wrappers;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.DocumentWrapper;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.commands.CommandListener;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.interpret.java.JavaElementMapper;
import com.draroren.robot.scripting.interpret.java.JavaTestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/** 
 * This {@link DocumentWrapper} wraps Java code block contained in a TPR test script.
 * The Java code block is inserted into a Java test script class, compiled inside another document and executed.
 */
public class JavaWrapper extends GenericWrapper implements NestedBlockInterpret, Plugin, JavaElementMapper, ScriptListener, Configurable, ConfigurationChangeListener {
    
    /**
     * The element holding the `java {` line; it keys the static maps and gives the script document
     * used for line mapping.
     */
    private Element startElement;
    /**
     * The element holding the `} endjava` line; it is set whenever the block text is read and caps
     * the script line that compiler errors are mapped to.
     */
    private Element endElement;
    
    /** The default template for Java class where the Java code block is placed. */
    public static final String DEFAULT_TEMPLATE = 
             "import com.draroren.robot.scripting.*;\\n" +
             "import java.io.*;\\n" +
             "import java.util.*;\\n\\n" +

             "public class @className extends DefaultJavaTestScript {\\n" +
             "   public void test() {\\n" +
             "      @code\\n" +
             "   }\\n" +
             "}";

    /**
     * Cached interpret and class-text hash for each block start element, so unchanged blocks are
     * not recompiled; the keys are weak, so an entry goes once its element is no longer strongly
     * reachable. It is read and written under mapLock.
     */
    private static Map<Element, JavaBlockEntry> blockStartMap = new WeakHashMap();    
    /**
     * Compile errors that processErrors recorded for each block interpret; a non-empty list makes
     * the next call recompile even if the text is unchanged.
     */
    private static Map<JavaTestScriptInterpret, List<SyntaxErrorException>> errorMap = new WeakHashMap();
    /**
     * Index in the generated class text of the line where the block code starts, including hoisted
     * import lines; it is the offset between generated lines and script lines.
     */
    private int codeStartLineIndex = 0;   
    private DocumentWrapper parentWrapper;
    
    /**
     * View action registered with the script manager for each block, kept so that a recompile can
     * remove the old action before adding a new one.
     */
    private static Map<Element, Action> viewActions = new WeakHashMap();
    
    /**
     * Script line of the first code line of the block, one past the line of the start element; it
     * is set in init.
     */
    private int blockStart = 0;
    
    /**
     * Interpret of the generated class; after a cache hit it is replaced by the cached interpret,
     * which may be shared by wrappers for the same start element.
     */
    private JavaTestScriptInterpret ti;

    /**
     * Held weakly, so this wrapper does not keep the parent interpret or the context reachable;
     * scriptEvent must cope with a cleared reference.
     */
    private WeakReference<TestScriptInterpret> parentInterpret;
    private WeakReference<ScriptingContext> ctx;
    
    /** Enables or disables the debug output to the standard output. */
    private static boolean debug = false;
    
    /**
     * Lock for blockStartMap and errorMap, which are static and so shared by all wrappers.
     */
    private static final Object mapLock = new Object();
    
    /** Creates a new wrapper */
    public JavaWrapper() {
        localVariables = null;
    }
    

    /** 
     * Creates a new wrapper associated with the specified document wrapper and interpret.
     * 
     * @param ti the Java code block interpret
     * @param parentWrapper the wrapper of the parent document
     * @param context the scripting context
     */
    public JavaWrapper(JavaTestScriptInterpret ti, DocumentWrapper parentWrapper, ScriptingContext context) {
        this.parentWrapper = parentWrapper;
        this.ti = ti;
        localVariables = null;
        if (context != null) {
            // A null context leaves ctx null, so getLocalVariables then returns null.
            ctx = new WeakReference(context);
        }
    }
    
    public void setVariable(ScriptingContext context, String name, Object value) {
        context.setVariable(name, value);
    }

    /** Returns the context variables if there is no parent wrapper, null otherwise. */
    public Map getLocalVariables() {
        // Variables are exposed only for a top-level wrapper whose context has not been collected
        // yet.
        if (parentWrapper == null && ctx != null && ctx.get() != null) {
            return ctx.get().getVariables();
        } else {
            return null;
        }
    }    
    
    public void execute(ScriptingContext ctx) {
        // Requires ti to be set, either by the constructor or by an earlier compile.
        ti.execute(ctx);
    }

    public void init(StyledDocument document, DocumentWrapper parentWrapper, Element startElement, ScriptingContext ctx, boolean validationMode) throws SyntaxErrorException {
        this.startElement = startElement;
        this.parentWrapper = parentWrapper;
        blockStart = DocumentUtils.getLineForOffset(document, startElement.getStartOffset()) + 1;
        // The parent interpret is captured before compiling, because compiling and executing can
        // change the context's interpret; scriptEvent forwards stop and pause to it.
        parentInterpret = new WeakReference(ctx.getInterpret());
        // Code is executed only outside validation mode and only when the parent wrapper allows
        // execution; otherwise it is only compiled. parentWrapper must not be null here.
        processJavaCode(startElement, ctx, !validationMode && parentWrapper.isExecutionAllowed());
    }
    
    static String createClassNameSuffix(String text, Element el) {
        // Hex digits of the text hash and the element hash behind a leading letter, so the result
        // is a valid identifier; for example, hashes 255 and 16 give "Bff10". Negative hashes give
        // eight hex digits.
        return "B" + Integer.toHexString(text.hashCode()) + Integer.toHexString(el.hashCode());
    }
    
    /**
     * Creates a Java class containing a code block from the specified text.
     * @param code the Java code block code
     * @param className the name of the class being generated
     * @param output the Java class text
     * @param startElement the start element
     * @return the line in Java class text where the actual code block code begins
     */
    static int createJavaClass(String code, String className, StringBuilder output, Element startElement) {
        // A missing or empty template is replaced by the default, which is also stored and saved
        // to the user configuration.
        String classText = UserConfiguration.getInstance().getString("javaCodeBlock.classTemplate");
        if (classText == null || classText.isEmpty()) {
            classText = DEFAULT_TEMPLATE;
            UserConfiguration.getInstance().setString("javaCodeBlock.classTemplate", DEFAULT_TEMPLATE);
            UserConfiguration.saveConfiguration();            
        }
        classText = Utils.convertStringToMultiline(classText);
        if (className == null) {
            className = createClassNameSuffix(code, startElement);
        }
        classText = classText.replace("@className", className);
        // The template is split on newline characters to find the line that holds @code.
        String[] lines = classText.split("\\\n");
        String indent = "";
        int lineIndex = 0;
        // Ends with lineIndex at the first line containing @code, or at lines.length if there is
        // none.
        while (lineIndex < lines.length) {
            if (lines[lineIndex].contains("@code")) {
                int i = lines[lineIndex].indexOf("@code");
                // Adds one space more than the column of @code; for example, "      @code" at
                // column 6 gives an indent of 7 spaces.
                while (i >= 0) {
                    indent += " ";
                    i--;
                }
                break;
            } else {
                lineIndex++;
            }
        }
        String imports = "";
        String bodyText = "";
        
        // Import lines are moved in front of the class and commented out in the body.
        BufferedReader reader = new BufferedReader(new StringReader(code));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each import line is hoisted in front of the class, which pushes the code start
                // down one line, and a commented copy stays in the body so that body lines still
                // match script lines one to one.
                if (line.trim().startsWith("import")) {
                    imports += line.trim() + "\n";
                    bodyText += indent + "// " + line + "\n";
                    lineIndex++;
                } else {
                    bodyText += indent + line + "\n";
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        code = bodyText;
        classText = imports + classText;
        // The body ends with a newline, so whatever followed @code on its template line moves to
        // the next line.
        classText = classText.replace("@code", code);
        output.append(classText);
        // For example, with @code on index 6 of the template and two import lines in the block, 8
        // is returned.
        return lineIndex;
    }
    
    /**
     * Keeps letters, digits and underscores, turns whitespace after the first kept character into
     * '_', drops everything else, and prefixes '_' when the result starts with a digit; "1
     * my-test" becomes "_1_mytest". It returns "" when nothing is kept and null for null.
     */
    public static String createJavaCompatibleClassName(String name) {
        if (name != null) {
            char[] ch = name.toCharArray();
            StringBuilder s = new StringBuilder();
            boolean hasChar = false;
            for (char c : ch) {
                if (Character.isLetter(c) || Character.isDigit(c) || c == '_') {
                    s.append(c);
                    hasChar = true;
                } else if (hasChar && Character.isWhitespace(c)) {
                    s.append('_');
                }
            }
            if (!hasChar) {
                return "";
            } else {
                return Character.isDigit(s.charAt(0)) ? "_" + s : s.toString();
            }
        }
        return name;
    }
    
    /**
     * Compiles the specified Java code, optionally executes it and returns the interpret instance for the compiled class.
     * 
     * @param classBody the Java code
     * @param ctx the scripting context
     * @param execute whether to execute the compiled class
     * @return the interpret instance for the compiled class
     * @throws SyntaxErrorException if an error occured during the compilation or Java class creation
     */
    private JavaTestScriptInterpret compileOrExecuteJavaClass(String classBody, ScriptingContext ctx, boolean execute) throws SyntaxErrorException, IOException {
        
        StringBuilder builder = new StringBuilder();
        String className = null;
        
        // For a script file such as "login.tpr" the class name becomes "login__" plus the block
        // suffix; with no script file, or no extension after a non-leading dot, className stays
        // null and createJavaClass builds a suffix-only name.
        GenericWrapper wrapper = (GenericWrapper) ctx.get("CONTEXT_CURRENT_SCRIPT_WRAPPER");
        if (wrapper != null && wrapper.getScriptFile() != null) {
            // Derive the class name from the script file name and a block specific suffix.
            String name = wrapper.getScriptFile().getName();
            int i = name.lastIndexOf('.');
            if (i > 0) {
                name = name.substring(0, i);
                className = createJavaCompatibleClassName(name) + "__" + createClassNameSuffix(classBody, startElement);
            } 
        }

        // Stored for processErrors and map, which run while the interpret compiles or executes.
        codeStartLineIndex = createJavaClass(classBody, className, builder, startElement);
        String classText = builder.toString();

        // View action
        ScriptManager sm = ctx.getScriptManager();
        // The view action is replaced on every call: any earlier one is announced as removed
        // before the new one is announced as added.
        if (sm instanceof CommandListener) {
            CommandListener commandListener = (CommandListener) sm;
            if (viewActions.containsKey(startElement)) {
                Action a = viewActions.remove(startElement);
                commandListener.commandEvent(new CommandEvent(this, ctx, "EVENT_REMOVE_CUSTOM_ACTION_MSG", a));
            }
            Action a = new JavaCodeBlockViewAction(startElement, sm);
            viewActions.put(startElement, a);
            commandListener.commandEvent(new CommandEvent(this, ctx, "EVENT_ADD_CUSTOM_ACTION_MSG", a));
        }

        // The hash covers the whole generated class, so changes to the template or the class name
        // also count as changed code.
        int hashCode = classText.hashCode();
        
        // Compiling or executing can change the context interpret, so the original is restored in
        // the finally block.
        TestScriptInterpret origInterpret = ctx.getInterpret();
        try {
            
            JavaBlockEntry entry;
            synchronized (mapLock) {
                // Only the map access is locked; compiling and executing run outside the lock.
                entry = blockStartMap.get(startElement);
            }

            if (entry != null) {

                int oldHashCode = entry.hashCode;
                ti = entry.interpret;
                List<SyntaxErrorException> errorList;
                synchronized (mapLock) {
                    errorList = errorMap.get(ti);
                }
                boolean errors = errorList != null && !errorList.isEmpty();
                
                // Reuse needs the same class-text hash and no errors recorded by the last compile
                // of the cached interpret.
                if (oldHashCode == hashCode && !errors) {
                    // There should be no need to recompile the code.
                    if (errorList != null && errorList.size() > 0) {
                        List<SyntaxErrorException> contextErrors = (List) ctx.get("CONTEXT_COMPILATION_ERRORS");
                        if (contextErrors == null) {
                            ctx.put("CONTEXT_COMPILATION_ERRORS", errorList);
                        } else {
                            contextErrors.addAll(errorList);
                        }
                    }
                                        
                    if (debug) System.out.println("JavaWrapper: Reusing previously compiled code.");
                    
                } else {

                    // Code has changed or has errors, need to update the interpret
                    if (debug) System.out.println("JavaWrapper: Compiling Java code block because " + (errors ? "there are syntax errors." : "the code has changed."));
                    // The cached interpret and its document are reused: the stored hash is
                    // updated, old errors are dropped, and the document text is replaced wholesale
                    // before compiling.
                    entry.hashCode = hashCode;
                    synchronized (mapLock) {
                        errorMap.remove(ti);
                    }
                    ti.getDocument().remove(0, ti.getDocument().getLength());
                    ti.getDocument().insertString(0, classText, null);
                    ti.setURI(null, false);
                    ti.setScriptManager(sm);
                    // This wrapper is the element mapper only while compiling, since the cached
                    // interpret outlives this call and can be used by other wrappers for the same
                    // element.
                    ti.setElementMapper(this);
                    ti.compile(ctx);
                    ti.setElementMapper(null);
                }

            } else {

                if (debug) System.out.println("JavaWrapper: Compiling anew.");
                // Code has not yet been interpreted
                ti = (JavaTestScriptInterpret) TestScriptInterpretFactory.getInstance().createByType(JavaTestScriptInterpret.TYPE);
                ti.getDocument().insertString(0, classText, null);
                ti.setScriptManager(ctx.getScriptManager());
                ti.setElementMapper(this);
                ti.setModified(true);
                ti.compile(ctx);
                synchronized (mapLock) {
                    blockStartMap.put(startElement, new JavaBlockEntry(ti, hashCode));
                }
                ti.setElementMapper(null);
            }
            
            if (execute) {
                ti.setElementMapper(this);
                // The wrapper listens only while the block runs, so scriptEvent can pass stop and
                // pause requests between the two interprets; it is removed again in the finally
                // block.
                sm.addScriptListener(new WeakReference(this));
                ti.execute(ctx);
                ti.setElementMapper(null);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure during compiling or running, including document and compiler errors, is
            // reported as a SyntaxErrorException carrying the original message.
            throw new SyntaxErrorException("Java code block error: " + ex.getMessage());
        } finally {
            ctx.put("CONTEXT_INTERPRET", origInterpret);
            sm.removeScriptListener(this);
        }
        return ti;
    }
    
    /**
     * Parses the content of the Java block and creates the Java class.
     * @param e the start element
     * @param ctx the scripting context
     * @param execute whether to execute the compiled class
     * @throws SyntaxErrorException if an error occured during the compilation or Java class creation
     */
    private void processJavaCode(Element e, ScriptingContext ctx, boolean execute) throws SyntaxErrorException {
        StringBuilder b = new StringBuilder();
        // endElement is set before compiling, so processErrors can cap mapped error lines at the
        // closing line.
        endElement = getBlockText(e, b);
        try {
            compileOrExecuteJavaClass(b.toString(), ctx, execute);
        } catch (IOException ex) {
            throw new SyntaxErrorException(ex.getMessage(), ex);
        }
    }   
        
    /**
     * Returns the line element that follows the line containing e's start, or null when e is on
     * the last line.
     */
    private static Element getNextElement(Element e) {
        Element e1 = null;
        Element root = e.getDocument().getDefaultRootElement();
        int index = root.getElementIndex(e.getStartOffset()) + 1;
        if (root.getElementCount() > index) {
            e1 = root.getElement(index);
        }
        return e1;
    }
    
    /** 
     * Reads the code of the {@code java {} } block starting at the specified element into the buffer
     * and returns the element containing the closing {@code } endjava} line.
     */
    static Element getBlockText(Element startElement, StringBuilder buf) throws SyntaxErrorException {
        String s = DocumentUtils.getElementText(startElement).toLowerCase().trim();
        // After trimming, and ignoring case, the start line must be "java" followed by optional
        // whitespace and "{"; "JAVA {" and "java{" pass, "javascript {" does not.
        if (s.startsWith("java") && s.length() >= 5 && s.substring(4).trim().equals("{")) {
            Element end = null;
            Element e = getNextElement(startElement);
            if (e != null) {
                end = e;
                // Each line before the end line is appended with a newline; the end line itself is
                // not, and reaching the end of the document without it is an error.
                do {
                    s = DocumentUtils.getElementText(e);
                    if (isEndElement(s)) {
                        return end;
                    } else {
                        buf.append(s).append("\n");
                        e = getNextElement(e);
                        if (e != null) {
                            end = e;
                        }
                    }
                } while (e != null);
            }
            throw new SyntaxErrorException("Incorrectly terminated Java block - can't find the '} endjava' line!");                        
        } else {
            throw new SyntaxErrorException("Invalid Java block start - expected 'java {'");
        }
    }
    
    /**
     * Matches "}" followed by optional whitespace and "endjava" in any case, such as "  }  EndJava
     * ".
     */
    private static boolean isEndElement(String text) {
        text = text.trim();
        if (text.startsWith("}")) {
            text = text.substring(1).trim();
            return text.equalsIgnoreCase("endjava");
        }
        return false;
    }
    
    // ------------------------------------ Java Element Mapper implementation ---------------------------------------
    
    public void processErrors(JavaTestScriptInterpret interpret, DiagnosticCollector<JavaFileObject> src, List<SyntaxErrorException> target, List<SyntaxErrorException> referenceErrors, SimpleJavaFileObject mo) {
        // Called by the interpret while this wrapper is its element mapper, that is, during
        // compile.
        StyledDocument doc = (StyledDocument) startElement.getDocument();
        List<SyntaxErrorException> javaErrors = new ArrayList();

        // The line of the end element; mapped error lines are capped there, so errors in template
        // lines after the code point at the `} endjava` line.
        int maxLine = endElement != null ? DocumentUtils.getLineForOffset(doc, endElement.getStartOffset() + 1): -1;
        for (Diagnostic d : src.getDiagnostics()) {
            Object source = d.getSource();
            // Only errors are mapped; warnings and notes are ignored.
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                if (source != null && source.equals(mo)) {
                    SyntaxErrorException e = new SyntaxErrorException(d.getMessage(null));
                    int line = (int) d.getLineNumber();
                    // Consider import statements inserted before the provided user code.
                    if (line < codeStartLineIndex) {
                        line = blockStart - 1;
                    } else {
                        line = (line - codeStartLineIndex) + blockStart - 1;
                    }
                    if (maxLine >= 0) {
                        line = Math.min(line, maxLine);
                    }
                    e.setLineIndex(line);
                    e.setElement(DocumentUtils.getElementForLine(doc, line, doc.getDefaultRootElement()));
                    if (parentWrapper != null) {
                        e.setScriptFile(parentWrapper.getScriptFile());
                    }
                    target.add(e);
                    javaErrors.add(e);
                } else {
                    // Error outside the current Java class
                    SyntaxErrorException e = new SyntaxErrorException(d.getMessage(null));
                    e.setLineIndex((int) d.getLineNumber());
                    if (source != null) {
                        e.setScriptFile(new File(source.toString()));
                    }
                    referenceErrors.add(e);
                }
            }
        }
        synchronized (mapLock) {
            // Replaces the stored list for this interpret even when it is empty, which decides
            // whether the next call recompiles.
            errorMap.put(interpret, javaErrors);
        }
    }
    
    public Element map(JavaTestScriptInterpret interpret, Element e) {
        // Map the line of the generated class back to the line of the code block in the script.
        StyledDocument sourceDoc = (StyledDocument) e.getDocument();
        int sourceLine = DocumentUtils.getLineForOffset(sourceDoc, e.getStartOffset());
        StyledDocument targetDoc = (StyledDocument) startElement.getDocument();
        // Same offset as in processErrors, but with document line indexes: the generated line at
        // codeStartLineIndex maps to blockStart, and each later line maps one further down.
        int targetLine = sourceLine - codeStartLineIndex + blockStart;
        return DocumentUtils.getElementForLine(targetDoc, targetLine, targetDoc.getDefaultRootElement());
    }
    
    // ------------------------------------ DocumentWrapper interface implementation --------------------------------
    
    public Element getEndElement() {
        // Null until the block text has been read by processJavaCode or convertContent.
        return endElement;
    }    
    
    public String getCode() {
        return "java";
    }    

    // Plugin implementation
    
    public String getDisplayName() {
        // Plugin metadata consists of fixed strings and application-wide values; the version and
        // the lowest supported version both report the current application version.
        return "Java block interpret";
    }

    public String getDescription() {
        return "Interpret allowing to use Java code inside TPR test scripts.";
    }

    public String getUniqueId() {
        return "T-Plan_Robot_Enterprise_java_block_wrapper";
    }

    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    public int[] getVersion() {
        return Utils.getVersion();
    }

    public Class getImplementedInterface() {
        return NestedBlockInterpret.class;
    }

    public boolean requiresRestart() {
        return true;
    }

    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    public Date getDate() {
        return Utils.getReleaseDate();
    }

    public int[] getLowestSupportedVersion() {
        return Utils.getVersion();
    }

    public String getMessageBeforeInstall() {
        return null;
    }

    public String getMessageAfterInstall() {
        return null;
    }

    public void checkDependencies(PluginManager pm) throws DependencyMissingException {
        
    }

    public String convertContent(int targetType) {
        // For target type 2, returns the raw block code between the start and end lines rather
        // than the generated class, and refreshes endElement; other types, or a malformed block,
        // give null.
        if (targetType == 2) {
            try {
                StringBuilder b = new StringBuilder();
                endElement = getBlockText(startElement, b);
                return b.toString();
            } catch (SyntaxErrorException ex) {
                return null;
            }
        } else {
            return null;
        }
    }    
    
    /**
     * Forwards stop and pause events between the code block interpret and the parent interpret.
     */
    public void scriptEvent(ScriptEvent event) {
        // Copied once, so that both branches of one event use the same parent instance.
        WeakReference<TestScriptInterpret> parentRef = parentInterpret;
        TestScriptInterpret parent = parentRef == null ? null: parentRef.get();
        switch (event.getType()) {
            case ScriptEvent.SCRIPT_EXECUTION_STOPPED:
                // A stop raised by the block interpret stops the parent; a stop from anywhere else
                // stops the block interpret.
                if (event.getInterpret().equals(ti))
                    parent.setStop(event.getSource(), true, false, (String)event.getCustomObject());
                else 
                    ti.setStop(event.getSource(), true, false, (String)event.getCustomObject());
                break;
                
            case ScriptEvent.SCRIPT_EXECUTION_PAUSED:
            case ScriptEvent.SCRIPT_EXECUTION_RESUMED:
                boolean pause = event.getType() == ScriptEvent.SCRIPT_EXECUTION_PAUSED;
                // Pause and resume raised by the block interpret go to the parent; those from
                // elsewhere first stop the block if the parent has stopped, passing on the
                // parent's manual flag and stop reason.
                if (event.getInterpret().equals(ti)) {
                    parent.setPause(event.getSource(), pause, (String) event.getCustomObject());
                } else {
                    if (parent.isStop()) 
                        ti.setStop(parentInterpret, true, parent.isManualStop(), (String)parent.getExecutionContext().get("CONTEXT_STOP_REASON"));
                    // Pause the block interpret without firing events
                    ti.setFireEventsEnabled(false);
                    ti.setPause(event.getSource(), pause, (String) event.getCustomObject());
                    ti.setFireEventsEnabled(true);
                }
                break;

            case ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED:
                // On each executed line, a stop of the parent is passed on to the block interpret,
                // so a running block ends when its parent stops.
                if (parent.isStop()) 
                    ti.setStop(parentInterpret, true, parent.isManualStop(), (String)parent.getExecutionContext().get("CONTEXT_STOP_REASON"));
                break;
        }
    }

    public void setConfiguration(UserConfiguration cfg) {
        
    }

    public List<Preference> getPreferences() {
        List<Preference> preferences = new ArrayList();
        // Uses the same key that createJavaClass reads the template from, and is shown with 15
        // text rows.
        Preference preference = new Preference("javaCodeBlock.classTemplate", 12, "", 
                "<html><body>This Java class template is used for conversion of Java code blocks to Java test scripts.<br>"
                + "See the <a href=\"http://localdoc/scripting/commref.html#javablock\">Java Code Blocks specification</a> for more information.<br><br>"
                + "Do not remove the <i>@className</i> and <i>@code</i> keywords. They are replaced during conversion<br>"
                + "with a dynamically created class name and the block code.");
        preference.setPreferredContainerName("Class Template");
        preference.setTextRowsToDisplay(15);
        preferences.add(preference);
        return preferences;
    }

    public void configurationChanged(ConfigurationChangeEvent evt) {
        if (evt.getPropertyName().equals("javaCodeBlock.classTemplate")) {
            
        }
    }     

    @Override
    public boolean isWithinSelection(Element e, boolean validationMode, ScriptingContext context) {
        // Every element counts as within the selection.
        return true;
    }   
    
    /**
     * Drops everything cached for blocks of the given document: the cache entry, its recorded
     * errors and its view action, and destroys the interpret. Keys are copied first because
     * entries are removed during the loop; a null document is ignored.
     */
    public static void cleanUpDocumentReferences(Document doc) {
        if (doc != null) {
            synchronized (mapLock) {
                List<Element> elements = new ArrayList(blockStartMap.keySet());
                for (Element element: elements) {
                    if (doc.equals(element.getDocument())) {
                        JavaBlockEntry entry = blockStartMap.remove(element);
                        errorMap.remove(entry.interpret);
                        entry.interpret.destroy();
                        viewActions.remove(element);
                    }
                }
            }
        }
    }

       
    /**
     * Holds the mutable class-text hash, which is updated on recompile. As a non-static inner
     * class, each entry also references the wrapper that created it.
     */
    class JavaBlockEntry {
        JavaTestScriptInterpret interpret;
        int hashCode;
        
        JavaBlockEntry(JavaTestScriptInterpret interpret, int hashCode) {
            this.interpret = interpret;
            this.hashCode = hashCode;
        }
    }
    
}
