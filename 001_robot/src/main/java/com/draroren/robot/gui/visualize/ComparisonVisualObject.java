package com.draroren.robot.gui.visualize;

import com.draroren.robot.gui.components.Scalable;
import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.TokenParserImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.Timer;

/**
 * Marks a failed image comparison (script events 27, mismatch, and 28, template missing): a
 * frame around the comparison area (the whole desktop without "cmparea") with a label, removed
 * after the mouse drawing timeout.
 */
class ComparisonVisualObject implements VisualObject {

    private Rectangle area;
    private String label;
    private Timer timer;

    /** Creates the object. */
    public ComparisonVisualObject() {
    }

    @Override
    public boolean init(ScriptEvent e, DesktopVisualizer owner, ScriptingContext context) {
        // Without a client there is no desktop size, so nothing is painted.
        if (context == null || context.getClient() == null) {
            return false;
        }
        area = new Rectangle(context.getClient().getDesktopWidth(), context.getClient().getDesktopHeight());
        Object o = context.get("CONTEXT_COMMAND_CALL_SOURCE_PARAMETER_MAP");
        String templates = null;
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            Object a = m.get("cmparea");
            if (a != null) {
                try {
                    // An unparseable cmparea keeps the whole desktop.
                    area = TokenParserImpl.getParser().parseRectangle(a.toString(), "cmparea");
                } catch (Exception ex) {
                    // keep the whole desktop
                }
            }
            // A "template" key wins even when its value is null; "argument" is used only when the
            // key is absent.
            Object t = m.containsKey("template") ? m.get("template") : m.get("argument");
            templates = t == null ? null : t.toString();
        }
        // Type 28 is a missing template; anything else (27) is a mismatch.
        label = (e.getType() == 28 ? "Template not found: " : "Image comparison failed: ")
                + (templates == null ? "" : templates);
        Integer ms = UserConfiguration.getInstance().getInteger("visualize.mouse.timeout");
        // Defaults to 4000 ms when the setting is unset.
        timer = RemovalTimer.createAndStartTimer(this, owner, ms == null ? 4000 : ms);
        return true;
    }

    @Override
    public void paint(DesktopVisualizer owner, Graphics g, Scalable scalable) {
        Rectangle r = area;
        if (scalable != null && scalable.getScaleFactor() != 100) {
            r = new Rectangle(scalable.getScaledCoordinate(r.x), scalable.getScaledCoordinate(r.y),
                    scalable.getScaledCoordinate(r.width), scalable.getScaledCoordinate(r.height));
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(GraphicSupport.STROKE_DASH);
        g2.setPaint(new Color(255, 0, 0, 180));
        // Inset by 1 and shrunk by 3, so the 2 px dashed stroke stays inside the area edges.
        g2.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        GraphicSupport.drawPointLabel(label, g, r.x + 4, r.y + 4, null, owner.getSize());
    }

    @Override
    public int[] getSupportedScriptEventTypes() {
        return new int[] {27, 28};
    }

    /** @return -1: painted below the mouse drawings. */
    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public void removed(DesktopVisualizer owner) {
        // The timer is null when init() returned false before creating it.
        if (timer != null) {
            timer.stop();
        }
    }
}
