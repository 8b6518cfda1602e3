package com.draroren.robot.scripting;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.scripting.commands.ScriptLogger;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.scripting.project.ProjectBean;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The default scripting context. Its map operations are synchronized because report timers and
 * listeners read it while the script thread writes to it.
 */
public class ScriptingContextImpl extends HashMap<String, Object> implements ScriptingContext {

    /**
     * Checked in array order only when a name has no stored value. Their values are computed on
     * each call and never stored in the variable map.
     */
    private static final ClipboardVariable[] DYNAMIC_VARIABLES = {new ClipboardVariable(), new ClipboardTextVariable()};

    /**
     * Creates an empty context with a variable map and an output object list.
     */
    public ScriptingContextImpl() {
        // Both collections are synchronized wrappers, so single calls need no context lock.
        // Iterating them still needs a block synchronized on the collection itself. The linked map
        // keeps variables in the order they were first set.
        super.put(CONTEXT_VARIABLE_MAP, Collections.synchronizedMap(new LinkedHashMap<String, Object>()));
        super.put(CONTEXT_OUTPUT_OBJECTS, Collections.synchronizedList(new ArrayList<OutputObject>()));
    }

    /**
     * Only get, put, remove and containsKey take the context lock. Other inherited map methods,
     * such as putAll, size or entrySet, do not.
     */
    @Override
    public synchronized Object get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getVariables() {
        return (Map<String, Object>) get(CONTEXT_VARIABLE_MAP);
    }

    @Override
    public void setVariable(String name, Object value) {
        getVariables().put(name, value);
    }

    /**
     * Returns a variable value; a dynamic variable (such as the server clipboard) is resolved
     * when no variable of its name is set.
     */
    @Override
    public Object getVariable(String name) {
        Object v = getVariables().get(name);
        // A stored variable shadows a dynamic one of the same name. Only a missing or null value
        // falls through to the dynamic variables.
        if (v == null) {
            for (ClipboardVariable d : DYNAMIC_VARIABLES) {
                if (d.getCode().equals(name)) {
                    return d.toString(name, (Map) get(CONTEXT_CLI_VARIABLES), getVariables(),
                            (TestWrapper) get(CONTEXT_CURRENT_SCRIPT_WRAPPER), this);
                }
            }
        }
        return v;
    }

    @Override
    public String getVariableAsString(String name) {
        Object o = getVariable(name);
        return o == null ? null : o.toString();
    }

    @Override
    public Integer getVariableAsInt(String name) {
        Object o = getVariable(name);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // -1 stands both for a missing and for an unparsable value. A Number is truncated, e.g.
        // 2.9 gives 2.
        try {
            return o == null ? -1 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<OutputObject> getOutputObjects() {
        return (List<OutputObject>) get(CONTEXT_OUTPUT_OBJECTS);
    }

    @Override
    public synchronized ScriptLogger getExecutionLog() {
        // The lock makes the check and the put one step, so concurrent callers share a single
        // logger.
        ScriptLogger log = (ScriptLogger) get(CONTEXT_EXECUTION_LOG);
        if (log == null) {
            log = new ScriptLogger(this);
            put(CONTEXT_EXECUTION_LOG, log);
        }
        return log;
    }

    @Override
    public RemoteDesktopClient getClient() {
        return (RemoteDesktopClient) get(CONTEXT_CLIENT);
    }

    @Override
    public int getExitCode() {
        int code = getVariableAsInt("_EXIT_CODE");
        // This tells a real -1 from a missing variable: unset gives 0, "-1" or "abc" give -1, and
        // "3" gives 3.
        return code == -1 && getVariable("_EXIT_CODE") == null ? 0 : code;
    }

    @Override
    public File getOutputDir() {
        return getDir("_REPORT_DIR");
    }

    @Override
    public File getTemplateDir() {
        return getDir("_TEMPLATE_DIR");
    }

    @Override
    public void setTemplateDir(File dir) {
        setVariable("_TEMPLATE_DIR", dir.getAbsolutePath());
    }

    private File getDir(String variable) {
        String s = getVariableAsString(variable);
        // An unset variable falls back to the working directory, and File resolves a relative path
        // against it.
        return new File(s == null ? System.getProperty("user.dir") : s);
    }

    @Override
    public TokenParser getParser() {
        return TokenParserImpl.getParser();
    }

    @Override
    public ScriptManager getScriptManager() {
        return (ScriptManager) get(CONTEXT_SCRIPT_MANAGER);
    }

    @Override
    public TestScriptInterpret getInterpret() {
        return (TestScriptInterpret) get(CONTEXT_INTERPRET);
    }

    @Override
    public TestScriptInterpret getMasterInterpret() {
        return (TestScriptInterpret) get(CONTEXT_MASTER_INTERPRET);
    }

    @Override
    public boolean isCompilationContext() {
        return Boolean.TRUE.equals(get(CONTEXT_COMPILATION_FLAG));
    }

    @Override
    public ProjectBean getProject() {
        return (ProjectBean) get(CONTEXT_PROJECT_BEAN);
    }

    /**
     * Returns the project a file belongs to (the nearest folder above it that is a project).
     * @param file the file.
     * @return the project, or null.
     */
    public static ProjectBean getProject(File file) {
        return file == null ? null : ProjectBean.getFileOwner(file.getAbsoluteFile(), true);
    }

    @Override
    public UserConfiguration getConfiguration() {
        return UserConfiguration.getInstance();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Point> getSearchHits() {
        return (List<Point>) get("SEARCH_COORD_LIST");
    }

    @Override
    public boolean equals(Object o) {
        // This uses identity, not HashMap content. The contents change while the context is in
        // use, so a content hash would move it inside hash-based collections, and two contexts
        // with equal contents would count as one.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
