package com.draroren.robot.imagecomparison.text;

import com.draroren.robot.ApplicationSupport;
import com.draroren.robot.gui.ActionManager;
import com.draroren.robot.gui.GuiComponent;
import com.draroren.robot.gui.MainFrame;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Adds the Character Capture item (the wizard of character collections) to the Script menu of
 * the main window, after the Component Capture and Record items. Listed in
 * META-INF/services/com.draroren.robot.gui.GuiComponent.
 */
public class CharsetCaptureGuiInstaller implements GuiComponent {

    /** The icon of the character capture. */
    public static final Icon icon = ApplicationSupport.getImageIcon("charcapture16.gif");

    @Override
    public void setMainFrame(MainFrame frame) {
        JMenuBar mb = frame.getJMenuBar();
        String name = ApplicationSupport.getString("menu.ScriptText");
        // The menu text may carry a hot key after the separator. It is cut off so the name matches
        // the menu's shown text.
        if (name.contains(ActionManager.HOT_KEY_SEPARATOR)) {
            name = name.substring(0, name.indexOf(ActionManager.HOT_KEY_SEPARATOR));
        }
        // If no menu has that name, the first menu is used. If several match, the last one wins.
        JMenu menu = mb.getMenu(0);
        for (int i = 0; i < mb.getMenuCount(); i++) {
            if (mb.getMenu(i).getText().equals(name)) {
                menu = mb.getMenu(i);
            }
        }
        // By default the item goes at the end. Otherwise it goes right after the last "record"
        // item.
        int index = menu.getItemCount();
        for (int i = 0; i < menu.getItemCount(); i++) {
            // getItem() returns null for separators.
            if (menu.getItem(i) != null && "record".equals(menu.getItem(i).getActionCommand())) {
                index = i + 1;
            }
        }
        menu.insert(new CharsetCaptureAction(), index);
    }
}
