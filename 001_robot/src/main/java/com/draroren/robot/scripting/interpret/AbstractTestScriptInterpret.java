package com.draroren.robot.scripting.interpret;

import com.draroren.robot.remoteclient.capabilities.ScriptStatusListener;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.ScriptingContextImpl;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.commands.impl.RunInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Base of the interprets: the document and file, the contexts, the stop and pause state and the
 * events. A run that starts with this interpret as the master one fires the started and finished
 * events, closes the execution log and tells a client that is a {@link ScriptStatusListener};
 * a nested run (a Java block inside a script) does not.
 */
public abstract class AbstractTestScriptInterpret implements TestScriptInterpret {

    /**
     * The anonymous subclass only makes the abstract document instantiable.
     */
    private final StyledDocument document = new AbstractTestScriptDocument() { };
    private URI uri;
    private ScriptManager scriptManager;
    private ScriptingContext executionContext, compilationContext;
    /**
     * Volatile because the getters and checkStop read these without a lock while other threads set
     * them.
     */
    private volatile boolean stop, manualStop, pause, executing;
    private boolean fireEvents = true, modified;
    private long fileLastModified;
    private int selectionStart = -1, selectionEnd = -1;

    @Override
    public StyledDocument getDocument() {
        return document;
    }

    @Override
    public boolean hasSource() {
        return getDocument() != null;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public void setURI(URI uri, boolean load) throws IOException {
        this.uri = uri;
        // With load false only the URI changes and the document is kept.
        if (load && uri != null) {
            File f = new File(uri);
            // Read as UTF-8, the same encoding save writes.
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            try {
                document.remove(0, document.getLength());
                document.insertString(0, text, null);
            } catch (BadLocationException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
            // Cleared after the text is replaced, so the loaded text counts as unmodified.
            modified = false;
            fileLastModified = f.lastModified();
        }
    }

    /**
     * Returns the script file, or null when the script has no file URI.
     */
    public File getScriptFile() {
        // Only a file URI gives a file; any other scheme gives null.
        return uri == null || !"file".equals(uri.getScheme()) ? null : new File(uri);
    }

    /**
     * Writes the document to the script file.
     * @throws IOException when the file can not be written or there is none.
     */
    public void save() throws IOException {
        if (uri == null) {
            throw new IOException("The script has no file.");
        }
        File f = new File(uri);
        try {
            Files.write(f.toPath(), document.getText(0, document.getLength()).getBytes(StandardCharsets.UTF_8));
        } catch (BadLocationException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        modified = false;
        // The time is taken after the write, so it is the time of the file just saved.
        setFileLastModified(f.lastModified());
    }

    /**
     * Sets whether the document differs from the file.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Sets the modification time of the file as last loaded or saved.
     */
    public void setFileLastModified(long time) {
        this.fileLastModified = time;
    }

    @Override
    public void setScriptManager(ScriptManager manager) {
        this.scriptManager = manager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public ScriptingContext getExecutionContext() {
        return executionContext;
    }

    @Override
    public ScriptingContext getCompilationContext() {
        return compilationContext;
    }

    /**
     * Turns the firing of the stop and pause events on or off.
     */
    public void setFireEventsEnabled(boolean enabled) {
        this.fireEvents = enabled;
    }

    /**
     * Compiles the script; a null context stands for a new compilation context of the script
     * manager.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean compile(ScriptingContext ctx) {
        if (ctx == null) {
            // A new context gets the interpret and the compilation flag; a context passed in is
            // used as it is.
            ctx = scriptManager == null ? new ScriptingContextImpl() : scriptManager.createDefaultContext(this);
            ctx.put(ScriptingContext.CONTEXT_INTERPRET, this);
            ctx.put(ScriptingContext.CONTEXT_COMPILATION_FLAG, Boolean.TRUE);
        }
        compilationContext = ctx;
        List<SyntaxErrorException> errors;
        // Locking the context makes compilations that share it create just one error list.
        synchronized (ctx) {
            errors = (List<SyntaxErrorException>) ctx.get(ScriptingContext.CONTEXT_COMPILATION_ERRORS);
            if (errors == null) {
                errors = new ArrayList<>();
                ctx.put(ScriptingContext.CONTEXT_COMPILATION_ERRORS, errors);
            }
        }
        // The list may already hold errors of earlier compilations; success means none were added,
        // e.g. 3 before and 3 after returns true.
        int count = errors.size();
        compileScript(ctx, errors);
        return errors.size() == count;
    }

    /**
     * Validates the script and adds the errors found to the list.
     */
    protected abstract void compileScript(ScriptingContext ctx, List<SyntaxErrorException> errors);

    /**
     * Executes the script.
     * @throws Exception a runtime error that ends the script as crashed.
     */
    protected abstract void executeScript(ScriptingContext ctx) throws Exception;

    @Override
    public int execute(ScriptingContext ctx) {
        // A run is the master when no master is set or this interpret is it; a nested run skips
        // the events, the output objects and the closing of the log.
        boolean master = ctx.getMasterInterpret() == null || ctx.getMasterInterpret() == this;
        executionContext = ctx;
        // Reset so that a stop or pause left over from an earlier run does not end this one at
        // once.
        stop = false;
        manualStop = false;
        pause = false;
        executing = true;
        // Set on every run, nested ones too, so the context names the interpret running now.
        ctx.put(ScriptingContext.CONTEXT_INTERPRET, this);
        long start = System.currentTimeMillis();
        if (master) {
            ctx.put(ScriptingContext.CONTEXT_MASTER_INTERPRET, this);
            ctx.put(ScriptingContext.CONTEXT_EXECUTION_START_DATE, new Date(start));
            fireScriptEvent(ScriptEvent.SCRIPT_EXECUTION_STARTED, null);
            if (ctx.getClient() instanceof ScriptStatusListener) {
                ((ScriptStatusListener) ctx.getClient()).scriptStarted(ctx);
            }
        }
        ScriptLogger log = ctx.getExecutionLog();
        File file = getScriptFile();
        String path = file == null ? null : file.getAbsolutePath();
        RunInfo run = new RunInfo(path, false);
        if (master) {
            ctx.getOutputObjects().add(run);
        }
        try {
            executeScript(ctx);
        } catch (Throwable ex) {
            ctx.setVariable("_EXIT_CODE", 1);
            String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            if (!(ex instanceof SyntaxErrorException)) {
                ex.printStackTrace();
            }
            log.logSevere(msg);
        } finally {
            executing = false;
            // The selection applies to one execution only and is cleared even after a crash.
            selectionStart = -1;
            if (master) {
                // The run is added before execution and again, as a new RunInfo built from it,
                // after.
                ctx.getOutputObjects().add(new RunInfo(run));
                ctx.put(ScriptingContext.CONTEXT_EXECUTION_DURATION, System.currentTimeMillis() - start);
                fireScriptEvent(ScriptEvent.SCRIPT_EXECUTION_FINISHED, null);
                // A nested run uses the same context and log, so only the master closes it.
                log.close();
                if (ctx.getClient() instanceof ScriptStatusListener) {
                    ((ScriptStatusListener) ctx.getClient()).scriptFinished(ctx);
                }
            }
        }
        return ctx.getExitCode();
    }

    /**
     * Waits while the execution is paused.
     * @return true when the execution is to end: stopped, exited through the Exit command or
     * crashed.
     */
    protected boolean checkStop() {
        synchronized (this) {
            // The loop checks again after each wake-up, because notifyAll follows any stop or
            // pause change; a stop also ends the wait.
            while (pause && !stop) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // An interrupted wait ends the script.
                    return true;
                }
            }
        }
        // Read once, so the null check and the later use see the same context even when destroy
        // clears the field.
        ScriptingContext ctx = executionContext;
        // Without a context, after destroy or before any run, the script counts as ended.
        return stop || ctx == null || ctx.containsKey(ScriptingContext.CONTEXT_EXIT_FLAG)
                || ctx.getExecutionLog().getExitType() == ScriptLogger.ExitType.CRASHED;
    }

    /**
     * Fires a script event through the script manager, unless events are turned off.
     */
    protected void fireScriptEvent(int type, Object customObject) {
        ScriptManager sm = scriptManager;
        if (fireEvents && sm != null) {
            sm.fireScriptEvent(new ScriptEvent(this, this, executionContext, type, customObject));
        }
    }

    @Override
    public boolean isSupportedTestScript() {
        return true;
    }

    @Override
    public void setSelection(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
    }

    /**
     * Returns the selection set for the next execution as {start, end}, or null.
     */
    protected int[] getSelection() {
        // A start below 0 means no selection; every execution resets it to -1.
        return selectionStart < 0 ? null : new int[]{selectionStart, selectionEnd};
    }

    /**
     * Returns false: only whole scripts execute unless a subclass says otherwise.
     */
    @Override
    public boolean isPartialExecutionAllowed(int start, int end, StringBuilder reason) {
        if (reason != null) {
            reason.append("A part of this script can not be executed on its own.");
        }
        return false;
    }

    @Override
    public boolean isExecuting() {
        return executing;
    }

    @Override
    public boolean isPause() {
        return pause;
    }

    @Override
    public void setPause(Object source, boolean pause, String reason) {
        boolean changed;
        synchronized (this) {
            // The change is decided under the lock, so two calls with the same value fire one
            // event; the listeners are called outside it.
            changed = this.pause != pause;
            this.pause = pause;
            // Wakes a thread waiting in checkStop.
            notifyAll();
        }
        ScriptingContext ctx = executionContext;
        if (changed && ctx != null && ctx.getClient() instanceof ScriptStatusListener) {
            if (pause) {
                ((ScriptStatusListener) ctx.getClient()).scriptPaused(ctx);
            } else {
                ((ScriptStatusListener) ctx.getClient()).scriptResumed(ctx);
            }
        }
        if (changed) {
            fireScriptEvent(pause ? ScriptEvent.SCRIPT_EXECUTION_PAUSED : ScriptEvent.SCRIPT_EXECUTION_RESUMED, reason);
        }
    }

    /**
     * Stops the execution. The reason (or an empty one) is put to the context under
     * CONTEXT_STOP_REASON and the execution log ends as stopped. The event is fired only when
     * the state changes, so that interprets passing the stop to each other do not loop.
     */
    @Override
    public void setStop(Object source, boolean stop, boolean isManual, String reason) {
        boolean changed;
        synchronized (this) {
            changed = this.stop != stop;
            this.stop = stop;
            // A manual stop is only ever recorded together with stop set to true.
            this.manualStop = stop && isManual;
            // Wakes a paused thread so that it sees the stop.
            notifyAll();
        }
        ScriptingContext ctx = executionContext;
        // The reason and the log exit type are set only when an executing run changes to stopped;
        // clearing stop or stopping an idle interpret just sets the flag.
        if (changed && stop && executing && ctx != null) {
            ctx.put(ScriptingContext.CONTEXT_STOP_REASON, reason == null ? "" : reason);
            ctx.getExecutionLog().setExitType(ScriptLogger.ExitType.STOPPED, reason);
            fireScriptEvent(ScriptEvent.SCRIPT_EXECUTION_STOPPED, reason);
        }
    }

    @Override
    public boolean isStop() {
        return stop;
    }

    @Override
    public boolean isManualStop() {
        return manualStop;
    }

    /**
     * Releases the contexts held by the interpret.
     */
    public void destroy() {
        executionContext = null;
        compilationContext = null;
    }
}
