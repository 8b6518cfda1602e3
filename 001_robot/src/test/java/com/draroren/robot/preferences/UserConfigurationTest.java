package com.draroren.robot.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UserConfigurationTest {

    @Test
    void savedValuesAreReadBackAtTheNextStartButOverridesAreNot() throws Exception {
        UserConfiguration cfg = UserConfiguration.getInstance();
        cfg.setString("project.lastProject", "/tmp/project");
        cfg.setInteger("LogCommand.maxGuiEntries", 20);
        cfg.setListOfObjects("io.recentServers", Arrays.asList("rfb://a:5901", "rfb://b:5902"));
        // Override entries are not saved, so after the reload this key reads null.
        cfg.getOverrideTable().put("schedule.showParams", "true");
        UserConfiguration.saveConfiguration();

        // Clearing the singleton makes getInstance() load the saved file again, as at the next
        // start.
        Field f = UserConfiguration.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        cfg = UserConfiguration.getInstance();
        assertEquals("/tmp/project", cfg.getString("project.lastProject"));
        assertEquals(20, cfg.getInteger("LogCommand.maxGuiEntries"));
        assertEquals(Arrays.asList("rfb://a:5901", "rfb://b:5902"), cfg.getListOfStrings("io.recentServers"));
        assertNull(cfg.getString("schedule.showParams"));
    }
}
