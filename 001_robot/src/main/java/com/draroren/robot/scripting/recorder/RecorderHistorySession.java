package com.draroren.robot.scripting.recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The data class for recorder history session.
 */
class RecorderHistorySession extends Properties {
    
    /** The key for the session creation time. */
    private static final String START_TIME = "startTime"; // NOI18N
    
    /** The list of beans that belong to the session. */
    private final List<RecorderHistoryImageBean> beans = 
            Collections.synchronizedList(new ArrayList());

    RecorderHistorySession() {
        // Stored as a string because Properties holds strings. getStartTimeMillis() parses it
        // back.
        put(START_TIME, Long.toString(System.currentTimeMillis()));
    }
    
    long getStartTimeMillis() {
        return Long.parseLong(getProperty(START_TIME));
    }
    
    Date getStartTime() {
        return new Date(getStartTimeMillis());
    }
    
    /**
     * The live synchronized list is returned. Callers iterating it must synchronize on it.
     */
    List<RecorderHistoryImageBean> getBeans() {
        return beans;
    }
    
    void add(RecorderHistoryImageBean b) {
        // Duplicates, as decided by equals(), are ignored.
        if (!beans.contains(b)) {
            beans.add(b);
        }
    }
    
    boolean remove(RecorderHistoryImageBean bean) {
        return beans.remove(bean);
    }

    /**
     * Returns <code>true</code> if this session exists but doesn't contain
     * any recorded image beans that belong to it.
     * @return <code>true</code> if this session existed but doesn't contain
     * any recorded image beans that belong to it.
     */
    boolean isSessionEmpty() {
        return beans.isEmpty();
    }
}
