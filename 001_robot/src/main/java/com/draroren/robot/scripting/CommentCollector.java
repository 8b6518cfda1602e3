/*
 * Collects comment lines from the running test script into ordered, keyed entries and renders them
 * as plain text, HTML or a Word document. recordComment is called once per comment element. It
 * strips a leading # or //, merges a line that starts exactly where the previous one ended into
 * the previous entry, and otherwise opens a new entry whose key prefix marks a header (H) or body
 * (S) position. When user configuration allows it, each entry is also mirrored as an output object
 * in the scripting context. The renderers work on a copy that may add the report description; they
 * print header entries first and number body entries from 1.
 */
package com.draroren.robot.scripting;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.commands.OutputObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects test script comments for later reporting.
 */
public class CommentCollector {

    /**
     * When trunkOnly is true, comments are recorded only while the current script is the master
     * script.
     */
    private boolean enabled = true, createResults = true, recurse = false, trunkOnly = true;
    /**
     * Insertion order gives the output order. Keys are a position letter plus the map size at
     * insertion time, so they stay unique as long as entries are not removed.
     */
    private Map<String, StringBuilder> comments = Collections.synchronizedMap(new LinkedHashMap<String, StringBuilder>());
    private javax.swing.text.Element lastElement = null;
    private Comment lastComment = null;
    private String lastKey = null;
    /**
     * A weak reference, so the collector, which is stored inside the context, does not by itself
     * keep the context reachable.
     */
    private WeakReference<ScriptingContext> context;
    public static final int TYPE_COMMENT = 211;
    private static final String poiError = "MS Word Export error: {0}\n"
            + "This functionality relies on the Apache POI framework which doesn't seem to be present."
            + " Please make sure that the POI JAR file is on the class path.";

    public CommentCollector() {
        // A missing setting counts as false, so output objects are created only when it is
        // explicitly true.
        Boolean b = UserConfiguration.getInstance().getBoolean("reportProvider.enterprise.createCommentTable");
        createResults = b != null && b.booleanValue();
    }

    public static CommentCollector getCommentCollector(ScriptingContext ctx) {
        CommentCollector l = null;
        // The static lock makes lookup-or-create atomic across threads, so each context ends up
        // with a single collector.
        synchronized (poiError) {
            l = (CommentCollector) ctx.get("CONTEXT_COMMENT_LIST");
            if (l == null) {
                l = new CommentCollector();
                l.context = new WeakReference<ScriptingContext>(ctx);
                ctx.put("CONTEXT_COMMENT_LIST", l);
            }
            return l;
        }
    }

    /**
     * Returns true when the comment was recorded. The context reference is refreshed on each call,
     * so output uses the latest context.
     */
    public synchronized boolean recordComment(javax.swing.text.Element element, ScriptingContext ctx) {
        if (!enabled) {
            return false;
        }
        this.context = new WeakReference<ScriptingContext>(ctx);
        boolean go = false;
        TestWrapper master = (TestWrapper) ctx.get("CONTEXT_MASTER_SCRIPT_WRAPPER");
        TestWrapper current = (TestWrapper) ctx.get("CONTEXT_CURRENT_SCRIPT_WRAPPER");
        
        if (master != null) {
            if (trunkOnly) {
                // Compared with equals, so comments in called scripts are skipped while trunkOnly
                // is set.
                go = master.equals(current);
            } else {
                go = true;
            }

            if (go) {
                String line = com.draroren.robot.util.DocumentUtils.getElementText(element);
                // Only one marker is removed, then the rest is trimmed: "# note" becomes "note"
                // and "//x" becomes "x". Other lines are kept whole.
                if (line.startsWith("#")) {
                    line = line.substring(1).trim();
                } else if (line.startsWith("//")) {
                    line = line.substring(2).trim();
                }
                String key = null;
                Comment c = null;
                // A comment line directly following the previous one is appended to the same entry
                if (lastElement != null && element.getDocument().equals(lastElement.getDocument()) && element.getStartOffset() == lastElement.getEndOffset()) {
                    key = lastKey;
                    if (createResults) {
                        c = lastComment;
                        if (c != null) {
                            c.put("text", c.get("text") + " " + line);
                        }
                    }
                    // The entry for lastKey exists, because an earlier call always stores one.
                    comments.get(key).append(" ").append(line);
                } else {
                    // Comments seen before any code line is counted are headers. With the counter
                    // at 0 and two entries stored, the key becomes H2; with the counter at 5 it
                    // would be S2.
                    boolean header = ((Integer)ctx.get("CONTEXT_CODE_LINE_COUNTER")).intValue() == 0;
                    key = "" + (header ? 'H' : 'S') + comments.size();
                    if (createResults) {
                        c = new Comment();
                        c.put("text", line);
                        c.put("location", key.startsWith("H") ? "top" : "body");
                        ctx.getOutputObjects().add(c);
                    }
                    comments.put(key, new StringBuilder(line));
                }
                
                // Remembering the element lets the next call detect an adjacent line. lastComment
                // is null when results are off, so a merge then updates only the text entry.
                this.lastKey = key;
                this.lastElement = element;
                this.lastComment = c;
            }
        }
        
        return go;
    }

    private Map<String, StringBuilder> prepareCopyForOutput() {
        // Works on a copy, so the description entry is never stored in the collector and repeated
        // renders do not add it twice.
        LinkedHashMap<String, StringBuilder> map = new LinkedHashMap<String, StringBuilder>(comments);
        if (context != null) {
            ScriptingContext ctx = context.get();
            if (ctx != null) {
                String reportDesc = ctx.getVariableAsString("_REPORT_DESC");
                if (reportDesc != null && !reportDesc.isEmpty()) {
                    // With three entries the description gets key H3, so it prints after the
                    // earlier header entries and before all body entries.
                    map.put("H" + map.size(), new StringBuilder("Test Script Description: " + reportDesc));
                }
            }
        }
        return map;
    }

    public static String[] getSupportedOutputFormats() {
        return new String[]{"txt", "docx"};
    }

    public static String[] getSupportedOutputFormatDescriptions() {
        return new String[]{"Plain text document (*.txt)", "Microsoft Word 2007 XML (*.docx)"};
    }

    public void write(OutputStream out, String format, String content) throws IOException {
        // When content is given, it replaces the generated text for txt and docx; html always
        // renders the collected entries.
        if ("docx".equals(format)) {
            toWord(out, content);
        } else if ("html".equals(format)) {
            toHTML(out);
        } else if ("txt".equals(format)) {
            toPlainText(out, content);
        } else {
            throw new IllegalArgumentException("Unsupported output format '" + format + "'. Supported formats are " + Arrays.toString(getSupportedOutputFormats()));
        }
    }

    public void toPlainText(OutputStream out, String content) throws IOException {
        if (content != null) {
            out.write(content.getBytes());
        } else {
            out.write(toString().getBytes());
        }
        // Each writer closes the stream it is given, so callers must not write to it afterwards.
        out.close();
    }

    public void toHTML(OutputStream out) throws IOException {
        out.write(toHTML(true).getBytes());
        out.close();
    }

    public void toWord(OutputStream out, String content) throws IOException {
        if (content == null) {
            content = toString();
        }
        
        String paragraph1 = null;
        // If the first line of content names the script file, it is split off into a bold,
        // underlined title paragraph. For example, with script test.tpr, content "test.tpr
        // comments\n1. a" gives the title "test.tpr comments" and the body "1. a".
        if (context != null && context.get() != null) {
            URI uri = context.get().getInterpret().getURI();
            if (uri != null) {
                String scriptName = new File(uri).getName();
                String firstLine = new BufferedReader(new StringReader(content)).readLine();
                if (firstLine != null && firstLine.contains(scriptName)) {
                    paragraph1 = firstLine;
                    content = content.substring(firstLine.length()+1);
                }
            }
        }
        
        try {
            // POI is loaded by reflection, so the class loads without the library. Any failure
            // other than an IOException, such as ClassNotFoundException, is rethrown as an
            // IOException carrying the POI message.
            Class docClass = Class.forName("org.apache.poi.xwpf.usermodel.XWPFDocument");
            Object doc = docClass.newInstance();
            Class paragraphClass = Class.forName("org.apache.poi.xwpf.usermodel.XWPFParagraph");
            Class runClass = Class.forName("org.apache.poi.xwpf.usermodel.XWPFRun");
            
            Object paragraph, run;
            
            if (paragraph1 != null) {
                paragraph = docClass.getMethod("createParagraph").invoke(doc);
                run = paragraphClass.getMethod("createRun").invoke(paragraph);
                runClass.getMethod("setText", String.class).invoke(run, paragraph1);
                runClass.getMethod("setBold", boolean.class).invoke(run, true);

                Class pattern = Class.forName("org.apache.poi.xwpf.usermodel.UnderlinePatterns");
                Object underline = pattern.getMethod("valueOf", String.class).invoke(null, "SINGLE");
                runClass.getMethod("setUnderline", pattern).invoke(run, underline);
            }

            paragraph = docClass.getMethod("createParagraph").invoke(doc);
            run = paragraphClass.getMethod("createRun").invoke(paragraph);
            // The whole body goes into one run of a single paragraph.
            runClass.getMethod("setText", String.class).invoke(run, content);

            docClass.getMethod("write", OutputStream.class).invoke(doc, out);
            out.close();
        } catch (IOException t) {
            throw t;
        } catch (Throwable t) {
            throw new IOException(MessageFormat.format(poiError, t.getMessage()), t);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int cnt = 1;
        Map<String, StringBuilder> map = prepareCopyForOutput();
        
        // Two passes put all header entries first, in insertion order, then the body entries
        // numbered 1, 2, ... regardless of the numbers in their keys.
        for (String key: map.keySet()) {
            if (key.charAt(0) == 'H') {
                sb.append(map.get(key).toString()).append("\n");
            }
        }
        
        for (String key: map.keySet()) {
            if (key.charAt(0) != 'H') {
                sb.append(cnt++).append(". ").append(map.get(key).toString()).append("\n");
            }
        }

        return sb.toString();
    }

    public String toHTML(boolean standalone) {
        StringBuilder sb = new StringBuilder();
        int cnt = 1;
        Map<String, StringBuilder> map = prepareCopyForOutput();

        // With standalone false, only the table is returned, for embedding in another page.
        if (standalone) {
            sb.append("<html>\n<body>\n");
        }

        sb.append("<table border=\"0\">");
        
        for (String key: map.keySet()) {
            if (key.charAt(0) == 'H') {
                // Header rows span both columns; body rows put the number in the first column and
                // the text in the second.
                sb.append("<tr><td colspan=\"2\">");
                sb.append(map.get(key).toString()).append("</td></tr>\n");
            }
        }

        for (String key: map.keySet()) {
            if (key.charAt(0) != 'H') {
                sb.append("<tr><td>").append(cnt++).append(".</td><td>");
                sb.append(map.get(key).toString()).append("</td></tr>\n");
            }
        }

        sb.append("</table>");

        if (standalone) {
            sb.append("\n</body>\n</html>");
        }

        return sb.toString();
    }

    /**
     * Counts recorded entries only, not the description added at output time.
     */
    public int getSize() {
        return comments.size();
    }

    /**
     * Each comment is a map whose date and type entries are set on creation; getDate reads the
     * stored date back.
     */
    private class Comment extends HashMap<String, Object> implements OutputObject {

        public Comment() {
            put("date", new java.util.Date());
            // The type is stored as a string, while getType returns it as an int.
            put("type", Integer.toString(TYPE_COMMENT));
        }

        public int getType() {
            return TYPE_COMMENT;
        }

        public String getCode() {
            return "comment";
        }

        public String getName() {
            return "Comment";
        }

        public String getDescription() {
            return "Comments";
        }

        public Date getDate() {
            return (Date) get("date");
        }

        @Override
        public Map<String, Object> toMap() {
            // Returns the object itself, so changes made through the map alter the comment.
            return (Map<String, Object>) this;
        }
    }
}
