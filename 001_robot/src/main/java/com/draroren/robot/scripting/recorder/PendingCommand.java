package com.draroren.robot.scripting.recorder;

import com.draroren.robot.scripting.TokenParserImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A place in the order of the recorded commands, taken when an action happens. The command
 * text may come later (e.g. after the image analysis of a click); the dispatcher puts the
 * commands into the script in the order of their places, each with the Wait that preceded the
 * action.
 */
class PendingCommand extends AbstractScriptRecorder.LastRecord {

    private final CommandDispatcher dispatcher;
    private final String waitBefore;
    private final boolean replace;
    private final boolean click;
    private volatile boolean populated;
    private volatile boolean dispatched;
    private volatile ChangeListener listener;

    /**
     * Creates a command place.
     * @param id the number of the command.
     * @param dispatcher the dispatcher that puts it into the script.
     * @param waitBefore the argument of the Wait to insert before the command, or null.
     * @param replace true to replace the previously dispatched command instead of inserting.
     * @param click true for a mouse click, which a following repeated click may replace.
     */
    PendingCommand(Integer id, CommandDispatcher dispatcher, String waitBefore, boolean replace, boolean click) {
        super(id);
        this.dispatcher = dispatcher;
        this.waitBefore = waitBefore;
        this.replace = replace;
        this.click = click;
    }

    /**
     * Sets the command text and lets the dispatcher put it into the script when all the
     * commands before it are there.
     * @param text the command line, e.g. <code>Click image template=comp0315-1</code>.
     */
    void setCommand(String text) {
        List<String> args = new ArrayList<String>();
        // The parser fills args with the tokens in their order; args.get(0) is the command name.
        Map<String, String> values = TokenParserImpl.getParser().parse(text, args);
        LinkedHashMap<String, Object> p = new LinkedHashMap<String, Object>();
        // Only the second token, and only when it has no value, is stored as "argument". Example:
        // "Click image template=comp0315-1" gives {argument=image, template=comp0315-1}. Other
        // tokens keep their own names.
        for (int i = 1; i < args.size(); i++) {
            String a = args.get(i);
            if (i == 1 && !values.containsKey(a)) {
                p.put("argument", a);
            } else {
                p.put(a, values.get(a));
            }
        }
        // Command and params are written before the volatile populated flag, so a thread that
        // reads the flag as true also sees them.
        command = args.get(0);
        params = p;
        populated = true;
        // Called on every set, because this command may be the one that the places after it are
        // waiting for.
        dispatcher.dispatch();
    }

    /** Returns whether the command text has been set. */
    boolean isPopulated() {
        return populated;
    }

    /** Returns whether the command is in the script. */
    boolean isDispatched() {
        return dispatched;
    }

    /**
     * Sets the listener told (with this command as the event source) when the command is in
     * the script.
     * @param l the listener, or null.
     */
    void setChangeListener(ChangeListener l) {
        listener = l;
    }

    String getWaitBefore() {
        return waitBefore;
    }

    boolean isReplace() {
        return replace;
    }

    boolean isClick() {
        return click;
    }

    /** Marks the command as put into the script and tells the listener. */
    void setDispatched() {
        dispatched = true;
        // The volatile field is read once, so a listener cleared meanwhile is not called through a
        // null.
        ChangeListener l = listener;
        if (l != null) {
            l.stateChanged(new ChangeEvent(this));
        }
    }
}
