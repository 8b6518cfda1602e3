package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.PointerTransferCapable;
import com.draroren.robot.scripting.ScriptEvent;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * The mouse commands. <code>Mouse &lt;event&gt; [to=x:&lt;n&gt;,y:&lt;n&gt;]
 * [from=x:&lt;n&gt;,y:&lt;n&gt;] [button|btn=left|middle|right] [modifiers=shift+ctrl+alt+meta]
 * [count=&lt;n&gt;] [wait=&lt;time to wait after the event&gt;]</code> with the events click, press, release, move, drag, wheelup and
 * wheeldown acts at desktop coordinates (by default at the last mouse position). The recorder's
 * <code>Click image template=&lt;image&gt;</code> and <code>Drag image template=&lt;image&gt;
 * shift=x:&lt;dx&gt;,y:&lt;dy&gt;</code> (or <code>shift=&lt;dx&gt;,&lt;dy&gt;</code>) act on the
 * centre of the template image (the hit given by <code>number</code>, default 1) found by the
 * CompareTo comparison; they return 1 when it is not found.
 */
public class MouseCommand extends ImageCommandHandler {

    /** The context key of the parsed parameters of the executing mouse command. */
    static final String CONTEXT_PARAMS = "CONTEXT_COMMAND_CALL_COMPILED_PARAMETER_MAP";
    /**
     * Entries are lower case. The event argument is lower-cased before the lookup, so "Click"
     * matches "click".
     */
    private static final List<String> EVENTS = Arrays.asList("click", "press", "release", "move", "drag", "wheelup", "wheeldown");
    /**
     * "button" and "btn" are synonyms, and both store the parsed value under "button".
     */
    private static final List<String> MOUSE_PARAMS = Arrays.asList("to", "from", "button", "btn", "modifiers", "count", "wait");
    /**
     * "shift" is listed here, but the check in validate accepts it only for the drag command.
     */
    private static final List<String> IMAGE_PARAMS = Arrays.asList("template", "button", "modifiers", "count", "passrate", "number", "shift");
    /**
     * AWT events reject a null source, so this one label serves as the source of every event sent.
     */
    private static final Component SOURCE = new JLabel();

    private final String name;

    /**
     * Creates the handler of one command name.
     * @param name "mouse", "click" or "drag".
     */
    public MouseCommand(String name) {
        this.name = name;
    }

    @Override
    public String[] getCommandNames() {
        return new String[]{name};
    }

    @Override
    public String getShortDescription(Map<String, String> parameters, TestScriptInterpret interpret) {
        return name.equals("mouse") ? "Perform a mouse event" : "Find a template image and " + name + " it";
    }

    @Override
    public List<Preference> getVisualParameters(LinkedHashMap<String, Object> parameters, TestScriptInterpret interpret) {
        List<Preference> l = new ArrayList<>();
        String container = "Mouse Event";
        // The "click" and "drag" handlers are the image forms, which take a template and not an
        // event name.
        boolean image = !name.equals("mouse");
        add(l, container, image ? "template" : "argument", image ? "Template image(s)" : "Event", true).setValues(image ? null : EVENTS);
        if (!image) {
            addOptional(l, container, new Preference("to", 0, "Target point (x:<n>,y:<n>)", null));
            addOptional(l, container, new Preference("from", 0, "Start point (x:<n>,y:<n>)", null));
        }
        Preference p = addOptional(l, container, new Preference("button", 0, "Button", null));
        p.setValues(Arrays.asList("left", "middle", "right"));
        p.setDefaultValue("left");
        addOptional(l, container, new Preference("modifiers", 0, "Modifiers (shift+ctrl+alt+meta)", null));
        addOptional(l, container, new Preference("count", 1, "Count", null)).setMinValue(1);
        if (image) {
            addOptional(l, container, new Preference("number", 1, "Hit number", null)).setMinValue(1);
            if (name.equals("drag")) {
                addOptional(l, container, new Preference("shift", 0, "Shift (x:<dx>,y:<dy>)", null));
            }
            addComparisonParameters(l, null, true);
        } else {
            addOptional(l, container, new Preference("wait", 16, "Wait after the event", null));
        }
        return l;
    }

    @Override
    public boolean hasFixedArgument(List<String> arguments) {
        return !name.equals("mouse");
    }

    @Override
    public void checkVisualParameters(Map<String, CharSequence> parameters, TestScriptInterpret interpret) throws IllegalArgumentException {
        if (!name.equals("mouse")) {
            // The fixed argument of "Click image" and "Drag image"
            parameters.put("argument", "image");
        }
        super.checkVisualParameters(parameters, interpret);
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // With a null container the parsed values go to a map that is then thrown away, so only
        // the syntax is checked.
        Map<String, Object> m = variableContainer == null ? new HashMap<>() : variableContainer;
        boolean image = !name.equals("mouse");
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException(image ? "Expected '" + name + " image template=<image>'." : "Mouse event is mandatory.");
        }
        String event = args.get(0).toString().toLowerCase();
        // The image forms need the literal "image" as their first argument, e.g. "Click image
        // template=a.png".
        if (image ? !event.equals("image") : !EVENTS.contains(event)) {
            throw new SyntaxErrorException(image ? "Expected '" + name + " image template=<image>'."
                    : "Unknown mouse event '" + args.get(0) + "'. Supported events: " + EVENTS);
        }
        // For the image forms the event is the command name ("click" or "drag"), so execute runs
        // the same switch branches as "Mouse click" and "Mouse drag".
        m.put("event", image ? name : event);
        m.put("count", 1);
        int modifiers = 0;
        for (int i = 1; i < args.size(); i++) {
            String p = args.get(i).toString();
            // "shift" is rejected for "click" because a shift only applies to a drag.
            if (!(image ? IMAGE_PARAMS : MOUSE_PARAMS).contains(p) || (p.equals("shift") && !name.equals("drag"))) {
                throw new SyntaxErrorException("Unknown " + name + " parameter: '" + p + "'");
            }
            Object v = values.get(p);
            // A StringBuilder value is skipped without any check.
            if (v instanceof StringBuilder) {
                continue;
            }
            if (v == null) {
                throw new SyntaxErrorException("The '" + p + "' parameter requires a value.");
            }
            String s = v.toString().trim().toLowerCase();
            switch (p) {
                case "to":
                case "from":
                    m.put(p, CommandSupport.parsePoint(v, p));
                    break;
                case "button":
                case "btn":
                    // The stored index plus one gives left=1, middle=2 and right=3, which match
                    // MouseEvent.BUTTON1 to BUTTON3.
                    int b = Arrays.asList("left", "middle", "right").indexOf(s);
                    if (b < 0) {
                        throw new SyntaxErrorException("Invalid mouse button '" + v + "', expected left, middle or right.");
                    }
                    m.put("button", b + 1);
                    break;
                case "wait":
                    m.put(p, context.getParser().parseTime(v, p));
                    break;
                case "modifiers":
                    // "shift+ctrl" gives SHIFT_DOWN_MASK | CTRL_DOWN_MASK. The name list and the
                    // mask array must stay in the same order. A repeated name changes nothing
                    // because the masks are ORed.
                    for (String mod : s.split("\\+")) {
                        int mask = Arrays.asList("shift", "ctrl", "meta", "alt").indexOf(mod.trim());
                        if (mask < 0) {
                            throw new SyntaxErrorException("Invalid modifier '" + mod + "', expected shift, ctrl, alt or meta.");
                        }
                        modifiers |= new int[]{InputEvent.SHIFT_DOWN_MASK, InputEvent.CTRL_DOWN_MASK,
                            InputEvent.META_DOWN_MASK, InputEvent.ALT_DOWN_MASK}[mask];
                    }
                    break;
                case "count":
                case "number":
                    Number n = context.getParser().parseInteger(v, p, context);
                    if (n.intValue() < 1) {
                        throw new SyntaxErrorException("The '" + p + "' parameter must be 1 or higher.");
                    }
                    m.put(p, n.intValue());
                    break;
                case "passrate":
                    try {
                        // "95%" is read as 95. A value outside 0 to 100 gets the same message as
                        // text that does not parse. The value is only checked here and is not
                        // stored.
                        float f = Float.parseFloat(s.replace("%", ""));
                        if (f < 0 || f > 100) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex) {
                        throw new SyntaxErrorException("Invalid pass rate '" + v + "', expected 0 to 100.");
                    }
                    break;
                case "shift":
                    // "10,20" is rewritten to "x:10,y:20" before parsing. The shift is only
                    // checked here, and execute parses it again.
                    CommandSupport.parsePoint(s.contains(":") ? s : "x:" + s.replace(",", ",y:"), p);
                    break;
                case "template":
                    CommandSupport.parseTemplates(v, context);
                    break;
                default:
            }
        }
        // Only the presence of the key is checked, so template=<value> passes even when its value
        // was skipped as a StringBuilder.
        if (image && !values.containsKey("template")) {
            throw new SyntaxErrorException("The " + name + " command requires the 'template' parameter.");
        }
        m.put("modifiers", modifiers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException, IOException {
        Map<String, Object> m = new HashMap<>();
        validate(args, values, m, context);
        PointerTransferCapable p = CommandSupport.getClient(context, PointerTransferCapable.class, "Mouse");
        RemoteDesktopClient client = context.getClient();
        if (!name.equals("mouse")) {
            int n = (Integer) m.getOrDefault("number", 1);
            // Returns 1 when the comparison scores below 1 or when the requested hit does not
            // exist, e.g. number=3 when only two hits were found.
            if (CompareToCommand.compare(values.get("template"), values, context, client) < 1f
                    || context.getVariable("_COMPARETO_CLICK_X_" + n) == null) {
                return 1;
            }
            Point hit = new Point(context.getVariableAsInt("_COMPARETO_CLICK_X_" + n), context.getVariableAsInt("_COMPARETO_CLICK_Y_" + n));
            // The shift defaults to "0,0", so a click on an image has from and to both at the hit.
            String sh = values.containsKey("shift") ? values.get("shift").toString().trim() : "0,0";
            Point shift = CommandSupport.parsePoint(sh.contains(":") ? sh : "x:" + sh.replace(",", ",y:"), "shift");
            m.put("from", hit);
            m.put("to", new Point(hit.x + shift.x, hit.y + shift.y));
        }
        MouseEvent last = client.getLastMouseEvent();
        // With no earlier mouse event, the default position is (0,0).
        Point cur = last == null ? new Point(0, 0) : last.getPoint();
        Point to = m.containsKey("to") ? (Point) m.get("to") : cur;
        Point from = m.containsKey("from") ? (Point) m.get("from") : cur;
        // The resolved points are written back so that listeners reading CONTEXT_PARAMS see the
        // actual from and to.
        m.putIfAbsent("to", to);
        m.putIfAbsent("from", from);
        String event = (String) m.get("event");
        int count = (Integer) m.get("count");
        int mods = (Integer) m.get("modifiers");
        // The button defaults to BUTTON1 (left).
        int button = m.containsKey("button") ? (Integer) m.get("button") : MouseEvent.BUTTON1;
        // down adds the held button's mask. It goes on press and drag events, while releases carry
        // only mods because the button is no longer held.
        int down = mods | InputEvent.getMaskForButton(button);
        // The parameters must be in the context before the first event fires, and they are removed
        // in the finally block.
        context.put(CONTEXT_PARAMS, m);
        fire(context, 21);
        try {
            switch (event) {
                case "move":
                    send(context, p, MouseEvent.MOUSE_MOVED, to, mods, 0, 0);
                    break;
                case "click":
                    send(context, p, MouseEvent.MOUSE_MOVED, to, mods, 0, 0);
                    // The click count starts at 1, so with count=2 the second press carries
                    // clickCount 2 and arrives as a double click.
                    for (int i = 1; i <= count; i++) {
                        send(context, p, MouseEvent.MOUSE_PRESSED, to, down, i, button);
                        send(context, p, MouseEvent.MOUSE_RELEASED, to, mods, i, button);
                    }
                    break;
                case "press":
                    send(context, p, MouseEvent.MOUSE_MOVED, to, mods, 0, 0);
                    send(context, p, MouseEvent.MOUSE_PRESSED, to, down, 1, button);
                    break;
                case "release":
                    // A release has no move before it and happens at the target point.
                    send(context, p, MouseEvent.MOUSE_RELEASED, to, mods, 1, button);
                    break;
                case "drag":
                    send(context, p, MouseEvent.MOUSE_MOVED, from, mods, 0, 0);
                    send(context, p, MouseEvent.MOUSE_PRESSED, from, down, 1, button);
                    for (Point pt : Utils.createSmoothMoveCoords(from.x, from.y, to.x, to.y, 10)) {
                        send(context, p, MouseEvent.MOUSE_DRAGGED, pt, down, 0, button);
                    }
                    // This last drag event lands exactly on the target, whatever points the smooth
                    // move produced.
                    send(context, p, MouseEvent.MOUSE_DRAGGED, to, down, 0, button);
                    send(context, p, MouseEvent.MOUSE_RELEASED, to, mods, 1, button);
                    break;
                default:
                    // This branch handles wheelup and wheeldown. Each count step scrolls one unit,
                    // with -1 for up and 1 for down.
                    send(context, p, MouseEvent.MOUSE_MOVED, to, mods, 0, 0);
                    for (int i = 0; i < count; i++) {
                        p.sendPointerEvent(new MouseWheelEvent(SOURCE, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), mods,
                                to.x, to.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, event.equals("wheelup") ? -1 : 1), true);
                    }
            }
            // The wait runs only after all events were sent, and it runs inside the try so the
            // finally block still follows it.
            if (m.containsKey("wait")) {
                Utils.sleep(((Number) m.get("wait")).longValue());
            }
        } finally {
            // This runs even when sending throws an IOException, so the closing event always fires
            // and the parameters never stay in the context.
            fire(context, 22);
            context.remove(CONTEXT_PARAMS);
        }
        return 0;
    }

    /** Sends a mouse event and tells the command listeners (a "POINTER_EVENT" with the event). */
    private static void send(ScriptingContext ctx, PointerTransferCapable p, int id, Point pt, int modifiers, int clickCount, int button) throws IOException {
        MouseEvent e = new MouseEvent(SOURCE, id, System.currentTimeMillis(), modifiers, pt.x, pt.y, clickCount, false, button);
        p.sendPointerEvent(e, true);
        // Without a script manager the event is still sent, but no listener is told about it.
        if (ctx.getScriptManager() != null) {
            ctx.getScriptManager().fireCommandEvent(new CommandEvent(SOURCE, ctx, "POINTER_EVENT", e));
        }
    }

    private static void fire(ScriptingContext ctx, int type) {
        ScriptManager sm = ctx.getScriptManager();
        if (sm != null) {
            sm.fireScriptEvent(new ScriptEvent(ctx.getInterpret(), ctx.getInterpret(), ctx, type, null));
        }
    }
}
