package com.draroren.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApplicationSupportTest {

    /**
     * Fails the calling test when parse returns false, so only argument lists that let the start
     * go on can use this helper.
     */
    private static ApplicationSupport parse(String... args) {
        ApplicationSupport app = new ApplicationSupport(args);
        assertTrue(app.parse(args));
        return app;
    }

    @Test
    void parsesTheOptionsOfAScriptRun() {
        ApplicationSupport app = parse("-n", "-c", "rfb://127.0.0.1:5901", "-p", "secret", "-r", "test.tpr",
                "-v", "a=b=c", "-o", "schedule.showParams=true", "--remotecontrol", "6000");
        assertTrue(app.noDisplay);
        assertEquals("rfb://127.0.0.1:5901", app.connectUrl);
        assertEquals("secret", app.password);
        assertEquals("test.tpr", app.runFile);
        assertEquals("b=c", app.variables.get("a"));
        assertEquals("true", app.options.get("schedule.showParams"));
        assertEquals(6000, app.remoteControlPort);
        // With no number after it, --remotecontrol takes port 5899 and the next option is still
        // read.
        assertEquals(5899, parse("--remotecontrol", "-n").remoteControlPort);
    }

    @Test
    void helpStopsTheStartAndBadOptionsAreReported() {
        // -h makes parse return false even when it follows a valid option.
        assertFalse(new ApplicationSupport(new String[0]).parse(new String[] {"-n", "-h"}));
        assertThrows(IllegalArgumentException.class, () -> parse("--bad"));
        assertThrows(IllegalArgumentException.class, () -> parse("-r"));
        assertThrows(IllegalArgumentException.class, () -> parse("-v", "novalue"));
        assertThrows(IllegalArgumentException.class, () -> parse("--remotecontrol", "port"));
    }
}
