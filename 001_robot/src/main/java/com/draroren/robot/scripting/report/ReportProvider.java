package com.draroren.robot.scripting.report;

import com.draroren.robot.scripting.ScriptingContext;

import java.util.Map;

/**
 * A report provider: a plugin that writes the report of a script run in some formats.
 */
public interface ReportProvider {

    /**
     * Creates (or refreshes) the report of a run.
     * @param context the context of the run.
     * @param params the parameters of the Report command; "filename" holds the report file
     * specification. Null repeats the last parameters.
     * @return 0 on success, another number on an error.
     */
    int create(ScriptingContext context, Map params);

    /**
     * Returns the file extensions of the formats the provider writes.
     */
    String[] getSupportedFormats();
}
