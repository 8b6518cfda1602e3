package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.preferences.UserConfiguration;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.commands.OutputObject;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The timers of one script run. A timer adds up the time between its starts and stops; a group
 * is a timer whose time is the sum of its members. Each timer is an output object (type 55) of
 * the run once a Timer command executes.
 */
class TimerManager {

    private static final String CONTEXT_KEY = "CONTEXT_TIMER_MANAGER";

    private final Map<String, TimerInfo> timers = new LinkedHashMap<>();
    private ScriptingContext ctx;
    private TimerCommand handler;

    /**
     * Returns the timers of a context. With a command the timers are reported: they go to the
     * output objects and their changes are announced as output changes.
     * @param ctx the context.
     * @param handler the Timer command at run time, null at compile time.
     */
    static synchronized TimerManager getInstance(ScriptingContext ctx, TimerCommand handler) {
        // Synchronized, so that two threads cannot create two managers for the same context.
        TimerManager tm = (TimerManager) ctx.get(CONTEXT_KEY);
        if (tm == null) {
            tm = new TimerManager();
            tm.ctx = ctx;
            ctx.put(CONTEXT_KEY, tm);
        }
        // When a handler is first given, timers created earlier without one are added to the
        // output objects, once. Later calls add nothing.
        if (handler != null && tm.handler == null) {
            tm.handler = handler;
            for (TimerInfo t : tm.timers.values()) {
                ctx.getOutputObjects().add(t);
            }
        }
        return tm;
    }

    /**
     * Returns whether a timer (or group) exists.
     */
    boolean exists(String name) {
        return timers.containsKey(name);
    }

    /**
     * Returns the time of a timer in milliseconds, including the running part.
     */
    long getTime(String name) {
        return getTime(name, new HashSet<>());
    }

    private long getTime(String name, Set<String> path) {
        TimerInfo t = timers.get(name);
        // path holds the chain being summed, so a grouping cycle such as a in b and b in a yields
        // 0 for the repeat instead of recursing forever. Since the name is removed again, a timer
        // reached along two chains counts in each.
        if (t == null || !path.add(name)) {
            return 0;
        }
        // start is -1 when stopped; a running timer adds the time since its start.
        long time = t.time + (t.start >= 0 ? System.currentTimeMillis() - t.start : 0);
        for (TimerInfo m : timers.values()) {
            // groups lists the groups a timer belongs to, so a group adds the time of each member.
            if (m.groups.contains(name)) {
                time += getTime(m.name, path);
            }
        }
        path.remove(name);
        return time;
    }

    /**
     * Creates a timer unless it exists and applies the grouping.
     * @throws IllegalArgumentException for an empty name.
     */
    void createTimer(String name, List<String> group, List<String> ungroup) {
        // A name of only whitespace is rejected too.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Timer name must not be empty.");
        }
        get(name);
        regroup(name, group, ungroup);
    }

    /**
     * Sets an attribute of a timer, e.g. "desc" or "refvalue".
     */
    void setAttribute(String name, String attribute, Object value) {
        get(name).attributes.put(attribute, value);
        changed(name);
    }

    /**
     * Applies the grouping and starts a timer.
     */
    void startTimer(String name, List<String> group, List<String> ungroup) {
        TimerInfo t = get(name);
        regroup(name, group, ungroup);
        // Starting a running timer keeps its first start time. Starting announces no change.
        if (t.start < 0) {
            t.start = System.currentTimeMillis();
        }
    }

    /**
     * Applies the grouping and stops a timer.
     */
    void stopTimer(String name, List<String> group, List<String> ungroup) {
        TimerInfo t = get(name);
        regroup(name, group, ungroup);
        // Stopping a stopped timer only regroups and announces it.
        if (t.start >= 0) {
            t.time += System.currentTimeMillis() - t.start;
            t.start = -1;
        }
        changed(name);
    }

    /**
     * Sets the time of a (stopped) timer.
     */
    void setTimer(String name, Long value) {
        get(name).time = value;
        // start is left unchanged, so on a running timer getTime still adds the running part.
        changed(name);
    }

    /**
     * Loads reference values from the timers of an XML report.
     * @param f the report.
     * @param names the timers to load, or null for all.
     * @return the number of timers loaded.
     */
    int loadFromXML(File f, List<String> names) throws SAXException, IOException, ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        NodeList nl = doc.getElementsByTagName("timer");
        int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) nl.item(i);
            String name = e.getAttribute("name");
            // Timer elements with no name or no time are skipped. A time that is not an integer
            // throws NumberFormatException. A named timer that does not exist yet is created.
            if (!name.isEmpty() && !e.getAttribute("time").isEmpty() && (names == null || names.contains(name))) {
                setAttribute(name, "refvalue", Long.valueOf(e.getAttribute("time")));
                count++;
            }
        }
        return count;
    }

    private TimerInfo get(String name) {
        TimerInfo t = timers.get(name);
        if (t == null) {
            t = new TimerInfo(name);
            timers.put(name, t);
            // Timers are output objects only when there is a handler, i.e. at run time.
            if (handler != null) {
                ctx.getOutputObjects().add(t);
            }
        }
        return t;
    }

    private void regroup(String name, List<String> group, List<String> ungroup) {
        TimerInfo t = timers.get(name);
        if (group != null) {
            for (String g : group) {
                // A timer is never put in its own group or in the same group twice. Each named
                // group is created as a timer.
                if (!g.equals(name) && !t.groups.contains(g)) {
                    get(g);
                    t.groups.add(g);
                }
            }
        }
        if (ungroup != null) {
            // Ungrouping comes after grouping, so a name in both lists ends up ungrouped.
            t.groups.removeAll(ungroup);
        }
    }

    private void changed(String name) {
        // Without a handler, i.e. at compile time, changes are not announced.
        if (handler != null) {
            handler.fireCommandEvent(handler, ctx, "OUTPUT_CHANGED_EVENT", timers.get(name));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Timers:");
        for (TimerInfo t : timers.values()) {
            sb.append("\n  ").append(t.toMap());
        }
        return sb.toString();
    }

    /**
     * A timer as an output object.
     */
    private class TimerInfo implements OutputObject {

        final String name;
        final List<String> groups = new ArrayList<>();
        final Map<String, Object> attributes = new LinkedHashMap<>();
        final Date date = new Date();
        long time;
        long start = -1;

        TimerInfo(String name) {
            this.name = name;
        }

        @Override
        public int getType() {
            return 55;
        }

        @Override
        public String getCode() {
            return "timer";
        }

        @Override
        public String getDescription() {
            return "Timer " + name;
        }

        @Override
        public Date getDate() {
            return date;
        }

        @Override
        public Map<String, Object> toMap() {
            // Attributes go in first, so the fixed keys below override attributes of the same
            // name.
            Map<String, Object> m = new LinkedHashMap<>(attributes);
            long t = getTime(name);
            String format = UserConfiguration.getInstance().getString(TimerCommand.CFG_REPORT_TIME_FORMAT);
            format = format == null || format.isEmpty() ? "{0} ({1}ms)" : format;
            m.put("type", getType());
            m.put("date", date);
            m.put("name", name);
            m.put("time", t);
            // {0} is the display period and {1} the plain milliseconds. String.valueOf keeps
            // MessageFormat from grouping the digits, so 1500 stays "1500".
            m.put("displaytime", MessageFormat.format(format, Utils.getTimePeriodForDisplay(t, false), String.valueOf(t)));
            if (!groups.isEmpty()) {
                m.put("group", String.join(",", groups));
            }
            Object ref = attributes.get("refvalue");
            // A refvalue of 0 or less is skipped, which also avoids dividing by zero. E.g. t=1500
            // and r=1200 give round(300*100/1200)=25.
            if (ref instanceof Number && ((Number) ref).longValue() > 0) {
                long r = ((Number) ref).longValue();
                m.put("percentchange", String.valueOf(Math.round((t - r) * 100.0 / r)));
            }
            return m;
        }
    }
}
