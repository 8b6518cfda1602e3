package com.draroren.robot.scripting.interpret;

/**
 * A document of a test script that knows its indentation.
 */
public interface TestScriptDocument {

    /**
     * Returns the indentation unit, e.g. four spaces.
     */
    String getIndentUnit();

    /**
     * Returns whether new lines get the indentation of the line before.
     */
    boolean isAutoIndentEnabled();

    /**
     * Sets whether new lines get the indentation of the line before.
     */
    void setAutoIndentEnabled(boolean enabled);
}
