/*
 * Fetches the RAP configuration with a GET request, walks the JSON path data.schemas.rap.config
 * and copies each entry's "param" and "value" into a RAPConfig. The result is exposed through
 * getConfig() and also stored in the shared properties under "rapconfig".
 */
package com.draroren.robot.rap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Getting the RAP config.
 */
public class ConfigRequest extends AbstractRequest {
    
    protected RAPConfig response;
    
    public ConfigRequest() { }
    
    @Override
    protected void perform() throws Exception {
        String url = getURL(properties, "/api/v3/rap/Config");
        StringBuilder b = postJson(url, null, "GET", null, properties);
        Map rb = null;
        try {
            // Reset first, so that if parsing fails getConfig() returns null rather than an older
            // result.
            response = null;
            rb = (Map) fromJson(b.toString(), Object.class);
            rb = (Map) rb.get("data");
            rb = (Map) rb.get("schemas");
            rb = (Map) rb.get("rap");
            List l = (List) rb.get("config");
            RAPConfig m = new RAPConfig();
            for (Object o : l) {
                if (o instanceof Map) {
                    Map om = (Map) o;
                    Object name = om.get("param");
                    Object value = om.get("value");
                    // Entries that lack a name or a value are skipped; all other values are stored
                    // as strings.
                    if (name != null && value != null)
                        m.put(name.toString(), value.toString());
                }
            }
            response = m;
            properties.put("rapconfig", m);
        } catch (Exception ex) {
            // Any missing key or wrong type along the path ends up here; the message holds the
            // deepest map reached, or the raw body if parsing stopped at the top level.
            throw new IOException("Illegal RAP configuration object of: " +
                (rb == null ? b : GSON_PRETTY.toJson(rb)), ex);
        }
    }
    
    RAPConfig getConfig() {
        return response;
    }
}
