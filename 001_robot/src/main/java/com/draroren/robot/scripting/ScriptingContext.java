package com.draroren.robot.scripting;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Point;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The context of one compilation or execution of a script. It is a map of internal objects keyed
 * by the <code>CONTEXT_*</code> names and it gives access to the variables, the output objects,
 * the execution log, the desktop client and the parser of the run.
 */
public interface ScriptingContext extends Map<String, Object> {

    /** Key of the variable map. */
    String CONTEXT_VARIABLE_MAP = "CONTEXT_VARIABLE_MAP";
    /** Key of the variables given on the command line (-v), which Var does not overwrite. */
    String CONTEXT_CLI_VARIABLES = "CONTEXT_CLI_VARIABLES";
    /** Key of the list of output objects. */
    String CONTEXT_OUTPUT_OBJECTS = "CONTEXT_OUTPUT_OBJECTS";
    /** Key of the execution log. */
    String CONTEXT_EXECUTION_LOG = "CONTEXT_EXECUTION_LOG";
    /** Key of the desktop client. */
    String CONTEXT_CLIENT = "CONTEXT_CLIENT";
    /** Key of the script manager. */
    String CONTEXT_SCRIPT_MANAGER = "CONTEXT_SCRIPT_MANAGER";
    /** Key of the interpret currently executing. */
    String CONTEXT_INTERPRET = "CONTEXT_INTERPRET";
    /** Key of the interpret the run started with. */
    String CONTEXT_MASTER_INTERPRET = "CONTEXT_MASTER_INTERPRET";
    /** Key of the flag (Boolean) of a compilation (validation) context. */
    String CONTEXT_COMPILATION_FLAG = "CONTEXT_COMPILATION_FLAG";
    /** Key of the list of {@link SyntaxErrorException}s of a compilation. */
    String CONTEXT_COMPILATION_ERRORS = "CONTEXT_COMPILATION_ERRORS";
    /** Key of the wrapper of the script the run started with. */
    String CONTEXT_MASTER_SCRIPT_WRAPPER = "CONTEXT_MASTER_SCRIPT_WRAPPER";
    /** Key of the wrapper of the code executing now. */
    String CONTEXT_CURRENT_SCRIPT_WRAPPER = "CONTEXT_CURRENT_SCRIPT_WRAPPER";
    /** Key of the document element (line) executing now. */
    String CONTEXT_CURRENT_ELEMENT = "CONTEXT_CURRENT_ELEMENT";
    /** Key of the number (Integer) of code lines executed so far. */
    String CONTEXT_CODE_LINE_COUNTER = "CONTEXT_CODE_LINE_COUNTER";
    /** Key of the map of procedures keyed by their upper-case names. */
    String CONTEXT_PROCEDURE_MAP = "CONTEXT_PROCEDURE_MAP";
    /** Key of the reason (String) of a stop. */
    String CONTEXT_STOP_REASON = "CONTEXT_STOP_REASON";
    /** Key of the flag (Boolean) set by the Exit command. */
    String CONTEXT_EXIT_FLAG = "CONTEXT_EXIT_FLAG";
    /** Key of the start date (Date) of the execution. */
    String CONTEXT_EXECUTION_START_DATE = "CONTEXT_EXECUTION_START_DATE";
    /** Key of the duration (Long, milliseconds) of a finished execution. */
    String CONTEXT_EXECUTION_DURATION = "CONTEXT_EXECUTION_DURATION";
    /** Key of the project (ProjectBean) the script belongs to. */
    String CONTEXT_PROJECT_BEAN = "CONTEXT_PROJECT_BEAN";
    /** Key of the map of Report command elements to {report provider, file specification}. */
    String CONTEXT_REPORT_ELEMENT_LIST = "CONTEXT_REPORT_ELEMENT_LIST";

    /**
     * Returns the variables of the script (a synchronized map).
     */
    Map<String, Object> getVariables();

    /**
     * Sets a variable.
     * @param name the variable name.
     * @param value the value.
     */
    void setVariable(String name, Object value);

    /**
     * Returns a variable value, or null when it is not defined.
     * @param name the variable name.
     */
    Object getVariable(String name);

    /**
     * Returns a variable value as a string, or null when it is not defined.
     * @param name the variable name.
     */
    String getVariableAsString(String name);

    /**
     * Returns a variable value as an integer.
     * @param name the variable name.
     * @return the value, or -1 when it is not defined or not a number.
     */
    Integer getVariableAsInt(String name);

    /**
     * Returns the output objects of the run (a synchronized list).
     */
    List<OutputObject> getOutputObjects();

    /**
     * Returns the execution log of the run, created on first use.
     */
    ScriptLogger getExecutionLog();

    /**
     * Returns the desktop client of the run, or null when none is set.
     */
    RemoteDesktopClient getClient();

    /**
     * Returns the exit code of the run, i.e. the value of the <code>_EXIT_CODE</code> variable.
     */
    int getExitCode();

    /**
     * Returns the output directory, i.e. the one of the <code>_REPORT_DIR</code> variable.
     */
    File getOutputDir();

    /**
     * Returns the template directory, i.e. the one of the <code>_TEMPLATE_DIR</code> variable.
     */
    File getTemplateDir();

    /**
     * Sets the template directory: the <code>_TEMPLATE_DIR</code> variable.
     * @param dir the directory.
     */
    void setTemplateDir(File dir);

    /**
     * Returns the parser of the script language.
     */
    TokenParser getParser();

    /**
     * Returns the script manager of the run.
     */
    ScriptManager getScriptManager();

    /**
     * Returns the interpret executing now.
     */
    TestScriptInterpret getInterpret();

    /**
     * Returns the interpret the run started with.
     */
    TestScriptInterpret getMasterInterpret();

    /**
     * Returns whether this is a compilation (validation) context rather than an execution one.
     */
    boolean isCompilationContext();

    /**
     * Returns the project the script belongs to, or null.
     */
    ProjectBean getProject();

    /**
     * Returns the user configuration.
     */
    UserConfiguration getConfiguration();

    /**
     * Returns the locations found by the last image search, the <code>SEARCH_COORD_LIST</code>
     * entry an image comparison module puts in the context.
     * @return the top left corners of the hits, or null before any search.
     */
    List<Point> getSearchHits();
}
