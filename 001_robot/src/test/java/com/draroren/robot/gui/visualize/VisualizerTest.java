package com.draroren.robot.gui.visualize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.commands.CommandEvent;
import com.draroren.robot.scripting.commands.CommandListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The visual objects of the script events (mouse commands 21/22, failed comparisons 27) and
 * the weakly held command listeners that get the pointer events of the mouse commands.
 */
class VisualizerTest {

    @Test
    void visualObjectsAndPointerEvents() {
        VisualObjectFactory f = VisualObjectFactory.getInstance();
        assertTrue(f.getObjectsForScriptEventType(21).get(0) instanceof MouseVisualObject);
        assertTrue(f.getObjectsForScriptEventType(27).get(0) instanceof ComparisonVisualObject);
        // Type 28 must have a lower priority value than type 22.
        assertTrue(f.getObjectsForScriptEventType(28).get(0).getPriority() < f.getObjectsForScriptEventType(22).get(0).getPriority());

        ScriptManagerImpl sm = new ScriptManagerImpl(true);
        List<String> got = new ArrayList<>();
        CommandListener l = e -> got.add(e.getActionCode());
        // Only a weak reference is registered. The local l keeps the listener reachable until the
        // end of the test, so it cannot be collected between the two events.
        sm.addCommandListener(new WeakReference<CommandListener>(l));
        sm.fireCommandEvent(new CommandEvent(this, null, "POINTER_EVENT", null));
        // Removal takes the listener itself. The second event must not reach it, so got holds one
        // entry.
        sm.removeCommandListener(l);
        sm.fireCommandEvent(new CommandEvent(this, null, "POINTER_EVENT", null));
        assertEquals(List.of("POINTER_EVENT"), got);
    }
}
