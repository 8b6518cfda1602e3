package com.draroren.robot.scripting.interpret;

import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.PreferenceContainer;
import com.draroren.robot.scripting.commands.CommandHandler;

import java.awt.Point;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * The editor support of an interpret: folding, commands and their parameters, paths, reports,
 * comments and the structure of the script text. Offsets are offsets of the interpret's
 * document; a command's parameters are a map with the key "argument" for the positional value
 * and a null value for a keyword.
 */
public interface EditorFriendlyInterpret {

    /** Returns the foldable areas keyed by their names, each as {start, end} offsets, or null. */
    LinkedHashMap<String, int[]> getCollapsibleAreas();

    /** Returns the offset of the last code line, or -1. */
    int getLastCodeLineOffset();

    /** Returns the actions of the pop-up menu at a point and offset. */
    List<Action> getPopUpMenuActions(Point p, int offset);

    /** Returns whether code can be folded. */
    boolean canCollapseCode();

    /** Returns the command at an offset and puts its parameters to the map, or null. */
    CommandHandler getCommandHandlerForElement(int offset, LinkedHashMap<String, Object> parameters);

    /** Replaces a range with a command; returns the offset after it, coordinates go to outCoords. */
    int replace(int offset, int length, String command, LinkedHashMap<String, Object> parameters, int[] outCoords);

    /** Modifies the command at an offset or inserts a new one; returns the offset after it. */
    int modifyOrInsert(int offset, boolean replace, String command, LinkedHashMap<String, Object> parameters, int[] coords);

    /** Returns whether a break point can be set at an offset. */
    boolean canSetBreakPoint(int offset);

    /** Returns the template path valid at an offset. */
    CharSequence getTemplatePath(int offset, boolean returnCurrent, boolean resolveVariables);

    /** Returns the output path valid at an offset. */
    CharSequence getOutputPath(int offset, boolean returnCurrent, boolean resolveVariables);

    /** Returns the text of a command with parameters, or null. */
    CharSequence create(int offset, String command, LinkedHashMap<String, Object> parameters);

    /** Sets the output path at an offset; returns the offset after the change, or -1. */
    int setOutputPath(CharSequence path, int offset);

    /** Sets the template path at an offset; returns the offset after the change, or -1. */
    int setTemplatePath(CharSequence path, int offset);

    /** Returns whether the script can create a report. */
    boolean canReport();

    /** Returns the parameters of the report valid at an offset, or null. */
    LinkedHashMap<String, Object> getReport(int offset);

    /** Sets the report at an offset; returns the offset after the change, or -1. */
    int setReport(int offs, LinkedHashMap<String, Object> parameters);

    /** Returns the images used by the script with the places that use them, or null. */
    Map<File, List<ScriptReferenceLocation>> getUsedImages();

    /** Returns the variables known at an offset, or null. */
    Map<String, Object> getUsedVariables(int offset);

    /** Returns the interpret. */
    TestScriptInterpret getInterpret();

    /** Returns whether blocks of other languages can be nested in the script. */
    boolean areNestedInterpretsSupported();

    /** Returns the text calling a variable. */
    String createVariableCall(String variableName, Class returnType);

    /** Returns the preferences of a new script. */
    Configurable getNewScriptPreferences(PreferenceContainer preferences);

    /** Fills the document with a new script; returns the caret offset. */
    int createNewScript(PreferenceContainer preferences);

    /** Refreshes the styles of the document. */
    void refreshStyle();

    /** Returns whether the line at an offset is a comment. */
    boolean isComment(int offset);

    /** Comments the line at an offset out or in. */
    void toggleComment(int offset, boolean commentOut);

    /** Returns whether commands can be built step by step in the editor. */
    boolean isGradualCommandBuildingSupported();

    /** Returns the help keys of the code at an offset, or null. */
    String[] getHelpKeyForOffset(int offset);

    /** Returns whether code can be inserted by the tools (e.g. component capture). */
    boolean isCodeInsertionSupported();

    /** Returns whether a command can be inserted at an offset. */
    boolean canInsertCommandTo(int offset);

    /** Returns {start, length, end, length} of the block delimiters at an offset, or null. */
    int[] isBlockStartOrEnd(int offset);
}
