package com.draroren.robot.scripting.interpret.tpr;

import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.CommandFactory;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.ScriptReferenceLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.DocumentUtils;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * The editor support of the Robot's script language: commands and their parameters as maps
 * ("argument" for the positional value, null values for keywords), comments, procedures and
 * blocks as foldable areas, and the Var lines of the report and template folders.
 */
class TprEditorSupport implements EditorFriendlyInterpret {

    private final TprTestScriptInterpret ti;

    TprEditorSupport(TprTestScriptInterpret ti) {
        this.ti = ti;
    }

    private StyledDocument doc() {
        return ti.getDocument();
    }

    private Element line(int index) {
        return doc().getDefaultRootElement().getElement(index);
    }

    private int index(int offset) {
        // Offsets are clamped into [0, length], so a negative or too large offset maps to the
        // first or last line.
        return doc().getDefaultRootElement().getElementIndex(Math.max(0, Math.min(offset, doc().getLength())));
    }

    private int count() {
        return doc().getDefaultRootElement().getElementCount();
    }

    /** Returns whether a line is a command (not empty, a comment or a procedure or block line). */
    private boolean isCommand(String line) {
        // Lines starting with "} ", such as "} else", count as block lines rather than commands.
        return !line.isEmpty() && !TprTestScriptInterpret.isComment(line) && !line.equals("}") && !line.startsWith("} ")
                && !TprTestScriptInterpret.PROCEDURE_START.matcher(line).matches() && TprTestScriptInterpret.blockCode(line) == null;
    }

    /** Returns the {first, last} line indices of the procedures and nested blocks. */
    private List<int[]> getBlocks() {
        List<int[]> l = new ArrayList<>();
        for (int i = 0; i < count(); i++) {
            String line = ti.lineText(i);
            String code = TprTestScriptInterpret.blockCode(line);
            boolean procedure = TprTestScriptInterpret.PROCEDURE_START.matcher(line).matches();
            if (procedure || code != null) {
                // A procedure is searched without a block code. A block without an end (-1) is not
                // listed.
                int end = ti.findEnd(i, procedure ? null : code);
                if (end >= 0) {
                    l.add(new int[]{i, end});
                    if (!procedure) {
                        // The lines of a block are skipped so nothing inside it is taken for a
                        // nested block. Procedure lines are still scanned, so blocks inside a
                        // procedure are listed too.
                        i = end;
                    }
                }
            }
        }
        return l;
    }

    private Map<String, String> parse(String line, List<String> args) {
        try {
            return TokenParserImpl.getParser().parse(line, args);
        } catch (IllegalArgumentException ex) {
            // A line that fails to parse is treated as no command.
            return null;
        }
    }

    private ScriptingContext context() {
        ScriptingContext ctx = ti.getCompilationContext();
        if (ctx == null) {
            ScriptManager sm = ti.getScriptManager();
            ctx = sm == null ? new ScriptingContextImpl() : sm.createDefaultContext(ti);
        }
        return ctx;
    }

    @Override
    public LinkedHashMap<String, int[]> getCollapsibleAreas() {
        LinkedHashMap<String, int[]> m = new LinkedHashMap<>();
        for (int[] b : getBlocks()) {
            // The line number keeps the keys of identical lines apart. The area ends before the
            // last line's newline.
            m.put("Line " + (b[0] + 1) + ": " + ti.lineText(b[0]), new int[]{line(b[0]).getStartOffset(), line(b[1]).getEndOffset() - 1});
        }
        return m;
    }

    /** Returns the offset after the last command line, 0 when there is none. */
    @Override
    public int getLastCodeLineOffset() {
        for (int i = count() - 1; i >= 0; i--) {
            if (isCommand(ti.lineText(i))) {
                // The last line of a Swing document ends one past the document length, hence the
                // clamp.
                return Math.min(line(i).getEndOffset(), doc().getLength());
            }
        }
        return 0;
    }

    @Override
    public List<Action> getPopUpMenuActions(Point p, int offset) {
        return new ArrayList<>();
    }

    @Override
    public boolean canCollapseCode() {
        return true;
    }

    @Override
    public CommandHandler getCommandHandlerForElement(int offset, LinkedHashMap<String, Object> parameters) {
        String text = ti.lineText(index(offset));
        List<String> args = new ArrayList<>();
        Map<String, String> values = isCommand(text) ? parse(text, args) : null;
        // args[0] is the command name.
        if (values == null || args.isEmpty()) {
            return null;
        }
        if (parameters != null) {
            for (int i = 1; i < args.size(); i++) {
                String a = args.get(i);
                // Only the first value after the name may be positional, and only when the parser
                // did not take it as a key.
                if (i == 1 && !values.containsKey(a)) {
                    parameters.put("argument", a);
                } else {
                    parameters.put(a, values.get(a));
                }
            }
        }
        // Handler names are looked up in upper case.
        return CommandFactory.getInstance().getCommandHandlerMap(true).get(args.get(0).toUpperCase());
    }

    @Override
    public int replace(int offset, int length, String command, LinkedHashMap<String, Object> parameters, int[] outCoords) {
        String text = create(offset, command, parameters).toString();
        try {
            doc().remove(offset, length);
            doc().insertString(offset, text, null);
        } catch (BadLocationException ex) {
            return -1;
        }
        if (outCoords != null) {
            outCoords[0] = offset;
            outCoords[1] = text.length();
        }
        return offset + text.length();
    }

    /**
     * Replaces the command line at the offset, or inserts the command as a new line before the
     * line at the offset (at the end for a negative offset).
     */
    @Override
    public int modifyOrInsert(int offset, boolean replace, String command, LinkedHashMap<String, Object> parameters, int[] coords) {
        // A negative offset means the last line.
        Element e = line(offset < 0 ? count() - 1 : index(offset));
        String raw = DocumentUtils.getElementText(e);
        // The leading whitespace of the line, so the new or replaced command keeps its
        // indentation.
        String indent = raw.substring(0, raw.length() - raw.replaceAll("^\\s+", "").length());
        String text = indent + create(offset, command, parameters);
        int start = e.getStartOffset();
        try {
            if (replace) {
                doc().remove(start, raw.length());
                doc().insertString(start, text, null);
            } else if (offset < 0 && !raw.trim().isEmpty()) {
                start = doc().getLength();
                doc().insertString(start, "\n" + text, null);
                start++;
            } else {
                doc().insertString(start, text + "\n", null);
            }
        } catch (BadLocationException ex) {
            return -1;
        }
        if (coords != null) {
            coords[0] = start;
            coords[1] = text.length();
        }
        return start + text.length();
    }

    /** Break points are not supported. */
    @Override
    public boolean canSetBreakPoint(int offset) {
        return false;
    }

    /** Returns the index of the last Var line before the offset that sets the variable, or -1. */
    private int findVar(String name, int offset) {
        int last = offset < 0 ? count() - 1 : index(offset);
        int found = -1;
        // The last match wins, so the latest setting up to the offset is found.
        for (int i = 0; i <= last; i++) {
            List<String> args = new ArrayList<>();
            String text = ti.lineText(i);
            Map<String, String> v = text.regionMatches(true, 0, "var ", 0, 4) ? TokenParserImpl.getParser().parseParameters(text, args, true) : null;
            if (v != null && v.containsKey(name)) {
                found = i;
            }
        }
        return found;
    }

    private CharSequence getPath(String var, int offset, boolean returnCurrent, boolean resolveVariables) {
        int i = findVar(var, offset);
        if (i < 0) {
            // Without a Var line, the current value comes from the context, and only when
            // returnCurrent is set.
            return returnCurrent ? context().getVariableAsString(var) : null;
        }
        String value = TokenParserImpl.getParser().parseParameters(ti.lineText(i), new ArrayList<>(), true).get(var);
        return resolveVariables ? TprTestScriptInterpret.substitute(value, context(), false).toString() : value;
    }

    private int setPath(String var, CharSequence path, int offset) {
        int i = findVar(var, offset);
        LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        if (i >= 0) {
            List<String> args = new ArrayList<>();
            Map<String, String> v = TokenParserImpl.getParser().parseParameters(ti.lineText(i), args, true);
            // Index 0 is the command name. The other variables on the same line are kept in their
            // order.
            for (String a : args.subList(1, args.size())) {
                p.put(a, v.get(a));
            }
            if (path == null) {
                // The default folder: the variable is removed (with its line when it is the only one)
                p.remove(var);
                // The line is removed only when the variable was its sole setting.
                if (p.isEmpty()) {
                    javax.swing.text.Element e = line(i);
                    try {
                        // Clamped because the last line ends past the document length.
                        ti.getDocument().remove(e.getStartOffset(), Math.min(e.getEndOffset(), ti.getDocument().getLength()) - e.getStartOffset());
                    } catch (javax.swing.text.BadLocationException ex) {
                        ex.printStackTrace();
                    }
                    return e.getStartOffset();
                }
                return modifyOrInsert(line(i).getStartOffset(), true, "var", p, null);
            }
            p.put(var, path);
            return modifyOrInsert(line(i).getStartOffset(), true, "var", p, null);
        }
        if (path == null) {
            // Nothing to remove.
            return 0;
        }
        p.put(var, path);
        int first = 0;
        // A new Var line goes after the leading comment lines, or at the end when every line is a
        // comment.
        while (first < count() && TprTestScriptInterpret.isComment(ti.lineText(first))) {
            first++;
        }
        return modifyOrInsert(first < count() ? line(first).getStartOffset() : -1, false, "var", p, null);
    }

    @Override
    public CharSequence getTemplatePath(int offset, boolean returnCurrent, boolean resolveVariables) {
        return getPath("_TEMPLATE_DIR", offset, returnCurrent, resolveVariables);
    }

    @Override
    public CharSequence getOutputPath(int offset, boolean returnCurrent, boolean resolveVariables) {
        return getPath("_REPORT_DIR", offset, returnCurrent, resolveVariables);
    }

    @Override
    public CharSequence create(int offset, String command, LinkedHashMap<String, Object> parameters) {
        // The command must not be empty. Its first letter is capitalised, e.g. "var" becomes
        // "Var".
        StringBuilder sb = new StringBuilder(Character.toUpperCase(command.charAt(0)) + command.substring(1));
        if (parameters != null) {
            // The positional value is always written right after the name, whatever the map order.
            if (parameters.get("argument") != null) {
                sb.append(' ').append(quote(parameters.get("argument")));
            }
            for (Map.Entry<String, Object> e : parameters.entrySet()) {
                if (!e.getKey().equals("argument")) {
                    sb.append(' ').append(e.getKey());
                    // A null value writes the keyword alone.
                    if (e.getValue() != null) {
                        sb.append('=').append(quote(e.getValue()));
                    }
                }
            }
        }
        return sb.toString();
    }

    private static String quote(Object value) {
        String s = value.toString();
        // Empty values or values with whitespace, '"' or '=' are quoted, with inner quotes
        // escaped. E.g. a b gives "a b" and x"y gives "x\"y".
        return s.isEmpty() || s.matches(".*[\\s\"=].*") ? "\"" + s.replace("\"", "\\\"") + "\"" : s;
    }

    @Override
    public int setOutputPath(CharSequence path, int offset) {
        return setPath("_REPORT_DIR", path, offset);
    }

    @Override
    public int setTemplatePath(CharSequence path, int offset) {
        return setPath("_TEMPLATE_DIR", path, offset);
    }

    @Override
    public boolean canReport() {
        return true;
    }

    /** Returns the index of the last Report line before the offset (anywhere for a negative one), or -1. */
    private int findReport(int offset) {
        int found = -1;
        for (int i = 0; i <= (offset < 0 ? count() - 1 : index(offset)); i++) {
            if (TokenParserImpl.getParser().parseCommandName(ti.lineText(i)).equalsIgnoreCase("report")) {
                found = i;
            }
        }
        return found;
    }

    @Override
    public LinkedHashMap<String, Object> getReport(int offset) {
        int i = findReport(offset);
        if (i < 0) {
            return null;
        }
        LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        // Used only to fill the parameters; the handler is dropped.
        getCommandHandlerForElement(line(i).getStartOffset(), p);
        return p;
    }

    @Override
    public int setReport(int offs, LinkedHashMap<String, Object> parameters) {
        int i = findReport(offs);
        if (i >= 0) {
            return modifyOrInsert(line(i).getStartOffset(), true, "report", parameters, null);
        }
        int at = Math.max(findVar("_REPORT_DIR", -1), findVar("_TEMPLATE_DIR", -1)) + 1;
        while (at < count() && TprTestScriptInterpret.isComment(ti.lineText(at))) {
            at++;
        }
        return modifyOrInsert(at < count() ? line(at).getStartOffset() : -1, false, "report", parameters, null);
    }

    /** Returns the template images of the template parameters and of CompareTo. */
    @Override
    public Map<File, List<ScriptReferenceLocation>> getUsedImages() {
        Map<File, List<ScriptReferenceLocation>> m = new LinkedHashMap<>();
        ScriptingContext ctx = context();
        for (int i = 0; i < count(); i++) {
            String text = ti.lineText(i);
            List<String> args = new ArrayList<>();
            Map<String, String> v = isCommand(text) ? parse(text, args) : null;
            if (v == null || args.size() < 2) {
                continue;
            }
            // CompareTo names its images in the positional value; other commands use the template
            // parameter.
            String spec = args.get(0).equalsIgnoreCase("compareto") && !v.containsKey(args.get(1)) ? args.get(1) : v.get("template");
            if (spec == null) {
                continue;
            }
            String raw = DocumentUtils.getElementText(line(i));
            // Several images may be separated by ';'.
            for (String name : spec.split(";")) {
                // Resolved per line, so a Var line changing the folder affects only the lines
                // after it.
                String dir = (String) getPath("_TEMPLATE_DIR", line(i).getStartOffset(), true, true);
                File f = new File(name.trim()).isAbsolute() ? new File(name.trim()) : new File(dir == null ? "." : dir, name.trim());
                // Column 0 when the name is not found literally in the line, e.g. when it was
                // written with escapes.
                int col = Math.max(0, raw.indexOf(name.trim()));
                m.computeIfAbsent(f, k -> new ArrayList<>()).add(new ScriptReferenceLocation(line(i), col,
                        new int[]{line(i).getStartOffset() + col, name.trim().length()}));
            }
        }
        return m;
    }

    /** Returns the variables set by Var lines before the offset. */
    @Override
    public Map<String, Object> getUsedVariables(int offset) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i <= (offset < 0 ? count() - 1 : index(offset)); i++) {
            String text = ti.lineText(i);
            if (text.regionMatches(true, 0, "var ", 0, 4)) {
                // Later Var lines override earlier values of the same variable.
                m.putAll(TokenParserImpl.getParser().parseParameters(text, new ArrayList<>(), true));
            }
        }
        return m;
    }

    @Override
    public TestScriptInterpret getInterpret() {
        return ti;
    }

    @Override
    public boolean areNestedInterpretsSupported() {
        return true;
    }

    @Override
    public String createVariableCall(String variableName, Class returnType) {
        return "{" + variableName + "}";
    }

    /** The script language has no options of a new script. */
    @Override
    public Configurable getNewScriptPreferences(PreferenceContainer preferences) {
        return null;
    }

    /** A new script starts with the "scriptTemplate.type1" text; returns the caret offset. */
    @Override
    public int createNewScript(PreferenceContainer preferences) {
        // A negative result gives caret offset 0.
        return Math.max(0, com.draroren.robot.gui.components.NewScriptAction.createScriptFromTemplate("scriptTemplate.type1", ti));
    }

    /** The document has no styles. */
    @Override
    public void refreshStyle() {
    }

    @Override
    public boolean isComment(int offset) {
        return TprTestScriptInterpret.isComment(ti.lineText(index(offset)));
    }

    @Override
    public void toggleComment(int offset, boolean commentOut) {
        Element e = line(index(offset));
        String raw = DocumentUtils.getElementText(e);
        // The marker goes after the indentation.
        int pos = e.getStartOffset() + raw.length() - raw.replaceAll("^\\s+", "").length();
        try {
            if (commentOut && !isComment(offset)) {
                doc().insertString(pos, "# ", null);
            } else if (!commentOut && isComment(offset)) {
                // Removes "#" or "//" with at most one following whitespace character, e.g. two
                // characters from "# Click". Without a match one character is removed.
                Matcher m = Pattern.compile("(#|//)\\s?").matcher(raw.trim());
                doc().remove(pos, m.lookingAt() ? m.end() : 1);
            }
        } catch (BadLocationException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isGradualCommandBuildingSupported() {
        return false;
    }

    /** No help keys are known. */
    @Override
    public String[] getHelpKeyForOffset(int offset) {
        return null;
    }

    @Override
    public boolean isCodeInsertionSupported() {
        return true;
    }

    /** Commands can be inserted anywhere but inside a nested block of another language. */
    @Override
    public boolean canInsertCommandTo(int offset) {
        int i = index(offset);
        for (int[] b : getBlocks()) {
            // The start line of a block stays open for insertion; procedures never block it.
            if (i > b[0] && i <= b[1] && TprTestScriptInterpret.blockCode(ti.lineText(b[0])) != null) {
                return false;
            }
        }
        return true;
    }

    /** Returns {opening brace, 1, closing brace, 1} for an offset on a procedure or block start or end line. */
    @Override
    public int[] isBlockStartOrEnd(int offset) {
        int i = index(offset);
        for (int[] b : getBlocks()) {
            if (i == b[0] || i == b[1]) {
                String open = DocumentUtils.getElementText(line(b[0]));
                String close = DocumentUtils.getElementText(line(b[1]));
                // Offsets of the last '{' on the start line and the first '}' on the end line,
                // each one character long.
                return new int[]{line(b[0]).getStartOffset() + open.lastIndexOf('{'), 1, line(b[1]).getStartOffset() + close.indexOf('}'), 1};
            }
        }
        return null;
    }
}
