package com.draroren.robot.gui.components;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The hints of command parameters shown beside their fields, e.g. in the component capture.
 * They are read from <code>HintMap.properties</code> beside this class and looked up by keys
 * such as "exit.argument" or "method.&lt;module&gt;.&lt;parameter&gt;".
 */
public class HintMap {

    private static HintMap instance;

    private final Properties hints = new Properties();

    private HintMap() {
        // The resource is found in the package of this class. If it is missing, the map stays
        // empty and every getHelp() returns null.
        try (InputStream in = HintMap.class.getResourceAsStream("HintMap.properties")) {
            if (in != null) {
                hints.load(in);
            }
        } catch (IOException ex) {
            // A read error is only printed; the instance is still created and kept.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the hint map.
     * @return the shared instance.
     */
    public static synchronized HintMap getInstance() {
        // Runs under the class lock, so the file is read once even if the first calls come from
        // several threads.
        if (instance == null) {
            instance = new HintMap();
        }
        return instance;
    }

    /**
     * Returns a hint.
     * @param key the hint key.
     * @return the hint (HTML), or null when there is none.
     */
    public String getHelp(String key) {
        return hints.getProperty(key);
    }
}
