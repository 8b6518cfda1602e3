package com.draroren.robot.rap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ParameterMapTest {

    @Test
    void savesSettingsEncryptingPasswordsAndReadsThemBack() throws Exception {
        ParameterMap m = RAP3Client.getInstance().getParameters();
        m.put(RAP3Constants.PROPERTY_URL, "http://127.0.0.1:8080/");
        m.put(RAP3Constants.PROPERTY_PASSWORD, "secret");

        // put alone persists the map, since the ~ file is read here without any explicit save
        // call.
        File saved = new File(RAP3Constants.APP_CONFIG_DIR, "rapagent.cfg~");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(saved)) {
            p.load(in);
        }
        assertEquals("http://127.0.0.1:8080/", p.getProperty(RAP3Constants.PROPERTY_URL));
        assertNotEquals("secret", p.getProperty(RAP3Constants.PROPERTY_PASSWORD));

        ParameterMap n = new ParameterMap();
        // A fresh map reading from disk must decrypt the password back to its clear value.
        n.loadParams();
        assertEquals("http://127.0.0.1:8080/", n.get(RAP3Constants.PROPERTY_URL));
        assertEquals("secret", n.get(RAP3Constants.PROPERTY_PASSWORD));
    }
}
