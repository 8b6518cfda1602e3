package com.draroren.robot.scripting;

/**
 * Thrown when an expression calls a variable that is not defined.
 */
public class UnresolvedVariableCallException extends Exception {

    private final String variableName;

    /**
     * Creates the exception.
     * @param variableName the name of the undefined variable.
     */
    public UnresolvedVariableCallException(String variableName) {
        super("Undefined variable: " + variableName);
        // Kept apart from the message so a caller can read the bare name without parsing the text.
        this.variableName = variableName;
    }

    /**
     * Returns the name of the undefined variable.
     */
    public String getVariableName() {
        return variableName;
    }
}
