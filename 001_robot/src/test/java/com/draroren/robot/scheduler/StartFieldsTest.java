package com.draroren.robot.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.gui.components.TimeIntervalPanel;
import com.draroren.robot.gui.cron.CronTextField;

import org.junit.jupiter.api.Test;

/**
 * The start settings of a suite: cron entries through cron4j and the delay field; runs headless.
 */
class StartFieldsTest {

    @Test
    void cronEntriesAreCheckedAndScheduled() throws Exception {
        // Needs cron4j on the class path.
        assertTrue(CronFacade.isCronAvailable());
        // The default text of a new cron field must be a valid entry.
        CronFacade.compile(new CronTextField().getText());
        CronFacade.compile("0 22 * * 1-5");
        // Minutes go from 0 to 59, so 61 is rejected.
        assertThrows(IllegalArgumentException.class, () -> CronFacade.compile("61 * * * *"));
        String id = CronFacade.schedule("*/5 * * * *", () -> { });
        CronFacade.setDaemon(true);
        CronFacade.start();
        // A second start of the shared scheduler (another cron schedule) is harmless
        CronFacade.setDaemon(true);
        CronFacade.start();
        assertTrue(CronFacade.isRunning());
        CronFacade.deschedule(id);
        // Stopped at the end, so the shared scheduler does not stay running for later tests.
        CronFacade.stop();
        assertFalse(CronFacade.isRunning());
    }

    @Test
    void delayFieldReadsAndWritesTimes() {
        TimeIntervalPanel p = new TimeIntervalPanel();
        p.setTime("1.5h");
        assertEquals("1.5h", p.getTime());
        // 1.5 hours is 1.5 × 3,600,000 = 5,400,000 ms.
        assertEquals(5400000, p.getTimeInMillis());
        p.setTime("90s");
        assertEquals("90s", p.getTime());
        // A number without a unit is kept as given.
        p.setTime("500");
        assertEquals("500", p.getTime());
        assertThrows(IllegalArgumentException.class, () -> p.setTime("soon"));
    }

    /** Editing the cron entry of a suite with a custom XSL and no summary report keeps the XSL file. */
    @Test
    void startEditKeepsTheXslFile() {
        TestSuite ts = new Schedule().getTestSuite();
        ts.setStartType(TestSuite.StartType.CRON, "0 22 * * 1-5", true);
        ts.setReportEnabled(false);
        ts.setXslFile("custom.xsl");
        ts.setXslEnabled(true);
        StartPanel pnl = new StartPanel();
        pnl.setTestSuite(ts);
        // The text change reaches the suite with no separate apply step.
        pnl.txtCron.setText("0 23 * * 1-5");
        assertEquals("0 23 * * 1-5", ts.getStartData());
        assertEquals("custom.xsl", ts.getXslFile());
        assertTrue(ts.isXslEnabled());
    }
}
