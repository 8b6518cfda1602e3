/*
 * Draws mouse actions on the desktop for one script mouse command. A type 21 event initialises a
 * new instance from the last mouse position and the command's compiled parameters ("event",
 * "count", "from", "to"), builds an end-point label, registers it as a command listener and makes
 * it the static start instance. POINTER_EVENT command events then update the cursor position and,
 * for clicks, create a ClickAnimation, repainting the owner each time. A type 22 event, arriving
 * on a fresh instance, starts a removal timer on the stored start instance and unregisters it, and
 * removed() stops its timer and animation.
 */
package com.draroren.robot.gui.visualize;

import com.draroren.robot.gui.components.Scalable;
import com.draroren.robot.preferences.Configurable;
import com.draroren.robot.preferences.Preference;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.rfb.RfbClientImpl;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.commands.CommandListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

class MouseVisualObject implements VisualObject, CommandListener, Configurable {
    /**
     * Shared by all instances, because the type 22 event is delivered to a new instance that must
     * reach the one built on type 21; it is read and written under lock inside init().
     */
    private static MouseVisualObject startInstance;
    private static Object lock = new Object();
    /**
     * start and end come from init(); cursorPosition and click are filled in later by
     * commandEvent().
     */
    private Point start, end, cursorPosition, click;
    private WeakReference<DesktopVisualizer> owner;
    private Timer timer;
    private ClickAnimation animation;
    /**
     * The end point is drawn by default; only a "move" event turns it off.
     */
    private boolean drawCursor = false, drawTrajectory = false, drawEndPoint = true;
    private String event, endLabel;
    /**
     * Stays 1 unless the parameters give a "count".
     */
    private int clickCnt;
    private Color color;

    @Override
    public boolean init(ScriptEvent e, DesktopVisualizer owner, ScriptingContext context) {
        int eventType = e.getType();
        synchronized (lock) {
            // If starting, return true
            if (eventType == 21) {
                // If there is still another instance existing, remove it
                if (startInstance != null) {
                    // Removal goes through the visualizer, which calls removed() on the old
                    // instance and stops its timer and animation.
                    owner.removeVisualObject(startInstance);
                }
                // Evaluate the current mouse position
                MouseEvent me = context.getClient().getLastMouseEvent();
                // With no previous mouse event the start falls back to the origin (0,0).
                if (me != null)
                    start = me.getPoint();
                else
                    start = new Point(0, 0);
                // end defaults to start, so a command without "to" marks the current position.
                end = start;
                Map params = (Map) context.get("CONTEXT_COMMAND_CALL_COMPILED_PARAMETER_MAP");
                if (params != null) {
                    event = (String) params.get("event");
                    clickCnt = 1;
                    if (params.containsKey("count")) {
                        Object o = params.get("count");
                        // The count may be a Number or text: "3" gives 3, while non-numeric text
                        // throws NumberFormatException, which DesktopVisualizer.scriptEvent()
                        // catches and logs.
                        if (o instanceof Number)
                            clickCnt = ((Number) o).intValue();
                        else
                            clickCnt = Integer.parseInt(o.toString());
                    }
                    if (params.containsKey("to"))
                        end = (Point) params.get("to");
                    if (params.containsKey("from"))
                        start = (Point) params.get("from");
                    // A "click" gets no end label; it is drawn as a click or animation once
                    // commandEvent() sees the press.
                    if (!event.equals("click")) {
                        if (event.equals("drag")) {
                            Boolean b = UserConfiguration.getInstance().getBoolean("visualize.mouse.noAnimations");
                            // A missing "visualize.mouse.noAnimations" value counts as false, so
                            // the drag line is drawn unless animations are explicitly disabled.
                            drawTrajectory = b == null || !b;
                            endLabel = "Drag to [" + end.x + "," + end.y + "]";
                        } else if (event.equals("wheelup")) {
                            // With count 3 and end (100,200) the label becomes "3x WheelUp at
                            // [100,200]"; with count 1 it is "WheelUp at [100,200]".
                            endLabel = clickCnt == 1 ? "WheelUp at [" : clickCnt + "x WheelUp at [";
                            endLabel += end.x + "," + end.y + "]";
                        } else if (event.equals("wheeldown")) {
                            endLabel = clickCnt == 1 ? "WheelDown at [" : clickCnt + "x WheelDown at [";
                            endLabel += end.x + "," + end.y + "]";
                        } else if (event.equals("press")) {
                            endLabel = clickCnt == 1 ? "Press [" : clickCnt + "x Press [";
                            endLabel += end.x + "," + end.y + "]";
                        }   else if (event.equals("release")) {
                            endLabel = clickCnt == 1 ? "Release [" : clickCnt + "x Release [";
                            endLabel += end.x + "," + end.y + "]";
                        }   else if (event.equals("swipe")) {
                            endLabel = "Swipe to [" + end.x + "," + end.y + "]";
                        } else if (event.equals("move")) {
                            // A "move" shows no end point or label, only the cursor once pointer
                            // events arrive.
                            drawEndPoint = false;
                        }
                    }
                }
                this.owner = new WeakReference<DesktopVisualizer>(owner);
                RemoteDesktopClient c = e.getContext().getClient();
                // The cursor image is drawn when a client exists and it is either not an
                // RfbClientImpl or has its pseudo cursor enabled.
                drawCursor = c != null && (!(c instanceof RfbClientImpl) || ((RfbClientImpl) c).isPseudoCursorEnabled());
                // Registered through a weak reference, so the command listener list does not keep
                // this object alive.
                e.getScriptManager().addCommandListener(new WeakReference(this));
                // Becoming the start instance lets the next type 22 event and the next type 21
                // event find and retire this object.
                startInstance = this;
                color = UserConfiguration.getInstance().getColor("visualize.mouse.color");
                // Without a configured colour a semi-transparent red with alpha 150 is used, and
                // the alpha preference is ignored.
                if (color == null)
                    color = new Color(255, 0, 0, 150);
                else {
                    Number alpha = UserConfiguration.getInstance().getInteger("visualize.mouse.alpha");
                    // Only alpha values 0 to 254 replace the configured colour's alpha; for
                    // example 128 gives that colour at alpha 128, while 255 or a missing value
                    // keeps the colour's own alpha.
                    if (alpha != null && alpha.intValue() >= 0 && alpha.intValue() < 255) {
                        color = new Color(color.getRed(), color.getGreen(), color.getBlue(),
                                alpha.intValue());
                    }
                }

                return true;
                // If finishing, start a removal timer and return false
            } else if (eventType == 22) {
                if (startInstance != null) {
                    // The timer, lasting getTimeout() milliseconds, is attached to the stored
                    // start instance, and the listener is removed so its cursor no longer moves.
                    startInstance.timer = RemovalTimer.createAndStartTimer(startInstance, owner, (int) getTimeout());
                    e.getScriptManager().removeCommandListener(startInstance);
                }
                // Returns false so the fresh instance handling type 22 is never added to the
                // visualizer.
                return false;
            }
            return false;
        }
    }

    @Override
    public void paint(DesktopVisualizer owner, Graphics g, Scalable scalable) {
        // Coordinates are scaled only when a scale factor other than 100 is in effect.
        boolean scale = scalable != null && scalable.getScaleFactor() != 100;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(GraphicSupport.STROKE_POINT);
        g2.setPaint(color);
        
        // Scale the coordinates if necessary
        int ex = end.x;
        int ey = end.y;
        if (scale) {
            ex = scalable.getScaledCoordinate(ex);
            ey = scalable.getScaledCoordinate(ey);
        }
        // First paint the prepared click bean animation
        if (click != null) {
            // A recorded click takes precedence over the end-point marker; the static click mark
            // is drawn when animations are disabled.
            if (animation != null) {
                // The animation is given the scalable and paints itself
                animation.paint(owner, g, scalable);
            } else {
                GraphicSupport.drawClick(g, ex, ey);
            }
            // Now paint the end point indication
        } else if (end != null && drawEndPoint) {
            // Reached only when no click was recorded and the command is not "move".
            GraphicSupport.drawPoint(g, ex, ey);
            if (endLabel != null) {
                Boolean b = UserConfiguration.getInstance().getBoolean("visualize.mouse.noLabels");
                if (b == null || !b) {
                    // The label is placed relative to the start point, scaled the same way as the
                    // end point.
                    Point p = start;
                    if (scale) {
                        // TODO: this is not a proper solution as we need the scaled current
                        // cursor position for more precise trajectory rendering
                        p = new Point(scalable.getScaledCoordinate(p.x), 
                                scalable.getScaledCoordinate(p.y));
                    }
                    GraphicSupport.drawPointLabel(endLabel, g, ex, ey, p, owner.getSize());
                }
            }
        }
        
        // Finally draw the cursor and trajectory
        if (cursorPosition != null) {
            // Cursor coordinates are scaled like the end point so both land in the same view
            // space.
            int cx = cursorPosition.x;
            int cy = cursorPosition.y;
            if (scale) {
                cx = scalable.getScaledCoordinate(cx);
                cy = scalable.getScaledCoordinate(cy);
            }
            if (drawCursor) g.drawImage(GraphicSupport.CURSOR_DEFAULT.getImage(), cx, cy, owner);
            // The dashed line needs the cursor more than 5 pixels from the end on some axis: end
            // (100,100) with cursor (103,104) draws nothing, cursor (107,100) draws it.
            if (drawTrajectory && end != null &&
                    (Math.abs(ey - cy) > 5 || Math.abs(ex - cx) > 5)) {
                g2.setStroke(GraphicSupport.STROKE_DASH);
                g2.drawLine(ex, ey, cx, cy);
            }
        }
    }

    @Override
    public int[] getSupportedScriptEventTypes() {
        // Must match the two types handled in init(); the factory registers this class for exactly
        // these.
        return new int[]{21, 22};
    }

    /**
     * Returns 0.
     * @return 
     */
    @Override
    public int getPriority() {
        // At priority 0 it shares the visualizer's map entry with any other priority 0 object.
        return 0;
    }

    /**
     * Returns the {@link UserConfiguration}'s property "visualize.mouse.timeout"
     * or 4000 if this property is not provided.
     * @return A milliseconds timeout.
     */
    public long getTimeout() {
        // Also used as the click animation's duration, so the animation and the removal timer run
        // equally long.
        Integer timeout = UserConfiguration.getInstance().getInteger("visualize.mouse.timeout");
        return timeout == null ? 4000 : timeout.intValue();
    }

    /**
     * Called by {@link DesktopVisualizer} when the painting of this object is finished.
     * If another "start instance" exists, it is notified as removed as well.
     * This method then sets the "start instance" to null and stops
     * the removal timer and the click animation.
     * @param owner 
     */
    @Override
    public void removed(DesktopVisualizer owner) {
        // The nested call sees its own object as the start instance, so the recursion stops after
        // one level.
        if (startInstance != null && !equals(startInstance)) {
            startInstance.removed(owner);
        }
        startInstance = null;
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        if (animation != null && animation.isRunning())
            animation.stop();
    }

    /**
     * Processes the {@link CommandEvent} containing a (possibly) a mouse
     * event and modifies the coordinates stored by this class.
     * @param e
     */
    @Override
    public void commandEvent(CommandEvent e) {
        // Other command events are ignored; the custom object of a pointer event is cast to
        // MouseEvent.
        if ("POINTER_EVENT".equals(e.getActionCode())) {
            MouseEvent me = (MouseEvent) e.getCustomObject();
            cursorPosition = me.getPoint();
            // Each press of a "click" updates the click point, but the animation is created at
            // most once per object.
            if ("click".equals(event) && me.getID() == MouseEvent.MOUSE_PRESSED) {
                click = me.getPoint();
                if (animation == null) {
                    // Make sure animation is not disabled
                    Boolean b = UserConfiguration.getInstance().getBoolean("visualize.mouse.noAnimations");
                    if (b == null || !b) {
                        // Labels are shown only if they are explicitly enabled
                        b = UserConfiguration.getInstance().getBoolean("visualize.mouse.noLabels");
                        // Labels in the animation appear only when "visualize.mouse.noLabels" is
                        // set to false, not when it is absent.
                        animation = new ClickAnimation(owner.get(), click.x, click.y, 
                                cursorPosition, color, b != null && !b, (int) getTimeout(),
                                me.getButton());
                        animation.setClickCount(clickCnt);
                    }
                }
            }
            // Each pointer event repaints so the cursor and trajectory follow the mouse.
            owner.get().repaint();
        }
    }

    @Override
    public void setConfiguration(UserConfiguration cfg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Preference> getPreferences() {
        // The keys listed here are the ones read in init(), paint(), commandEvent() and
        // getTimeout(), and all are grouped under one container name.
        List<Preference> l = new ArrayList<Preference>();
        String container = "Mouse Visualization";
        Preference p;
        p = new Preference("visualize.mouse.color", 4, "Color", null);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference("visualize.mouse.alpha", 1, "Color Alpha (0=transparent, 255=opaque)", null);
        // The range goes up to 255, but init() applies only values below 255, so 255 keeps the
        // colour's own alpha.
        p.setMinValue(0);
        p.setMaxValue(255);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference("visualize.mouse.timeout", 16, "Remove the mouse objects after", null);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference("visualize.mouse.noLabels", 3, "Hide point descriptions", null);
        p.setPreferredContainerName(container);
        l.add(p);
        p = new Preference("visualize.mouse.noAnimations", 3, "Disable animations (static drawings only)", null);
        p.setPreferredContainerName(container);
        l.add(p);
        return l;
    }
}
