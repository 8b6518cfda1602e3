package com.draroren.robot.rap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.SystemTray;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's jobs that need no server, started the way Agent.main starts the agent. */
class AgentJobsTest {

    @TempDir
    File dir;

    @BeforeAll
    static void startAgent() {
        // Every test shares this singleton, so its parameters are loaded once before any test
        // runs.
        RAP3Client.getInstance().getParameters();
    }

    private static Object agent(String method, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod reaches private methods. Invoking with a null target works only for
        // static ones, and their exceptions arrive wrapped in InvocationTargetException.
        Method m = Agent.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static int configure(File in, File out) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put(RAP3Constants.PROPERTY_URL, "http://127.0.0.1:8080/");
        m.put(RAP3Constants.PROPERTY_USER, "alice");
        m.put(RAP3Constants.PROPERTY_PASSWORD, "s3cret");
        // A null input path writes a bare cfg file, while an input ZIP is copied to out with
        // rapagent.cfg added. The result is the exit code, 0 on success.
        return (Integer) agent("configure", new Class<?>[] {String.class, String.class, Map.class},
            in == null ? null : in.getPath(), out.getPath(), m);
    }

    private static Properties load(InputStream in) throws Exception {
        Properties p = new Properties();
        // try (in) closes the stream the caller opened, even when load fails.
        try (in) {
            p.load(in);
        }
        return p;
    }

    private static File zip(File f, String entry, String text) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    void helpTextExistsForEveryOption() {
        // Columns 2 and 3 of each option row are keys into the Robot resources. The first must
        // give non-blank help text, and the second must leave no unfilled {0} placeholder.
        for (String[] o : Agent.APPLICATION_CLI_OPTIONS) {
            assertFalse(Tools.getInstance().getString(o[2], "Robot").isBlank());
            assertFalse(Tools.getInstance().getString(o[3], "Robot").contains("{0}"));
        }
    }

    @Test
    void newerReleaseInTheDescriptorIsFound() throws Exception {
        File txt = new File(dir, "release.txt");
        Files.writeString(txt.toPath(), "robottester.zip=robottester-4.2.zip\nrobotagent.zip=robotagent-3.2.zip\n");
        // The descriptor maps each download name to its released file, for example
        // robotagent.zip=robotagent-3.2.zip. Each runnable is given the URL ending in its own
        // download name.
        new LatestRobotVersionRunnable(txt.toURI().toString(), "http://127.0.0.1/robottester.zip", null, null).run();
        new LatestAgentVersionRunnable(txt.toURI().toString(), "http://127.0.0.1/robotagent.zip", null, null).run();
        // AgentPanel offers an update when the installed version compares lower
        assertTrue(Tools.compare("4.1.4Beta-20160705.1", LatestRobotVersionRunnable.getVersion()) > 0);
        assertTrue(Tools.compare("3.1.3-20230224.1", LatestAgentVersionRunnable.getVersion()) > 0);
    }

    @Test
    void outcfgFileDroppedOnTheAgentImportsTheCredentials() throws Exception {
        File cfg = new File(dir, "F.cfg");
        assertEquals(0, configure(null, cfg));
        assertEquals("s3cret", load(new FileInputStream(cfg)).getProperty(RAP3Constants.PROPERTY_PASSWORD));

        ParameterMap p = RAP3Client.getInstance().getParameters();
        // The cfg written without an input ZIP holds the password in clear, and merge takes
        // exactly these three keys from it.
        assertEquals(3, p.merge(cfg).size());
        assertEquals("http://127.0.0.1:8080/", p.get(RAP3Constants.PROPERTY_URL));
        assertEquals("alice", p.get(RAP3Constants.PROPERTY_USER));
        assertEquals("s3cret", p.get(RAP3Constants.PROPERTY_PASSWORD));
    }

    @Test
    void packageGetsRapagentCfgWithTheEncryptedPassword() throws Exception {
        File out = new File(dir, "out.zip");
        // in.zip holds a single entry, a.txt, which must survive next to the added rapagent.cfg.
        assertEquals(0, configure(zip(new File(dir, "in.zip"), "a.txt", "a"), out));
        try (ZipFile z = new ZipFile(out)) {
            assertNotNull(z.getEntry("a.txt"));
            Properties cfg = load(z.getInputStream(z.getEntry("rapagent.cfg")));
            assertEquals("alice", cfg.getProperty(RAP3Constants.PROPERTY_USER));
            ParameterMap m = new ParameterMap();
            m.put(RAP3Constants.PROPERTY_PASSWORD, "s3cret");
            assertNotEquals("s3cret", cfg.getProperty(RAP3Constants.PROPERTY_PASSWORD));
            // The expected cipher text comes from a fresh map, so the same password must encrypt
            // to the same value in both places.
            assertEquals(m.createProperties().get(RAP3Constants.PROPERTY_PASSWORD), cfg.getProperty(RAP3Constants.PROPERTY_PASSWORD));
        }
    }

    @Test
    void outzipWithoutInzipIsAnErrorAndWritesNothing() throws Exception {
        StringBuilder err = new StringBuilder();
        File out = new File(dir, "out.zip");
        // --outzip alone must report into err and leave out.zip uncreated.
        agent("parseCLI", new Class<?>[] {String[].class, StringBuilder.class}, new String[] {"--outzip", out.getPath()}, err);
        assertTrue(err.length() > 0);
        assertFalse(out.exists());
    }

    @Test
    void packageFolderWatchPicksUpANewZip() throws Exception {
        CountDownLatch seen = new CountDownLatch(1);
        LocalPackageWatchDog.start(dir, e -> seen.countDown());
        // The half second lets the watch register before demo.zip appears; a file created earlier
        // could go unseen.
        Thread.sleep(500);
        File pkg = zip(new File(dir, "demo.zip"), "package.properties", "name=Demo\nversion=1.0\n");
        try {
            assertTrue(seen.await(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps the watch from outliving the temporary folder when the
            // wait fails.
            LocalPackageWatchDog.stop(dir);
        }
        LocalWorkItemBean b = new LocalWorkItemBean(pkg);
        assertEquals("Demo", b.getLabel());
        assertEquals("1.0", b.getVersion());
    }

    @Test
    void trayIsRefusedWhereThereIsNone() {
        assumeFalse(SystemTray.isSupported());
        // This runs only where no tray exists, and install must then throw instead of doing
        // nothing.
        assertThrows(IllegalStateException.class, () -> SystemTraySupport.getInstance().install());
    }

    @Test
    void consoleGoesToTheLogAndOldLogsArePurged() throws Exception {
        // This checks that standard output is redirected into the current log file.
        System.out.println("console marker");
        assertTrue(Files.readString(ErrorLog.getCurrentLogFile().toPath()).contains("console marker"));

        File old = new File(RAP3Constants.APP_LOG_DIR, "log0000.log");
        Files.writeString(old.toPath(), "old");
        // It is dated 31 days back so the purge treats it as old. The project folder below is new
        // and must survive a one-day age limit.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        // A work item whose project has just been unpacked has no reports folder yet
        File started = new File(RAP3Constants.APP_WORKITEM_DIR, "fresh/Demo");
        Files.createDirectories(started.toPath());
        CountDownLatch cleaned = new CountDownLatch(1);
        ChangeListener l = e -> cleaned.countDown();
        CleanupThread.getInstance().setListener(l);
        CleanupThread.getInstance().setMaxProjectAgeDays(1);
        CleanupThread.getInstance().start();
        assertTrue(cleaned.await(20, TimeUnit.SECONDS));
        Reference.reachabilityFence(l); // the thread holds its listener weakly
        assertFalse(old.exists());
        assertTrue(started.isDirectory());
        // This removes the whole fresh folder the test created, not just Demo.
        Tools.delete(started.getParentFile(), null, false);
    }

    /** Records the schedule events as "method" or "scheduleFinished result". */
    private static ScheduleEventConsumer recorder(List<String> seen) {
        // Every method call on the proxy is recorded. a[4], the fifth argument of
        // scheduleFinished, carries the result text.
        return (ScheduleEventConsumer) Proxy.newProxyInstance(AgentJobsTest.class.getClassLoader(),
            new Class<?>[] {ScheduleEventConsumer.class},
            (p, m, a) -> seen.add(m.getName() + (m.getName().equals("scheduleFinished") ? " " + a[4] : "")));
    }

    @Test
    void finishedScheduleReportFiresScheduleFinished() throws Exception {
        File report = new File(dir, "summary.xml");
        String summary = "<summary><property name=\"XSL_PARAM_STATUS\" value=\"@\"/></summary>";
        List<String> seen = new ArrayList<>();
        // The first read of the report already finds the schedule passed
        ScheduleEventSource src = new ScheduleEventSource(recorder(seen), new QueueItemBean(), new ParameterMap(),
            new File(dir, "s.xml"), report);
        // Status 4 on the first read gives scheduleStarted, then scheduleFinished Success.
        Files.writeString(report.toPath(), summary.replace("@", "4"));
        src.forceFinalRead();
        assertEquals(List.of("scheduleStarted", "scheduleFinished Success"), seen);
        // A paused schedule that fails
        seen.clear();
        src = new ScheduleEventSource(recorder(seen), new QueueItemBean(), new ParameterMap(), new File(dir, "s.xml"), report);
        Files.writeString(report.toPath(), summary.replace("@", "1"));
        src.forceFinalRead();
        // After status 1 was read, status 3 yields scheduleResumed followed by scheduleFinished
        // Fail.
        Files.writeString(report.toPath(), summary.replace("@", "3"));
        src.forceFinalRead();
        assertEquals(List.of("scheduleStarted", "scheduleResumed", "scheduleFinished Fail"), seen);
    }

    @Test
    void selectedRowStaysSelectedWhenTheSortOrderIsToggled() {
        ConfigTable t = new ConfigTable();
        // Map.of has no fixed order, so row 1 holding b relies on refresh sorting the keys.
        t.refresh(Map.of("a", "1", "b", "2", "c", "3", "d", "4"));
        t.setRowSelectionInterval(1, 1);
        assertEquals("b", t.getValueAt(t.getSelectedRow(), 0));
        t.getRowSorter().toggleSortOrder(0); // a click on the column header
        assertEquals("b", t.getValueAt(t.getSelectedRow(), 0));
        assertEquals(1, t.getSelectedRowCount());
    }

    @Test
    void finishedScheduleBecomesReportML() throws Exception {
        File schedule = new File(dir, "s.xml");
        File summary = new File(dir, "summary.xml");
        // The &quot; entities must come back as plain quotes in process.
        Files.writeString(schedule.toPath(), "<tprschedule uid=\"W1\"><testsuite name=\"Night &quot;run&quot;\">"
            + "<task uid=\"1\" name=\"Login\"><script>C:\\s\\login.tpr</script></task>"
            + "<task uid=\"2\" name=\"Order\"/></testsuite></tprschedule>");
        // Only task uid 1 appears in the summary, and its status 4 maps to Pass. Task 2 is absent
        // there and becomes NotExecuted.
        Files.writeString(summary.toPath(), "<summary><testsuite uid=\"1\" status=\"4\" relpath=\"login/r.xml\"/></summary>");
        JobReportRequest r = new JobReportRequest();
        r.setSchedule(schedule);
        StringBuilder json = new StringBuilder();
        r.createWorkitemML(json, Tools.getInstance().toDocument(summary, true));

        Map<?, ?> ml = AbstractRequest.GSON.fromJson(json.toString(), Map.class);
        assertEquals("Night \"run\"", ml.get("process"));
        assertEquals("workitem", ml.get("type"));
        assertEquals("W1", ml.get("id"));
        List<?> tasks = (List<?>) ml.get("tasks");
        assertEquals("Pass", ((Map<?, ?>) tasks.get(0)).get("result"));
        assertEquals("C:\\s\\login.tpr", ((Map<?, ?>) tasks.get(0)).get("script"));
        assertEquals("NotExecuted", ((Map<?, ?>) tasks.get(1)).get("result"));
    }
}
