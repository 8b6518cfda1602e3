package com.draroren.robot.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/**
 * The menus and tool bar route their commands to the window's listener; runs headless.
 */
class ActionManagerTest {

    private final List<String> commands = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final ActionManager am = new ActionManager(e -> commands.add(e.getActionCommand()));

    @Test
    void menuItemsAndButtonsSendTheirCommands() {
        String[] cmds = {"new", "open", "save", "saveas", "close", "exit", "find", "connect", "disconnect", "detach",
            "compile", "replay", "stop", "record", "options", "help"};
        for (String c : cmds) {
            JMenuItem mi = am.getMenuItem(c);
            assertNotNull(mi, c);
            // doClick fires the action on this thread, so the list keeps the click order.
            mi.doClick(0);
        }
        for (String c : new String[] {"new", "open", "save", "compile", "replay", "stop", "record", "connect"}) {
            am.getButton(c).doClick(0);
        }
        // The menu commands come first in click order, then the tool bar ones.
        List<String> expected = new ArrayList<>(List.of(cmds));
        expected.addAll(List.of("new", "open", "save", "compile", "replay", "stop", "record", "connect"));
        assertEquals(expected, commands);
    }

    @Test
    void compileAndReplayHaveAcceleratorsAndRecordIsInTheScriptMenu() {
        assertNotNull(am.getMenuItem("compile").getAccelerator());
        assertNotNull(am.getMenuItem("replay").getAccelerator());
        // The two shortcuts must differ or one key would trigger both.
        assertNotEquals(am.getMenuItem("compile").getAccelerator(), am.getMenuItem("replay").getAccelerator());
        // ComponentCaptureInstaller looks for the "record" item in the menu of bundle key menu.ScriptText
        JMenu script = null;
        for (int i = 0; i < am.getMenuBar().getMenuCount(); i++) {
            // The menu is found by its shown text, so renaming the label breaks this lookup.
            if ("Script".equals(am.getMenuBar().getMenu(i).getText())) {
                script = am.getMenuBar().getMenu(i);
            }
        }
        assertNotNull(script);
        assertEquals('S', script.getMnemonic());
        boolean record = false;
        for (Component c : script.getMenuComponents()) {
            // Menu components include separators, hence the instanceof check.
            record |= c instanceof AbstractButton && "record".equals(((AbstractButton) c).getActionCommand());
        }
        assertTrue(record);
        assertEquals(",", ActionManager.HOT_KEY_SEPARATOR);
    }

    @Test
    void disabledCommandDisablesItemAndButton() {
        am.setEnabled("save", false);
        assertFalse(am.getMenuItem("save").isEnabled());
        assertFalse(am.getButton("save").isEnabled());
        // A click on a disabled item must send no command.
        am.getMenuItem("save").doClick(0);
        assertTrue(commands.isEmpty());
    }

    @Test
    void everyHelpTopicOfTheCodeHasAPage() {
        // An id that resolves to the index page counts as having no page.
        String index = HelpWindow.getIndex().toString();
        for (String id : new String[] {"gui.project", "gui.project_view", "scripting.commref_compare", "gui.toolpanel",
            "gui.execlog", "gui.logviewer", "gui.update", "gui.mainwindow", "gui.editor", "gui.desktop", "gui.options", "gui.converter",
            "/gui/project.html#migrate", "/cli/clioptions.html", "/gui/updates.html#process", "/install/install.html#upgrade"}) {
            String url = HelpWindow.resolve(id).toString();
            assertFalse(url.equals(index), id);
            assertTrue(url.endsWith(".html") || url.contains(".html#"), id);
        }
        // A path without a leading slash resolves to itself as well.
        assertTrue(HelpWindow.resolve("gui/project.html#migrate").toString().endsWith("gui/project.html#migrate"));
    }
}
