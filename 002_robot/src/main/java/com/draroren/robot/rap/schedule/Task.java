/*
 * Holds one scheduled script with its arguments, execution type and dependencies on other
 * elements, and converts that state to and from a DOM element. UIDs come from a static counter
 * shared by all tasks. Importing raises the counter to the highest UID read, and getUID or export
 * hands the next value to tasks without one. Mutators call setChanged, except the script
 * assignment made during import. The owning suite is held through a weak reference that is not
 * serialized.
 */
package com.draroren.robot.rap.schedule;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Task is a single element within the Schedule. It contains one script with its arguments and dependencies. */
class Task extends AbstractScheduleElement implements Serializable {

    /**
     * Shared by every task and never lowered; the next generated UID is one above the largest
     * assigned or imported so far.
     */
    private static int UID_COUNTER = 0;
    static final String TAG_TASK = "task";
    static final String TAG_PARAMS = "params";
    static final String TAG_PARAM = "param";
    static final String TAG_SCRIPT = "script";
    static final String TAG_DEPENDENCIES = "dependencies";
    static final String TAG_DEPENDENCY = "dependency";
    
    // Attributes
    static final String ATTR_TYPE = "type";
    static final String ATTR_START_PARALLEL = "parallel";
    static final String ATTR_START_SERIAL = "serial";
    static final String ATTR_NAME = "name";
    static final String ATTR_UID = "uid";
    static final String ATTR_PARENT = "name";
    
    private String name;
    private String script;
    /**
     * Null until imported or first requested through getUID(true).
     */
    private Integer uid;
    
    private enum ExecutionType {INTERNAL, EXTERNAL, REMOTE };
    private ExecutionType executionType = ExecutionType.INTERNAL;
    private List<String> arguments;
    private List<Dependency> dependencies;

    // The owner reference is transient (not serialized)
    private transient WeakReference<TestSuite> owner;
    private AbstractScriptResult lastResult;

    Task (TestSuite owner) {
        // A null owner gives a null schedule and a reference whose get returns null.
        super (owner == null ? null : owner.getSchedule());
        this.owner = new WeakReference<TestSuite>(owner);
    }

    /**
     * Re-importing replaces arguments and dependencies because both lists are cleared first. name
     * is overwritten with the attribute value, which DOM returns as an empty string when the
     * attribute is absent.
     */
    synchronized void importFromXML(Node node) {
        Element e = (Element)node;
        this.name = e.getAttribute(ATTR_NAME);
        String s = e.getAttribute(ATTR_TYPE);
        if (s != null && !s.trim().isEmpty())
            executionType = ExecutionType.valueOf(s.toUpperCase());
        String uid = e.getAttribute(ATTR_UID);
        if (uid != null && !uid.trim().isEmpty()) {
            this.uid = Integer.parseInt(uid);
            // Raising the counter keeps later generated UIDs from colliding with imported ones,
            // e.g. after importing 7 as the highest UID the next new task gets 8.
            UID_COUNTER = Math.max(UID_COUNTER, this.uid);
        }
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList l = e.getElementsByTagName(TAG_SCRIPT);
        if (l != null) {
            // The script is set without setChanged, so loading alone does not mark the task as
            // edited; more than one script tag is rejected.
            if (l.getLength() == 1)
                setScript(l.item(0).getTextContent(),false);
            else if (l.getLength() > 1)
                throw new IllegalArgumentException("The task node contains multiple '" + TAG_SCRIPT + "' tags!");
        }

        // Params
        l = e.getElementsByTagName(TAG_PARAMS);
        if (arguments  != null)
            arguments.clear();
        if (l != null) {
            if (l.getLength() == 1) {
                l = ((Element)l.item(0)).getElementsByTagName(TAG_PARAM);
                if (l != null) {
                    for (int j = 0; j <  l.getLength(); j++) {
                            s = l.item(j).getTextContent();
                            // Blank params are dropped, so an argument made only of spaces does
                            // not survive a round trip.
                            if (s != null && !s.trim().isEmpty())
                                this.addArgument(s);
                    }
                }
            } else if (l.getLength() > 1)
                throw new IllegalArgumentException("The task node contains multiple '" + TAG_PARAM + "' tags!");
        }

        // Dependencies
        l = e.getElementsByTagName(TAG_DEPENDENCIES);
        if (dependencies  != null)
            dependencies.clear();
        if (l != null) {
            if (l.getLength() == 1) {
                l = ((Element)l.item(0)).getElementsByTagName(TAG_DEPENDENCY);
                if (l != null) {
                    for (int i = 0; i <  l.getLength(); i++) {
                        Element dep = (Element)l.item(i);
                        // Each entry is appended through addDependency(Element), which defaults
                        // the type to FINISH and requires a numeric uid.
                        addDependency(dep);
                    }

                }
            } else if (l.getLength() > 1)
                throw new IllegalArgumentException("The task node contains multiple '" + TAG_PARAM + "' tags!");
        }
    }

    synchronized Node exportToXML(Document doc) {
        Element e = doc.createElement(TAG_TASK);
        // Without a stored uid, a fresh counter value is written only to the attribute and the
        // field stays null, so a later export or getUID draws another number.
        e.setAttribute(ATTR_UID, String.valueOf(uid == null ? ++UID_COUNTER : uid));
        // Names are lower-cased here and upper-cased on import so they match the enum constants.
        e.setAttribute(ATTR_TYPE,executionType.name().toLowerCase());
        if (name != null)
            e.setAttribute(ATTR_NAME, name);
        if (script != null) {
            Element ee = doc.createElement(TAG_SCRIPT);
            ee.setTextContent(script);
            e.appendChild(ee);
        }
        if (arguments  != null && !arguments.isEmpty()) {
            Element ee = doc.createElement(TAG_PARAMS);
            e.appendChild(ee);
            for (String param : arguments) {
                Element child = doc.createElement(TAG_PARAM);
                child.setTextContent(param);
                ee.appendChild(child);
            }
        }
        if (dependencies  != null && !dependencies.isEmpty()) {
            Element ee = doc.createElement(TAG_DEPENDENCIES);
            e.appendChild(ee);
            for (Dependency d : dependencies) {
                Element child = doc.createElement(TAG_DEPENDENCY);
                child.setAttribute(ATTR_TYPE, d.getType().name().toLowerCase());
                child.setAttribute(ATTR_UID, Integer.toString(d.getDependencyUID()));
                ee.appendChild(child);
            }
        }
        return e;
    }

    /**
     * Returns null when the suite has been garbage collected, when the task was built with a null
     * owner, or after deserialization until setOwner is called, since the transient reference is
     * then null.
     */
    public TestSuite getOwner() {
        return owner == null ? null : owner.get();
    }

    void setOwner(TestSuite owner) {
        this.owner = new WeakReference<TestSuite>(owner);
    }

    public String getName() {
        return name;
    }
    
    /** Returns the name if the name is set, the file name or "Untitled" if the script name is null. */
    public String getDisplayName() {
        // Falls back from name to the script's file name without a case-insensitive .tpr suffix,
        // e.g. scripts/Login.TPR gives Login, and to Untitled when both are blank.
        String s = name;
        if (s == null || s.trim().isEmpty()) {
            s = getScript();
            if (s == null || s.trim().isEmpty() )
                s = "Untitled";
            else {
                s = new File(s).getName();
                if (s.toLowerCase().endsWith(".tpr"))
                    s = s.substring(0,s.length()-4);
            }
        }
        return s;
    }

    void setName(String name) {
        String n = this.name;
        this.name = name;
        setChanged();
        // Listeners receive the old and new names under the name attribute key.
        firePropertyChangeEvent(ATTR_NAME, n, name);
    }

    ExecutionType getExecutionType() {
        // A null type, which setExecutionType allows, reads as INTERNAL.
        return executionType == null ? ExecutionType.INTERNAL : executionType;
    }

    void setExecutionType(ExecutionType type) {
        this.executionType = type;
        setChanged();
    }

    public String getScript() {
        return script;
    }

    void setScript(String script) {
        setScript(script,true);
    }

    private void setScript(String script, boolean notify) {
        this.script = script;
        if (notify)
            setChanged();
    }

    public List<String> getArguments() {
        // Created lazily; the returned list is the live one, so edits made through it do not call
        // setChanged.
        if (arguments  == null)
            arguments  = new ArrayList<String>();
        return arguments;
    }

    Integer getUID(boolean createIfNeeded) {
        // Assigns the next counter value on first request when createIfNeeded is true; with false
        // the result may be null.
        if (uid == null && createIfNeeded)
            uid = ++UID_COUNTER;
        return uid;
    }

    public int getUID() {
        return getUID(true);
    }

    List<Dependency> getDependencies() {
        if (dependencies == null)
            dependencies = new ArrayList<Dependency>();
        return dependencies;
    }

    boolean hasDependencies() {
        // Reads the field directly so it does not create the empty list that getDependencies
        // would.
        return dependencies == null || dependencies.isEmpty() ? false : true;
    }

    void addDependency(Element dep) {
        Dependency.DependencyType type = Dependency.DependencyType.FINISH;
        String s = dep.getAttribute("type");
        if (s!= null && !s.trim().isEmpty() )
            type = Dependency.DependencyType.valueOf(s.toUpperCase());
        s = dep.getAttribute("uid");
        // A missing or non-numeric uid attribute makes parseInt throw NumberFormatException.
        getDependencies().add(new Dependency(Integer.parseInt(s),type));
        setChanged();
    }

    void addDependency(Task t, Dependency.DependencyType type) {
        StringBuilder b = new StringBuilder();
        if (!canDependOn(t, b))
            throw new IllegalArgumentException(b.length() > 0 ? b.toString() : "Dependency error");

        List<Dependency> deps = getDependencies();
        // Gives t a UID first if it has none, so the dependency has a number to refer to.
        int uid = t.getUID(true);
        // Any earlier dependencies are dropped, so a task set this way depends on exactly one
        // element.
        deps.clear();
        deps.add(new Dependency(uid,type));
        setChanged();
    }

    boolean canDependOn(Task t, StringBuilder reason) {
        return true;

    }

    private boolean isCircular(int sourceUID, Task target) {
        List<Dependency> l = target.getDependencies();
        if (!l.isEmpty()) {
            for (Dependency d : l) {
                if (sourceUID == d.getDependencyUID())
                    return true;
                AbstractScheduleElement t2 = target.getOwner().getElementByUID(d.getDependencyUID());
                if (t2 instanceof Task)
                    return isCircular(sourceUID, (Task)t2);
            }
        }
        return false;

    }

    /** Adds one argument of the script at the last position and returns the list of arguments. */
    List<String> addArgument(String arg) {
        if (arguments == null)
            arguments = new ArrayList<String>();
        // Appends to the end and marks the task changed; the returned list is the live one.
        arguments.add(arg);
        setChanged();
        return arguments;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /** Returns the full script path. If the script path is absolute, returns it.
     * If it is relative and the schedule path is available, returns the absolute
     * path of the script resolved against the folder of the schedule file.
     * If the schedule path is not available, returns the relative path unchanged. */
    public String getFullScriptPath() {
        // script must be set, since new File(null) throws NullPointerException. For example,
        // script lib/run.tpr with schedule file /plans/main.xml gives /plans/lib/run.tpr.
        File f = new File(script);
        if (!f.isAbsolute()) {
            File scheduleFile = getSchedule().getFile();
            if (scheduleFile != null) {
                String path =  new File(scheduleFile.getParentFile(),script).getAbsolutePath();
                if (path != null)
                    return path;
            }
        }
        return script;
    }

    /** Creates the thread executing the script; this implementation returns null. */
    Thread createRunnable(Object mode, List<ScheduleParameter> params, PrintStream progressStream) {
        return null;
    }

    public AbstractScriptResult getLastResult() {
        return lastResult;
    }

    public void setLastResult(AbstractScriptResult lastResult) {
        this.lastResult = lastResult;
    }
}
