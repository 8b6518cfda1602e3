/*
 * Gives a Java test script editor basic editing features. Each call goes to a parser-backed helper
 * loaded by reflection when one can be found; otherwise the class uses its own character scanning
 * or returns a fixed default. The helper is looked up once per instance, first on the current
 * class path and then in javaparser jars from the install directory. A null helper makes every
 * delegating method return its fallback. The SimpleJavaParser element hierarchy and the fallback
 * header/footer areas are cached per instance, and every text insert or removal in the script's
 * document clears that cache. getCode and createPartialTestScript use the areas and the hierarchy
 * to widen a selection to whole statements and rebuild a script that keeps the original line
 * numbering, while the inner format action re-indents the whole document by brace level.
 */
package com.draroren.robot.scripting.interpret.java;

import com.draroren.robot.gui.editor.Editor;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.interpret.AbstractTestScriptDocument;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.RefactoringCapable;
import com.draroren.robot.scripting.interpret.RefactoringTask;
import com.draroren.robot.scripting.interpret.ScriptReferenceLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.java.SimpleJavaParser.ElementType;
import com.draroren.robot.scripting.interpret.java.SimpleJavaParser.JavaElement;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * <p>
 * This class implements basic support for the {@link EditorFriendlyInterpret}
 * functions.</p>
 */
class FallBackJavaParser
        implements EditorFriendlyInterpret, DocumentListener,
        RefactoringCapable {

    /**
     * Held weakly so this helper does not keep the interpreter alive; once it is collected,
     * getInterpret returns null and the methods that check for that return early with null, -1 or
     * nothing.
     */
    private WeakReference<TestScriptInterpret> interpret;
    /**
     * Set once the reflective lookup in getEditorSupport has run, whether or not it found the
     * helper, so a failed lookup is not retried for this instance.
     */
    private boolean editorSupportCreated = false;
    /**
     * Parser-backed helper; it stays null when the library could not be loaded, and the delegating
     * methods test for that before falling back.
     */
    private EditorFriendlyInterpret editorSupport;
    /**
     * Static, so the missing-library warning is printed at most once per JVM across all instances;
     * isCodeInsertionSupported also reads it.
     */
    private static boolean japaMissingWarningShown = false;
    /**
     * Holds "hierarchy" (the SimpleJavaParser element list) and "ca" (the fallback collapsible
     * areas); the document listener methods wipe it on each insert or removal so stale offsets are
     * not reused.
     */
    private Map<String, Object> cache = Collections.synchronizedMap(new HashMap());
    /**
     * One parser shared by all instances; getHierarchy is its only caller in this class.
     */
    static final SimpleJavaParser simpleJavaParser = new SimpleJavaParser();
    static final int[] cnt = new int[1];
    /**
     * Any value of the fallBackJavaParser system property turns on printing of the getCode matches
     * and of each generated partial script.
     */
    static private boolean debug = System.getProperty("fallBackJavaParser") != null;

    /**
     * Listens to the interpreter's document so that edits invalidate the cache; the interpreter
     * must already have its document when this is built.
     */
    FallBackJavaParser(TestScriptInterpret interpret) {
        this.interpret = new WeakReference(interpret);
        interpret.getDocument().addDocumentListener(this);
    }

    /**
     * Loads the helper lazily. It first looks up the class by name through the current class
     * loader; on any failure it adds every javaparser*.jar in the install directory through
     * PluginManager.addURL and retries the same lookup. The helper's JavaTestScriptInterpret
     * constructor receives this object's interpreter.
     */
    private EditorFriendlyInterpret getEditorSupport() {
        if (!editorSupportCreated) {
            try {
                Class clazz = Class.forName(getClass().getPackage().getName() + ".japa.JavaParserWrapper");
                Constructor c = clazz.getConstructor(JavaTestScriptInterpret.class);
                editorSupport = (EditorFriendlyInterpret) c.newInstance(getInterpret());
            } catch (Throwable t) {
                // Only files named javaparser...jar directly inside the install directory are
                // considered; listFiles gives null when that path is not a readable directory,
                // hence the null check below.
                File[] jars = new File(Utils.getInstallPath()).listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith("javaparser") && name.endsWith(".jar");
                    }
                });

                if (jars != null && jars.length > 0) {
                    // Try to load the jars...
                    for (File f : jars) {
                        try {
                            // A jar that cannot be added is reported and skipped; the retry still
                            // runs with whatever jars were added.
                            PluginManager.addURL(f.toURI().toURL());
                        } catch (Throwable e) {
                            System.out.println("Failed to load " + f.getAbsolutePath() + ": " + e.getMessage());
                        }
                    }
                    try {
                        Class clazz = Class.forName(getClass().getPackage().getName() + ".japa.JavaParserWrapper");
                        Constructor c = clazz.getConstructor(JavaTestScriptInterpret.class);
                        editorSupport = (EditorFriendlyInterpret) c.newInstance(getInterpret());
                        // Only the retry path returns here; a success on the first try reaches the
                        // flag assignment after the catch.
                        editorSupportCreated = true;
                        return editorSupport;
                    } catch (Throwable e) {
                    }
                }
                // A NoClassDefFoundError is the expected missing-library case and gets only the
                // warning line; any other first-attempt failure also prints its stack trace, while
                // the retry's failure is discarded.
                if (!japaMissingWarningShown) {
                    System.out.println("WARNING: Java Parser library not present - disabling advanced editor features!");
                    if (!(t instanceof NoClassDefFoundError)) {
                        t.printStackTrace();
                    }
                    japaMissingWarningShown = true;
                }
            }
            // Reached after a first-try success or a final failure; from here editorSupport is
            // fixed for this instance.
            editorSupportCreated = true;
        }
        return editorSupport;
    }

    /**
     * True only when collapsible areas exist and neither offset falls inside one, each area being
     * the half-open range [start, end). With header {0,120} and footer {500,520}, (130,200) is
     * editable, (100,200) is not, and (130,500) is not because 500 is the footer's start. With no
     * areas the answer is false.
     */
    boolean isInsideEditableArea(int start, int end) {
        LinkedHashMap<String, int[]> m = getCollapsibleAreas();
        if (m != null && m.size() > 0) {
            for (int[] p : m.values()) {
                if (start >= p[0] && start < p[1]
                        || end >= p[0] && end < p[1]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses once and reuses the list until the next edit clears the cache; while a cached list
     * exists, the doc argument is not read.
     */
    List<JavaElement> getHierarchy(Document doc) {
        List<JavaElement> l = (List<JavaElement>) cache.get("hierarchy");
        if (l == null) {
            l = simpleJavaParser.parse(doc);
            cache.put("hierarchy", l);
        }
        return l;
    }

    /**
     * Get the start and end code-block offsets covered with the start and end
     * offsets.
     */
    int[] getCode(Document doc, int start, int end) {
        List<JavaElement> l = getHierarchy(doc);
        JavaElement topElement = null;
        JavaElement bottomElement = null;
        int topIndex = 0;

        // Get the most covering top-start and bottom-end element
        for (int i = 0; i < l.size(); i++) {
            JavaElement el = l.get(i);
            // Only blocks and statements count. A later entry containing start replaces the top
            // and resets the bottom, and any later entry containing end or lying inside the
            // selection becomes the bottom, so the last qualifying entries in list order win.
            if (el.isBlock() || el.isStatement()) {
                if (el.contains(start)) {
                    topElement = el;
                    // topIndex is where the extension scan below starts.
                    topIndex = i;
                    bottomElement = el;
                }
                if (el.contains(end) || el.isInside(start, end)) {
                    bottomElement = el;
                }
            }
        }

        // A selection start outside every block and statement cannot be mapped and is reported as
        // an error rather than as an empty range.
        if (topElement == null) {
            throw new IllegalStateException("Failed to find the top element for the given selection start offset!");
        }
        if (bottomElement == null) {
            throw new IllegalStateException("Failed to find the bottom element for the given selection end offset!");
        }
        if (debug) {
            System.out.println("First filter:\n"
                    + "  top=\"" + topElement + "\"\n"
                    + "  bottom=\"" + bottomElement + "\"");
        }
        // If any of those is a statement, get its topmost parent
        JavaElement el = topElement.getTopmostParentStatement();
        if (el != null) {
            topElement = el;
        }
        el = bottomElement.getTopmostParentStatement();
        if (el != null) {
            bottomElement = el;
        }

        // Let's verify the top element offset and maybe somewhat extend the top
        // part of the selection. I.e. in case we have the following selection:
        // 
        // try {
        //   int i=0;|
        //   int j=10;
        //   assertSame(i,j);
        // } catch (Exception e) {
        // }|
        //
        // The parser will match the whole try block without the { and } literals.
        // We need to include them so that we exceed over the same branches of
        // both the top and bottom elements.
        // So, let's search for another element whose start is >= the top start...
        if (topElement.isBlock() && !topElement.isInBranchDefinition(start)) {
            // Walks forward from the top element's index. The first element starting at or after
            // the selection start either is not under the top block, which ends the search, or, if
            // it sits in the same branch as the start offset, becomes the new top; elements in
            // another branch are passed over.
            for (int i = topIndex; i < l.size(); i++) {
                el = l.get(i);
                if (el.start >= start) {
                    if (!topElement.isParent(el)) {
                        // Another branch
                        break;
                    } else if (!topElement.areOffsetsInDifferentBranches(start, el.start)) {
                        topElement = el;
                        break;
                    }
                }
            }
        }

        // If one is the other's parent, get the parent
        if (topElement.isBlock() && topElement.contains(bottomElement.start)) {
            // The top block encloses the bottom's start, so both collapse to their common parent
            // and the range covers that whole element.
            topElement = bottomElement = topElement.getCommonParent(bottomElement);
        } else if (bottomElement.isBlock() && bottomElement.contains(topElement.start)) {
            // Mirror case: the bottom block encloses the top's start.
            topElement = bottomElement = topElement.getCommonParent(bottomElement);
        } else if (!bottomElement.getParent().equals(topElement.getParent())) {
            // Nope, non-block elements and a different parent. Make the bottom
            // element the next sibling of the top element
            topElement = topElement.getSibling(bottomElement);
            // With different parents, each end is replaced by what getSibling returns for the
            // other end; the second call already sees the updated top.
            bottomElement = bottomElement.getSibling(topElement);
        } else if (topElement.getParent().areOffsetsInDifferentBranches(topElement.start, bottomElement.start)) {
            // Same parent but different branches of it (for example a try and its catch): only the
            // common parent can be cut out whole.
            topElement = bottomElement = topElement.getCommonParent(bottomElement);
        }
        // Spans from the first offset of the top element to the end offset of the bottom element.
        return new int[]{topElement.start, bottomElement.end};
    }

    /**
     * Create a partial test script containing the contents between the start
     * and end offsets. If customizeCatch is set, the branches following the
     * try block of the test method are replaced with a generic catch which
     * rethrows StopRequestException and wraps other exceptions into an
     * IllegalStateException. The contents of an existing finally block are kept.
     */
    void createPartialTestScript(StringBuilder s, int start, int end, boolean customizeCatch)
            throws BadLocationException, IllegalStateException {
        // Reads the areas map by position, header first and footer second, which is the order the
        // fallback scanner inserts them.
        LinkedHashMap<String, int[]> m = getCollapsibleAreas();
        TestScriptInterpret interpret = this.interpret == null ? null : this.interpret.get();
        if (interpret == null) {
            return;
        }
        Element after;
        String ln;
        int estart;
        int eend;
        StyledDocument doc = interpret.getDocument();

        // Copy the imports and class header...
        Iterator<int[]> i = m.values().iterator();
        // The first area is the header; its lines are copied whole, the last line's newline being
        // dropped by the -1 and re-added explicitly.
        int[] area = i.next();
        Element headerStartPara = doc.getParagraphElement(area[0]);
        Element headerEndPara = doc.getParagraphElement(area[1]);
        // end1 is the offset just past the header's last line; it is reused below to find the try
        // block that wraps the test body.
        int end1 = headerEndPara.getEndOffset();
        String header1 = doc.getText(headerStartPara.getStartOffset(), end1 - headerStartPara.getStartOffset() - 1);
        s.append(header1).append("\n");

        // The first line following the header
        after = DocumentUtils.getElementAfter(headerEndPara);

        // Locate the class footer
        area = i.next();
        // The second area is the footer; its first line bounds the copy loop below.
        headerStartPara = doc.getParagraphElement(area[0]);
        headerEndPara = doc.getParagraphElement(area[1]);

        // Get the offsets of the code covering the selection
        int[] coords = getCode(doc, start, end);
        // codeStart..codeEnd is the selection widened by getCode to whole statements or blocks;
        // getCode's IllegalStateException for an unmappable selection propagates to the caller.
        int codeStart = coords[0];
        int codeEnd = coords[1];

        // Copy the selected code; lines outside of it are replaced with empty
        // lines to keep the line numbering.
        estart = after.getStartOffset();
        eend = after.getEndOffset();
        int max = headerStartPara.getStartOffset();
        do {
            if (estart >= codeStart && estart < codeEnd
                    || eend >= codeStart && eend <= codeEnd
                    || (estart <= codeStart && eend >= codeEnd)) {
                if (codeStart > estart) {
                    estart = codeStart;
                }
                if (codeEnd < eend) {
                    eend = codeEnd;
                }
                ln = doc.getText(estart, eend - estart);
                s.append(ln);
                // A line cut before its end lost its newline, so one is added; an uncut line
                // already carries its own.
                if (eend < after.getEndOffset()) {
                    s.append("\n");
                }
            } else {
                s.append("\n");
            }
            after = DocumentUtils.getElementAfter(after);
            estart = after.getStartOffset();
            eend = after.getEndOffset();
        } while (after != null && estart < max);

        // Now potentially process the contents after the last element following the header (till EOF)
        estart = headerStartPara.getStartOffset();
        // By default everything from the footer's first line to the end of the document is
        // appended unchanged; customizeCatch may move that start past the try block.
        if (customizeCatch) {
            // Find the try block wrapping the test code
            JavaElement block = null;
            List<JavaElement> l = getHierarchy(doc);
            // The wrapping try is the first TYPE_TRY element that contains both the offset just
            // before the footer and the one just after the header, so it encloses the whole test
            // body.
            for (JavaElement el : l) {
                if (el.getType() == ElementType.TYPE_TRY
                        && el.contains(headerStartPara.getStartOffset() - 1)
                        && el.contains(end1 + 1)) {
                    block = el;
                    break;
                }
            }
            if (block != null && block.literals != null) {
                int branches = block.branchOffsets.size();
                // Needs a try branch plus at least one more; with only a try branch the footer is
                // copied as it is.
                if (branches >= 2) {
                    // <try branch> <catch branch> {optional <finally branch>}
                    coords = block.branchOffsets.get(1);
                    int startLine = DocumentUtils.getLineForOffset(doc, coords[0]);
                    int endLine = DocumentUtils.getLineForOffset(doc, block.end);

                    int lines = (endLine - startLine) + 1;

                    // Insert a well-structured catch block. It will execute only
                    // when an exception (other than stop) is caught and throw
                    // an immediate IllegalStateException(e)
                    s.append("\n} catch (StopRequestException sre) { throw sre; } catch (Exception exception) { throw new IllegalStateException(exception); } ");

                    // For the finally block, write its contents as a whole
                    if (block.literals.contains("finally")) {
                        // The last branch is taken as the finally, and its body is copied from
                        // just after offset coords[1] up to the block end.
                        s.append(" finally { ");
                        coords = block.branchOffsets.get(block.branchOffsets.size() - 1);
                        int finallyStart = coords[1] + 1;
                        int finallyEnd = block.end;
                        startLine = DocumentUtils.getLineForOffset(doc, coords[0]);

                        String text = doc.getText(finallyStart, finallyEnd - finallyStart);
                        s.append(text);

                        // Lines already covered by the copied finally text come off the padding:
                        // with the catch on 20, the finally on 23 and the end on 25, 6 - 2 + 1
                        // leaves 5.
                        lines = lines - (endLine - startLine) + 1;
                    }

                    // Fill up with newlines as needed for numbering consistency
                    for (int ii = 0; ii < lines - 1; ii++) {
                        // Pads with lines - 1 newlines, so 5 above gives 4.
                        s.append("\n");
                    }

                    // We'll start copying after the try-block if there was a catch
                    estart = DocumentUtils.getElementAfter(doc.getParagraphElement(block.end)).getStartOffset();
                }
            }
        }
        // Appends from estart to the end of the document, which is either the footer or, after a
        // replaced catch, the first line after the try element.
        s.append(doc.getText(estart, doc.getLength() - estart));
        if (debug) {
            System.out.println(s);
        }
    }

    /**
     * Returns the class header (up to the test method body) and footer (from the end of the test
     * code) as named offset ranges. The helper's answer is returned uncached; without a helper, or
     * when it throws IllegalStateException, a character scanner looks for the body of a void
     * method named test and caches what it finds under "ca". Null when no area is found, the
     * interpreter is gone, or the scan throws.
     */
    public LinkedHashMap<String, int[]> getCollapsibleAreas() {
        LinkedHashMap<String, int[]> m = (LinkedHashMap<String, int[]>) cache.get("ca");
        if (m != null) {
            return m;
        }
        if (getEditorSupport() != null) {
            try {
                return editorSupport.getCollapsibleAreas();
            } catch (IllegalStateException e) {
            }
        }

        // Basic parsing fallback...
        int testStart = -1;
        int testEnd = -1;
        try {
            TestScriptInterpret interpret = this.interpret == null ? null : this.interpret.get();
            if (interpret == null) {
                return null;
            }
            Document doc = interpret.getDocument();
            int len = doc.getLength();
            char[] text = doc.getText(0, len).toCharArray();

            char curChar = ' ';
            // endOffset is the last valid index; for an empty document it is -1, the first read of
            // text[0] throws, and the outer catch turns that into null.
            int endOffset = text.length - 1;
            int offset = 0;
            StringBuilder letters = new StringBuilder();
            String word = null;
            String method = null;
            String prevWord = null;
            int wordStart = 0;
            int methodStart = 0;

            // level counts the open braces outside comments and literals: 1 inside the class, 2
            // inside a method, 3 inside a try written directly in the method.
            int level = 0;
            boolean inTry = false;
            do {
                char prevChar = curChar;
                curChar = text[offset];

                // Detect beginning of a comment
                if (prevChar == '/') {
                    if (curChar == '/') {
                        int start = offset == 0 ? 0 : offset - 1;
                        offset++;
                        while (offset <= endOffset) {
                            curChar = text[offset];
                            if (curChar == '\n') {
                                break;
                            }
                            offset++;
                        }
                    } else if (curChar == '*') {
                        int start = offset == 0 ? 0 : offset - 1;
                        offset++;
                        while (offset <= endOffset) {
                            prevChar = curChar;
                            curChar = text[offset];
                            if (prevChar == '*' && curChar == '/') {
                                break;
                            }
                            offset++;
                        }
                    }
                } // Detect beginning of a string literal
                else if (prevChar == '"') {
                    // The quote was the previous character, so scanning starts at the literal's
                    // first character; a quote ends it unless a backslash precedes it that is not
                    // itself escaped, so "a\"b" runs past the inner quote while "a\\" ends at the
                    // last one. An empty literal skips the scan.
                    int start = offset == 0 ? 0 : offset - 1;
                    if (curChar != '"') {
                        offset++;
                        char prevPrevChar = ' ';
                        while (offset <= endOffset) {
                            prevChar = curChar;
                            curChar = text[offset];
                            if (curChar == '"') {
                                if (prevChar != '\\' || prevPrevChar == '\\') {
                                    break;
                                }
                            }
                            offset++;
                            prevPrevChar = prevChar;
                        }
                    }
                    // Stops when the literal reaches the end of the text; otherwise it steps onto
                    // the character after the closing quote so that quote cannot be read as the
                    // opening of another literal.
                    if (offset >= endOffset) {
                        break;
                    }
                    offset++;
                    curChar = text[offset];
                } // Detect beginning of a char literal
                else if (prevChar == '\'') {
                    // Char literals are skipped the same way as strings, with single quotes.
                    int start = offset == 0 ? 0 : offset - 1;
                    if (curChar != '\'') {
                        offset++;
                        char prevPrevChar = ' ';
                        while (offset <= endOffset) {
                            prevChar = curChar;
                            curChar = text[offset];
                            if (curChar == '\'') {
                                if (prevChar != '\\' || prevPrevChar == '\\') {
                                    break;
                                }
                            }
                            offset++;
                            prevPrevChar = prevChar;
                        }
                    }
                    if (offset >= endOffset) {
                        break;
                    }
                    offset++;
                    curChar = text[offset];
                } // If it is a letter or digit, append it to the letters buf
                else if (Character.isLetter(curChar)
                        || Character.isDigit(curChar)
                        || curChar == '.' || curChar == '_') {
                    // Letters, digits, dots and underscores build one word, so a qualified name
                    // such as a.b.c is a single word.
                    letters.append(curChar);
                } // Else store the words and levels to construct the hierarchy
                else {
                    // A separator finishes the pending word and shifts the older one into
                    // prevWord; wordStart records where the new word began.
                    if (letters.length() > 0) {
                        prevWord = word;
                        word = letters.toString();
                        int ln = letters.length();
                        wordStart = offset - ln;
                        letters.delete(0, ln);
                    }

                    if (curChar == '{') {
                        // Matches a body opened after "void test(...)": at '(' the name test went
                        // into method, and void is still prevWord because no other word came in
                        // between. For "public void test() {" the test start is the offset after
                        // the brace.
                        if ("void".equals(prevWord) && "test".equals(method)) {
                            // The test method body starts at the offset following
                            // this bracket
                            testStart = offset + 1;
                        } else if (testStart > 0 && "try".equals(word)) {
                            // The test method body contains a try-block
                            testStart = offset + 1;
                            // A brace right after the word try, once the test body has started,
                            // moves the header end inside that try, so the try line belongs to the
                            // header.
                            inTry = true;
                        }
                        level++;
                    } else if (curChar == '}') {
                        // Words before a closing brace must not pair with words after it.
                        word = null;
                        prevWord = null;
                        level--;
                        // If we ever find the matching bracket, then this is where
                        // we should end the test method
                        if ((inTry && level == 2 || !inTry && level == 1) && testEnd < 0 && testStart > 0) {
                            // The first brace that brings the level back to 2 (with a try) or 1
                            // (without) after the body started ends the test code; in "class A {
                            // void test() { try { ... } } }" that is the try's closing brace.
                            testEnd = offset;
                        }
                    } else if (curChar == '(') {
                        // The name directly before '(' is remembered as the current method; an '='
                        // forgets it.
                        method = word;
                        methodStart = wordStart;
                    } else if (curChar == '=') {
                        method = null;
                    }
                }
            } while (++offset <= endOffset);

            // Each area is added only if found, header before footer; createPartialTestScript and
            // getLastCodeLineOffset read the map by position.
            if (testStart > 0 || testEnd > 0) {
                m = new LinkedHashMap<String, int[]>();
                if (testStart > 0) {
                    m.put("Java class header", new int[]{0, testStart});
                }
                if (testEnd > 0) {
                    // The footer runs from the closing brace to the document length, endOffset +
                    // 1.
                    m.put("Java class footer", new int[]{testEnd, endOffset + 1});
                }
                cache.put("ca", m);
                return m;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the start of the line just above the footer's first line. The helper is asked first;
     * the fallback needs both a header and a footer and otherwise gives -1. With the footer's line
     * starting at 495 and the line before it at 480, the result is 480.
     */
    public int getLastCodeLineOffset() {
        if (getEditorSupport() != null) {
            try {
                return editorSupport.getLastCodeLineOffset();
            } catch (IllegalStateException e) {
            }
        }
        // Basic parsing fallback...
        LinkedHashMap<String, int[]> m = getCollapsibleAreas();
        TestScriptInterpret interpret = this.interpret == null ? null : this.interpret.get();
        if (m != null && m.size() == 2 && interpret != null) {
            int[] coords = m.get(m.keySet().toArray(new String[2])[1]);
            Element e = interpret.getDocument().getParagraphElement(coords[0]);
            // One before the footer line's start is the previous line's newline, so its paragraph
            // is the line above.
            Element ea = interpret.getDocument().getParagraphElement(e.getStartOffset() - 1);
            return ea == null ? e.getStartOffset() : ea.getStartOffset();
        }
        return -1;
    }

    /**
     * Whole-document formatting is the only action offered.
     */
    public List<Action> getPopUpMenuActions(Point p, int offset) {
        List<Action> la = new ArrayList<Action>();
        la.add(new FormatAction(offset));
        return la;
    }

    /**
     * Folding is reported as available even without the helper, since the fallback scanner can
     * supply header and footer areas.
     */
    public boolean canCollapseCode() {
        return true;
    }

    /**
     * This and the forwarding methods below call the helper when it loaded and otherwise return a
     * neutral value: null, -1, false, or the working directory for paths.
     */
    public CommandHandler getCommandHandlerForElement(int offset, LinkedHashMap<String, Object> parameters) {
        if (getEditorSupport() != null) {
            return editorSupport.getCommandHandlerForElement(offset, parameters);
        }
        return null;
    }

    public int replace(int offset, int length, String command, LinkedHashMap<String, Object> parameters, int[] outCoords) {
        if (getEditorSupport() != null) {
            return editorSupport.replace(offset, length, command, parameters, outCoords);
        }
        return -1;
    }

    public int modifyOrInsert(int offset, boolean replace, String command, LinkedHashMap<String, Object> parameters, int[] coords) {
        if (getEditorSupport() != null) {
            return editorSupport.modifyOrInsert(offset, replace, command, parameters, coords);
        }
        return -1;
    }

    public boolean canSetBreakPoint(int offset) {
        if (getEditorSupport() != null) {
            return editorSupport.canSetBreakPoint(offset);
        }
        return false;
    }

    /**
     * Without the helper the path is the JVM working directory from the user.dir property,
     * whatever the offset.
     */
    public CharSequence getTemplatePath(int offset, boolean returnCurrent, boolean resolveVariables) {
        if (getEditorSupport() != null) {
            return editorSupport.getTemplatePath(offset, returnCurrent, resolveVariables);
        }
        return System.getProperty("user.dir");
    }

    public CharSequence getOutputPath(int offset, boolean returnCurrent, boolean resolveVariables) {
        if (getEditorSupport() != null) {
            return editorSupport.getOutputPath(offset, returnCurrent, resolveVariables);
        }
        return System.getProperty("user.dir");
    }

    public CharSequence create(int offset, String command, LinkedHashMap<String, Object> parameters) {
        if (getEditorSupport() != null) {
            return editorSupport.create(offset, command, parameters);
        }
        return null;
    }

    public int setOutputPath(CharSequence path, int offset) {
        if (getEditorSupport() != null) {
            return editorSupport.setOutputPath(path, offset);
        }
        return -1;
    }

    public int setTemplatePath(CharSequence path, int offset) {
        if (getEditorSupport() != null) {
            return editorSupport.setTemplatePath(path, offset);
        }
        return -1;
    }

    public boolean canReport() {
        if (getEditorSupport() != null) {
            return editorSupport.canReport();
        }
        return false;
    }

    public LinkedHashMap<String, Object> getReport(int offset) {
        if (getEditorSupport() != null) {
            return editorSupport.getReport(offset);
        }
        return null;
    }

    public int setReport(int offs, LinkedHashMap<String, Object> parameters) {
        if (getEditorSupport() != null) {
            return editorSupport.setReport(offs, parameters);
        }
        return -1;
    }

    public Map<File, List<ScriptReferenceLocation>> getUsedImages() {
        if (getEditorSupport() != null) {
            return editorSupport.getUsedImages();
        }
        return null;
    }

    public Map<String, Object> getUsedVariables(int offset) {
        if (getEditorSupport() != null) {
            return editorSupport.getUsedVariables(offset);
        }
        return null;
    }

    /**
     * Null once the interpreter has been garbage collected.
     */
    public TestScriptInterpret getInterpret() {
        return interpret == null ? null : interpret.get();
    }

    /**
     * These interpreter features are not provided here; each of these methods throws
     * UnsupportedOperationException.
     */
    public boolean areNestedInterpretsSupported() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String createVariableCall(String variableName, Class returnType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Configurable getNewScriptPreferences(PreferenceContainer preferences) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int createNewScript(PreferenceContainer preferences) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void refreshStyle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isComment(int offset) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void toggleComment(int offset, boolean commentOut) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isGradualCommandBuildingSupported() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Inserted or removed text shifts offsets, so the parsed hierarchy and the collapsible areas
     * are dropped and rebuilt on next use.
     */
    public void insertUpdate(DocumentEvent e) {
        cache.clear();
    }

    public void removeUpdate(DocumentEvent e) {
        cache.clear();
    }

    /**
     * Attribute-only changes leave the text and its offsets intact, so the cache is kept.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    public String[] getHelpKeyForOffset(int offset) {
        if (getEditorSupport() != null) {
            return editorSupport.getHelpKeyForOffset(offset);
        }
        return null;
    }

    // <editor-fold defaultstate="collapsed" desc="Private classes">
    private class FormatAction extends AbstractAction {

        /**
         * Serves as the scan position in actionPerformed, starting at 0.
         */
        int offset = 0;

        /**
         * Sets only the menu label.
         */
        FormatAction(int offset) {
            putValue(NAME, "Format code");
        }

        /**
         * Re-indents the whole document. The leading whitespace of every line is dropped and
         * replaced by one indent unit per open brace, while comments and string or char literals
         * are copied through with only their line starts re-indented. The result goes to the
         * editor stored under the sourceEditor key, which is expected to be an Editor or a
         * Reference to one.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                Document doc = getInterpret().getDocument();
                int len = doc.getLength();
                char[] text = doc.getText(0, len).toCharArray();

                char curChar = ' ';
                int endOffset = text.length - 1;
                StringBuilder code = new StringBuilder();

                int level = 0;
                // inIndent holds from each newline until the first non-whitespace character, and
                // while it holds characters are not copied, which is how the old indentation is
                // discarded.
                boolean inIndent = true;
                String indentUnit = AbstractTestScriptDocument.getPreferredIndent();

                StringBuilder letters = new StringBuilder();
                // Holds the brace level at which each open switch statement appeared.
                Stack<Integer> switchStack = new Stack();
                do {
                    char prevChar = curChar;
                    curChar = text[offset];

                    // A newline is copied at once and starts a new indent run; the first visible
                    // character after it gets the indent for the current level.
                    if (curChar == '\n') {
                        code.append(curChar);
                        inIndent = true;
                    } else if (inIndent && indent(code, level, indentUnit, curChar, false)) {
                        inIndent = false;
                    }

                    // Detect beginning of a comment
                    if (prevChar == '/') {
                        if (curChar == '/') {
                            // Slash comment - finish at new line
                            code.append(curChar);
                            // The second slash and the rest of the line, newline included, are
                            // copied verbatim; indentation starts over on the next line.
                            offset++;
                            while (offset <= endOffset) {
                                curChar = text[offset];
                                code.append(curChar);
                                if (curChar == '\n') {
                                    break;
                                }
                                offset++;
                            }
                            inIndent = true;
                        } else if (curChar == '*') {
                            // Block comment - finish at */
                            code.append(curChar);
                            offset++;
                            while (offset <= endOffset) {
                                prevChar = curChar;
                                curChar = text[offset];
                                if (prevChar == '*' && curChar == '/') {
                                    break;
                                }
                                if (!inIndent) {
                                    code.append(curChar);
                                }
                                if (curChar == '\n') {
                                    inIndent = true;
                                } else if (inIndent && indent(code, level, indentUnit, curChar, true)) {
                                    inIndent = false;
                                    code.append(curChar);
                                }
                                offset++;
                            }
                            inIndent = false;
                        }
                    } // Detect beginning of a string literal
                    else if (prevChar == '"') {
                        // Copies the literal up to its unescaped closing quote, then moves to the
                        // character after it so that quote is not taken as an opening one; a
                        // newline there starts a new indent run.
                        if (curChar != '"') {
                            code.append(curChar);
                            offset++;
                            char prevPrevChar = ' ';
                            while (offset <= endOffset) {
                                prevChar = curChar;
                                curChar = text[offset];
                                if (curChar == '"') {
                                    if (prevChar != '\\') {
                                        code.append(curChar);
                                        break;
                                    } else if (prevPrevChar == '\\') {
                                        code.append(curChar);
                                        break;
                                    }
                                }
                                if (!inIndent) {
                                    code.append(curChar);
                                }
                                if (curChar == '\n') {
                                    inIndent = true;
                                } else if (inIndent && indent(code, level, indentUnit, curChar, false)) {
                                    inIndent = false;
                                    code.append(curChar);
                                }
                                offset++;
                                prevPrevChar = prevChar;
                            }
                            inIndent = false;
                        } else {
                            code.append(curChar);
                        }
                        if (offset >= endOffset) {
                            break;
                        }
                        offset++;
                        curChar = text[offset];
                        if (curChar == '\n') {
                            code.append(curChar);
                            inIndent = true;
                        }
                    } // Detect beginning of a char literal
                    else if (prevChar == '\'') {
                        // Char literals are handled like string literals, with single quotes.
                        if (curChar != '\'') {
                            code.append(curChar);
                            offset++;
                            char prevPrevChar = ' ';
                            while (offset <= endOffset) {
                                prevChar = curChar;
                                curChar = text[offset];
                                if (curChar == '\'') {
                                    if (prevChar != '\\') {
                                        code.append(curChar);
                                        break;
                                    } else if (prevPrevChar == '\\') {
                                        code.append(curChar);
                                        break;
                                    }
                                }
                                if (!inIndent) {
                                    code.append(curChar);
                                }
                                if (curChar == '\n') {
                                    inIndent = true;
                                } else if (inIndent && indent(code, level, indentUnit, curChar, false)) {
                                    inIndent = false;
                                    code.append(curChar);
                                }
                                offset++;
                                prevPrevChar = prevChar;
                            }
                            inIndent = false;
                        } else {
                            code.append(curChar);
                        }
                        if (offset >= endOffset) {
                            break;
                        }
                        offset++;
                        curChar = text[offset];
                        if (curChar == '\n') {
                            code.append(curChar);
                            inIndent = true;
                        }
                    } // If it is a letter, append it to the letters buf
                    else if (Character.isLetter(curChar)) {
                        // Only letters build words here, unlike the area scanner, which also takes
                        // digits, dots and underscores.
                        letters.append(curChar);
                    } // Else check whether there are non-finished words or whether
                    // we just need to indent...
                    else {
                        // The word is already in code, since every character is appended at the
                        // end of the loop; it is only inspected once the next non-letter arrives.
                        if (letters.length() > 0) {
                            String word = letters.toString();
                            letters.delete(0, letters.length());
                            if ("switch".equals(word)) {
                                // Remember the level of the switch statement
                                switchStack.push(level);
                            } else if ("default".equals(word) || "case".equals(word)) {
                                // Labels are indented one unit less than the switch body
                                int cend = code.length() - word.length();
                                // cend is where the label starts, so the one indent unit just
                                // before it is removed.
                                code.delete(cend - indentUnit.length(), cend);
                            }
                        }
                        if (curChar == '{') {
                            // A switch body's opening brace raises the level by two, so labels sit
                            // one unit in after losing a unit and statements under them sit two
                            // units in. With a switch at level 1 and a four-space unit, the body
                            // is at level 3, labels at 8 spaces and statements at 12.
                            if (!switchStack.isEmpty() && switchStack.peek() == level) {
                                // Opening bracket of the switch body
                                level++;
                            }
                            level++;
                        } else if (curChar == '}') {
                            // A switch body closes when the level is two above the pushed one.
                            // indent() already wrote level - 1 units before this brace, and
                            // removing one more unit lines it up with the switch: with the level-3
                            // body above, 8 spaces drop to 4.
                            if (!switchStack.isEmpty() && switchStack.peek() == (level - 2)) {
                                // Closing bracket of the switch body
                                int cend = code.length() - 1;
                                code.delete(cend - indentUnit.length(), cend);
                                switchStack.pop();
                                level--;
                            }
                            level--;
                        }
                    }
                    // Every character outside the leading-whitespace run is copied here, including
                    // the one that ended the indent run and the brace just counted.
                    if (!inIndent) {
                        code.append(curChar);
                    }
                    offset++;
                } while (offset <= endOffset);

                // Reload the editor with the formatted code
                Object o = getValue("sourceEditor");
                Editor ed = null;
                // The editor may be stored directly or behind a Reference; any failure here, a
                // missing editor included, ends in the printed stack trace below.
                if (o instanceof Editor) {
                    ed = (Editor) o;
                } else if (o instanceof Reference) {
                    ed = (Editor) ((Reference) o).get();
                }
                ed.reload(code.toString(), offset);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Writes the indent for level and returns true only for a non-whitespace character, so
         * whitespace keeps the caller in its indent run. A closing brace gets one level less so it
         * lines up with its opening line.
         */
        private boolean indent(StringBuilder buf, int level, String indentUnit, char c, boolean inBlockComment) {
            if (!Character.isWhitespace(c)) {
                if (c == '}') {
                    level--;
                }
                String indent = DocumentUtils.createIndent(level, indentUnit);
                if (c == '*' && inBlockComment) {
                    indent += " ";
                }
                buf.append(indent);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isCodeInsertionSupported() {
        // True until some instance has failed to load the parser library, since the flag is
        // static; it is also true before the first load attempt.
        return !japaMissingWarningShown;
    }

    @Override
    public List<File> getTemporaryFiles(File scriptFile) {
        // Refactoring data comes only from a helper that is itself RefactoringCapable; otherwise
        // null, including when no helper loaded.
        EditorFriendlyInterpret support = getEditorSupport();
        return support instanceof RefactoringCapable ? ((RefactoringCapable) support).getTemporaryFiles(scriptFile) : null;
    }

    @Override
    public List<RefactoringTask> getFileMoveOrCopyRefactoringTasks(Map<File, File> changes) {
        EditorFriendlyInterpret support = getEditorSupport();
        if (support instanceof RefactoringCapable) {
            RefactoringCapable rf = (RefactoringCapable) support;
            return rf.getFileMoveOrCopyRefactoringTasks(changes);
        } else {
            return null;
        }
    }

    @Override
    public void refactoringCompleted() {
    }
    // </editor-fold>

    @Override
    public boolean canInsertCommandTo(int offset) {
        // Insertion needs the parser library and an offset inside a block that has no static
        // literal, whose parent is a class, and whose name differs from that class's name, which
        // rules out static initialisers and constructors. The first such block gives true.
        if (isCodeInsertionSupported()) {
            List<JavaElement> l = getHierarchy(getInterpret().getDocument());

            // Look for a non-static block containing the offset whose parent is a class
            // and which is not a constructor
            for (JavaElement je : l) {
                if (je.type == ElementType.TYPE_BLOCK && je.contains(offset)) {
                    if (!je.literals.contains("static")) {
                        JavaElement parent = je.getParent();
                        if (parent != null && parent.getType() == ElementType.TYPE_CLASS) {
                            if (!parent.getName().equals(je.getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int[] isBlockStartOrEnd(int offset) {
        // Reads the character before offset and the one at it (fewer at the document edges) to
        // tell whether the caret touches an opening or a closing brace; if both braces are
        // present, the opening case is taken.
        int o = Math.max(offset - 1, 0);
        try {
            Document doc = getInterpret().getDocument();
            String s = doc.getText(o, Math.min(2, doc.getLength() - o));
            boolean opening = s.contains("{") ? true : false;
            if (!opening && !s.contains("}")) {
                return null;
            }
            List<JavaElement> l = getHierarchy(doc);
            boolean go;
            int[] branchIndex = new int[1];
            // For each block the aim is {opening brace offset, 1, closing brace offset, 1} for the
            // branch whose brace the caret touches; blocks that do not match are passed over.
            for (JavaElement b : l) {
                if (b.isBlock()) {
                    // The ambiguity is in between the } and the following {
                    // }~{
                    if (opening) {
                        // {~  or  {|
                        go = b.isInBranchDefinition(offset - 1, branchIndex);
                    } else {
                        // Let's first test whether it is } (possibly on a new line, meaning it is |at the end}
                        go = offset >= b.end - 1 && offset <= b.end ? true : false;

                        // Not at the block's end: a following branch definition one or two
                        // characters ahead means this brace closes the previous branch, so the
                        // index steps back one and offset moves to that branch's opening brace.
                        if (!go) {
                            // Test whether the following branch definition starts here
                            //   ~{
                            //   |}
                            go = b.isInBranchDefinition(offset + 1, branchIndex);
                            if (!go) {
                                go = b.isInBranchDefinition(offset + 2, branchIndex);
                            }
                            if (go) {
                                // A } followed by another branch has been found, use the
                                // start of the previous branch
                                branchIndex[0]--;
                                offset = b.branchOffsets.get(branchIndex[0])[1];
                            }
                        } else {
                            // At the end of the block -> use the last branch
                            branchIndex[0] = b.branchOffsets.size() - 1;
                            // At the block's end the last branch is used.
                            offset = b.branchOffsets.get(branchIndex[0])[1];
                        }
                    }
                    if (go) {
                        // May be, but we must be aware of red-herrings
                        //   {|}
                        //   or
                        //   }~{
                        //   }~}
                        int i = 0;
                        int bi = branchIndex[0];
                        int[] coords = b.branchOffsets.get(bi);
                        // Only a caret on the branch brace or just after it counts, which rejects
                        // blocks whose branch matched but whose brace is elsewhere.
                        if (offset >= coords[1] && offset <= coords[1] + 1) {
                            int[] ret = new int[4];

                            int branchCnt = b.branchOffsets.size();
                            ret[0] = coords[1]; // branch start
                            ret[1] = 1; // length of the start token

                            // With a following branch, the closing brace is the last } in the 50
                            // characters before that branch's definition; since branchCnt > bi
                            // here, bi takes coords[0]. If the next branch starts at 300, offsets
                            // 250 to 299 are searched and a } at index 48 gives 298. When none is
                            // found, ret[2] and ret[3] stay 0.
                            if (branchCnt > ++bi) {
                                // let's get the part of the next branch  
                                coords = b.branchOffsets.get(bi);
                                bi = branchCnt >= bi + 1 ? coords[0] : coords[1];

                                // Now let's look for the closest }
                                int span = 50;
                                int len = Math.max(bi - span, 0);
                                s = doc.getText(len, Math.min(span, doc.getLength() - bi + 1));
                                i = s.lastIndexOf("}");
                                if (i >= 0) {
                                    ret[2] = len + i;
                                    ret[3] = 1;
                                }
                                return ret;
                            } else {
                                // Just jump to the end - 1
                                ret[2] = b.end - 1;
                                ret[3] = 1;
                                return ret;
                            }
                        }
                    }
                }
            }
        } catch (BadLocationException ble) {
            // A read outside the document is printed and the method returns null.
            ble.printStackTrace();
        }
        return null;
    }
}
