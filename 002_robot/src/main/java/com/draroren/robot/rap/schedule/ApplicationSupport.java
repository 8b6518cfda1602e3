package com.draroren.robot.rap.schedule;

import com.draroren.robot.rap.Tools;

import javax.swing.ImageIcon;

/**
 * Gives the schedule classes access to the agent's icons and localized messages.
 */
class ApplicationSupport {
    
    /**
     * Returns an agent icon.
     * @param name the image file name, for example "schedule32.png".
     * @return the icon, as returned by {@link Tools#getIcon(String)}.
     */
    static ImageIcon getImageIcon(String name) {
        // Icon and message lookups follow the rules of the Tools singleton.
        return Tools.getInstance().getIcon(name);
    }
    
    /**
     * Returns a localized message.
     * @param key the message key.
     * @return the message, as returned by {@link Tools#getString(String)}.
     */
    static String getString(String key) {
        return Tools.getInstance().getString(key);
    }
}
