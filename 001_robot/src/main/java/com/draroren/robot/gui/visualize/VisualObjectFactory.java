package com.draroren.robot.gui.visualize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A factory for retrieving the {@link VisualObject} instances.
 *
 */
public class VisualObjectFactory {
    private static VisualObjectFactory instance;
        // Visual objects
    private Map<Integer, List<Class<VisualObject>>> objects = new HashMap<Integer, List<Class<VisualObject>>>();
    /**
     * Registered when the factory is created. A class that fails to register is logged, and the
     * remaining ones still register.
     */
    private Class<VisualObject>[] defaultObjects =
            (Class<VisualObject>[]) new Class[]{MouseVisualObject.class, ComparisonVisualObject.class};

    private VisualObjectFactory() {
        // Initialize the map and default classes
        for (Class<VisualObject> c : defaultObjects) {
            try {
                addVisualObject(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the (only) instance of the {@link VisualObjectFactory}.
     * @return
     */
    public static VisualObjectFactory getInstance() {
        // Lazily created on first use.
        if (instance == null) instance = new VisualObjectFactory();
        return instance;
    }

    /**
     * Returns a list of {@link VisualObject} instances for the given
     * script event type.
     * @param type A type defined in {@link ScriptEvent}.
     * @return A list of {@link VisualObject} instances.
     */
    List<VisualObject> getObjectsForScriptEventType(int type) {
        // Returns null when no class is registered for the type.
        List<Class<VisualObject>> l = objects.get(type);
        if (l != null && !l.isEmpty()) {
            List<VisualObject> lv = new ArrayList<VisualObject>(l.size());
            for (Class<VisualObject> c : l) {
                try {
                    // A fresh instance per call, so each event initializes its own object. Classes
                    // that fail to instantiate are logged and left out.
                    lv.add(c.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return lv;
        }
        return null;
    }


    /**
     * Classes registered for several event types are instantiated only once here.
     */
    List<VisualObject> getSupportedObjects() {
        List<Class> l = new ArrayList<Class>();
        for (List<Class<VisualObject>> lcv : objects.values()) {
            for (Class c : lcv ) {
                if (!l.contains(c)) l.add(c);
            }
        }
        List<VisualObject> lv = new ArrayList<VisualObject>(l.size());
        for (Class c : l) {
            try {
                lv.add((VisualObject) c.newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lv;
    }

    /**
     * Allows TPlanRobot itself or other plugins to add new {@link VisualObject}
     * implementations.
     * @param objectClass A new implementation of {@link VisualObject} be added.
     */
    public final void addVisualObject(Class<VisualObject> objectClass) throws InstantiationException, IllegalAccessException {
        // Check if this class meets all requirements
        VisualObject o = objectClass.newInstance();
        // Add it to the list
        for (int type : o.getSupportedScriptEventTypes()) {
            // A class is listed at most once per event type, however often it is added.
            List l = objects.get(type);
            if (l == null) {
                l = new ArrayList<Class<VisualObject>>();
                objects.put(type, l);
            }
            if (!l.contains(objectClass)) l.add(objectClass);
        }
    }



}
