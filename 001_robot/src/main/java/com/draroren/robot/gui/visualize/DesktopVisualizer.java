/*
 * Paints transient drawings over the remote desktop view while a script runs. Each script event
 * asks VisualObjectFactory for fresh VisualObject instances of that event type, lets them
 * initialise, and keeps those that accept in a priority-ordered map that paint() walks. Event type
 * 2 switches drawing on and remembers the context; type 10 switches it off when it comes from the
 * same interpreter. executionStarted() must run first, because it registers the component as a
 * desktop painter and script listener and sets the static instance.
 */
package com.draroren.robot.gui.visualize;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.DesktopViewer;
import com.draroren.robot.gui.MainFrame;
import com.draroren.robot.plugin.DependencyMissingException;
import com.draroren.robot.plugin.Plugin;
import com.draroren.robot.plugin.PluginManager;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.ConfigurationChangeEvent;
import com.draroren.robot.preferences.ConfigurationChangeListener;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ExecutionListener;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptListener;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.util.Utils;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * This class implements a lightweight {@link JComponent} which displays 
 * {@link VisualObject} instances received in the {@link ScriptListener#scriptEvent(com.draroren.robot.scripting.ScriptEvent) 
 * scriptEvent()} notifications. The VisualObject instances are provided by 
 * {@link VisualObjectFactory}.
 * 
 */
public class DesktopVisualizer extends JComponent implements ScriptListener, 
        ExecutionListener, Plugin, Configurable, ConfigurationChangeListener {
    /**
     * Weak reference to the context of the last type 2 event; the type 10 branch compares
     * interpreters against it.
     */
    private WeakReference<ScriptingContext> context;
    /**
     * Drawing needs both this flag (set by event type 2, cleared by type 10) and enabled (the
     * "visualize.enable" preference).
     */
    private boolean executionInProgress = false;
    private boolean enabled = true;
    /**
     * Stays null until executionStarted() registers a visualizer with a non-null MainFrame; from
     * then on it is the only registered one.
     */
    private static DesktopVisualizer instance = null;
    /**
     * Key and value are the same bean. The TreeMap orders and matches keys only through compareTo,
     * that is by priority, so two objects of equal priority occupy one entry and a later put
     * replaces the earlier one.
     */
    private Map<VisualObjectBean,VisualObjectBean> objects = 
            Collections.synchronizedMap(new TreeMap<VisualObjectBean,VisualObjectBean>());
    
    /**
     * Returns null until executionStarted() has run with a GUI present.
     */
    public static DesktopVisualizer getDesktopVisualizer() {
        return instance;
    }
    
    @Override
    public void paint(Graphics g) {
        if (canDraw()) {
            // The caller's clip is saved, narrowed to the visible part of the desktop viewer while
            // objects paint, and restored in the finally block even if a visual object throws.
            Rectangle rc = g.getClipBounds();
            DesktopViewer dv = MainFrame.getInstance().getDesktopPnl();
            Rectangle r = dv.getVisibleRect();
            if (r != null && !r.isEmpty()) g.setClip(r);

            try {
                // Painting goes over a copy of the keys in ascending priority, so higher-priority
                // objects are drawn on top of lower ones.
                List<VisualObjectBean> l = new ArrayList<VisualObjectBean>( objects.keySet());
                for (VisualObjectBean b : l) b.object.paint(this, g, dv);
            } finally {
                g.setClip(rc);
            }
        }
    }
    
    /**
     * Walks up the parent chain and returns the nearest JScrollPane ancestor, or null when the
     * component is not inside one.
     */
    JScrollPane getOwningScrollPane() {
        for (Container c = this.getParent(); c != null; c = c.getParent()) {
            if (c instanceof JScrollPane) return (JScrollPane) c;
        }
        return null;
    }
    
    /**
     * Returns <code>true</code> if paint() method should really paint something.
     * The method returns <code>true</code> if 
     * <pre>enabled && executionInProgress</pre>
     * is <code>true</code>.
     * @return 
     */
    private boolean canDraw() {
        return executionInProgress && enabled;
    }
    
    /**
     * Returns a list of {@link VisualObject} instances of the given class
     * with currently painted drawings.
     * @param cl
     * @return A list of instances.
     */
    public List<VisualObject> getVisualObjects(Class cl) {
        List<VisualObject> l = new ArrayList<VisualObject>();
        for (VisualObjectBean vb : objects.keySet()) {
            // Compares exact classes, so instances of subclasses of cl are not returned.
            if (cl.equals(vb.object.getClass())) {
                l.add(vb.object);
            }
        }
        return l;
    }
    
    /**
     * Adds the provided {@link VisualObject} to the list of objects painted by
     * this visualizer.
     * @param vo {@link VisualObject} to be painted.
     */
    public void addVisualObject(VisualObject vo) {
        VisualObjectBean b = new VisualObjectBean(vo);
        // Because keys match by priority, this replaces any object already stored with the same
        // priority.
        objects.put(b, b);
        repaint();
    }
    
    /**
     * Removes the provided {@link VisualObject} from the list of objects painted
     * by this visualizer.
     * @param vo {@link VisualObject} to be removed from painting.
     */
    public void removeVisualObject(VisualObject vo) {
        // The lookup bean matches by priority, so this removes whichever stored object has vo's
        // priority; removed() is called only when an entry was actually taken out.
        VisualObjectBean vb = objects.remove(new VisualObjectBean(vo));
        if (vb != null) {
            repaint();
            vb.object.removed(this);
        }
    }
    
    @Override
    public void scriptEvent(ScriptEvent event) {
        int type = event.getType();
        boolean needsRepaint = false;

        // Retrieve available visual objects for this script event type
            List<VisualObject> l = VisualObjectFactory.getInstance().getObjectsForScriptEventType(type);
            if (l != null) {
                for (VisualObject vo : l) {
                    try {
                        // Objects whose init() returns false are discarded, though their init()
                        // may still act on earlier instances, as MouseVisualObject does on type
                        // 22.
                        if (vo.init(event, this, event.getContext())) {
                            VisualObjectBean b = new VisualObjectBean(vo);
                            // The previous entry with the same priority is taken out and told it
                            // was removed before the new one is stored, so it can stop its timers.
                            VisualObjectBean old = objects.remove(b);
                            if (old != null) {
                                old.object.removed(this);
                            }
                            objects.put(b, b);
                            needsRepaint = true;
                        }
                    } catch (Exception e) {
                        // A failure in one object is logged and skipped; the other objects for the
                        // event are still processed.
                        System.err.println("Failed to initialize visual object " + 
                                vo.getClass().getName() + " for the script type of " + type);
                        e.printStackTrace();
                    }
                }
            }

            switch (type) {
                // On type 2 the enable preference is reread and the configuration listener is
                // registered, so preference changes during the run take effect through
                // configurationChanged().
                case 2 :
                    UserConfiguration cfg = UserConfiguration.getInstance();
                    enabled = UserConfiguration.getInstance().getBoolean("visualize.enable");
                    
                    cfg.removeConfigurationListener(this); // Just for the case
                    cfg.addConfigurationListener(this);

                    context = new WeakReference<ScriptingContext>(event.getContext());
                    executionInProgress = true;
                    needsRepaint = true;
                    break;
                case 10 :
                    // Make sure this is the interpret we're interested in
                    if (event.getInterpret().equals(context.get().getInterpret())) {
                        UserConfiguration.getInstance().removeConfigurationListener(this);
                        executionInProgress = false;
                    }
                    needsRepaint = true;
                    break;

            }
        // One repaint covers all object changes and state switches made by this event.
        if (needsRepaint) repaint();
    }

    @Override
    public void executionStarted(ScriptingContext context) {
        // Only the first call made while a GUI exists registers anything; later calls, including
        // those on other instances, do nothing. If the GUI is null, registration is retried on the
        // next execution.
        MainFrame gui = MainFrame.getInstance();
        
            if (instance == null && gui != null) {
                // Make sure this component is registered only once
                gui.removeDesktopPaint(this);
                gui.addDesktopPaint(this);
                // Register for script events
                gui.getScriptHandler().addScriptListener(this);
                instance = this;
            }
    }

    // Plugin implementation
    @Override
    public String getCode() {
        // Also serves as the unique id returned by getUniqueId().
        return "TPlanRobot Enterprise 3+ desktop paint";
    }

    @Override
    public String getDisplayName() {
        return "Script Execution Visualizer";
    }

    @Override
    public String getDescription() {
        return "Highlights actions performed by an executed script on the desktop.";
    }

    @Override
    public String getVendorName() {
        return ApplicationSupport.APPLICATION_NAME;
    }

    @Override
    public String getSupportContact() {
        return ApplicationSupport.APPLICATION_SUPPORT_CONTACT;
    }

    @Override
    public int[] getVersion() {
        return Utils.getVersion();
    }

    @Override
    public Class getImplementedInterface() {
        // The plugin manager treats this plugin as an ExecutionListener, which is how
        // executionStarted() gets called.
        return ExecutionListener.class;
    }

    @Override
    public boolean requiresRestart() {
        return true;
    }

    @Override
    public String getVendorHomePage() {
        return ApplicationSupport.APPLICATION_HOME_PAGE;
    }

    @Override
    public Date getDate() {
        return Utils.getReleaseDate();
    }

    @Override
    public int[] getLowestSupportedVersion() {
        // The lowest supported version is the same as the current version.
        return Utils.getVersion();
    }

    @Override
    public String getMessageBeforeInstall() {
        return null;
    }

    @Override
    public String getMessageAfterInstall() {
        return null;
    }

    @Override
    public String getUniqueId() {
        return getCode();
    }

    @Override
    public void checkDependencies(PluginManager manager) throws DependencyMissingException {
    }

    @Override
    public void setConfiguration(UserConfiguration cfg) {
    }

    @Override
    public List<Preference> getPreferences() {
        List<Preference> l = new ArrayList<Preference>();
        // The preferences are gathered from fresh instances of every class the factory supports,
        // each class once; classes that are not Configurable add nothing.
        List<VisualObject> lv = VisualObjectFactory.getInstance().getSupportedObjects();
        for (VisualObject vo : lv) {
            if (vo instanceof Configurable)
                l.addAll(((Configurable) vo).getPreferences());
        }
        // Returns null rather than an empty list when no preferences were found.
        return l.isEmpty()? null : l;
    }

    @Override
    public void configurationChanged(ConfigurationChangeEvent evt) {
        // Changes are ignored outside an execution, and only the "visualize.enable" key toggles
        // drawing.
        if (executionInProgress && evt.getPropertyName().equals("visualize.enable")) {
            enabled = UserConfiguration.getInstance().getBoolean("visualize.enable");
            repaint();
        }
    }
    
    /**
     * This class holds a reference to {@link VisualObject} so that the objects
     * can be sorted by the VisualObject's priority.
     */
    private class VisualObjectBean implements Comparable<VisualObjectBean> {
        /**
         * The wrapped object, painted and notified through removed().
         */
        VisualObject object;
        long created;

        public VisualObjectBean(VisualObject object) {
            this.object = object;
            // The creation time is recorded at wrapping; ordering and matching use only the
            // priority.
            created = System.currentTimeMillis();
        }

        public int compareTo(VisualObjectBean o) {
            // Orders by priority difference: priorities 0 and 5 give -5, so the priority 0 object
            // sorts and paints first, and equal priorities give 0, which makes them the same key.
            return object.getPriority() - o.object.getPriority();
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Hashes the wrapped object's identity hash or value; the TreeMap that stores these
            // beans does not use it.
            hash = 43 * hash + (this.object != null ? this.object.hashCode() : 0);
            return hash;
        }

    }

}
