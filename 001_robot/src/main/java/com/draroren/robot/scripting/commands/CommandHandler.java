package com.draroren.robot.scripting.commands;

import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * A command of the script language. The arguments of a command line come as a list (the
 * positional argument first, then the parameter names in their order) and a map of the values
 * keyed by the lower-case parameter names. A value holding a variable call that can not be
 * resolved yet (at compile time) comes as a StringBuilder.
 */
public interface CommandHandler {

    /**
     * Returns the names of the command; the first one is written into scripts as it is spelt here,
     * with its first letter in upper case.
     */
    String[] getCommandNames();

    /**
     * Validates the arguments of a command line.
     * @param args the positional argument and the parameter names.
     * @param values the parameter values.
     * @param variableContainer a map to receive the parsed values, or null for a syntax check.
     * @param context the scripting context.
     * @throws SyntaxErrorException when the command line is invalid.
     */
    void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException;

    /**
     * Executes a command line.
     * @param args the positional argument and the parameter names.
     * @param values the parameter values.
     * @param context the scripting context.
     * @return the exit code of the command.
     * @throws SyntaxErrorException when the command line is invalid.
     * @throws IOException on an I/O error.
     */
    int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException, IOException;

    /**
     * Returns the parameters offered by the editor, mapped to their hint texts.
     */
    Map getContextAttributes();

    /**
     * Returns the argument template offered by the editor.
     */
    String getContextArgument();

    /**
     * Returns the editor shortcut of the command, or null.
     */
    KeyStroke getContextShortcut();

    /**
     * Returns whether the command can run without a desktop connection.
     */
    boolean canRunWithoutConnection();
}
