package com.draroren.robot.gui;

import com.draroren.robot.ApplicationSupport;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Builds the menu bar and the tool bar of the main window. Every item and button carries an
 * action command and sends it to the command handler of the window (see
 * {@link MainFrame#actionPerformed(java.awt.event.ActionEvent)}). Labels come from the resource
 * bundle as <code>label,mnemonic</code>.
 */
public class ActionManager {

    /** Separates the label from its mnemonic in the menu labels of the resource bundle. */
    public static final String HOT_KEY_SEPARATOR = ",";

    /**
     * The menus and their items: the menu key, then for each item the command, the icon and the
     * accelerator (or null). A null command is a separator, a command starting with "menu." a
     * sub-menu that is filled later.
     */
    private static final String[][][] MENUS = {
        {{"menu.FileText"},
            {"new", "new16.png", "ctrl N"}, {"open", "open16.gif", "ctrl O"}, {"menu.Reopen", null, null},
            {"save", "save16.png", "ctrl S"}, {"saveas", "saveAs16.png", null}, {"close", "script_close16.png", "ctrl W"},
            {null}, {"exit", null, "ctrl Q"}},
        {{"menu.EditText"},
            {"find", "find16.gif", "ctrl F"}},
        {{"menu.ConnectionText"},
            {"connect", null, "ctrl shift C"}, {"disconnect", null, null}, {"menu.Reconnect", null, null},
            {null}, {"detach", null, null}},
        {{"menu.ScriptText"},
            {"compile", "ok15.gif", "F7"}, {"replay", "play16.gif", "F5"}, {"stop", "stop16.gif", "shift F5"},
            {null}, {"record", "record16.png", null}, {"javaconverter", null, null},
            {null}, {"newschedule", "schedule_new16.png", null}, {"openschedule", "schedule_edit16.png", null}},
        {{"menu.ToolsText"},
            {"options", "preferences16.gif", null}, {"imagedoctor", "imgdoctor16.png", null}, {"logviewer", null, null}},
        {{"menu.HelpText"},
            {"help", "help16.gif", "F1"}, {null}, {"update", "update16.png", null}, {"licensekeys", "key16.gif", null}}
    };

    /** The commands that get a tool bar button; null is a separator. */
    private static final String[] TOOLBAR = {"new", "open", "save", null, "compile", "replay", "stop", null, "record", null, "connect"};

    /**
     * Keyed by action command. Insertion order follows the order of MENUS and TOOLBAR.
     */
    private final JMenuBar menuBar = new JMenuBar();
    private final JToolBar toolBar = new JToolBar();
    private final Map<String, JMenuItem> items = new LinkedHashMap<>();
    /**
     * Keyed by the menu key, e.g. "menu.Reopen", for sub-menus that are filled later.
     */
    private final Map<String, JMenu> subMenus = new LinkedHashMap<>();
    private final Map<String, AbstractButton> buttons = new LinkedHashMap<>();

    /**
     * Creates the menu bar and the tool bar.
     * @param handler the listener of all commands.
     */
    ActionManager(ActionListener handler) {
        // def[0][0] is the bundle key of the menu's label; rows 1 and up are its items.
        for (String[][] def : MENUS) {
            JMenu menu = new JMenu();
            setLabel(menu, ApplicationSupport.getString(def[0][0]));
            for (int i = 1; i < def.length; i++) {
                String cmd = def[i][0];
                if (cmd == null) {
                    menu.addSeparator();
                } else if (cmd.startsWith("menu.")) {
                    JMenu sub = new JMenu();
                    setLabel(sub, ApplicationSupport.getString(cmd));
                    subMenus.put(cmd, sub);
                    menu.add(sub);
                } else {
                    JMenuItem mi = new JMenuItem();
                    // An item's label key is "menu." plus its command, e.g. "menu.compile".
                    setLabel(mi, ApplicationSupport.getString("menu." + cmd));
                    mi.setActionCommand(cmd);
                    if (def[i][1] != null) {
                        mi.setIcon(ApplicationSupport.getImageIcon(def[i][1]));
                    }
                    if (def[i][2] != null) {
                        // A text KeyStroke can not parse gives null, and the item is then left
                        // without an accelerator.
                        mi.setAccelerator(KeyStroke.getKeyStroke(def[i][2]));
                    }
                    mi.addActionListener(handler);
                    items.put(cmd, mi);
                    menu.add(mi);
                }
            }
            menuBar.add(menu);
        }
        toolBar.setFloatable(false);
        // The menus must be built first: each button copies its text, icon and accelerator from
        // the menu item of the same command. A TOOLBAR command with no item in MENUS fails here
        // with a null item.
        for (String cmd : TOOLBAR) {
            if (cmd == null) {
                toolBar.addSeparator();
                continue;
            }
            JMenuItem mi = items.get(cmd);
            JButton b = new JButton(mi.getText(), mi.getIcon());
            b.setActionCommand(cmd);
            // The tool tip is the label plus the accelerator in brackets, e.g. " (Shift+F5)" for
            // "shift F5".
            b.setToolTipText(mi.getText() + (mi.getAccelerator() == null ? "" : " (" + toText(mi.getAccelerator()) + ")"));
            configureButtonForToolbar(b);
            b.addActionListener(handler);
            buttons.put(cmd, b);
            toolBar.add(b);
        }
    }

    /** Sets the text and the mnemonic of a menu or item from a "label,mnemonic" text. */
    private static void setLabel(AbstractButton b, String text) {
        // "Open,O" gives the text "Open" and the mnemonic O. The separator must be the second last
        // character and not the first, so "a,b,c" gives "a,b" with C, while "Yes, no" and ",x" are
        // shown whole.
        int i = text.lastIndexOf(HOT_KEY_SEPARATOR);
        if (i > 0 && i == text.length() - 2) {
            b.setText(text.substring(0, i));
            // Key codes of letters equal their upper case characters.
            b.setMnemonic(Character.toUpperCase(text.charAt(i + 1)));
        } else {
            b.setText(text);
        }
    }

    private static String toText(KeyStroke ks) {
        String m = java.awt.event.InputEvent.getModifiersExText(ks.getModifiers());
        String k = java.awt.event.KeyEvent.getKeyText(ks.getKeyCode());
        // With no modifiers only the key text is shown, e.g. "F7". Otherwise they are joined by
        // "+", e.g. "Shift+F5".
        return m.isEmpty() ? k : m + "+" + k;
    }

    /**
     * Returns the menu item of a command.
     * @param actionCommand the command, for example "compile".
     * @return the item, or null when the menu has none.
     */
    public JMenuItem getMenuItem(String actionCommand) {
        return items.get(actionCommand);
    }

    /**
     * Sets up a button for the tool bar: text below the icon, no focus, small margins.
     * @param b the button.
     */
    public static void configureButtonForToolbar(AbstractButton b) {
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        // Without focus, a click on a button leaves the keyboard focus where it was.
        b.setFocusable(false);
        b.setMargin(new Insets(1, 2, 1, 2));
    }

    /** Returns the menu bar. */
    JMenuBar getMenuBar() {
        return menuBar;
    }

    /** Returns the tool bar. */
    JToolBar getToolBar() {
        return toolBar;
    }

    /** Returns the sub-menu of a menu key such as "menu.Reopen", or null. */
    JMenu getSubMenu(String menuKey) {
        return subMenus.get(menuKey);
    }

    /** Returns the tool bar button of a command, or null. */
    AbstractButton getButton(String actionCommand) {
        return buttons.get(actionCommand);
    }

    /**
     * Enables or disables the menu item and the tool bar button of a command.
     * @param actionCommand the command.
     * @param enabled the new state.
     */
    void setEnabled(String actionCommand, boolean enabled) {
        // A command with no item or no button is skipped without an error.
        JMenuItem mi = items.get(actionCommand);
        if (mi != null) {
            mi.setEnabled(enabled);
        }
        AbstractButton b = buttons.get(actionCommand);
        if (b != null) {
            b.setEnabled(enabled);
        }
    }

    /**
     * Changes the label and icon of a command's item and button, e.g. "Pause" for "replay"
     * while a script runs.
     * @param actionCommand the command.
     * @param labelKey the bundle key of the label.
     * @param icon the icon file name.
     */
    void setLabel(String actionCommand, String labelKey, String icon) {
        // Nothing changes when the command has no menu item, even if it has a button. The button
        // always takes its text and icon from the item.
        JMenuItem mi = items.get(actionCommand);
        if (mi != null) {
            // The two-argument overload splits off the mnemonic. The button below gets only the
            // text without it.
            setLabel(mi, ApplicationSupport.getString(labelKey));
            mi.setIcon(ApplicationSupport.getImageIcon(icon));
            AbstractButton b = buttons.get(actionCommand);
            if (b != null) {
                b.setText(mi.getText());
                b.setIcon(mi.getIcon());
                b.setToolTipText(mi.getText() + (mi.getAccelerator() == null ? "" : " (" + toText(mi.getAccelerator()) + ")"));
            }
        }
    }
}
