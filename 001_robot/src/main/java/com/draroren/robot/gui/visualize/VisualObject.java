package com.draroren.robot.gui.visualize;

import com.draroren.robot.gui.components.Scalable;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;

import java.awt.Graphics;

/**
 * A drawing shown over the desktop view for a script event, e.g. a mouse click. Implementations
 * need a public constructor without arguments (see {@link VisualObjectFactory}).
 */
public interface VisualObject {

    /**
     * Takes the data of a script event.
     * @param e the event.
     * @param owner the visualizer.
     * @param context the context of the script.
     * @return true to be painted, false if the event needs no drawing of its own.
     */
    boolean init(ScriptEvent e, DesktopVisualizer owner, ScriptingContext context);

    /**
     * Paints the drawing.
     * @param owner the visualizer.
     * @param g the graphics in desktop view coordinates.
     * @param scalable the desktop view, for its scale.
     */
    void paint(DesktopVisualizer owner, Graphics g, Scalable scalable);

    /** @return the script event types the object is created for. */
    int[] getSupportedScriptEventTypes();

    /** @return the paint order: lower values are painted first. */
    int getPriority();

    /**
     * Called when the visualizer no longer paints the object.
     * @param owner the visualizer.
     */
    void removed(DesktopVisualizer owner);
}
