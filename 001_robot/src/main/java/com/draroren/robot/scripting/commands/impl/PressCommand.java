package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.KeyTransferCapable;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;
import com.draroren.robot.util.Utils;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * The Press command presses a key on the desktop: <code>Press [&lt;modifier&gt;+]&lt;key&gt;
 * [count=&lt;n&gt;]</code>, e.g. <code>Press Enter</code> or <code>Press Ctrl+Alt+Delete</code>.
 * The key is the name of a KeyEvent VK_ constant, the modifiers are Ctrl, Shift, Alt and Meta.
 */
public class PressCommand extends AbstractCommandHandler {

    /**
     * KeyEvent rejects a null source, so this shared label is used as the source.
     */
    private static final Component SOURCE = new JLabel();

    @Override
    public String[] getCommandNames() {
        return new String[]{"press"};
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // A first argument that is also a key of values is a parameter and not the key to press.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Press requires the key.");
        }
        int count = 1;
        for (int i = 1; i < args.size(); i++) {
            if (!"count".equals(args.get(i))) {
                throw new SyntaxErrorException("Unknown Press parameter: '" + args.get(i) + "'");
            }
            if (!(values.get("count") instanceof StringBuilder)) {
                // The count is not range-checked. A count of 0 or less passes validation, and
                // execute then sends nothing.
                count = context.getParser().parseInteger(values.get("count"), "count", context).intValue();
            }
        }
        // The key checks stop here and nothing is stored.
        if (args.get(0) instanceof StringBuilder) {
            return;
        }
        String key = args.get(0).toString();
        KeyStroke ks = Utils.getKeyStroke(key);
        if (ks == null) {
            throw new SyntaxErrorException("Unknown key: '" + key + "'");
        }
        RemoteDesktopClient c = context.getClient();
        StringBuilder err = new StringBuilder();
        // The desktop is asked only when it is connected, so offline only the key name is checked.
        // canPress may explain a refusal in err, and a fixed message is used when it leaves err
        // empty.
        if (c instanceof KeyTransferCapable && c.isConnected() && !((KeyTransferCapable) c).canPress(key, err)) {
            throw new SyntaxErrorException(err.length() > 0 ? err.toString() : "The key " + key + " can not be pressed on this desktop.");
        }
        if (variableContainer != null) {
            variableContainer.put("key", ks);
            variableContainer.put("count", count);
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException, IOException {
        Map<String, Object> m = new java.util.HashMap<>();
        validate(args, values, m, context);
        KeyTransferCapable c = CommandSupport.getClient(context, KeyTransferCapable.class, "Press");
        KeyStroke ks = (KeyStroke) m.get("key");
        for (int i = 0; i < (Integer) m.get("count"); i++) {
            // Each repetition is a press and a release with the same timestamp, so count=3 gives
            // three complete key strokes.
            long t = System.currentTimeMillis();
            // Modifiers such as Ctrl ride in the event's modifier mask. No separate modifier key
            // events are sent.
            c.sendKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, t, ks.getModifiers(), ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
            c.sendKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_RELEASED, t, ks.getModifiers(), ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
        }
        return 0;
    }
}
