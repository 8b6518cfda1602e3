package com.draroren.robot.scripting.interpret.tpr;

import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.CommentCollector;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.UnresolvedVariableCallException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.commands.CommandFactory;
import com.draroren.robot.scripting.commands.CommandHandler;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.interpret.AbstractTestScriptInterpret;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.ScriptReferenceLocation;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.wrappers.GenericWrapper;
import com.draroren.robot.scripting.wrappers.NestedBlockInterpret;
import com.draroren.robot.scripting.wrappers.ProcedureWrapper;
import com.draroren.robot.util.DocumentUtils;
import com.draroren.robot.util.Utils;

import java.awt.Point;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.text.Element;

/**
 * The interpret of the Robot's own script language (type 1, <code>.tpr</code> files). A script
 * is read line by line:
 * <ul>
 * <li>empty lines are skipped, lines starting with <code>#</code> or <code>//</code> are comments;</li>
 * <li>a command line is <code>Name [argument] [param=value] [keyword]</code>, values with spaces
 * in double quotes, the name case-insensitive;</li>
 * <li><code>{name}</code> inside an argument or a value calls a variable; a call of an undefined
 * variable is left as it is;</li>
 * <li><code>procedure name {</code> ... <code>}</code> defines a procedure, a line with its name
 * calls it;</li>
 * <li><code>code {</code> ... <code>} endcode</code> is a block of another language run by the
 * nested block plugin of that code, e.g. <code>java {</code> ... <code>} endjava</code>;</li>
 * <li><code>if (condition) {</code> ... [<code>} else if (condition) {</code> ...]
 * [<code>} else {</code> ...] <code>}</code> runs the first branch whose condition holds, and
 * <code>for (name=expression; condition; name=expression) {</code> ... <code>}</code> is a loop
 * (see {@link #evaluateCondition(String, ScriptingContext)}).</li>
 * </ul>
 * The executed-line event (<code>SCRIPT_EXECUTED_LINE_CHANGED</code>) is fired as each line runs.
 * The editor support is the one of {@link TprEditorSupport}.
 */
public class TprTestScriptInterpret extends AbstractTestScriptInterpret implements EditorFriendlyInterpret {

    /** The type of this interpret. */
    public static final int TYPE = 1;

    /**
     * A whole line 'code {'. It opens a nested block only for a registered code, see blockCode().
     */
    private static final Pattern BLOCK_START = Pattern.compile("(\\w+)\\s*\\{");
    /** A procedure line, group 1 the name. */
    public static final Pattern PROCEDURE_START = Pattern.compile("(?i)procedure\\s+(\\S+)\\s*\\{");
    /**
     * Letters, digits, '_', '.' and '-'; braces around any other text are not a variable call.
     */
    private static final Pattern VARIABLE_NAME = Pattern.compile("[\\w.\\-]+");
    /** An if line, group 1 the condition. */
    public static final Pattern IF_START = Pattern.compile("(?i)if\\s*\\((.*)\\)\\s*\\{");
    /** An else or else if line, group 1 the condition of else if. */
    public static final Pattern ELSE = Pattern.compile("(?i)\\}\\s*else\\s*(?:if\\s*\\((.*)\\)\\s*)?\\{");
    /** A for line, group 1 the "init; condition; update" part. */
    public static final Pattern FOR_START = Pattern.compile("(?i)for\\s*\\((.*)\\)\\s*\\{");
    private static final Pattern ASSIGNMENT = Pattern.compile("\\s*([\\w.\\-]+)\\s*=(.+)");
    /**
     * Two-character operators come first, as find() tries them in this order at each position.
     * Otherwise '>=' would be found as '>', leaving '=' at the start of the right side.
     */
    private static final String[] COMPARISONS = {"==", "!=", ">=", "<=", ">", "<"};

    /** Class names of the nested block plugins. */
    private static final String[] BLOCK_INTERPRETS = {"com.draroren.robot.scripting.wrappers.JavaWrapper"};

    /**
     * Filled on first use, keyed by lower-case code.
     */
    private static Map<String, Class<?>> blockInterprets;

    private final TprEditorSupport editorSupport = new TprEditorSupport(this);

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getTypeDescription() {
        return "Robot script (.tpr)";
    }

    @Override
    protected void compileScript(ScriptingContext ctx, List<SyntaxErrorException> errors) {
        GenericWrapper w = prepare(ctx, errors);
        // Copied before the run, because the Include lines add procedures of other scripts to the
        // map. Only the procedures of this document are compiled below, by line indexes of this
        // document.
        List<ProcedureWrapper> own = new ArrayList<>(getProcedures(ctx).values());
        // The Include lines add the procedures of other scripts that the procedures may call
        run(ctx, w, 0, getDocument().getDefaultRootElement().getElementCount(), true, errors);
        for (ProcedureWrapper p : own) {
            ctx.put(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER, p);
            // +1 skips the procedure line, and the exclusive end leaves out the closing '}'. Each
            // procedure compiles with itself as the current wrapper.
            run(ctx, p, indexOf(p.getStartElement()) + 1, indexOf(p.getEndElement()), true, errors);
        }
        // The script wrapper is current again after the procedures.
        ctx.put(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER, w);
    }

    @Override
    protected void executeScript(ScriptingContext ctx) throws Exception {
        GenericWrapper w = prepare(ctx, new ArrayList<>());
        Element root = getDocument().getDefaultRootElement();
        int[] sel = getSelection();
        int from = sel == null ? 0 : root.getElementIndex(sel[0]);
        // The selection end is exclusive, hence end - 1: a selection that ends at the very start
        // of a line leaves that line out. Math.max keeps an empty selection on its own line.
        int to = sel == null ? root.getElementCount() : root.getElementIndex(Math.max(sel[0], sel[1] - 1)) + 1;
        try {
            run(ctx, w, from, to, false, null);
        } catch (RunException ex) {
            // Unwrapped so callers get the checked exception with its line data.
            throw ex.error;
        }
    }

    /**
     * Returns whether the lines of a part of the script can be executed on their own: the part
     * must not cut a procedure or a nested block.
     */
    @Override
    public boolean isPartialExecutionAllowed(int start, int end, StringBuilder reason) {
        Element root = getDocument().getDefaultRootElement();
        int from = root.getElementIndex(start), to = root.getElementIndex(Math.max(start, end - 1));
        for (int i = 0; i < root.getElementCount(); i++) {
            String line = lineText(i);
            String code = blockCode(line);
            // e is the closing line of a procedure, if/for or nested block starting at line i, or
            // i itself for any other line.
            int e = PROCEDURE_START.matcher(line).matches() || isIfOrFor(line) ? findEnd(i, null) : code != null ? findEnd(i, code) : i;
            // An unclosed block reaches to the end of the document.
            if (e < 0) {
                e = root.getElementCount();
            }
            // Rejected when the block starts before the selection and ends in or after it, or
            // starts in the selection and ends after it. Blocks wholly inside or outside pass.
            if ((i < from && e >= from) || (i <= to && e > to)) {
                if (reason != null) {
                    reason.append("The selection cuts the procedure or block starting at line ").append(i + 1).append('.');
                }
                return false;
            }
            // Lines inside a checked block are skipped: they are either wholly in the selection,
            // wholly outside it, or their block was already rejected.
            i = Math.max(i, e);
        }
        return true;
    }

    /**
     * Creates the wrapper of the script, puts it to the context and collects the procedures.
     */
    private GenericWrapper prepare(ScriptingContext ctx, List<SyntaxErrorException> errors) {
        File file = getScriptFile();
        GenericWrapper w = new GenericWrapper(getDocument(), file);
        // Only the first script prepared in a context becomes the master, so a script run from
        // another keeps the caller as master.
        if (!ctx.containsKey(ScriptingContext.CONTEXT_MASTER_SCRIPT_WRAPPER)) {
            ctx.put(ScriptingContext.CONTEXT_MASTER_SCRIPT_WRAPPER, w);
        }
        ctx.put(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER, w);
        // The counter is kept across nested scripts and only created when missing.
        if (!ctx.containsKey(ScriptingContext.CONTEXT_CODE_LINE_COUNTER)) {
            ctx.put(ScriptingContext.CONTEXT_CODE_LINE_COUNTER, 0);
        }
        // A new map replaces the context's procedure map. Its order lets compileScript compile
        // procedures in definition order. Keys are upper case, making names case-insensitive.
        Map<String, ProcedureWrapper> procedures = new LinkedHashMap<>();
        ctx.put(ScriptingContext.CONTEXT_PROCEDURE_MAP, procedures);
        Element root = getDocument().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            String line = lineText(i);
            Matcher m = PROCEDURE_START.matcher(line);
            String code = blockCode(line);
            if (m.matches()) {
                int end = findEnd(i, null);
                String name = m.group(1);
                // An unclosed procedure would take the rest of the document, so the scan stops.
                if (end < 0) {
                    errors.add(error("Procedure " + name + " is not closed by a line with '}'.", i, file));
                    break;
                } else if (procedures.containsKey(name.toUpperCase())) {
                    errors.add(error("Procedure " + name + " is already defined.", i, file));
                } else {
                    procedures.put(name.toUpperCase(), new Procedure(this, name, root.getElement(i), root.getElement(end)));
                }
                // The body is skipped, so procedure lines inside it are not collected.
                i = Math.max(i, end);
            } else if (code != null) {
                int end = findEnd(i, code);
                i = end < 0 ? i : end;
            }
        }
        return w;
    }

    /**
     * Compiles or executes the lines from index 'from' (inclusive) to 'to' (exclusive).
     * In the validation mode the errors are added to the list, otherwise they are thrown
     * wrapped in a RunException.
     */
    private void run(ScriptingContext ctx, GenericWrapper w, int from, int to, boolean validate,
            List<SyntaxErrorException> errors) {
        Element root = getDocument().getDefaultRootElement();
        for (int i = from; i < to; i++) {
            // Stop and pause are checked before every line, only at run time.
            if (!validate && stopped(ctx)) {
                return;
            }
            Element e = root.getElement(i);
            String line = lineText(i);
            try {
                if (line.isEmpty()) {
                    continue;
                }
                if (isComment(line)) {
                    if (!validate) {
                        CommentCollector.getCommentCollector(ctx).recordComment(e, ctx);
                    }
                    continue;
                }
                if (PROCEDURE_START.matcher(line).matches()) {
                    ProcedureWrapper p = getProcedures(ctx).get(PROCEDURE_START.matcher(line).replaceAll("$1").toUpperCase());
                    // A definition that is not the one in the map (a duplicate, or one prepare did
                    // not collect) ends the range, as i = to stops the loop. Otherwise its lines
                    // are skipped up to the closing line.
                    i = p == null || p.getStartElement() != e ? to : indexOf(p.getEndElement());
                    continue;
                }
                String code = blockCode(line);
                if (code != null) {
                    NestedBlockInterpret nb = createNestedBlock(code);
                    if (!validate) {
                        // The block line is counted before the plugin runs, so the log points to
                        // it.
                        countLine(ctx, w, e, i, line);
                    }
                    nb.init(getDocument(), w, e, ctx, validate);
                    // The plugin sets its end element; the loop continues after that closing line.
                    i = indexOf(nb.getEndElement());
                    continue;
                }
                if (isIfOrFor(line)) {
                    i = runBlock(ctx, w, e, i, line, validate, errors);
                    continue;
                }
                // Closing lines are consumed by their opening lines, so a '}' line here, e.g. '}
                // else {' outside an if, has no opener.
                if (line.startsWith("}")) {
                    throw new SyntaxErrorException("'" + line + "' has no opening if or for line.");
                }
                runCommand(ctx, w, e, i, line, validate);
            } catch (SyntaxErrorException ex) {
                // An error from a deeper level already has its line, so the innermost line is
                // kept.
                if (ex.getLineIndex() < 0) {
                    ex.setLineIndex(i);
                    ex.setElement(e);
                    ex.setScriptFile(w.getScriptFile());
                }
                if (validate) {
                    errors.add(ex);
                } else {
                    // RunException passes through the enclosing run() loops, which catch only
                    // SyntaxErrorException. An execution error is therefore recorded once and
                    // stops every level.
                    throw new RunException(ex);
                }
            }
        }
    }

    /**
     * Compiles or executes an if block with its else branches or a for loop that starts at the
     * line; returns the index of the closing line.
     */
    private int runBlock(ScriptingContext ctx, GenericWrapper w, Element e, int start, String line, boolean validate,
            List<SyntaxErrorException> errors) throws SyntaxErrorException {
        int end = findEnd(start, null);
        if (end < 0) {
            throw new SyntaxErrorException("The block is not closed by a line with '}'.");
        }
        Matcher f = FOR_START.matcher(line);
        if (f.matches()) {
            // The limit -1 keeps empty parts, so 'i=0; {i}<3;' gives three parts with an empty
            // update, which then fails the assignment check.
            String[] parts = f.group(1).split(";", -1);
            if (parts.length != 3 || !ASSIGNMENT.matcher(parts[0]).matches() || !ASSIGNMENT.matcher(parts[2]).matches()) {
                SyntaxErrorException ex = new SyntaxErrorException("Invalid for line, expected 'for (name=expression; condition; name=expression) {'.");
                // At run time the error is thrown without line data, which run() adds. In
                // validation it is recorded here and the body is still checked.
                if (!validate) {
                    throw ex;
                }
                ex.setLineIndex(start);
                ex.setElement(e);
                ex.setScriptFile(w.getScriptFile());
                errors.add(ex);
            }
            // The body is validated once, without evaluating the condition.
            if (validate) {
                run(ctx, w, start + 1, end, true, errors);
                return end;
            }
            // The for line is counted and logged once, not on each pass.
            countLine(ctx, w, e, start, line);
            // The stop check comes before every condition and the update after every pass. The
            // variable holds the number as text.
            for (assign(parts[0], ctx); !stopped(ctx) && evaluateCondition(parts[1], ctx); assign(parts[2], ctx)) {
                run(ctx, w, start + 1, end, false, null);
            }
            return end;
        }
        List<Integer> branches = getBranches(start, end);
        // branches holds the if line, each else line and the closing line; branch k is the lines
        // between entries k and k + 1.
        for (int k = 0; k < branches.size() - 1; k++) {
            int b = branches.get(k);
            if (validate) {
                // Validation checks every branch and evaluates no condition.
                run(ctx, w, b + 1, branches.get(k + 1), true, errors);
                continue;
            }
            Matcher m = k == 0 ? IF_START.matcher(line) : ELSE.matcher(lineText(b));
            m.matches();
            // A plain else has no condition group; it is not counted as a line and always runs
            // when reached.
            if (m.group(1) != null) {
                countLine(ctx, w, getDocument().getDefaultRootElement().getElement(b), b, lineText(b));
            }
            // Only the first branch whose condition holds runs.
            if (m.group(1) == null || evaluateCondition(m.group(1), ctx)) {
                run(ctx, w, b + 1, branches.get(k + 1), false, null);
                break;
            }
        }
        return end;
    }

    /**
     * Returns the branch lines of an if block: the if line, the else lines at its level and the
     * closing line.
     * @param start the index of the if line.
     * @param end the index of its closing line, see {@link #findEnd(int, String)}.
     * @return the line indexes.
     */
    public List<Integer> getBranches(int start, int end) {
        List<Integer> branches = new ArrayList<>();
        branches.add(start);
        for (int j = start + 1; j < end; j++) {
            String s = lineText(j);
            // The else lines of inner blocks are skipped, so only the else lines of this if become
            // branches.
            if (blockCode(s) != null || isIfOrFor(s)) {
                j = findEnd(j, blockCode(s));
            } else if (ELSE.matcher(s).matches()) {
                branches.add(j);
            }
        }
        branches.add(end);
        return branches;
    }

    /**
     * Sets the variable of a for line's "name=expression" part to the value of the expression.
     * @param assignment the part, e.g. <code>i={i}+1</code>.
     * @param ctx the execution context.
     * @throws SyntaxErrorException when the expression is invalid.
     */
    public static void assign(String assignment, ScriptingContext ctx) throws SyntaxErrorException {
        // The part must match ASSIGNMENT, as group() needs a successful match; runBlock checks
        // both parts before a loop runs. With {i} = 2, 'i={i}+1' evaluates '2+1' and stores the
        // text of the resulting number.
        Matcher m = ASSIGNMENT.matcher(assignment);
        m.matches();
        ctx.setVariable(m.group(1), number(substitute(m.group(2), ctx, false).toString(), ctx, Number.class).toString());
    }

    /**
     * Evaluates the condition of an if or for line. A condition compares two numeric expressions
     * (<code>== != &gt; &lt; &gt;= &lt;=</code>) or two strings, one of them at least in double
     * quotes (<code>==</code> and <code>!=</code>); comparisons are joined by
     * <code>&amp;&amp;</code> and <code>||</code> and grouped by parentheses. The variable calls
     * are replaced first.
     * @param condition the condition.
     * @param ctx the execution context.
     * @return whether the condition holds.
     * @throws SyntaxErrorException when the condition is invalid or calls an undefined variable.
     */
    public static boolean evaluateCondition(String condition, ScriptingContext ctx) throws SyntaxErrorException {
        return test(substitute(condition, ctx, false).toString().trim(), ctx);
    }

    private static boolean test(String s, ScriptingContext ctx) throws SyntaxErrorException {
        String[] op = new String[1];
        // '||' is split first, so it binds weakest: 'a && b || c' is (a && b) || c. The right side
        // is not evaluated when the left side holds, so an invalid right side is then not
        // reported.
        int k = find(s, new String[]{"||"}, op);
        if (k >= 0) {
            return test(s.substring(0, k).trim(), ctx) || test(s.substring(k + 2).trim(), ctx);
        }
        k = find(s, new String[]{"&&"}, op);
        if (k >= 0) {
            return test(s.substring(0, k).trim(), ctx) && test(s.substring(k + 2).trim(), ctx);
        }
        k = find(s, COMPARISONS, op);
        if (k < 0) {
            // Parentheses are removed only when no comparison is found at depth 0, e.g. '(1 < 2)'.
            // In '(1) < (2)' the parentheses go to the number parser.
            if (s.startsWith("(") && s.endsWith(")")) {
                return test(s.substring(1, s.length() - 1).trim(), ctx);
            }
            throw new SyntaxErrorException("Invalid condition: " + s);
        }
        String a = s.substring(0, k).trim(), b = s.substring(k + op[0].length()).trim();
        // One quoted side makes it a string comparison. Quotes are removed only when they enclose
        // the value, so '"abc" == abc' holds.
        if (a.startsWith("\"") || b.startsWith("\"")) {
            if (!op[0].equals("==") && !op[0].equals("!=")) {
                throw new SyntaxErrorException("Strings can be compared only by == and !=: " + s);
            }
            return Utils.removeEnclosingDoubleQuotesIfNeeded(a).equals(Utils.removeEnclosingDoubleQuotesIfNeeded(b)) == op[0].equals("==");
        }
        // Both sides are compared as doubles, so 1 == 1.0 holds.
        double x = number(a, ctx, Double.class).doubleValue(), y = number(b, ctx, Double.class).doubleValue();
        switch (op[0]) {
            case "==":
                return x == y;
            case "!=":
                return x != y;
            case ">=":
                return x >= y;
            case "<=":
                return x <= y;
            case ">":
                return x > y;
            default:
                return x < y;
        }
    }

    /**
     * Returns the index of the first of the operators outside double quotes and parentheses, or
     * -1; the operator found goes to op[0].
     */
    private static int find(String s, String[] operators, String[] op) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote toggles the quoted state, so an unpaired quote hides every operator after
            // it. An unpaired ')' leaves depth non-zero, with the same effect.
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0) {
                for (String o : operators) {
                    if (s.startsWith(o, i)) {
                        op[0] = o;
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private static Number number(String expression, ScriptingContext ctx, Class<?> type) throws SyntaxErrorException {
        try {
            return TokenParserImpl.getParser().evaluateNumericExpression(expression, type, ctx);
        } catch (UnresolvedVariableCallException | IllegalArgumentException ex) {
            throw new SyntaxErrorException(ex.getMessage(), ex);
        }
    }

    /**
     * Compiles or executes one command line or procedure call.
     */
    private void runCommand(ScriptingContext ctx, GenericWrapper w, Element e, int index, String line, boolean validate)
            throws SyntaxErrorException {
        ProcedureWrapper p = getCalledProcedure(line, ctx);
        if (!validate) {
            countLine(ctx, w, e, index, line);
        }
        if (p == null) {
            handle(line, ctx, validate);
        } else if (!validate) {
            runProcedure(ctx, p, w);
        }
    }

    /**
     * Returns the procedure of the context that a line calls, or null when the line is a command.
     * @throws SyntaxErrorException when the call has arguments.
     */
    private static ProcedureWrapper getCalledProcedure(String line, ScriptingContext ctx) throws SyntaxErrorException {
        String name = TokenParserImpl.getParser().parseCommandName(line);
        Map<String, ProcedureWrapper> procedures = getProcedures(ctx);
        ProcedureWrapper p = procedures == null ? null : procedures.get(name.toUpperCase());
        // Any text after the name makes the call invalid, e.g. 'MyProc x'. Names are looked up in
        // upper case.
        if (p != null && !line.substring(name.length()).trim().isEmpty()) {
            throw new SyntaxErrorException("Procedure " + p.getName() + " takes no arguments.");
        }
        return p;
    }

    /**
     * Runs a procedure; one of an included script runs in the interpret of that script. The
     * wrapper of the caller (or none) is the current one again afterwards.
     */
    private void runProcedure(ScriptingContext ctx, ProcedureWrapper p, Object w) {
        ScriptLogger log = ctx.getExecutionLog();
        // The position is pushed here and popped in the finally block, even when the procedure
        // fails.
        log.pushCurrentPosition(ctx);
        ctx.put(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER, p);
        // A procedure of an included script runs in the interpret that defined it, as its elements
        // belong to that document.
        TprTestScriptInterpret owner = p instanceof Procedure ? ((Procedure) p).owner : this;
        try {
            owner.run(ctx, p, owner.indexOf(p.getStartElement()) + 1, owner.indexOf(p.getEndElement()), false, null);
        } finally {
            // With no caller wrapper, none is left in the context afterwards.
            if (w == null) {
                ctx.remove(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER);
            } else {
                ctx.put(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER, w);
            }
            log.popCurrentPosition(ctx);
        }
    }

    /**
     * Executes a command line in an execution context: the variable calls are resolved, the
     * command runs and its exit code goes to the <code>_EXIT_CODE</code> variable. A call of a
     * procedure of the context (e.g. one of a script included by a Java script) runs it.
     * @param line the command line.
     * @param ctx the execution context.
     * @return the exit code of the command, or the exit code of the context after a procedure.
     * @throws SyntaxErrorException when the command is unknown or invalid or fails.
     */
    public static int executeCommand(String line, ScriptingContext ctx) throws SyntaxErrorException {
        // Trimmed because the name length is used to cut the rest of the line.
        ProcedureWrapper p = getCalledProcedure(line.trim(), ctx);
        // Only procedures created by this class run here; any other line goes to the command
        // handlers.
        if (!(p instanceof Procedure)) {
            return handle(line, ctx, false);
        }
        // The wrapper current at the call becomes current again afterwards. The run error is
        // unwrapped to the checked exception.
        try {
            ((Procedure) p).owner.runProcedure(ctx, p, ctx.get(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER));
        } catch (RunException ex) {
            throw ex.error;
        }
        return ctx.getExitCode();
    }

    /**
     * Validates or executes a command line.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int handle(String line, ScriptingContext ctx, boolean validate) throws SyntaxErrorException {
        String name = TokenParserImpl.getParser().parseCommandName(line);
        ScriptManager sm = ctx.getScriptManager();
        // Without a script manager the factory's handler map is used. Command names are looked up
        // in upper case.
        Map<String, CommandHandler> handlers = sm == null ? CommandFactory.getInstance().getCommandHandlerMap(true) : sm.getCommandHandlers();
        CommandHandler h = handlers.get(name.toUpperCase());
        if (h == null) {
            throw new SyntaxErrorException("Unknown command: " + name);
        }
        List args = new ArrayList();
        Map<String, String> raw;
        try {
            raw = TokenParserImpl.getParser().parseParameters(line, args,
                    h instanceof AbstractCommandHandler && ((AbstractCommandHandler) h).requiresOriginalValues());
        } catch (IllegalArgumentException ex) {
            throw new SyntaxErrorException(ex.getMessage());
        }
        args.remove(0);
        Map values = new HashMap();
        for (Map.Entry<String, String> en : raw.entrySet()) {
            values.put(en.getKey(), substitute(en.getValue(), ctx, validate));
        }
        // The argument is substituted only when it is not one of the parameter names.
        if (!args.isEmpty() && !raw.containsKey(args.get(0))) {
            args.set(0, substitute(args.get(0).toString(), ctx, validate));
        }
        // Validation needs no desktop connection.
        if (validate) {
            h.validate(args, values, null, ctx);
            return 0;
        }
        RemoteDesktopClient client = ctx.getClient();
        if (!h.canRunWithoutConnection() && (client == null || !client.isConnected())) {
            throw new SyntaxErrorException("The " + name + " command requires a desktop connection (see the -c option).");
        }
        try {
            int code = h.execute(args, values, ctx);
            // The exit code is stored for later lines, e.g. if ({_EXIT_CODE} != 0) {.
            ctx.setVariable("_EXIT_CODE", code);
            return code;
        } catch (java.io.IOException ex) {
            throw new SyntaxErrorException(ex.getMessage(), ex);
        }
    }

    /**
     * Counts an executed code line, makes it the current one and logs it.
     */
    private void countLine(ScriptingContext ctx, GenericWrapper w, Element e, int index, String line) {
        Integer n = (Integer) ctx.get(ScriptingContext.CONTEXT_CODE_LINE_COUNTER);
        // A missing counter starts at 1.
        ctx.put(ScriptingContext.CONTEXT_CODE_LINE_COUNTER, n == null ? 1 : n + 1);
        ctx.put(ScriptingContext.CONTEXT_CURRENT_ELEMENT, e);
        ScriptLogger log = ctx.getExecutionLog();
        log.setCurrentPosition(ctx, w.getScriptFile() == null ? (Object) "[Unnamed Script]" : w.getScriptFile(), index, line);
        // & is replaced first so the entities added for < and > are not escaped again. 'a<b' gives
        // 'a&lt;b'; with & replaced last it would be 'a&amp;lt;b'.
        log.logConfig(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        fireScriptEvent(ScriptEvent.SCRIPT_EXECUTED_LINE_CHANGED, null);
    }

    /**
     * Waits while the run is paused and returns whether it is to end. The state is the one of the
     * interpret running now, which is not this one when a procedure of an included script runs.
     */
    private boolean stopped(ScriptingContext ctx) {
        TestScriptInterpret ti = ctx.getInterpret();
        return ti instanceof TprTestScriptInterpret && ti != this ? ((TprTestScriptInterpret) ti).checkStop() : checkStop();
    }

    /** Returns whether a (trimmed) line is a comment, starting with '#' or '//'. */
    public static boolean isComment(String line) {
        return line.startsWith("#") || line.startsWith("//");
    }

    /**
     * Replaces the variable calls in a value; calls inside a name are replaced first, e.g.
     * <code>{_COMPARETO_CLICK_X_{i}}</code>. A call of an undefined variable is left as it
     * is; in the validation mode such a value is returned as a StringBuilder, as the variable may
     * be defined when the script runs.
     */
    static Object substitute(String s, ScriptingContext ctx, boolean validate) {
        if (s.indexOf('{') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        Deque<Integer> opened = new ArrayDeque<>();
        boolean unresolved = false;
        // Each '{' pushes its position in the output, so a '}' closes the innermost open call,
        // whose inner calls are already replaced. With i set to 2, {X_{i}} becomes {X_2} before
        // X_2 is looked up; if X_2 is undefined, {X_2} stays in the text.
        for (char c : s.toCharArray()) {
            if (c == '}' && !opened.isEmpty()) {
                int start = opened.pop();
                String name = sb.substring(start + 1);
                // Text between braces that is not a variable name, e.g. {a b}, is kept as it is
                // and does not count as unresolved.
                boolean valid = VARIABLE_NAME.matcher(name).matches();
                Object v = valid ? ctx.getVariable(name) : null;
                if (v != null) {
                    sb.setLength(start);
                    sb.append(v);
                    continue;
                }
                unresolved |= valid;
            } else if (c == '{') {
                opened.push(sb.length());
            }
            sb.append(c);
        }
        // Only the validation mode returns the StringBuilder, as a mark of a call left unresolved;
        // execution always gets a String.
        return unresolved && validate ? sb : sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ProcedureWrapper> getProcedures(ScriptingContext ctx) {
        return (Map<String, ProcedureWrapper>) ctx.get(ScriptingContext.CONTEXT_PROCEDURE_MAP);
    }

    /**
     * Returns the index of the line that closes a procedure, an if block or a for loop (code
     * null) or a nested block of the given code, or -1 when there is none. The blocks inside are
     * skipped.
     */
    public int findEnd(int start, String code) {
        int count = getDocument().getDefaultRootElement().getElementCount();
        for (int j = start + 1; j < count; j++) {
            String line = lineText(j);
            if (code == null) {
                String c = blockCode(line);
                // Inner if, for and nested blocks are skipped, so their '}' does not close this
                // one, and an unclosed inner block leaves this one unclosed too. Procedure lines
                // are not skipped, so a procedure's '}' inside would close this block. '} else {'
                // is not a plain '}', so it never ends an if.
                if (c != null || isIfOrFor(line)) {
                    j = findEnd(j, c);
                    if (j < 0) {
                        return -1;
                    }
                } else if (line.equals("}")) {
                    return j;
                }
            } else if (line.startsWith("}") && line.substring(1).trim().equalsIgnoreCase("end" + code)) {
                return j;
            }
        }
        return -1;
    }

    /** Returns whether the line opens an if block or a for loop. */
    public static boolean isIfOrFor(String line) {
        return IF_START.matcher(line).matches() || FOR_START.matcher(line).matches();
    }

    /**
     * Returns the lower-case code of a nested block opened by the line, or null.
     */
    public static String blockCode(String line) {
        Matcher m = BLOCK_START.matcher(line);
        if (m.matches()) {
            String code = m.group(1).toLowerCase();
            // Only registered codes open a block; 'foo {' with an unknown code is handled as a
            // command line.
            return getBlockInterprets().containsKey(code) ? code : null;
        }
        return null;
    }

    /**
     * Loads the nested block plugins; a plugin whose class is missing is left out.
     */
    private static synchronized Map<String, Class<?>> getBlockInterprets() {
        // Built once; the method is synchronized so one thread fills the map.
        if (blockInterprets == null) {
            blockInterprets = new HashMap<>();
            for (String name : BLOCK_INTERPRETS) {
                try {
                    // An instance is created only to read its code. Any Throwable, e.g. a missing
                    // class, leaves the plugin out.
                    Class<?> c = Class.forName(name);
                    NestedBlockInterpret nb = (NestedBlockInterpret) c.getDeclaredConstructor().newInstance();
                    blockInterprets.put(nb.getCode().toLowerCase(), c);
                } catch (Throwable ex) {
                    System.out.println("Nested block interpret " + name + " is not available: " + ex);
                }
            }
        }
        return blockInterprets;
    }

    private static NestedBlockInterpret createNestedBlock(String code) throws SyntaxErrorException {
        try {
            // Each block gets a new plugin instance. The code comes from blockCode(), so it is
            // registered.
            return (NestedBlockInterpret) getBlockInterprets().get(code).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new SyntaxErrorException("Failed to create the " + code + " block interpret: " + ex, ex);
        }
    }

    /** Returns the trimmed text of a line of the document. */
    public String lineText(int index) {
        String s = DocumentUtils.getElementText(getDocument().getDefaultRootElement().getElement(index));
        // A null text reads as an empty line, which run() skips.
        return s == null ? "" : s.trim();
    }

    private int indexOf(Element e) {
        return getDocument().getDefaultRootElement().getElementIndex(e.getStartOffset());
    }

    private static SyntaxErrorException error(String message, int line, File file) {
        SyntaxErrorException ex = new SyntaxErrorException(message);
        ex.setLineIndex(line);
        ex.setScriptFile(file);
        return ex;
    }

    // ------------------ Editor support, see TprEditorSupport ------------------

    @Override
    public TestScriptInterpret getInterpret() {
        return this;
    }

    @Override
    public LinkedHashMap<String, int[]> getCollapsibleAreas() {
        return editorSupport.getCollapsibleAreas();
    }

    @Override
    public int getLastCodeLineOffset() {
        return editorSupport.getLastCodeLineOffset();
    }

    @Override
    public List<Action> getPopUpMenuActions(Point p, int offset) {
        return editorSupport.getPopUpMenuActions(p, offset);
    }

    @Override
    public boolean canCollapseCode() {
        return editorSupport.canCollapseCode();
    }

    @Override
    public CommandHandler getCommandHandlerForElement(int offset, LinkedHashMap<String, Object> parameters) {
        return editorSupport.getCommandHandlerForElement(offset, parameters);
    }

    @Override
    public int replace(int offset, int length, String command, LinkedHashMap<String, Object> parameters, int[] outCoords) {
        return editorSupport.replace(offset, length, command, parameters, outCoords);
    }

    @Override
    public int modifyOrInsert(int offset, boolean replace, String command, LinkedHashMap<String, Object> parameters, int[] coords) {
        return editorSupport.modifyOrInsert(offset, replace, command, parameters, coords);
    }

    @Override
    public boolean canSetBreakPoint(int offset) {
        return editorSupport.canSetBreakPoint(offset);
    }

    @Override
    public CharSequence getTemplatePath(int offset, boolean returnCurrent, boolean resolveVariables) {
        return editorSupport.getTemplatePath(offset, returnCurrent, resolveVariables);
    }

    @Override
    public CharSequence getOutputPath(int offset, boolean returnCurrent, boolean resolveVariables) {
        return editorSupport.getOutputPath(offset, returnCurrent, resolveVariables);
    }

    @Override
    public CharSequence create(int offset, String command, LinkedHashMap<String, Object> parameters) {
        return editorSupport.create(offset, command, parameters);
    }

    @Override
    public int setOutputPath(CharSequence path, int offset) {
        return editorSupport.setOutputPath(path, offset);
    }

    @Override
    public int setTemplatePath(CharSequence path, int offset) {
        return editorSupport.setTemplatePath(path, offset);
    }

    @Override
    public boolean canReport() {
        return editorSupport.canReport();
    }

    @Override
    public LinkedHashMap<String, Object> getReport(int offset) {
        return editorSupport.getReport(offset);
    }

    @Override
    public int setReport(int offs, LinkedHashMap<String, Object> parameters) {
        return editorSupport.setReport(offs, parameters);
    }

    @Override
    public Map<File, List<ScriptReferenceLocation>> getUsedImages() {
        return editorSupport.getUsedImages();
    }

    @Override
    public Map<String, Object> getUsedVariables(int offset) {
        return editorSupport.getUsedVariables(offset);
    }

    @Override
    public boolean areNestedInterpretsSupported() {
        return editorSupport.areNestedInterpretsSupported();
    }

    @Override
    public String createVariableCall(String variableName, Class returnType) {
        return editorSupport.createVariableCall(variableName, returnType);
    }

    @Override
    public Configurable getNewScriptPreferences(PreferenceContainer preferences) {
        return editorSupport.getNewScriptPreferences(preferences);
    }

    @Override
    public int createNewScript(PreferenceContainer preferences) {
        return editorSupport.createNewScript(preferences);
    }

    @Override
    public void refreshStyle() {
        editorSupport.refreshStyle();
    }

    @Override
    public boolean isComment(int offset) {
        return editorSupport.isComment(offset);
    }

    @Override
    public void toggleComment(int offset, boolean commentOut) {
        editorSupport.toggleComment(offset, commentOut);
    }

    @Override
    public boolean isGradualCommandBuildingSupported() {
        return editorSupport.isGradualCommandBuildingSupported();
    }

    @Override
    public String[] getHelpKeyForOffset(int offset) {
        return editorSupport.getHelpKeyForOffset(offset);
    }

    @Override
    public boolean isCodeInsertionSupported() {
        return editorSupport.isCodeInsertionSupported();
    }

    @Override
    public boolean canInsertCommandTo(int offset) {
        return editorSupport.canInsertCommandTo(offset);
    }

    @Override
    public int[] isBlockStartOrEnd(int offset) {
        return editorSupport.isBlockStartOrEnd(offset);
    }

    /**
     * A procedure with the interpret of its script, which runs its lines.
     */
    private static class Procedure extends ProcedureWrapper {

        /**
         * Kept so that calls from other scripts run the lines in this interpret's document.
         */
        final TprTestScriptInterpret owner;

        Procedure(TprTestScriptInterpret owner, String name, Element start, Element end) {
            super(owner.getDocument(), owner.getScriptFile(), name, start, end);
            this.owner = owner;
        }
    }

    /**
     * Carries a runtime error out of the nested line loops.
     */
    private static class RunException extends RuntimeException {

        /**
         * Unchecked so it can leave run(), which declares no exception; callers unwrap it to this
         * error.
         */
        final SyntaxErrorException error;

        RunException(SyntaxErrorException error) {
            super(error);
            this.error = error;
        }
    }
}
