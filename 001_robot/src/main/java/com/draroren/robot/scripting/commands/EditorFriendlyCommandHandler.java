package com.draroren.robot.scripting.commands;

import com.draroren.robot.gui.preferences.PreferencePanel;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * A command that the editor can show and edit in a property dialog.
 */
public interface EditorFriendlyCommandHandler {

    /**
     * Returns a short description of a command line with the given parameters.
     */
    String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret);

    /**
     * Returns the preferences that edit the parameters in the property dialog.
     */
    List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret);

    /**
     * Returns whether the positional argument is fixed and can not be edited.
     */
    boolean hasFixedArgument(List<String> arguments);

    /**
     * Returns the category of the command in the command menus.
     * @param description a buffer to receive the category description.
     */
    int getCategory(StringBuilder description);

    /**
     * Checks the parameters edited in the property dialog.
     * @throws IllegalArgumentException when they are invalid.
     */
    void checkVisualParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) throws IllegalArgumentException;

    /**
     * Returns whether the command has its own parameter panel, put to the array's first slot.
     */
    boolean hasCustomParameterComponent(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, PreferencePanel[] panel);

    /**
     * Returns whether the command has its own property dialog, whose action is put to the
     * array's first slot.
     */
    boolean hasCustomPropertyDialog(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret, int offset, Action[] action);
}
