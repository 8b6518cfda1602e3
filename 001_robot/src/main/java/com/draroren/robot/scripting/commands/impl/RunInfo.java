package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.commands.OutputObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Marks the start or the end of the execution of a script file in the output objects, so that
 * the report can close the Script sections that a file left open. The end marker of a run equals
 * its start marker.
 */
public class RunInfo implements OutputObject {

    /** The value of {@link #getType()}. */
    public static final int TYPE_RUN = 61;

    private final String file;
    private final boolean end;
    private final Date date = new Date();
    /**
     * A start marker refers to itself and an end marker to its start. A run's two markers are
     * therefore equal, and two runs of the same file are not.
     */
    private final RunInfo start;

    /**
     * Creates the marker.
     * @param file the path of the script, may be null.
     * @param end false at the start, true at the end of the execution.
     */
    public RunInfo(String file, boolean end) {
        this.file = file;
        this.end = end;
        this.start = this;
    }

    /**
     * Creates the end marker of a run.
     * @param start the start marker of the run.
     */
    public RunInfo(RunInfo start) {
        this.file = start.file;
        // The file is copied from the start marker; the date is the end marker's own.
        this.end = true;
        this.start = start;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RunInfo && ((RunInfo) o).start == start;
    }

    @Override
    public int hashCode() {
        // Identity hash of the start marker, to match equals, which compares start markers by
        // reference.
        return System.identityHashCode(start);
    }

    /**
     * Returns whether this marks the end of the execution.
     */
    public boolean isEnd() {
        return end;
    }

    @Override
    public int getType() {
        return TYPE_RUN;
    }

    @Override
    public String getCode() {
        return "run";
    }

    @Override
    public String getDescription() {
        return end ? "Script execution finished" : "Script execution started";
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("type", TYPE_RUN);
        m.put("date", date);
        m.put("end", end);
        if (file != null) {
            m.put("file", file);
        }
        return m;
    }
}
