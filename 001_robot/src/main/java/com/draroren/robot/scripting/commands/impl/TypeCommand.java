package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.remoteclient.capabilities.CharacterTransferCapable;
import com.draroren.robot.remoteclient.capabilities.KeyTransferCapable;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.commands.AbstractCommandHandler;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * The Type command types a text on the desktop: <code>Type "&lt;text&gt;" [count=&lt;n&gt;]</code>.
 */
public class TypeCommand extends AbstractCommandHandler {

    /**
     * KeyEvent needs a non-null source component; this one label is the source of every event this
     * command sends.
     */
    private static final Component SOURCE = new JLabel();

    @Override
    public String[] getCommandNames() {
        return new String[]{"type"};
    }

    @Override
    public void validate(List args, Map values, Map variableContainer, ScriptingContext context) throws SyntaxErrorException {
        // The text must be the first, positional argument; a first argument that is a key of the
        // values is a name=value parameter, so the text is missing.
        if (args.isEmpty() || values.containsKey(args.get(0).toString())) {
            throw new SyntaxErrorException("Type requires the text.");
        }
        int count = 1;
        for (int i = 1; i < args.size(); i++) {
            if (!"count".equals(args.get(i))) {
                throw new SyntaxErrorException("Unknown Type parameter: '" + args.get(i) + "'");
            }
            // A StringBuilder value is not parsed, and the count stays 1.
            if (!(values.get("count") instanceof StringBuilder)) {
                count = context.getParser().parseInteger(values.get("count"), "count", context).intValue();
            }
        }
        RemoteDesktopClient c = context.getClient();
        StringBuilder err = new StringBuilder();
        // The text is checked only when the client can say whether it types it and is connected;
        // the client fills err with the reason.
        if (!(args.get(0) instanceof StringBuilder) && c instanceof CharacterTransferCapable && c.isConnected()
                && !((CharacterTransferCapable) c).canType(args.get(0).toString(), err)) {
            throw new SyntaxErrorException(err.toString());
        }
        if (variableContainer != null) {
            variableContainer.put("count", count);
        }
    }

    @Override
    public int execute(List args, Map values, ScriptingContext context) throws SyntaxErrorException, IOException {
        Map<String, Object> m = new java.util.HashMap<>();
        // validate puts the count into m, 1 when no count is given.
        validate(args, values, m, context);
        KeyTransferCapable c = CommandSupport.getClient(context, KeyTransferCapable.class, "Type");
        String text = args.get(0).toString();
        for (int i = 0; i < (Integer) m.get("count"); i++) {
            for (char ch : text.toCharArray()) {
                long t = System.currentTimeMillis();
                // Each character is a press and a release with the same time and an undefined key
                // code, the character carrying the key. "ab" with count=3 sends 12 events.
                c.sendKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_UNDEFINED, ch));
                c.sendKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_RELEASED, t, 0, KeyEvent.VK_UNDEFINED, ch));
            }
        }
        return 0;
    }
}
