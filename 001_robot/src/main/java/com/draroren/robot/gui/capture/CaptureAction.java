package com.draroren.robot.gui.capture;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.EditorFriendlyInterpret;

import java.util.List;

/**
 * An action offered by the component capture (e.g. "Find the component", "Click it", "Terminate
 * the script"). It describes its options and generates its script code: a list of lines where a
 * String is a line of code and a LinkedHashMap is a command (the first key is the command name
 * with a null value, the others its parameters, "argument" the plain argument).
 */
interface CaptureAction {

    /** @return the internal name, e.g. "exit". */
    String getName();

    /** @return the text shown to the user. */
    String getDescription();

    /** @return the options the user may set, or null for none. */
    List<Preference> getVisualParameters();

    /**
     * Takes the values of the options.
     * @param paramsAndValues the values keyed by the option keys.
     */
    void setParameters(ParamMap paramsAndValues);

    /**
     * Generates the code of the action.
     * @param paramsAndValues the values of the options and of the capture.
     * @param linesOfCode the list to add the lines and commands to.
     * @param efi the interpret of the script the code is for.
     */
    void generateCode(ParamMap paramsAndValues, List<Object> linesOfCode, EditorFriendlyInterpret efi);

    /** @return the names of the commands the code calls, or null. */
    String[] getCommandNames();
}
