package com.draroren.robot.gui.editor;

import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.wrappers.ProcedureWrapper;
import com.draroren.robot.util.DocumentUtils;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * A tab of the document pane: the {@link Editor} of one test script. It compiles the script,
 * marks the lines with errors, folds the procedures and follows the executed line.
 * <p>
 * Property changes: "modified" (Boolean) when the text starts or stops differing from the file,
 * "compilationErrors" (the list of {@link SyntaxErrorException}s) after each compilation.
 */
public class EditorPnl extends JPanel implements DocumentListener, ScriptListener {

    private final TestScriptInterpret testScript;
    private final Editor editor;
    private boolean modified;
    private List<SyntaxErrorException> errors = Collections.emptyList();

    /**
     * Creates the editor of a script.
     * @param testScript the interpret holding the script, with its script manager set.
     */
    public EditorPnl(TestScriptInterpret testScript) {
        super(new BorderLayout());
        this.testScript = testScript;
        editor = new Editor(this);
        add(new JScrollPane(editor), BorderLayout.CENTER);
        testScript.getDocument().addDocumentListener(this);
        // Only a weak reference is handed to the script manager, and nothing here removes the
        // listener, so the manager's list does not by itself keep a closed tab reachable.
        testScript.getScriptManager().addScriptListener(new WeakReference<ScriptListener>(this));
    }

    /**
     * Returns the interpret of the edited script.
     * @return the interpret.
     */
    public TestScriptInterpret getTestScript() {
        return testScript;
    }

    /**
     * Returns the text component.
     * @return the editor.
     */
    public Editor getEditor() {
        return editor;
    }

    /**
     * Compiles the script, marks the lines with errors and refreshes the procedure blocks. The
     * errors are fired as the property "compilationErrors".
     */
    @SuppressWarnings("unchecked")
    public void compile() {
        ScriptManager sm = testScript.getScriptManager();
        ScriptingContext ctx = sm.createDefaultContext(testScript);
        // The flag goes into the context before compiling, and the errors are read back from that
        // same context afterwards.
        ctx.put(ScriptingContext.CONTEXT_COMPILATION_FLAG, Boolean.TRUE);
        testScript.compile(ctx);
        List<SyntaxErrorException> list = (List<SyntaxErrorException>) ctx.get(ScriptingContext.CONTEXT_COMPILATION_ERRORS);
        // The previous list is kept so the property change below carries both the old and the new
        // errors.
        List<SyntaxErrorException> old = errors;
        // The list is copied so later changes to the context's list do not alter this panel's
        // errors. No error list becomes an empty list, so getCompilationErrors never returns null.
        errors = list == null ? Collections.<SyntaxErrorException>emptyList() : new ArrayList<>(list);
        List<Element> lines = new ArrayList<>();
        for (SyntaxErrorException ex : errors) {
            // Errors that belong to another file give null and mark no line.
            Element e = getErrorElement(ex);
            if (e != null) {
                lines.add(e);
            }
        }
        editor.setErrorLines(lines);
        // The blocks are built after the error lines are known, because a block is flagged when it
        // contains one of them.
        updateBlocks(ctx, lines);
        firePropertyChange("compilationErrors", old, errors);
    }

    /**
     * Returns the line of an error in this script, or null when the error lies elsewhere.
     * @param ex the error.
     * @return the line element, or null.
     */
    public Element getErrorElement(SyntaxErrorException ex) {
        Document doc = testScript.getDocument();
        Element e = ex.getElement();
        // An element of this document is used directly. An element of another document falls
        // through to the file and index checks.
        if (e != null && e.getDocument() == doc) {
            return e;
        }
        File f = getFile();
        // An error is dropped only when both files are known and differ. If either is unknown, its
        // line index is taken to refer to this script.
        if (ex.getScriptFile() != null && f != null && !ex.getScriptFile().getAbsoluteFile().equals(f.getAbsoluteFile())) {
            return null;
        }
        // The index is zero-based. In a 10-line script, index 10 or -1 gives null.
        if (ex.getLineIndex() >= 0 && ex.getLineIndex() < doc.getDefaultRootElement().getElementCount()) {
            return doc.getDefaultRootElement().getElement(ex.getLineIndex());
        }
        return null;
    }

    /** Returns the errors of the last compilation. */
    public List<SyntaxErrorException> getCompilationErrors() {
        return errors;
    }

    /**
     * Makes the collapsible blocks: the foldable areas of an editor friendly interpret, or else
     * the procedures defined in this script.
     */
    private void updateBlocks(ScriptingContext ctx, List<Element> errorLines) {
        List<CollapsibleBlock> blocks = new ArrayList<>();
        Document doc = testScript.getDocument();
        Map<String, int[]> areas = testScript instanceof EditorFriendlyInterpret && ((EditorFriendlyInterpret) testScript).canCollapseCode()
                ? ((EditorFriendlyInterpret) testScript).getCollapsibleAreas() : null;
        Object o = ctx.get(ScriptingContext.CONTEXT_PROCEDURE_MAP);
        // Foldable areas of an editor friendly interpret take precedence; the procedure map is
        // used only when there are none.
        if (areas != null) {
            for (Map.Entry<String, int[]> a : areas.entrySet()) {
                Element s = DocumentUtils.getElementForOffset(doc, a.getValue()[0]);
                Element e = DocumentUtils.getElementForOffset(doc, a.getValue()[1]);
                // A block must span at least two lines. An area whose end offset lies on its start
                // line is skipped.
                if (s != null && e != null && e.getStartOffset() > s.getStartOffset()) {
                    blocks.add(block(s, e, a.getKey(), errorLines));
                }
            }
        } else if (o instanceof Map) {
            for (Object v : ((Map<?, ?>) o).values()) {
                if (v instanceof ProcedureWrapper) {
                    ProcedureWrapper pw = (ProcedureWrapper) v;
                    Element s = pw.getStartElement(), e = pw.getEndElement();
                    if (s != null && e != null && s.getDocument() == testScript.getDocument() && e.getStartOffset() > s.getStartOffset()) {
                        // The block's name is the procedure's first line, trimmed, followed by "
                        // ...".
                        blocks.add(block(s, e, DocumentUtils.getElementText(s).trim() + " ...", errorLines));
                    }
                }
            }
        }
        ((CollapsibleEditorKit) editor.getEditorKit()).setBlocks(blocks);
    }

    /** Creates a block, marked when one of the error lines lies in it. */
    private static CollapsibleBlock block(Element first, Element last, String name, List<Element> errorLines) {
        CollapsibleBlock b = new CollapsibleBlock(first, last, name);
        for (Element el : errorLines) {
            if (b.contains(el)) {
                b.setContainsErrors(true);
            }
        }
        return b;
    }

    /**
     * Returns the script file, or null for a script not saved yet.
     */
    public File getFile() {
        // Only a "file" URI gives a file. Any other scheme is treated like an unsaved script.
        return testScript.getURI() == null || !"file".equals(testScript.getURI().getScheme()) ? null : new File(testScript.getURI());
    }

    /**
     * Returns whether the text differs from the file.
     */
    public boolean isModified() {
        return modified;
    }

    private void setModified(boolean modified) {
        boolean old = this.modified;
        this.modified = modified;
        firePropertyChange("modified", old, modified);
    }

    /**
     * Writes the script to a file (UTF-8) and makes it the script's file.
     * @param file the target file.
     * @throws IOException when the file can not be written.
     */
    public void save(File file) throws IOException {
        Document doc = testScript.getDocument();
        try {
            Files.write(file.toPath(), doc.getText(0, doc.getLength()).getBytes(StandardCharsets.UTF_8));
        } catch (BadLocationException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        testScript.setURI(file.toURI(), false);
        // The modified flag is cleared only after the write succeeded. A failed write leaves it
        // set.
        setModified(false);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Only the first edit after a save fires "modified". Later edits find the flag already
        // set.
        if (!modified) {
            setModified(true);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        if (!modified) {
            setModified(true);
        }
    }

    /**
     * Attribute changes do not count as modifications.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * Follows the execution of this script: highlights the executed line and refreshes the
     * actions when the execution starts and ends.
     */
    @Override
    public void scriptEvent(final ScriptEvent event) {
        final int type = event.getType();
        if (type != ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED && type != ScriptEvent.SCRIPT_EXECUTION_STARTED
                && type != ScriptEvent.SCRIPT_EXECUTION_FINISHED) {
            return;
        }
        // The current element is read from the context on the thread that fires the event, before
        // the work is handed over.
        final Object el = event.getContext() == null ? null : event.getContext().get(ScriptingContext.CONTEXT_CURRENT_ELEMENT);
        // The editor is updated on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (type == ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED) {
                    // An executed line in another document, for example a procedure of another
                    // script, is not highlighted here.
                    if (el instanceof Element && ((Element) el).getDocument() == testScript.getDocument()) {
                        editor.highlight((Element) el, Integer.MAX_VALUE);
                    }
                } else {
                    if (type == ScriptEvent.SCRIPT_EXECUTION_FINISHED) {
                        // The highlight is cleared only when the execution finishes. Start and
                        // finish both refresh the actions.
                        editor.highlight(null, 0);
                    }
                    editor.updateActions();
                }
            }
        });
    }
}
