package com.draroren.robot.scripting.recorder;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.gui.editor.EditorPnl;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Puts the recorded commands into the script of the active editor, before the line of the
 * caret, in the order in which their actions happened. A command waits until its text is set
 * and all the commands before it are in the script or removed.
 */
class CommandDispatcher {

    /**
     * The commands are held in the order of their actions; every access is made under the lock on
     * this.
     */
    private final List<PendingCommand> queue = new ArrayList<PendingCommand>();
    private final ScriptRecorderV3 recorder;
    private PendingCommand last;

    /**
     * Creates a dispatcher.
     * @param recorder the recorder told when code is generated.
     */
    CommandDispatcher(ScriptRecorderV3 recorder) {
        this.recorder = recorder;
    }

    /**
     * Appends a command place.
     * @param c the command.
     */
    synchronized void add(PendingCommand c) {
        queue.add(c);
    }

    /**
     * Removes a command that will not be recorded and dispatches those waiting behind it.
     * @param c the command.
     */
    void remove(PendingCommand c) {
        // The lock is released before dispatch, so the editor is never changed while it is held.
        synchronized (this) {
            queue.remove(c);
        }
        dispatch();
    }

    /** Returns the number of commands that are not in the script yet. */
    synchronized int getPendingCommandCount() {
        return queue.size();
    }

    /** Returns the command dispatched last, or null. */
    private synchronized PendingCommand getLast() {
        return last;
    }

    /** Forgets the commands of the previous recording. */
    synchronized void clear() {
        queue.clear();
        last = null;
    }

    /** Puts the ready commands at the head of the queue into the script, on the event thread. */
    void dispatch() {
        // The script is changed on the event thread only; from another thread the call is posted
        // there and returns at once.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            });
            return;
        }
        while (true) {
            PendingCommand c;
            synchronized (this) {
                // The queue stops at the first command whose text is not set, even when later ones
                // are ready, so the script keeps the order of the actions.
                if (queue.isEmpty() || !queue.get(0).isPopulated()) {
                    return;
                }
                // The command is taken out under the lock and inserted outside it, so add and
                // remove from other threads do not wait for the editor.
                c = queue.remove(0);
            }
            insert(c);
        }
    }

    private void insert(PendingCommand c) {
        EditorPnl ed = MainFrame.getInstance().getActiveEditor();
        TestScriptInterpret ti = ed == null ? null : ed.getTestScript();
        // With no editor, or one whose script takes no commands, the command is dropped. It is
        // already out of the queue, and last stays unchanged.
        if (!(ti instanceof EditorFriendlyInterpret)) {
            System.err.println("The recorded command is lost, the active editor takes no commands: " + c.command + " " + c.params);
            return;
        }
        EditorFriendlyInterpret efi = (EditorFriendlyInterpret) ti;
        // coords[0] receives the offset of the written command, which is used below to find its
        // line.
        int[] coords = new int[2];
        PendingCommand prev = getLast();
        // A replacing command overwrites the previous one only while that one still sits in the
        // same script and document; otherwise it is inserted as a new line.
        if (c.isReplace() && prev != null && prev.getInterpret() == ti && prev.getElement().getDocument() == ti.getDocument()) {
            efi.modifyOrInsert(prev.getElement().getStartOffset(), true, c.command, new LinkedHashMap<String, Object>(c.params), coords);
        } else {
            // No Wait before the first command of the recording
            if (c.getWaitBefore() != null && recorder.isAnyCodeGenerated()) {
                LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("argument", c.getWaitBefore());
                // The Wait goes in at the caret first, and the command is put at the caret read
                // again after it. The Wait gets no coords and never becomes last.
                efi.modifyOrInsert(ed.getEditor().getCaretPosition(), false, "Wait", m, null);
            }
            // The parameters are copied, so the editor never works on the record's own map.
            efi.modifyOrInsert(ed.getEditor().getCaretPosition(), false, c.command, new LinkedHashMap<String, Object>(c.params), coords);
        }
        c.interpret = ti;
        // The record keeps the whole line that holds coords[0], so a later replacement can find
        // the line's start.
        c.element = ti.getDocument().getDefaultRootElement().getElement(ti.getDocument().getDefaultRootElement().getElementIndex(coords[0]));
        synchronized (this) {
            last = c;
        }
        // This is set only after a command is in the script, so the next command gets its Wait.
        recorder.setCodeGenerated();
        c.setDispatched();
    }
}
