package com.draroren.robot.rap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.draroren.robot.stubs.rap.RapServerStub;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's server jobs against the RAP server stand-in, with a fake Robot (robot.sh). */
@Timeout(60) // a job that fails with an I/O error is run again
class RapServerJobsTest {

    /**
     * -h prints a version line; -r writes a running, then after "wait" seconds (default 1) a passed
     * summary.xml, or, when the file "fail" exists, fails like a Robot that can't run schedules.
     */
    static final String ROBOT_SH = "#!/bin/sh\nH=$(dirname \"$0\"); echo \"$$ $*\" >> \"$H/calls.log\"\n"
        + "[ \"$1\" = -h ] && { echo 'Fake Robot v7.0.1-20240101.1'; exit 0; }\n"
        + "[ -f \"$H/fail\" ] && { echo 'Not available' >&2; exit 1; }\n"
        + "W=1; [ -f \"$H/wait\" ] && W=$(cat \"$H/wait\")\n"
        + "while [ $# -gt 0 ]; do case \"$1\" in -r) S=$2;; --package-report) R=$2;; esac; shift; done\n"
        + "L=$(dirname \"$R\"); [ -z \"$R\" ] && L=$(sed -n 's:.*<location>\\(.*\\)</location>.*:\\1:p' \"$S\")\n"
        + "T='<summary><testsuite status=\"@\" filename=\"a.tpr\" relpath=\"a/r.html\" uid=\"1\"><testcase index=\"0\"/></testsuite>"
        + "<property name=\"XSL_PARAM_STATUS\" value=\"@\"/><property name=\"_OUTPUT_PARAM_RESULT\" value=\"ok ü\"/></summary>'\n"
        + "mkdir -p \"$L\"; echo \"$T\" | sed s/@/0/g > \"$L/summary.xml\"\n"
        + "i=0; while [ $i -lt $W ]; do sleep 1 >/dev/null 2>&1; i=$((i+1)); done\n"
        + "echo \"$T\" | sed s/@/4/g > \"$L/summary.xml\"\n";

    static final String SCHEDULE = "<tprschedule uid=\"S-1\"><testsuite name=\"Nächtlich\"><task uid=\"1\" name=\"A\">"
        + "<script>a.tpr</script></task></testsuite><input><param><name>HOST</name><value>localhost</value></param>"
        + "</input><output><param><name>RESULT</name></param></output></tprschedule>";

    @TempDir
    static File root;
    static File home, pkg;
    static RapServerStub rap = new RapServerStub();
    static RAP3Client client;
    static final List<PropertyChangeEvent> events = Collections.synchronizedList(new ArrayList<>());
    static volatile String statusWhilePolling;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(Tools.isWindows());
        client = RAP3Client.getInstance();
        client.getParameters();
        new File(System.getProperty("java.io.tmpdir")).mkdirs(); // payloads and reports go there
        // Queue item ids start at 1 with every stand-in: forget the items run by earlier builds
        if (RAP3Constants.APP_WORKITEM_DIR.exists()) {
            Tools.delete(RAP3Constants.APP_WORKITEM_DIR, null, false);
        }
        ExecutedItems.getInstance().reloadStoredItems();
        home = Files.createDirectories(root.toPath().resolve("robot")).toFile();
        Files.writeString(home.toPath().resolve("robot.sh"), ROBOT_SH);
        new File(home, "robot.sh").setExecutable(true);
        File folder = Files.createDirectories(root.toPath().resolve("rap")).toFile();
        Files.write(folder.toPath().resolve("demo.zip"),
            zip("Demo/tprproject.xml", "<p/>", "Demo/schedules/Nightly.xml", SCHEDULE));
        pkg = new File(root, "paket.zip");
        Files.write(pkg.toPath(), zip("package.properties", "name=Paket\nversion=1\nuid=PKG-1\npuid=ep42\n",
            "project.zip", zip("tprproject.xml", "<p/>"), "tprproject.xml", "<p/>", "workitem.xml",
            SCHEDULE.replace("Nächtlich", "Paket")));
        Files.copy(pkg.toPath(), folder.toPath().resolve("paket.zip"));
        rap.start(0, "rap", "secret", folder);
        client.setManualMode(true); // one poll cycle per start
        client.addListener(e -> {
            events.add(e);
            if ("queue".equals(e.getPropertyName())) {
                statusWhilePolling = rap.getAgentStatus(resourceId());
            }
        });
    }

    @AfterAll
    static void stop() {
        client.setManualMode(false);
        rap.stop();
    }

    @BeforeEach
    void settings() {
        ParameterMap p = client.getParameters();
        p.put(RAP3Constants.PROPERTY_URL, "http://127.0.0.1:" + rap.getPort() + "/");
        p.put(RAP3Constants.PROPERTY_USER, "rap");
        p.put(RAP3Constants.PROPERTY_PASSWORD, "secret");
        p.put("rap.agent.robotHome", home.getPath());
        p.put("rap.agent.pollTimeMillis", "1");
        p.put("rap.agent.proxy.enable", "false");
        p.put("rap.agent.proxy.authenticate", "false");
    }

    /** Returns a ZIP of name/content pairs (String or byte[]). */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write(entries[i + 1] instanceof String s ? s.getBytes("UTF-8") : (byte[]) entries[i + 1]);
            }
        }
        return b.toByteArray();
    }

    static void poll() {
        events.clear();
        client.startPolling();
        client.join();
    }

    static int resourceId() {
        if (rap.getResources().isEmpty()) {
            poll();
        }
        return rap.getResources().get(0).get("id").getAsInt();
    }

    static Object event(String name) {
        return events.stream().filter(e -> name.equals(e.getPropertyName())).reduce((a, b) -> b)
            .map(PropertyChangeEvent::getNewValue).orElse(null);
    }

    static RapServerStub.Upload report(int q) {
        return rap.getReports().stream().filter(u -> u.getQueueItemId() == q).findFirst().orElse(null);
    }

    static String calls() throws Exception {
        File f = new File(home, "calls.log");
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    static String queueItem(int q, String field) {
        return rap.getQueueItem(q).get(field).getAsString();
    }

    static void rename(String name) throws Exception {
        ResourceBean b = new ResourceBean();
        b.id = resourceId();
        b.name = name;
        client.dispatchIndependentRequest(new ResourceUpdateRequest(b));
    }

    static void request(AbstractRequest r, ParameterMap m) throws Exception {
        r.setProperties(m);
        r.run();
        if (r.getError() != null) {
            throw r.getError();
        }
    }

    @Test
    void logsInRegistersOnceReadsConfigAndReportsItsStatus() {
        poll();
        assertNotNull(event("connected"));
        assertEquals(RAP3Constants.RAPConfigLogLevel.Full, ((RAPConfig) event("config")).getLogLevel());
        poll(); // a later start finds itself
        assertEquals(1, rap.getResources().size());
        JsonObject r = rap.getResources().get(0);
        assertEquals(client.getParameters().get("rap.agent.guid"), r.get("uid").getAsString());
        assertEquals(r.get("id").getAsInt(), ((ResourceBean) event("resource")).id);
        assertEquals("Idle", statusWhilePolling);
        assertEquals("Offline", rap.getAgentStatus(r.get("id").getAsInt()));
        assertEquals("", event("disconnected"));
    }

    @Test
    void wrongPasswordGivesTheAuthErrorAndTheNextTryConnects() {
        client.getParameters().put(RAP3Constants.PROPERTY_PASSWORD, "wrong");
        poll();
        assertNull(event("connected"));
        assertEquals("Invalid user name or password", event("disconnected"));
        settings();
        poll();
        assertNotNull(event("connected"));
    }

    @Test
    void queuedWorkItemRunsEndToEnd() throws Exception {
        int q = rap.addQueueItem(1, resourceId());
        poll();
        assertEquals("Complete", queueItem(q, "status"));
        assertTrue(queueItem(q, "params").contains("{\"name\":\"RESULT\",\"value\":\"ok ü\""));
        assertTrue(calls().contains("-v HOST=localhost"));
        List<Integer> log = rap.getExecutionLog().stream().filter(e -> e.get("jobId").getAsInt() == q)
            .map(e -> e.get("eventId").getAsInt()).toList();
        assertEquals(List.of(1, 4), List.of(log.get(0), log.get(log.size() - 1))); // RAP_STARTWI ... RAP_FINISHWI
        // Non-ASCII text in the multipart JSON: the length must count bytes
        assertTrue(report(q).getJson().contains("\"process\":\"Nächtlich\""));
        assertTrue(report(q).getFile().length() > 0);
    }

    @Test
    void robotThatFailsToStartEndsTheJobAsExecutionFailed() throws Exception {
        File fail = new File(home, "fail");
        fail.createNewFile();
        int q = rap.addQueueItem(1, resourceId());
        try {
            poll();
        } finally {
            fail.delete();
        }
        assertEquals("Failed", queueItem(q, "status"));
        assertTrue(queueItem(q, "params").contains("\"Workitem exit status\",\"value\":\"ExecutionFailed\""));
        assertEquals("{\"process\":\"Nächtlich\",\"type\":\"workitem\"}", report(q).getJson());
    }

    @Test
    void removingTheQueueItemCancelsTheJobAndStopsTheRobot() throws Exception {
        File wait = new File(home, "wait");
        Files.writeString(wait.toPath(), "30");
        new File(home, "calls.log").delete();
        int q = rap.addQueueItem(1, resourceId());
        client.startPolling();
        try {
            for (int i = 0; i < 400 && !calls().contains(" -r "); i++) {
                Thread.sleep(50);
            }
            assertTrue(rap.removeQueueItem(q));
            QueueItemRequest r = new QueueItemRequest(q); // what the job's watchdog does every 10 s
            client.dispatchIndependentRequest(r);
            assertTrue(r.isCancelled());
            client.cancelJob(q);
            client.join();
        } finally {
            wait.delete();
        }
        String run = calls().lines().filter(l -> l.contains(" -r ")).findFirst().get();
        ProcessHandle.of(Long.parseLong(run.split(" ")[0])).ifPresent(h -> h.onExit().orTimeout(5, TimeUnit.SECONDS).join());
        assertEquals(RAP3Constants.RAPResultType.Cancelled, ExecutedItems.getInstance().get(q).getRapResult());
        assertNull(report(q));
    }

    @Test
    void dryRunShowsTheQueueWithoutRunningIt() {
        int q = rap.addQueueItem(1, resourceId());
        client.setDryRun(true);
        try {
            poll();
        } finally {
            client.setDryRun(false);
            rap.removeQueueItem(q);
        }
        assertTrue(client.getQueueItems().stream().anyMatch(b -> b.id == q && "Pending".equals(b.status)));
        assertNull(ExecutedItems.getInstance().get(q));
    }

    @Test
    void listsRapWorkItemsAndDownloadsOneToThePackageFolder() throws Exception {
        WorkItemBean n = client.getWorkItems(false, true).getWorkItems().stream()
            .filter(w -> "Nächtlich".equals(w.name)).findFirst().get();
        List<WorkItemBean> out = new ArrayList<>();
        File dir = Files.createDirectories(root.toPath().resolve("packages")).toFile();
        new DownloadWorkitemAction(List.of(n), dir, null, null).download(List.of(n), dir, out);
        File schedule = ((LocalWorkItemBean) out.get(0)).getFile();
        assertEquals(new File(dir, "Demo/schedules/Nightly.xml"), schedule);
        assertTrue(schedule.isFile());
    }

    @Test
    void agentRenamesItsResource() throws Exception {
        rename("Prüfstand Ü");
        assertEquals("Prüfstand Ü", rap.getResources().get(0).get("name").getAsString());
    }

    @Test
    void importsALocalPackageWithItsDiagramAndLinksIt() throws Exception {
        rename("Prüfstand Ü"); // the name goes into the multipart upload
        List<WorkItemBean> got = new ArrayList<>();
        client.exportWorkItems(List.of(pkg), List.of(new LocalWorkItemBean(pkg)), got);
        List<RapServerStub.Upload> imports = rap.getImports();
        assertTrue(imports.get(imports.size() - 1).getJson().contains("\"name\":\"Prüfstand Ü\""));
        int id = got.get(0).id;
        JsonObject w = rap.getWorkItems().stream().filter(o -> o.get("id").getAsInt() == id).findFirst().get();
        assertTrue(Base64.getDecoder().decode(w.get("diagram").getAsString()).length > 0);
        assertTrue(rap.getWorkItemLinks().stream().anyMatch(l -> l.get("workItemId").getAsInt() == id));
    }

    @Test
    void uploadsTheResultsOfALocallyExecutedPackage() throws Exception {
        Job job = JobFactory.getInstance().createJob(null);
        job.setProperties(client.getParameters());
        job.setWorkItem(new LocalWorkItemBean(pkg));
        job.start().join();
        assertNull(job.getError());
        ExecutedItem done = ExecutedItems.getInstance().get(job.getId());
        client.performSingleItem(client.getWorkItems(false, false).getWorkItems().stream()
            .filter(b -> "ep42".equals(b.getPackageUID())).findFirst().get(), done);
        client.join();
        assertEquals("Complete", queueItem(done.getQueueItemId(), "status"));
        assertTrue(report(done.getQueueItemId()).getJson().contains("\"process\":\"Paket\""));
    }

    @Test
    void staleTokenIsRenewedAndTheCallRetriedOnce() throws Exception {
        ParameterMap m = new ParameterMap();
        m.copy(client.getParameters());
        request(new AuthorizationRequest(), m);
        Object token = m.get("token");
        request(new DeleteTokenRequest(), m); // the server forgets it, the map keeps it
        ConfigRequest c = new ConfigRequest();
        request(c, m);
        assertNotNull(c.getConfig());
        assertNotEquals(token, m.get("token"));
    }

    @Test
    void anotherServersRefusalsAndAChunkedDownload() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.add(ex.getRequestMethod() + " " + path);
            if (path.equals("/payload")) {
                ex.sendResponseHeaders(200, 0); // chunked, no Content-Length
                ex.getResponseBody().write("payload".getBytes());
            } else if (path.equals("/Tokens")) {
                ex.sendResponseHeaders(404, 9);
                ex.getResponseBody().write("Not found".getBytes());
            } else {
                ex.sendResponseHeaders(path.endsWith("/Tokens") ? 401 : 403, -1);
            }
            ex.close();
        });
        server.start();
        try {
            ParameterMap m = new ParameterMap();
            m.put(RAP3Constants.PROPERTY_URL, "http://127.0.0.1:" + server.getAddress().getPort());
            m.put(RAP3Constants.PROPERTY_USER, "rap");
            m.put(RAP3Constants.PROPERTY_PASSWORD, "secret");
            WorkItemImportRequest upload = new WorkItemImportRequest();
            upload.setFiles(List.of(pkg));
            Exception e = assertThrows(RecoverableIOException.class, () -> request(upload, m));
            assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
            assertTrue(seen.contains("GET /api/v3/rap/Tokens"), seen.toString());
            WorkItemPayloadRequest download = new WorkItemPayloadRequest();
            download.setPayloadURL("http://127.0.0.1:" + server.getAddress().getPort() + "/payload");
            download.setTarget(new File(root, "payload.zip"));
            request(download, m);
            assertEquals("payload", Files.readString(download.getTarget().toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void proxySettingsApplyAndAProxyRefusalIsAnAuthFailure() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/challenge")) { // a server's own challenge
                seen.add("Authorization: " + ex.getRequestHeaders().getFirst("Authorization"));
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"s\"");
                ex.sendResponseHeaders(401, -1);
            } else if (!("Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes()))
                    .equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"p\"");
                ex.sendResponseHeaders(407, -1); // no body: the error stream is null
            } else {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                c.setRequestMethod(ex.getRequestMethod());
                c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
                int code = c.getResponseCode();
                try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    byte[] b = in.readAllBytes();
                    ex.sendResponseHeaders(code, b.length);
                    ex.getResponseBody().write(b);
                }
            }
            ex.close();
        });
        proxy.start();
        ParameterMap p = client.getParameters();
        try {
            p.put("rap.agent.proxy.enable", "true");
            p.put("rap.agent.proxy.address", "127.0.0.1:" + proxy.getAddress().getPort());
            Exception e = assertThrows(RecoverableIOException.class, () -> client.getWorkItems());
            assertTrue(e.getMessage().contains("407"), e.getMessage());
            p.put("rap.agent.proxy.authenticate", "true");
            p.put("rap.agent.proxy.user", "pu");
            p.put("rap.agent.proxy.password", "pp");
            assertFalse(client.getWorkItems().getWorkItems().isEmpty());
            assertTrue(seen.contains("GET http://127.0.0.1:" + rap.getPort() + "/api/v3/rap/Workitems"), seen.toString());
            p.put(RAP3Constants.PROPERTY_URL, "http://127.0.0.1:" + rap.getPort() + "/challenge");
            assertThrows(RecoverableIOException.class, () -> client.getWorkItems());
            assertFalse(seen.contains("Authorization: Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes())), seen.toString());
        } finally {
            p.put("rap.agent.proxy.enable", "false");
            proxy.stop(0);
        }
    }
}
