package com.draroren.robot.util;

import java.util.LinkedHashMap;

/**
 * A map of parameter names to values which finds a key regardless of its case. When the exact
 * key is not there, a key equal to it ignoring case is used, so "Template" and "template" name
 * the same entry. A new value for such a key keeps the key in the case it was first put with.
 */
public class CaseTolerantLinkedHashMap extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the key of this map that matches the given one: the key itself when present,
     * otherwise the first key equal to it ignoring case, or null when there is none.
     */
    private String findKey(Object key) {
        if (key == null || super.containsKey(key)) {
            return (String) key;
        }
        if (key instanceof String) {
            for (String k : keySet()) {
                if (((String) key).equalsIgnoreCase(k)) {
                    return k;
                }
            }
        }
        return null;
    }

    @Override
    public Object get(Object key) {
        String k = findKey(key);
        return k == null && key != null ? null : super.get(k);
    }

    @Override
    public boolean containsKey(Object key) {
        String k = findKey(key);
        return k == null && key != null ? false : super.containsKey(k);
    }

    @Override
    public Object put(String key, Object value) {
        String k = findKey(key);
        return super.put(k == null ? key : k, value);
    }

    @Override
    public Object remove(Object key) {
        String k = findKey(key);
        return k == null && key != null ? null : super.remove(k);
    }
}
