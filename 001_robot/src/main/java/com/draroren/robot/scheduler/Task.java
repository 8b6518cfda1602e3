/*
 * Holds one scheduled script run: its script path, optional name, command-line arguments,
 * execution type and at most one dependency on another task, and reads and writes these as a
 * "task" XML element. A static counter shared by all tasks hands out numeric UIDs, which
 * dependencies use to refer to other tasks. The counter is raised during import so that new UIDs
 * don't collide with loaded ones. The owning suite is held weakly and is used to look up tasks by
 * UID when checking for cycles. createRunnable turns the stored state into a thread that runs the
 * script through the schedule's script manager.
 */
package com.draroren.robot.scheduler;

import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.scripting.ExecOrCompileThread;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.project.ProjectBean;
import com.draroren.robot.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One task is a single batch script run as a part of a test suite.
 */
public class Task extends AbstractScheduleElement implements Serializable {
    /**
     * Shared by every Task in the JVM. Each new UID is ++UID_COUNTER, so after loading UIDs 5 and
     * 12 the next new task gets 13.
     */
    private static int UID_COUNTER = 0;
    static final String TAG_TASK = "task";
    static final String TAG_PARAMS = "params";
    static final String TAG_PARAM = "param";
    static final String TAG_SCRIPT = "script";
    static final String TAG_DEPENDENCIES = "dependencies";
    static final String TAG_DEPENDENCY = "dependency";
    static final String ATTR_TYPE = "type";
    static final String ATTR_START_PARALLEL = "parallel";
    static final String ATTR_START_SERIAL = "serial";
    static final String ATTR_NAME = "name";
    static final String ATTR_UID = "uid";
    static final String ATTR_PARENT = "name";

    private static enum ExecutionType {
        INTERNAL, EXTERNAL, REMOTE
    }

    private String name;
    private String script;
    private Integer uid;
    private ExecutionType executionType = ExecutionType.INTERNAL;
    private List<String> arguments;
    private List<Dependency> dependencies;
    /**
     * Weak and transient, so a deserialized task has a null owner until setOwner is called again.
     */
    private transient WeakReference<TestSuite> owner;
    /**
     * Not transient, so the last result is kept when the task is serialized.
     */
    private ScriptResult lastResult;

    Task(TestSuite owner) {
        super(owner == null ? null : owner.getSchedule());
        this.owner = new WeakReference<TestSuite>(owner);
    }

    /**
     * Replaces name, type, script, arguments and dependencies from a task element.
     * getElementsByTagName searches all descendants, not just direct children. An unknown type
     * string makes valueOf throw IllegalArgumentException.
     */
    synchronized void importFromXML(Node node) {
        Element element = (Element)node;
        name = element.getAttribute(ATTR_NAME);
        String text = element.getAttribute(ATTR_TYPE);
        if (text != null && !text.trim().isEmpty())
            executionType = ExecutionType.valueOf(text.toUpperCase());

        String uid = element.getAttribute(ATTR_UID);
        if (uid  != null && !uid.trim().isEmpty()) {
            // A non-numeric uid attribute throws NumberFormatException here.
            this.uid = Integer.parseInt(uid);
            // Make sure we won't get the same UID again
            UID_COUNTER = Math.max(UID_COUNTER, this.uid);
        }

        NodeList list = element.getElementsByTagName(TAG_SCRIPT);
        if (list != null) {
            // notify is false so that loading doesn't mark the schedule changed or fire a property
            // event.
            if (list.getLength() == 1)
                setScript(list.item(0).getTextContent(), false);
            else if (list.getLength() > 1)
                throw new IllegalArgumentException("The task node contains multiple 'script' tags!");
        }
        list = element.getElementsByTagName(TAG_PARAMS);
        // Existing arguments are cleared first so that a re-import doesn't append to them. Blank
        // param elements are skipped.
        if (arguments != null)
            arguments.clear();
        if (list != null) {
            if (list.getLength() == 1) {
                list = ((Element)list.item(0)).getElementsByTagName(TAG_PARAM);
                if (list != null) {
                    for (int i=0; i<list.getLength(); i++) {
                        text = list.item(i).getTextContent();
                        if (text != null && !text.trim().isEmpty())
                            addArgument(text);
                    }
                }
            } else if (list.getLength() > 1) {
                throw new IllegalArgumentException("The task node contains multiple 'param' tags!");
            }
        }

        list = element.getElementsByTagName(TAG_DEPENDENCIES);
        // Cleared for the same reason, because addDependency(Element) only appends.
        if (dependencies != null)
            dependencies.clear();
        if (list != null) {
            if (list.getLength() == 1) {
                list = ((Element)list.item(0)).getElementsByTagName(TAG_DEPENDENCY);
                if (list != null) {
                    for (int i=0; i<list.getLength(); i++) {
                        Element dep = (Element)list.item(i);
                        addDependency(dep);
                    }
                }
            } else if (list.getLength() > 1) {
                throw new IllegalArgumentException("The task node contains multiple 'param' tags!");
            }
        }
    }

    synchronized Node exportToXML(Document doc) {
        Element e = doc.createElement(TAG_TASK);
        // A task with no UID gets the next counter value in the exported attribute.
        e.setAttribute(ATTR_UID, String.valueOf(uid == null ? ++UID_COUNTER : uid));
        e.setAttribute(ATTR_TYPE, executionType.name().toLowerCase());
        if (name != null)
            e.setAttribute(ATTR_NAME, name);
        if (script != null) {
            Element scriptElement = doc.createElement(TAG_SCRIPT);
            scriptElement.setTextContent(script);
            e.appendChild(scriptElement);
        }
        if (arguments != null && !arguments.isEmpty()) {
            Element paramsElement = doc.createElement(TAG_PARAMS);
            e.appendChild(paramsElement);
            for (String param : arguments) {
                Element child = doc.createElement(TAG_PARAM);
                child.setTextContent(param);
                paramsElement.appendChild(child);
            }
        }
        if (dependencies != null && !dependencies.isEmpty()) {
            Element depsElement = doc.createElement(TAG_DEPENDENCIES);
            e.appendChild(depsElement);
            for (Dependency d : dependencies) {
                Element child = doc.createElement(TAG_DEPENDENCY);
                child.setAttribute(ATTR_TYPE, d.getType().name().toLowerCase());
                child.setAttribute(ATTR_UID, Integer.toString(d.getDependencyUID()));
                depsElement.appendChild(child);
            }
        }
        return e;
    }

    public TestSuite getOwner() {
        return owner == null ? null : owner.get();
    }

    void setOwner(TestSuite owner) {
        this.owner = new WeakReference<TestSuite>(owner);
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the script's file name and then to "<unnamed>"; for example, an empty name
     * with script "tests/login.tpr" shows "login.tpr".
     */
    public String getDisplayName() {
        String result = name;
        if (result == null || result.trim().isEmpty()) {
            result = getScript();
            if (result != null && !result.trim().isEmpty())
                result = new File(result).getName();
            else
                result = "<unnamed>";
        }
        return result;
    }

    void setName(String name) {
        String oldName = this.name;
        this.name = name;
        setChanged();
        firePropertyChangeEvent("name", oldName, name);
    }

    ExecutionType getExecutionType() {
        return executionType == null ? ExecutionType.INTERNAL : executionType;
    }

    /**
     * Unlike setName and setScript, this marks the task changed but fires no property event.
     */
    void setExecutionType(ExecutionType type) {
        this.executionType = type;
        setChanged();
    }

    public String getScript() {
        return script;
    }

    void setScript(String script) {
        setScript(script, true);
    }

    /**
     * An absolute path to a file inside the project that owns the schedule file is stored relative
     * to the schedule file. If the schedule is unsaved, has no project, or the path can't be
     * relativized, the path is kept as given.
     */
    private void setScript(String script, boolean notify) {
        String oldScript = this.script;
        File file = new File(script);
        if (file.isAbsolute()) {
            File scheduleFile = getSchedule().getFile();
            if (scheduleFile != null) {
                ProjectBean project = ProjectBean.getFileOwner(scheduleFile, false);
                if (project != null && FileUtils.contains(project.getProjectPath(), file)) {
                    try {
                        String relative = FileUtils.getRelativePath(file, scheduleFile);
                        if (relative != null)
                            script = relative;
                    } catch (IOException ex) {
                        // Keep the original path
                    }
                }
            }
        }
        this.script = script;
        if (notify) {
            setChanged();
            firePropertyChangeEvent("script", oldScript, script);
        }
    }

    /**
     * Returns the live list, created on first use, so callers such as TaskPanel can clear and
     * refill it directly.
     */
    public List<String> getArguments() {
        if (arguments == null)
            arguments = new ArrayList<>();
        return arguments;
    }

    /**
     * With createIfNeeded false this may return null. With true, a UID is assigned once and kept
     * from then on.
     */
    Integer getUID(boolean createIfNeeded) {
        if (uid == null && createIfNeeded) {
            uid = ++UID_COUNTER;
        }
        return uid;
    }

    List<Dependency> getDependencies() {
        if (dependencies == null)
            dependencies = new ArrayList<Dependency>();
        return dependencies;
    }

    boolean hasDependencies() {
        return dependencies != null && !dependencies.isEmpty();
    }

    /**
     * Appends without clearing. The type defaults to FINISH when the attribute is absent, and a
     * missing or non-numeric uid throws NumberFormatException.
     */
    void addDependency(Element dep) {
        // Currently serialized dependencies are reflected only as local properties of Task
        // and hence this setter should be used by serialization methods only. To set dependencies,
        // use addDependency(Task t, Dependency.DependencyType type).

        // <dependency uid="261" type="finish" />
        Dependency.DependencyType type = Dependency.DependencyType.FINISH;
        String s = dep.getAttribute(ATTR_TYPE);
        if (s != null && !s.trim().isEmpty())
            type = Dependency.DependencyType.valueOf(s.toUpperCase());
        s = dep.getAttribute(ATTR_UID);
        getDependencies().add(new Dependency(Integer.parseInt(s), type));
        setChanged();
    }

    /**
     * Validates first and then replaces any existing dependency, so a task keeps at most one
     * dependency. Asking for the target's UID assigns one to it if it had none.
     */
    void addDependency(Task t, Dependency.DependencyType type) {
        StringBuilder b = new StringBuilder();
        if (!canDependOn(t, b))
            throw new IllegalArgumentException(b.length() > 0 ? b.toString() : "This dependency can't be established!");
        List<Dependency> deps = getDependencies();
        int uid = t.getUID(true);
        // Currently we support one dependency to any task
        deps.clear();
        deps.add(new Dependency(uid, type));
        setChanged();
    }

    /**
     * Assigns UIDs to both tasks as a side effect. reason may be null; when it isn't, the refusal
     * message is appended to it.
     */
    boolean canDependOn(Task t, StringBuilder reason) {
        if (getUID(true) == t.getUID(true)) {
            if (reason != null)
                reason.append("The dependency source and target is the same element.");
            return false;
        }
        else if (isCircular(getUID(true), t)) {
            if (reason != null)
                reason.append("The proposed dependency leads to a circular dependence.");
            return false;
        }
        return true;
    }

    /**
     * Walks the target's dependency chain looking for sourceUID. For example, if A is to depend on
     * B, B depends on C and C depends on A, it checks B's dependency C, then recurses into C and
     * finds A, so the result is true. It recurses into the first dependency that resolves to a
     * Task in the owner.
     */
    private boolean isCircular(int sourceUID, Task target) {
        List<Dependency> deps = target.getDependencies();
        if (!deps.isEmpty()) {
            for (Dependency d : deps) {
                if (sourceUID == d.getDependencyUID())
                    return true;
                else {
                    AbstractScheduleElement element = target.getOwner().getElementByUID(d.getDependencyUID());
                    if (element instanceof Task)
                        return isCircular(sourceUID, (Task)element);
                }
            }
        }
        return false;
    }

    List<String> addArgument(String arg) {
        if (arguments == null)
            arguments = new ArrayList<String>();
        arguments.add(arg);
        setChanged();
        return arguments;
    }

    public String toString() {
        return getDisplayName();
    }

    /**
     * A relative script path is resolved against the folder of the schedule file. An absolute
     * path, an unsaved schedule or an unresolvable path returns the stored string.
     */
    public String getFullScriptPath() {
        File file = new File(script);
        if (!file.isAbsolute()) {
            File scheduleFile = getSchedule().getFile();
            if (scheduleFile != null) {
                String path = FileUtils.getFullPath(new File(scheduleFile.getParentFile(), script));
                if (path != null)
                    return path;
            }
        }
        return script;
    }

    /**
     * Builds the command line as the user arguments followed by "-r" and the full script path.
     * Throws IllegalStateException when the schedule has no script manager. The returned thread
     * isn't started here.
     */
    Thread createRunnable(ScriptListener listener, PrintStream logStream) {
        List<String> args = new ArrayList<>();
        if (arguments != null)
            args.addAll(arguments);
        args.add("-r");
        args.add(getFullScriptPath());
        ScriptManager scriptManager = getSchedule().getScriptManager();
        if (scriptManager == null)
            throw new IllegalStateException("No script manager is available to execute the " + getScript() + " script!");
        return new ExecOrCompileThread(args.toArray(new String[args.size()]), listener, scriptManager, MainFrame.getInstance(), logStream);
    }

    ScriptResult getLastResult() {
        return lastResult;
    }

    void setLastResult(ScriptResult lastResult) {
        this.lastResult = lastResult;
    }

}
