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

    /**
     * Returns the indentation for code inserted at an offset: that of the line there (or of the
     * line before it, if blank), one unit more after a line ending with "{".
     * @param offset the offset.
     * @return the white space.
     */
    String getSuggestedIndent(int offset);
}
