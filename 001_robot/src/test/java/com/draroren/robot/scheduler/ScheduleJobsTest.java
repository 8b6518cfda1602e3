package com.draroren.robot.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draroren.robot.scripting.ScriptManagerImpl;
import com.draroren.robot.scripting.ScriptTestSupport;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Schedules as a user makes and runs them without the GUI: the XML file, the command-line run
 * (-r schedule.xml), the schedule report the agent reads, the start types and dependencies.
 */
class ScheduleJobsTest {

    @TempDir
    Path dir;
    final ScriptTestSupport cli = new ScriptTestSupport();

    /**
     * Creates parent folders, so a name may include subfolders.
     */
    File write(String name, String text) throws Exception {
        File f = dir.resolve(name).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** A schedule file with a report in reports/&lt;name&gt;.AAAAAA and the given task elements. */
    String schedule(String name, String start, String... tasks) {
        // Each task is "script" or "script:type:parentUid", split on ':', so script names here
        // must not contain ':'. The report location is the folder report(name) lies in.
        StringBuilder b = new StringBuilder("<tprschedule><testsuite name=\"" + name + "\">" + start
                + "<report enabled=\"true\" type=\"custom\"><location>" + report(name).getParent() + "</location></report>");
        // Task uids are 1, 2, ... in argument order; dependencies refer to these.
        int uid = 1;
        for (String t : tasks) {
            String[] p = t.split(":");
            b.append("<task uid=\"" + uid++ + "\"><script>" + p[0] + "</script>");
            if (p.length > 1) {
                b.append("<dependencies><dependency type=\"" + p[1] + "\" uid=\"" + p[2] + "\"/></dependencies>");
            }
            b.append("</task>");
        }
        return b.append("</testsuite></tprschedule>").toString();
    }

    File report(String name) {
        // The report of the first run lands in <name>_1.AAAAAA under reports.
        return dir.resolve("reports/" + name + "_1.AAAAAA/summary.xml").toFile();
    }

    /** The testsuite statuses of a summary report by script file name. */
    static Map<String, String> statuses(Document doc) {
        // Keeps report order; a later suite with the same file name replaces an earlier one.
        Map<String, String> m = new LinkedHashMap<>();
        NodeList l = doc.getElementsByTagName("testsuite");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            // Each suite in the summary holds exactly one testcase.
            assertEquals(1, e.getElementsByTagName("testcase").getLength());
            m.put(e.getAttribute("filename"), e.getAttribute("status"));
        }
        return m;
    }

    static String property(Document doc, String name) {
        // The first property with this name, or null.
        NodeList l = doc.getElementsByTagName("property");
        for (int i = 0; i < l.getLength(); i++) {
            if (name.equals(((Element) l.item(i)).getAttribute("name"))) {
                return ((Element) l.item(i)).getAttribute("value");
            }
        }
        return null;
    }

    static Document read(File f) throws Exception {
        return com.draroren.robot.util.Utils.toDocument(ScriptTestSupport.read(f), false);
    }

    @Test
    void createSaveAndReopen() throws Exception {
        Schedule s = new Schedule("Nightly");
        TestSuite ts = s.getTestSuite();
        Task a = new Task(ts), b = new Task(ts);
        ts.addTask(a);
        ts.addTask(b);
        a.setScript("login.tpr");
        b.setScript("check.tpr");
        b.addDependency(a, Dependency.DependencyType.PASS);
        ts.setStartType(TestSuite.StartType.CRON, "0 22 * * 1-5", true);
        ts.setReportLocationType(TestSuite.ReportLocType.CUSTOM, "nightly");
        File f = dir.resolve("schedules/n.xml").toFile();
        s.saveAs(f);
        // Saving clears the changed flag.
        assertFalse(s.isChanged());
        Schedule r = new Schedule();
        r.read(f);
        TestSuite rs = r.getTestSuite();
        assertEquals("check.tpr", rs.getTasks().get(1).getScript());
        assertEquals("Nightly", rs.getName());
        assertEquals(TestSuite.StartType.CRON, rs.getStartType());
        assertEquals("0 22 * * 1-5", rs.getStartData());
        assertEquals("nightly", rs.getReportFile());
        Dependency d = rs.getTasks().get(1).getDependencies().get(0);
        // The dependency refers to its parent by UID, which survives the round trip.
        assertEquals(rs.getTasks().get(0).getUID(false).intValue(), d.getDependencyUID());
        assertEquals(Dependency.DependencyType.PASS, d.getType());
    }

    @Test
    void commandLineRunWritesTheReportTheAgentReads() throws Exception {
        write("pass.tpr", "Wait 100\nVar _OUTPUT_PARAM_R=\"got {IN}\"\nReport pass.html\n");
        write("fail.tpr", "Exit 3\n");
        // -v IN=x sets a variable for every task; the run ends with 1 because one task failed.
        int code = cli.run(dir.toFile(), "s.xml", schedule("s", "", "pass.tpr", "fail.tpr"), "-v", "IN=x");
        assertEquals(1, code, cli.output);
        Document doc = read(report("s"));
        // The tasks run in parallel: the report lists them in the order they ended
        assertEquals("{fail.tpr=3, pass.tpr=4}", new TreeMap<>(statuses(doc)).toString());
        assertEquals("4", property(doc, "XSL_PARAM_STATUS"));
        NodeList suites = doc.getElementsByTagName("testsuite");
        for (int i = 0; i < suites.getLength(); i++) {
            Element e = (Element) suites.item(i);
            boolean pass = e.getAttribute("filename").equals("pass.tpr");
            if (pass) {
                // The report folder is two levels below dir and pass.html is written in dir, hence
                // ../../.
                assertEquals("../../pass.html", e.getAttribute("relpath"));
            }
            // uid follows task order in the schedule: pass.tpr is 1, fail.tpr 2.
            assertEquals(pass ? "1" : "2", e.getAttribute("uid"));
        }
        // -v values reach the tasks, and their output parameters reach the summary
        assertEquals("got x", property(doc, "_OUTPUT_PARAM_R"));
        File folder = report("s").getParentFile();
        for (String f : new String[] {"schedule.png", "schedule.xsl", "summary.html", "header_left.png"}) {
            assertTrue(new File(folder, f).isFile(), f);
        }
        assertTrue(ScriptTestSupport.read(new File(folder, "summary.html")).contains("<b>Failed</b>"));
        assertTrue(ScriptTestSupport.read(dir.resolve("pass.html").toFile()).contains("pass.tpr"));
        assertTrue(cli.output.contains("task \"fail.tpr\" failed with exit code 3"), cli.output);
    }

    @Test
    void dependencyRules() throws Exception {
        // t2 is the only failing script (exit 3); the others just set a variable.
        for (int i = 1; i <= 9; i++) {
            write("t" + i + ".tpr", i == 2 ? "Exit 3\n" : "Var X=" + i + "\n");
        }
        // Parents by uid: t3 after t1 passes, t4 after t1 fails, t5 and t6 after t2 finishes or
        // fails, t7 and t8 after each other, t9 after the nonexistent uid 99.
        String xml = schedule("d", "", "t1.tpr", "t2.tpr", "t3.tpr:pass:1", "t4.tpr:fail:1", "t5.tpr:finish:2",
                "t6.tpr:fail:2", "t7.tpr:finish:8", "t8.tpr:finish:7", "t9.tpr:pass:99");
        assertEquals(1, cli.run(dir.toFile(), "d.xml", xml), cli.output);
        Map<String, String> m = statuses(read(report("d")));
        // t4 waits for a failure of t1, t7 and t8 form a cycle; an unknown parent is ignored
        for (String t : new String[] {"t1=4", "t2=3", "t3=4", "t4=-1", "t5=4", "t6=4", "t7=-1", "t8=-1", "t9=4"}) {
            // "t4=-1" splits into the file t4.tpr and the expected status -1.
            assertEquals(t.substring(3), m.get(t.substring(0, 2) + ".tpr"), t);
        }
    }

    @Test
    void packageReportAndExitCodes() throws Exception {
        write("a.tpr", "Var A=1\n");
        File pkg = dir.resolve("pkg/summary.xml").toFile();
        // The summary is read back from the --package-report path.
        assertEquals(0, cli.run(dir.toFile(), "p.xml", schedule("p", "", "a.tpr"), "--package-report", pkg.getPath()));
        assertEquals("{a.tpr=4}", statuses(read(pkg)).toString());
        // A schedule without tasks ends with 501, one whose script is missing with 502.
        assertEquals(501, cli.run(dir.toFile(), "e.xml", schedule("e", "")));
        assertEquals(502, cli.run(dir.toFile(), "m.xml", schedule("m", "", "missing.tpr")));
        // The Report command of a script writes its report on a command-line run
        assertEquals(0, cli.run(dir.toFile(), "r.tpr", "Report results.html\n"));
        assertTrue(dir.resolve("results.html").toFile().isFile());
    }

    @Test
    void startTypeRules() throws Exception {
        TestSuite ts = new Schedule().getTestSuite();
        // With true each value is checked at once; aCrashMarksTheReportFailed passes false to get
        // a bad date through to the run.
        String[][] bad = {{"IMMEDIATE", "1s"}, {"DELAYED", ""}, {"DELAYED", "soon"}, {"DATE", "tomorrow"}, {"CRON", "61 * * * *"}};
        for (String[] b : bad) {
            assertThrows(IllegalArgumentException.class, () -> ts.setStartType(TestSuite.StartType.valueOf(b[0]), b[1], true), b[0]);
        }
        ts.setStartType(TestSuite.StartType.DATE, "01/01/2000 10:00", true);
        assertEquals(TestSuite.StartType.DATE, ts.getStartType());
        write("a.tpr", "Var A=1\n");
        long t = System.currentTimeMillis();
        // A delayed start of 1500 ms must hold the run back at least that long.
        assertEquals(0, cli.run(dir.toFile(), "w.xml", schedule("w", "<start type=\"delayed\">1500</start>", "a.tpr")));
        assertTrue(System.currentTimeMillis() - t >= 1500);
        // A date in the past starts at once
        assertEquals(0, cli.run(dir.toFile(), "o.xml", schedule("o", "<start type=\"date\">01/01/2000 10:00</start>", "a.tpr")));
    }

    @Test
    void cronStartRunsTheSuiteOnEachFiring() throws Exception {
        write("a.tpr", "Var A=1\n");
        // * * * * * fires every minute; the test does not wait for a firing but runs one itself
        // below.
        File f = write("c.xml", schedule("c", "<start type=\"cron\">* * * * *</start>", "a.tpr"));
        Schedule s = new Schedule();
        s.read(f);
        s.setScriptManager(new ScriptManagerImpl(true));
        s.execute();
        long end = System.currentTimeMillis() + 5000;
        // Up to 5 s for the cron scheduler to come up.
        while (!CronFacade.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(CronFacade.isRunning());
        assertTrue(s.isExecuting());
        // What cron runs on each firing; the report belongs to the whole cron run
        ReportGenerator rg = new ReportGenerator(s.getTestSuite());
        rg.start();
        new TestSuiteExecutorWrapper(s.getTestSuite(), rg, false).run();
        assertEquals(0, rg.getResult(s.getTestSuite().getTasks().get(0)).result.intValue());
        // Stops the cron run; the exec thread gets 5 s to end.
        s.setStop(this, true, true, "test");
        s.getExecThread().join(5000);
        assertFalse(s.isExecutingOrFinishing());
    }

    @Test
    void aCrashMarksTheReportFailed() throws Exception {
        write("a.tpr", "Var A=1\n");
        Schedule s = new Schedule();
        s.read(write("x.xml", schedule("x", "", "a.tpr")));
        // false skips the check, so the bad date only fails at execution and must end in status 3
        // with a failure description.
        s.getTestSuite().setStartType(TestSuite.StartType.DATE, "not a date", false);
        s.setScriptManager(new ScriptManagerImpl(true));
        s.execute();
        // Up to 10 s for the run to end and the report to be written.
        s.getExecThread().join(10000);
        Document doc = read(report("x"));
        assertEquals("3", property(doc, "XSL_PARAM_STATUS"));
        assertNotNull(property(doc, "_FAILURE_DESC"));
    }

    @Test
    void removedPropertyListenerIsNotCalled() {
        Task t = new Task(new Schedule().getTestSuite());
        int[] calls = {0};
        PropertyChangeListener l = e -> calls[0]++;
        // The listener is held through a WeakReference; the local l keeps it reachable for the
        // whole test. Removal takes the listener itself, not the reference.
        t.addPropertyChangeListener(new WeakReference<>(l));
        t.setScript("a.tpr");
        t.removePropertyChangeListener(l);
        t.setScript("b.tpr");
        // Only the first setScript reaches the listener.
        assertEquals(1, calls[0]);
    }
}
