package com.draroren.robot.gui.capture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the component capture: the captured rectangle, click point, image, template
 * paths and the option values of the actions.
 */
class ParamMap extends HashMap<String, Object> {

    /** Creates an empty map. */
    ParamMap() {
    }

    /**
     * Creates a map with a copy of the given values.
     * @param values the values.
     */
    ParamMap(Map<String, Object> values) {
        // This is a shallow copy: the map is new, but the values themselves are shared.
        super(values);
    }

    /**
     * Returns a value as text.
     * @param key the key.
     * @return the value's toString(), or null.
     */
    String getString(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    /**
     * Returns a numeric value.
     * @param key the key.
     * @return the number, a number parsed from the text value, or null.
     */
    Number getInteger(String key) {
        Object o = get(key);
        // A Number is returned as it is, even a non-integer such as 2.5.
        if (o instanceof Number) {
            return (Number) o;
        }
        try {
            // Text is trimmed first, so " 12 " gives 12. Text such as "1.5" or "x" gives null.
            return o == null ? null : Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Stores a list as one ';'-separated text, the form of template lists in commands.
     * @param key the key.
     * @param list the items.
     */
    void setListOfObjects(String key, List<?> list) {
        // An empty list stores "". Null items become "null". Because the separator depends on the
        // text so far, an empty first item drops a separator: ["", "b"] gives "b".
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(o);
        }
        put(key, sb.toString());
    }
}
