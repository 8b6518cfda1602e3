/*
 * Fetches the RAP server's table of event types and maps each known event name to its numeric ID,
 * so other code can look up the ID of a RAPEventType. perform() must succeed before getEventId()
 * is used; the map is also stored under "eventmap" in the shared request properties for later use.
 */
package com.draroren.robot.rap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventRequest extends AbstractRequest {

    protected Map<RAP3Constants.RAPEventType, Integer> typeMap;

    @Override
    protected void perform() throws Exception {

        String url = this.getURL(this.properties, "/api/v3/rap/Events");
        StringBuilder b = postJson(url, null, "GET", null, this.properties);
        Map rb = null;
        try {
            // Cleared first, so a failed parse leaves no map from an earlier call.
            typeMap = null;
            rb = (Map) fromJson(b.toString(), Object.class);
            List l = (List) rb.get("data"
            );
            Map<RAP3Constants.RAPEventType, Integer> m = new HashMap<RAP3Constants.RAPEventType, Integer>();
            for (Object o : l) {
                if (o instanceof Map) {
                    Map om = (Map) o;
                    Object id = om.get("id");
                    Object name = om.get("name");
                    // Entries without a name or a numeric id are skipped silently; a name with no
                    // matching enum constant is logged to standard error and skipped.
                    if (name != null && id != null && id instanceof Number) {
                        try {
                            m.put(RAP3Constants.RAPEventType.valueOf(name.toString()), ((Number) id).intValue());
                        } catch (Exception ex) {
                            System.err.println("Skipping unknown RAP Event Type called '" + name + "'");
                        }
                    }
                }
            }
            typeMap = m;

            // Cache the event map for future use
            this.properties.put("eventmap", m);

        } catch (Exception ex) {
            // Any parse or cast failure, such as a response without a data list, becomes an
            // IOException that carries the raw response, pretty-printed once it parsed as JSON.
            throw new IOException("Illegal RAP configuration object of: " + (rb == null ? b : GSON_PRETTY.toJson(rb)), ex);
        }
    }

    /**
     * @return the event types
     */
    Map<RAP3Constants.RAPEventType, Integer> getEvents() {
        return typeMap;
    }

    /**
     * Returns the event ID for the specified type.
     */
    int getEventId(RAP3Constants.RAPEventType type) {
        // Fails when perform() has not run or did not succeed; a type the server did not list
        // gives an IllegalStateException instead.
        if (typeMap == null) {
            throw new IllegalArgumentException("Event table is not populated!");
        }
        Integer i = typeMap.get(type);
        if (i == null) {
            throw new IllegalStateException("Internal error: the '" + type + "' event is not recognized by the RAP server!");
        }
        return i;
    }

}
