package com.draroren.robot.scripting;

import java.util.List;
import java.util.Map;

/**
 * The parser of the script language: command lines, times, numbers and numeric expressions.
 */
public interface TokenParser {

    /**
     * Splits a command line into tokens. The list receives the command name, then the positional
     * argument (if any) and the names of the parameters in their order; parameter names are put
     * in lower case. Double quotes enclose text with spaces, a backslash escapes a double quote.
     * @param line the command line.
     * @param args the list to receive the tokens.
     * @return the parameter values keyed by the lower-case parameter names; parameters given
     * without a value (keywords) have no entry.
     * @throws IllegalArgumentException when a double quote is not terminated.
     */
    Map<String, String> parse(String line, List<String> args);

    /**
     * Splits a command line into tokens like {@link #parse(String, List)}.
     * @param line the command line.
     * @param args the list to receive the tokens.
     * @param originalValues true to keep the case of the parameter names.
     * @return the parameter values keyed by the parameter names.
     * @throws IllegalArgumentException when a double quote is not terminated.
     */
    Map<String, String> parseParameters(String line, List<String> args, boolean originalValues);

    /**
     * Returns the command name of a line, i.e. its first token.
     * @param line the command line.
     * @return the command name, or an empty string for an empty line.
     */
    String parseCommandName(String line);

    /**
     * Evaluates a numeric expression with the operators <code>+ - * / %</code> and parentheses.
     * Names in the expression are variables of the context.
     * @param expression the expression.
     * @param resultType the class of the result (Integer, Long, Float or Double; Number for a Long
     * when the value is whole and a Double otherwise).
     * @param ctx the context holding the variables.
     * @return the value.
     * @throws UnresolvedVariableCallException when a variable is not defined.
     * @throws IllegalArgumentException when the expression is invalid.
     */
    Number evaluateNumericExpression(String expression, Class<?> resultType, ScriptingContext ctx)
            throws UnresolvedVariableCallException;

    /**
     * Parses a time: a number of milliseconds or a number followed by ms, s, m, h or d.
     * @param value the value.
     * @param paramName the parameter name for the error message.
     * @return the time in milliseconds (Long).
     * @throws SyntaxErrorException when the value is not a time.
     */
    Number parseTime(Object value, String paramName) throws SyntaxErrorException;

    /**
     * Parses a number: an integer or a decimal number.
     * @param value the value.
     * @param paramName the parameter name for the error message.
     * @return the number (Integer or Double).
     * @throws SyntaxErrorException when the value is not a number.
     */
    Number parseNumber(String value, String paramName) throws SyntaxErrorException;

    /**
     * Parses an integer, which may also be a numeric expression.
     * @param value the value.
     * @param paramName the parameter name for the error message.
     * @param ctx the context holding the variables of an expression.
     * @return the number (Integer).
     * @throws SyntaxErrorException when the value is not an integer.
     */
    Number parseInteger(Object value, String paramName, ScriptingContext ctx) throws SyntaxErrorException;

    /**
     * Parses a rectangle written as <code>x:&lt;n&gt;,y:&lt;n&gt;,w:&lt;n&gt;,h:&lt;n&gt;</code>; a
     * missing part is 0.
     * @param value the value.
     * @param paramName the parameter name for the error message.
     * @return the rectangle.
     * @throws SyntaxErrorException when the value is not a rectangle.
     */
    java.awt.Rectangle parseRectangle(String value, String paramName) throws SyntaxErrorException;

    /**
     * Writes a rectangle as <code>x:&lt;n&gt;,y:&lt;n&gt;,w:&lt;n&gt;,h:&lt;n&gt;</code>.
     * @param r the rectangle.
     * @return the text.
     */
    String rectToString(java.awt.Rectangle r);

    /**
     * Parses a time like {@link #parseTime(Object, String)} and also hands back its parts.
     * @param value the value, e.g. "1.5h" or "500".
     * @param paramName the parameter name for the error message.
     * @param parts receives the number (Double) at index 0 and the unit ("ms", "s", "m", "h",
     * "d" or "" for none) at index 1.
     * @return the time in milliseconds (Long).
     * @throws SyntaxErrorException when the value is not a time.
     */
    Number parseTime(Object value, String paramName, Object[] parts) throws SyntaxErrorException;

    /**
     * Writes a colour as six hexadecimal digits RRGGBB, e.g. "ff8000".
     * @param c the colour.
     * @return the text.
     */
    String colorToString(java.awt.Color c);

    /**
     * Writes a point as <code>x:&lt;n&gt;,y:&lt;n&gt;</code>.
     * @param p the point.
     * @return the text.
     */
    String pointToString(java.awt.Point p);

    /**
     * Writes a mouse button as the Mouse command takes it.
     * @param button the button number of MouseEvent (1, 2 or 3).
     * @return "left", "middle" or "right".
     */
    String buttonToString(int button);

    /**
     * Writes the modifier keys of an input event as the Mouse command takes them, e.g.
     * <code>ctrl+shift</code>.
     * @param modifiers the extended modifiers of the event (InputEvent.getModifiersEx()).
     * @return the keys joined with '+', or an empty string when none is down.
     */
    String modifiersToString(int modifiers);

    /**
     * Parses a command line into an ordered map: the first word under its lower case name with
     * the word as written as the value, the first plain argument under "argument" and the
     * name=value parameters under their lower case names. Example: "Mouse click to=x:1,y:2" gives
     * {mouse=Mouse, argument=click, to=x:1,y:2}.
     * @param line the command line.
     * @return the map.
     */
    java.util.LinkedHashMap<String, Object> parse2map(String line);

    /**
     * Parses a colour given as hexadecimal RGB, e.g. "F84E10" or "#F84E10".
     * @param value the text.
     * @return the colour.
     * @throws NumberFormatException if the text is not a hexadecimal number.
     */
    java.awt.Color parseColor(String value);

    /**
     * Parses a mouse button name.
     * @param value "left", "middle" or "right" (any case).
     * @return the MouseEvent button number (1, 2 or 3).
     * @throws SyntaxErrorException if the name is unknown.
     */
    int parseMouseButton(String value) throws SyntaxErrorException;

    /**
     * Writes a list of files as a template list: the paths separated by ';'.
     * @param files the files.
     * @return the text.
     */
    String fileListToString(java.io.File[] files);
}
