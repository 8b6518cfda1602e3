package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.DocumentWrapper;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.scripting.interpret.AbstractTestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpretFactory;
import com.draroren.robot.scripting.wrappers.GenericWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Run command runs another script (.tpr or Java) in the context of the calling one, as a part
 * of the same run: <code>Run &lt;file&gt;</code>. A relative path is resolved against the folder
 * of the calling script. The exit code is the one of the run script, and the run is nested in the
 * report between {@link RunInfo} markers.
 */
public class RunCommand extends AbstractCommandHandler {

    /** The context entries that a run or include changes and that are put back afterwards. */
    private static final String[] SAVED_KEYS = {ScriptingContext.CONTEXT_INTERPRET, ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER,
        ScriptingContext.CONTEXT_PROCEDURE_MAP, ScriptingContext.CONTEXT_CURRENT_ELEMENT, ScriptingContext.CONTEXT_COMPILATION_ERRORS};

    @Override
    public String[] getCommandNames() {
        return new String[]{"run"};
    }

    @Override
    public boolean canRunWithoutConnection() {
        return true;
    }

    /**
     * Returns the file that a Run or Include command line refers to, e.g. for a converter that
     * lists the scripts a script refers to. A relative path is resolved against the folder of the
     * script holding the line.
     * @param line the command line.
     * @param scriptFile the file of the script holding the line; null for an unsaved script,
     * whose relative paths are resolved against the working folder.
     * @return the file, which may not exist, or null when the line is no Run or Include command
     * with a file argument.
     */
    public static File getReferencedFile(String line, File scriptFile) {
        // The parser returns the command name as the first token, so the file is the second one
        // here.
        List<String> args = new ArrayList<>();
        Map<String, String> values;
        try {
            values = TokenParserImpl.getParser().parse(line.trim(), args);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // A second token that is also a key of the parsed values is a named parameter, not a file.
        if (args.size() < 2 || values.containsKey(args.get(1))
                || !(args.get(0).equalsIgnoreCase("run") || args.get(0).equalsIgnoreCase("include"))) {
            return null;
        }
        return resolve(args.get(1), scriptFile);
    }

    private static File resolve(String path, File scriptFile) {
        File f = new File(path);
        // A null script file leaves a relative path relative to the working folder. Otherwise, for
        // script "tests/a.tpr" and path "lib/b.tpr" the result is "lib/b.tpr" inside the absolute
        // "tests" folder.
        return f.isAbsolute() || scriptFile == null ? f : new File(scriptFile.getAbsoluteFile().getParentFile(), path);
    }

    /**
     * Returns the existing file of the argument of a Run or Include command, relative paths
     * resolved against the folder of the script running (or compiled) in the context.
     * @return the file, or null when the argument calls a variable not known yet (validation).
     * @throws SyntaxErrorException when there is no single argument or the file does not exist.
     */
    static File getFile(List args, Map values, ScriptingContext ctx, String command) throws SyntaxErrorException {
        // Unlike getReferencedFile, args here hold only the arguments and not the command name.
        if (args.size() != 1 || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException(command + " takes one argument, the file.");
        }
        // A StringBuilder argument is returned as null with no file check, so callers must accept
        // a null file.
        if (args.get(0) instanceof StringBuilder) {
            return null;
        }
        Object w = ctx.get(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER);
        File script = w instanceof DocumentWrapper ? ((DocumentWrapper) w).getScriptFile() : null;
        TestScriptInterpret ti = ctx.getInterpret();
        // The interpret's URI is used when the wrapper is not a DocumentWrapper or has no file.
        if (script == null && ti != null && ti.getURI() != null) {
            script = new File(ti.getURI());
        }
        File f = resolve(args.get(0).toString(), script);
        // A missing file fails here as a syntax error, at validation, and not later while running.
        if (!f.exists()) {
            throw new SyntaxErrorException("File " + f.getPath() + " does not exist.");
        }
        return f;
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        File f = getFile(args, values, context, "Run");
        if (f != null && !TestScriptInterpretFactory.isTestScript(f)) {
            throw new SyntaxErrorException("File " + f.getPath() + " is not a test script (.tpr or .java).");
        }
        // The file is handed on through the container so that execute does not resolve it a second
        // time.
        if (variableContainer != null) {
            variableContainer.put("file", f);
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException {
        Map<String, Object> m = new HashMap<>();
        validate(args, values, m, context);
        File f = (File) m.get("file");
        TestScriptInterpret ti = load(f, context);
        // The start and end markers enclose everything the called script adds to the output
        // objects.
        RunInfo run = new RunInfo(f.getAbsolutePath(), false);
        context.getOutputObjects().add(run);
        try {
            run(ti, context, false);
        } finally {
            // The end marker is added in finally so that every start marker gets its end, even
            // when the run throws.
            context.getOutputObjects().add(new RunInfo(run));
        }
        // The exit code is whatever the called script left in the context.
        return context.getExitCode();
    }

    /**
     * Creates the interpret of a script file, with the script manager of the context.
     */
    static TestScriptInterpret load(File f, ScriptingContext ctx) throws SyntaxErrorException {
        TestScriptInterpret ti = TestScriptInterpretFactory.getInstance().createByExtension(f.toURI());
        ti.setScriptManager(ctx.getScriptManager());
        try {
            ti.setURI(f.toURI(), true);
        } catch (IOException ex) {
            // The cause is kept on the syntax error.
            throw new SyntaxErrorException("Failed to read " + f.getPath() + ": " + ex.getMessage(), ex);
        }
        return ti;
    }

    /**
     * Executes (or, to validate, compiles) a script in the context of the calling one. While its
     * lines run the context holds its interpret, its wrapper (so that the comments of the called
     * script are told from the master script's), its procedures and its line; then those of the
     * caller are put back. The stop and the pause of the other interprets of the run reach it.
     * @return the procedures the script left in the context.
     */
    static Object run(TestScriptInterpret ti, ScriptingContext ctx, boolean validate) {
        // Null values are saved as well, so that keys absent before the run are removed afterwards
        // and not put back as null.
        Map<String, Object> saved = new HashMap<>();
        for (String key : SAVED_KEYS) {
            saved.put(key, ctx.get(key));
        }
        // The wrapper carries the called script's file.
        ctx.put(ScriptingContext.CONTEXT_CURRENT_SCRIPT_WRAPPER, new GenericWrapper(ti.getDocument(), new File(ti.getURI())));
        // The errors of the other script are not the caller's
        ctx.remove(ScriptingContext.CONTEXT_COMPILATION_ERRORS);
        // Interprets that do not extend AbstractTestScriptInterpret fail here with a
        // ClassCastException.
        AbstractTestScriptInterpret a = (AbstractTestScriptInterpret) ti;
        ScriptListener l = e -> {
            int t = e.getType();
            // Only events of this context from another interpret are copied; the called
            // interpret's own events are ignored. Type 9 goes to setStop; types 13 and 14 go to
            // setPause, with pause true only for 13.
            if (e.getContext() == ctx && e.getInterpret() != ti && e.getInterpret() != null && (t == 9 || t == 13 || t == 14)) {
                // Firing is off while the state is copied, so the copy raises no event from this
                // interpret.
                a.setFireEventsEnabled(false);
                if (t == 9) {
                    a.setStop(e.getSource(), true, e.getInterpret().isManualStop(), (String) e.getCustomObject());
                } else {
                    a.setPause(e.getSource(), t == 13, (String) e.getCustomObject());
                }
                a.setFireEventsEnabled(true);
            }
        };
        ScriptManager sm = ctx.getScriptManager();
        // Without a script manager no listener is added, and a stop or pause elsewhere does not
        // reach the called script.
        if (sm != null) {
            sm.addScriptListener(l);
        }
        try {
            if (validate) {
                ti.compile(ctx);
            } else {
                ti.execute(ctx);
            }
            // The procedure map is read before the finally block puts the caller's map back.
            return ctx.get(ScriptingContext.CONTEXT_PROCEDURE_MAP);
        } finally {
            if (sm != null) {
                // The listener is removed even when the script throws, so it never outlives the
                // call.
                sm.removeScriptListener(l);
            }
            for (Map.Entry<String, Object> e : saved.entrySet()) {
                if (e.getValue() == null) {
                    ctx.remove(e.getKey());
                } else {
                    ctx.put(e.getKey(), e.getValue());
                }
            }
        }
    }
}
