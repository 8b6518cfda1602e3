package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.commands.OutputObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The start or the end of a test case defined by the Script command; the report writes the
 * output objects between them into a <code>testcase</code> element.
 */
public class ScriptInfo implements OutputObject {

    /** The value of {@link #getType()}. */
    public static final int TYPE_SCRIPT = 52;

    private final String number;
    private final boolean start;
    private final String name;
    private final Date date = new Date();

    /**
     * Creates the object.
     * @param number the test case number (or name) given to the Script command.
     * @param start true for the start, false for the end.
     * @param name the descriptive name, may be null.
     */
    public ScriptInfo(String number, boolean start, String name) {
        this.number = number;
        this.start = start;
        this.name = name;
    }

    /**
     * Returns the test case number.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Returns whether this is the start of the test case.
     */
    public boolean isStart() {
        return start;
    }

    /**
     * Returns the descriptive name, or null.
     */
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return TYPE_SCRIPT;
    }

    @Override
    public String getCode() {
        return "script";
    }

    @Override
    public String getDescription() {
        // E.g. "Script 3 start".
        return "Script " + number + (start ? " start" : " end");
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("type", TYPE_SCRIPT);
        m.put("date", date);
        m.put("number", number);
        m.put("start", start);
        // The name is put only when one was given.
        if (name != null) {
            m.put("name", name);
        }
        return m;
    }
}
