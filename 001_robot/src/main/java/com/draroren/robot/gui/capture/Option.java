package com.draroren.robot.gui.capture;

import java.util.List;

/**
 * One choice of the wizard's first page, e.g. "Wait until the component displays": a compareto
 * or waitfor action with one or more comparison methods to choose from.
 */
class Option {

    /** True if the action needs template images. */
    boolean needsImage;
    /** True for waitfor, false for compareto. */
    final boolean waitfor;
    /** The wait event of waitfor: true for "match", false for "mismatch". */
    final boolean match;
    /** The text shown to the user. */
    final String description;
    /** The action of each offered method. */
    final List<GenericAction> actions;
    /** Index of the chosen action. */
    int selected;

    /**
     * "selected" starts at 0, the first action. The list must hold at least one action, or the
     * getters throw IndexOutOfBoundsException.
     */
    Option(String description, boolean waitfor, boolean match, boolean needsImage, List<GenericAction> actions) {
        this.description = description;
        this.waitfor = waitfor;
        this.match = match;
        this.needsImage = needsImage;
        this.actions = actions;
    }

    /** @return the action of the chosen method. */
    CaptureAction getSelectedAction() {
        return actions.get(selected);
    }

    /** @return the code of the chosen method, e.g. "search2". */
    String getMethod() {
        return actions.get(selected).method;
    }

    @Override
    public String toString() {
        return description;
    }
}
