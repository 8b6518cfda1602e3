package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.util.List;

/**
 * An action generating a waitfor command: it waits until the component (text, object) appears
 * ("match") or disappears ("mismatch"), optionally with a timeout.
 */
class WaitforAction extends GenericAction {

    /** The wait event, "match" or "mismatch". */
    String waitEvent;

    /**
     * Creates an action with the "search2" method that needs a template image.
     * @param mouseAction the mouse action, or null.
     * @param name the internal name.
     * @param desc the description.
     * @param waitEvent "match" or "mismatch".
     */
    WaitforAction(String mouseAction, String name, String desc, String waitEvent) {
        super(mouseAction, name, desc);
        this.waitEvent = waitEvent;
    }

    /**
     * Creates an action.
     * @param name the internal name.
     * @param desc the description.
     * @param method the comparison method code.
     * @param waitEvent "match" or "mismatch".
     * @param requiresTemplate true if the method needs a template image.
     */
    WaitforAction(String name, String desc, String method, String waitEvent, boolean requiresTemplate) {
        super(name, desc, method, requiresTemplate);
        this.waitEvent = waitEvent;
    }

    /** Adds the "timeout" option to the options of the method. */
    @Override
    public List<Preference> getVisualParameters() {
        // The list from super must accept additions. "timeout" goes after the method's own
        // options.
        List<Preference> l = super.getVisualParameters();
        Preference p = new Preference("timeout", 16, "Timeout", null);
        p.setDefaultValue("30s");
        p.setPreferredContainerName("Action Parameters");
        l.add(p);
        return l;
    }

    @Override
    public void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi) {
        // Passes the wait event so that the command waits for either "match" or "mismatch".
        generateCode(paramsAndValues, linesOfCode, efi, mouseAction, waitEvent);
    }

    @Override
    public String[] getCommandNames() {
        return new String[] {"waitfor"};
    }
}
