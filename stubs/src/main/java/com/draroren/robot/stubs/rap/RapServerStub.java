/*
 * Stand-in for the RAP server, written for tests and local runs. It is not the RAP server: it
 * keeps its state in memory, listens on the loopback interface only and answers only the calls
 * the agent (com.draroren.robot.rap) makes.
 */
package com.draroren.robot.stubs.rap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the RAP server, for tests and local runs of the agent. It answers the calls of
 * the agent's requests from its own in-memory state: tokens, resources, the provider, config,
 * event types, agent statuses, the job queue, work items backed by payload ZIPs, execution log
 * entries, report uploads, work item imports and work item links.
 * <p>
 * Work items come from the payload ZIPs found in the payload folder at start and from imports
 * ({@link PayloadReader} tells which work items a ZIP holds). Uploaded reports are saved under
 * {@code <folder>/reports/<queue item id>_<n>/} (the {@code reportML.json} and the ZIP); imported
 * ZIPs are saved in the payload folder itself.
 * <p>
 * In-process use:
 * <pre>
 * RapServerStub rap = new RapServerStub();
 * rap.start(0, "user", "secret", folder);   // port 0 picks a free port
 * String url = "http://127.0.0.1:" + rap.getPort();
 * int id = rap.addQueueItem(workitemId, resourceId);
 * ...
 * rap.stop();
 * </pre>
 * Command line (all options have the defaults shown):
 * <pre>
 * RapServerStub [--port 8090] [--user rap] [--password rap] [--folder rapstub]
 *     runs the stand-in until the JVM is stopped and lists the work items it found;
 * RapServerStub add --workitem ID [--resource ID] [--port 8090] [--user rap] [--password rap]
 *     adds a queue item to a running stand-in (without --resource: the resource registered last);
 * RapServerStub remove --queueitem ID [--port 8090] [--user rap] [--password rap]
 *     removes a queue item from a running stand-in (the agent then cancels its job).
 * </pre>
 */
public class RapServerStub {

    /** The path prefix of the API. */
    static final String API = "/api/v3/rap";

    /** The id of the one provider. */
    static final int PROVIDER_ID = 7;

    /** The GUID by which the agent recognises its provider. */
    static final String PROVIDER_GUID = "FDF01EB3-1BA2-4146-84A4-4F2EABE2EC16";

    /** The provider name. */
    static final String PROVIDER_NAME = "Remote Agent Provider";

    /** The largest upload accepted, also announced in the token response. */
    static final long MAX_UPLOAD_SIZE = 1024L * 1024 * 1024;

    /** How long a token is valid. */
    static final long TOKEN_LIFETIME_MILLIS = 24L * 60 * 60 * 1000;

    /** The event types, their ids are their index + 1. */
    static final String[] EVENT_TYPES = {"RAP_STARTWI", "RAP_PAUSEWI", "RAP_RESUMEWI",
        "RAP_FINISHWI", "RAP_STARTSC", "RAP_FINISHSC", "RAP_STARTST", "RAP_FINISHST",
        "RAP_CONNECT", "RAP_DISCONNECT"};

    private static final List<String> OPTIONS = Arrays.asList("port", "user", "password", "folder",
            "workitem", "resource", "queueitem");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * A stored upload: a job report (queue item id, reportML JSON, report ZIP) or a work item
     * import (uploadedBy JSON, imported ZIP).
     */
    public static final class Upload {

        private final int queueItemId;
        private final String json;
        private final File file;

        Upload(int queueItemId, String json, File file) {
            this.queueItemId = queueItemId;
            this.json = json;
            this.file = file;
        }

        /**
         * @return the queue item id of a report, 0 for an import.
         */
        public int getQueueItemId() {
            return queueItemId;
        }

        /**
         * @return the JSON part: reportML of a report, uploadedBy of an import.
         */
        public String getJson() {
            return json;
        }

        /**
         * @return the saved ZIP.
         */
        public File getFile() {
            return file;
        }
    }

    private HttpServer server;
    private ExecutorService executor;
    private File folder;
    private String user;
    private String password;
    private boolean verbose;

    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> resources = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> queue = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> workItems = new LinkedHashMap<>();
    private final Map<String, File> payloads = new LinkedHashMap<>();
    private final Map<Integer, String> agentStatus = new HashMap<>();
    private final Map<String, String> config = new LinkedHashMap<>();
    private final List<JsonObject> executionLog = new ArrayList<>();
    private final List<JsonObject> links = new ArrayList<>();
    private final List<Upload> reports = new ArrayList<>();
    private final List<Upload> imports = new ArrayList<>();
    private int nextResourceId = 1;
    private int nextQueueItemId = 1;
    private int nextWorkItemId = 1;
    private int nextPayloadId = 1;
    private int nextLogId = 1;

    /**
     * Creates a stand-in that is not started yet.
     */
    public RapServerStub() {
        config.put("execloglevel", "3");
        config.put("uploadreport", "0");
    }

    // ============================ < Public API > ============================

    /**
     * Reads the payload ZIPs of the folder and starts listening on 127.0.0.1.
     *
     * @param port the port, 0 for any free port.
     * @param user the only user name accepted.
     * @param password its password.
     * @param folder the folder of the payload ZIPs; created when missing.
     * @throws IOException when the folder can't be created or the port can't be bound.
     */
    public synchronized void start(int port, String user, String password, File folder)
            throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started");
        }
        this.user = user;
        this.password = password;
        this.folder = folder;
        Files.createDirectories(folder.toPath());
        File[] zips = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".zip"));
        if (zips != null) {
            Arrays.sort(zips);
            for (File zip : zips) {
                try {
                    if (addPayload(zip, "stand-in").isEmpty()) {
                        System.err.println("RAP stand-in: no work item in " + zip);
                    }
                } catch (IOException ex) {
                    System.err.println("RAP stand-in: can't read " + zip + ": " + ex);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rap-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Stops listening. The state is kept for the read-back getters.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * @return the port listened on, or -1 when not started.
     */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * Adds a Pending queue item.
     *
     * @param workitemId the work item to run.
     * @param resourceId the resource (agent) to run it on.
     * @return the queue item id.
     * @throws IllegalArgumentException when the work item doesn't exist.
     */
    public synchronized int addQueueItem(int workitemId, int resourceId) {
        return createQueueItem(workitemId, resourceId, null, null).get("id").getAsInt();
    }

    /**
     * Removes a queue item; the agent then gets 404 for it and cancels its job.
     *
     * @param id the queue item id.
     * @return true when it existed.
     */
    public synchronized boolean removeQueueItem(int id) {
        return queue.remove(id) != null;
    }

    /**
     * @param id a queue item id.
     * @return a copy of the queue item (its status, params...), or null when gone.
     */
    public synchronized JsonObject getQueueItem(int id) {
        JsonObject q = queue.get(id);
        return q == null ? null : q.deepCopy();
    }

    /**
     * @param resourceId a resource id.
     * @return the last agent status stored for it (Idle, Executing...), or null.
     */
    public synchronized String getAgentStatus(int resourceId) {
        return agentStatus.get(resourceId);
    }

    /**
     * @return copies of the registered resources, archived ones included.
     */
    public synchronized List<JsonObject> getResources() {
        return copies(resources.values());
    }

    /**
     * @return copies of the work items, archived ones included.
     */
    public synchronized List<JsonObject> getWorkItems() {
        return copies(workItems.values());
    }

    /**
     * @return copies of the execution log entries, in their order.
     */
    public synchronized List<JsonObject> getExecutionLog() {
        return copies(executionLog);
    }

    /**
     * @return copies of the work item links ({@code workItemId, resourceId, enable}).
     */
    public synchronized List<JsonObject> getWorkItemLinks() {
        return copies(links);
    }

    /**
     * @return the uploaded job reports, in their order.
     */
    public synchronized List<Upload> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * @return the work item imports, in their order.
     */
    public synchronized List<Upload> getImports() {
        return new ArrayList<>(imports);
    }

    // ============================ < State > ============================

    /**
     * Registers the work items of a payload ZIP. A work item whose uid is already known becomes
     * the next version of it.
     */
    private synchronized List<JsonObject> addPayload(File zip, String createdBy) throws IOException {
        List<JsonObject> found = PayloadReader.read(zip);
        if (found.isEmpty()) {
            return found;
        }
        String pid = String.valueOf(nextPayloadId++);
        payloads.put(pid, zip);
        String now = Instant.now().toString();
        for (JsonObject wi : found) {
            int id = nextWorkItemId++;
            wi.addProperty("id", id);
            wi.addProperty("providerId", PROVIDER_ID);
            wi.addProperty("providerName", PROVIDER_NAME);
            wi.addProperty("workitemPayloadId", pid);
            JsonObject previous = latestVersion(wi.get("uid"));
            wi.addProperty("version", previous == null ? 1 : previous.get("version").getAsInt() + 1);
            if (previous != null) {
                wi.addProperty("previousVersionWorkitemId", previous.get("id").getAsInt());
            }
            JsonObject audit = new JsonObject();
            audit.addProperty("createdBy", createdBy);
            audit.addProperty("createdOn", now);
            audit.addProperty("lastModifiedBy", createdBy);
            audit.addProperty("lastModifiedOn", now);
            wi.add("audit", audit);
            wi.addProperty("archived", false);
            workItems.put(id, wi);
        }
        return found;
    }

    /** Returns the newest work item of the uid, or null. */
    private JsonObject latestVersion(JsonElement uid) {
        if (uid == null || uid.isJsonNull()) {
            return null;
        }
        JsonObject latest = null;
        for (JsonObject w : workItems.values()) {
            if (uid.equals(w.get("uid"))) {
                latest = w;
            }
        }
        return latest;
    }

    /** Tells whether a newer version of the work item exists. */
    private boolean isSuperseded(JsonObject wi) {
        JsonElement id = wi.get("id");
        for (JsonObject w : workItems.values()) {
            if (id.equals(w.get("previousVersionWorkitemId"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject createQueueItem(int workitemId, int resourceId, Integer priority,
            String params) {
        JsonObject wi = workItems.get(workitemId);
        if (wi == null) {
            throw new IllegalArgumentException("Unknown work item #" + workitemId);
        }
        JsonObject res = resources.get(resourceId);
        int id = nextQueueItemId++;
        String now = Instant.now().toString();
        JsonObject q = new JsonObject();
        q.addProperty("id", id);
        q.addProperty("runId", id);
        q.addProperty("sourceProvider", PROVIDER_NAME);
        q.addProperty("sourceProviderId", PROVIDER_ID);
        q.addProperty("destProvider", PROVIDER_NAME);
        q.addProperty("destProviderId", PROVIDER_ID);
        q.addProperty("workitem", wi.get("name").getAsString());
        q.addProperty("workitemId", workitemId);
        q.addProperty("itemText", wi.get("name").getAsString());
        q.addProperty("date", now);
        q.addProperty("status", "Pending");
        q.addProperty("lastUpdated", now);
        if (res != null) {
            q.add("resource", res.get("name"));
        }
        q.addProperty("resourceId", resourceId);
        q.addProperty("resourceStatus", agentStatus.get(resourceId));
        q.addProperty("priority", priority == null ? 1 : priority);
        q.addProperty("providerId", PROVIDER_ID);
        q.addProperty("params", params != null ? params : "{\"input\":[],\"output\":[]}");
        queue.put(id, q);
        return q;
    }

    // ============================ < HTTP > ============================

    /** Thrown by a handler to answer with an error status. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        int code = 500;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            try {
                if (path.equals("/Tokens") || path.equals(API + "/Tokens")) {
                    code = tokens(ex, method);
                    return;
                }
                if (!path.startsWith(API + "/")) {
                    throw new HttpError(404, "Not found: " + path);
                }
                if (!authorized(ex)) {
                    throw new HttpError(401, "Missing or invalid token");
                }
                String[] seg = path.substring(API.length() + 1).split("/");
                if (seg.length > 2) {
                    throw new HttpError(404, "Not found: " + path);
                }
                Integer id = seg.length > 1 ? id(seg[1]) : null;
                String route = method + " " + seg[0] + (seg.length > 1 ? "/{id}" : "");
                Object reply;
                synchronized (this) {
                    reply = route(ex, route, id, query);
                }
                code = 200;
                if (reply instanceof File) { // a payload, sent outside the lock
                    sendFile(ex, (File) reply);
                } else {
                    send(ex, code, (JsonElement) reply);
                }
            } catch (HttpError e) {
                code = e.code;
                send(ex, code, error(e.getMessage()));
            } catch (JsonParseException | IllegalArgumentException | ClassCastException
                    | IllegalStateException | UnsupportedOperationException | NullPointerException e) {
                code = 400;
                send(ex, code, error("Bad request: " + e));
            }
        } catch (Exception e) {
            try {
                send(ex, code = 500, error(e.toString()));
            } catch (IOException ignored) {
            }
        } finally {
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            }
            ex.close();
        }
    }

    /**
     * Answers one API call. Returns the JSON to send with 200, or the payload file to send.
     */
    private Object route(HttpExchange ex, String route, Integer id, Map<String, String> query)
            throws Exception {
        switch (route) {
            case "GET Resources": {
                boolean archived = "true".equalsIgnoreCase(query.get("includeArchived"));
                JsonArray a = new JsonArray();
                for (JsonObject r : resources.values()) {
                    if (archived || !r.get("archived").getAsBoolean()) {
                        a.add(r.deepCopy());
                    }
                }
                return success(a);
            }
            case "POST Resources": {
                JsonObject r = body(ex);
                if (!r.has("uid") || r.get("uid").getAsString().isEmpty()) {
                    throw new HttpError(400, "The resource uid is missing");
                }
                int rid = nextResourceId++;
                r.addProperty("id", rid);
                if (!r.has("providerId")) {
                    r.addProperty("providerId", PROVIDER_ID);
                }
                r.addProperty("providerName", PROVIDER_NAME);
                r.addProperty("lastKnownStatus", "Offline");
                if (!r.has("archived")) {
                    r.addProperty("archived", false);
                }
                resources.put(rid, r);
                return success(list(r));
            }
            case "PUT Resources/{id}": {
                JsonObject r = existing(resources, id, "resource");
                merge(r, body(ex));
                return success(list(r));
            }
            case "GET Providers": {
                JsonObject p = new JsonObject();
                p.addProperty("id", PROVIDER_ID);
                p.addProperty("guid", PROVIDER_GUID);
                p.addProperty("name", PROVIDER_NAME);
                p.addProperty("description", "Runs work items on agents");
                p.addProperty("version", "3.0");
                return success(list(p));
            }
            case "GET Config": {
                JsonArray a = new JsonArray();
                for (Map.Entry<String, String> e : config.entrySet()) {
                    JsonObject c = new JsonObject();
                    c.addProperty("param", e.getKey());
                    c.addProperty("value", e.getValue());
                    a.add(c);
                }
                JsonObject rap = new JsonObject();
                rap.add("config", a);
                JsonObject schemas = new JsonObject();
                schemas.add("rap", rap);
                JsonObject data = new JsonObject();
                data.add("schemas", schemas);
                return success(data);
            }
            case "GET Events": {
                JsonArray a = new JsonArray();
                for (int i = 0; i < EVENT_TYPES.length; i++) {
                    JsonObject e = new JsonObject();
                    e.addProperty("id", i + 1);
                    e.addProperty("name", EVENT_TYPES[i]);
                    a.add(e);
                }
                return success(a);
            }
            case "PUT agents/{id}": {
                JsonObject r = existing(resources, id, "resource");
                String status = body(ex).get("status").getAsString();
                agentStatus.put(id, status);
                r.addProperty("lastKnownStatus", status);
                return success(null);
            }
            case "GET JobQueue":
                return success(GSON.toJsonTree(copies(queue.values())));
            case "POST JobQueue": {
                JsonObject b = body(ex);
                int wid = b.get("workitemId").getAsInt();
                existing(workItems, wid, "work item");
                JsonObject q = createQueueItem(wid, b.get("resourceId").getAsInt(),
                        b.has("priority") ? b.get("priority").getAsInt() : null,
                        b.has("params") ? b.get("params").getAsString() : null);
                return success(list(q));
            }
            case "GET JobQueue/{id}":
                return existing(queue, id, "queue item").deepCopy();
            case "PUT JobQueue/{id}": {
                JsonObject q = existing(queue, id, "queue item");
                JsonObject b = body(ex);
                if (b.has("status")) {
                    q.addProperty("status", b.get("status").getAsString());
                }
                if (b.has("params")) {
                    // The new params replace the input or output lists they hold
                    JsonObject p = JsonParser.parseString(q.get("params").getAsString()).getAsJsonObject();
                    merge(p, JsonParser.parseString(b.get("params").getAsString()).getAsJsonObject());
                    q.addProperty("params", p.toString());
                }
                q.addProperty("lastUpdated", Instant.now().toString());
                return success(list(q));
            }
            case "DELETE JobQueue/{id}":
                existing(queue, id, "queue item");
                queue.remove(id);
                return success(null);
            case "GET Workitems": {
                boolean archived = "true".equalsIgnoreCase(query.get("includeArchived"));
                boolean latest = "true".equalsIgnoreCase(query.get("latest"));
                JsonArray a = new JsonArray();
                for (JsonObject w : workItems.values()) {
                    if ((archived || !w.get("archived").getAsBoolean()) && !(latest && isSuperseded(w))) {
                        a.add(w.deepCopy());
                    }
                }
                return success(a);
            }
            case "GET Workitems/{id}":
                return success(list(existing(workItems, id, "work item")));
            case "PUT Workitems/{id}": {
                JsonObject w = existing(workItems, id, "work item");
                merge(w, body(ex));
                w.getAsJsonObject("audit").addProperty("lastModifiedOn", Instant.now().toString());
                return success(list(w));
            }
            case "GET WorkitemPayloads/{id}": {
                File zip = payloads.get(String.valueOf(id));
                if (zip == null) {
                    throw new HttpError(404, "Unknown work item payload #" + id);
                }
                return zip;
            }
            case "POST ExecutionLog": {
                JsonObject e = body(ex);
                e.addProperty("id", nextLogId++);
                e.addProperty("received", Instant.now().toString());
                executionLog.add(e);
                return success(list(e));
            }
            case "GET JobResults/{id}": {
                knownJob(id);
                JsonObject r = new JsonObject();
                r.addProperty("jobId", id);
                return success(r);
            }
            case "POST JobReports/{id}":
                knownJob(id);
                saveReport(ex, id);
                return success(null);
            case "POST WorkitemImports":
                return success(importWorkItems(ex));
            case "POST WorkitemResources": {
                JsonObject b = body(ex);
                int wid = b.get("workItemId").getAsInt();
                existing(workItems, wid, "work item");
                links.removeIf(l -> l.get("workItemId").equals(b.get("workItemId"))
                        && l.get("resourceId").equals(b.get("resourceId")));
                links.add(b);
                return success(list(b));
            }
            default:
                throw new HttpError(404, "Not found: " + route);
        }
    }

    /**
     * GET: a token for the configured user, given by Basic auth. DELETE: drops the token.
     */
    private int tokens(HttpExchange ex, String method) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if ("GET".equals(method)) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                send(ex, 401, error("Invalid user name or password"));
                return 401;
            }
            String token = UUID.randomUUID().toString();
            long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
            synchronized (this) {
                tokens.put(token, expires);
            }
            JsonObject u = new JsonObject();
            u.addProperty("name", user);
            u.addProperty("lictype", "agent");
            JsonObject session = new JsonObject();
            session.addProperty("token", token);
            session.addProperty("expires", expires);
            session.add("user", u);
            JsonObject rapConfig = new JsonObject();
            rapConfig.addProperty("defaultMaxUploadSize", MAX_UPLOAD_SIZE);
            JsonObject data = new JsonObject();
            data.addProperty("serverVersion", "3.0");
            data.addProperty("serverVersionInfo", "RAP server stand-in");
            data.add("session", session);
            data.add("rapConfig", rapConfig);
            send(ex, 200, success(data));
            return 200;
        } else if ("DELETE".equals(method)) {
            if (!authorized(ex)) {
                send(ex, 401, error("Missing or invalid token"));
                return 401;
            }
            synchronized (this) {
                tokens.remove(auth.substring(7));
            }
            send(ex, 200, success(null));
            return 200;
        }
        send(ex, 405, error("Method not allowed"));
        return 405;
    }

    private synchronized boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return false;
        }
        Long expires = tokens.get(auth.substring(7));
        return expires != null && expires > System.currentTimeMillis();
    }

    /** Stores a job report upload: the reportML JSON and the ZIP. */
    private void saveReport(HttpExchange ex, int queueItemId) throws Exception {
        List<Multipart.Part> parts = Multipart.parse(
                ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        Multipart.Part json = Multipart.get(parts, "reportML");
        Multipart.Part file = Multipart.get(parts, "reportFile");
        if (file == null) {
            throw new HttpError(400, "The reportFile part is missing");
        }
        File dir = new File(folder, "reports" + File.separator + queueItemId + "_" + (reports.size() + 1));
        Files.createDirectories(dir.toPath());
        String text = json == null ? null : json.text();
        if (text != null) {
            Files.write(new File(dir, "reportML.json").toPath(), json.data);
        }
        File zip = new File(dir, safeName(file.filename, "report.zip"));
        Files.write(zip.toPath(), file.data);
        reports.add(new Upload(queueItemId, text, zip));
    }

    /** Stores the ZIPs of a work item import and registers their work items. */
    private JsonArray importWorkItems(HttpExchange ex) throws Exception {
        String length = ex.getRequestHeaders().getFirst("Content-Length");
        if (length != null && Long.parseLong(length) > MAX_UPLOAD_SIZE) {
            throw new HttpError(502, "The upload is too large");
        }
        List<Multipart.Part> parts = Multipart.parse(
                ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        Multipart.Part by = Multipart.get(parts, "uploadedBy");
        String uploadedBy = by == null ? null : by.text();
        String name = "agent";
        if (uploadedBy != null) {
            JsonElement n = JsonParser.parseString(uploadedBy).getAsJsonObject().get("name");
            if (n != null && !n.isJsonNull()) {
                name = n.getAsString();
            }
        }
        JsonArray created = new JsonArray();
        for (Multipart.Part p : parts) {
            if (p.filename == null) {
                continue;
            }
            File zip = unique(folder, safeName(p.filename, "import.zip"));
            Files.write(zip.toPath(), p.data);
            List<JsonObject> items;
            try {
                items = addPayload(zip, name);
            } catch (IOException e) {
                items = Collections.emptyList();
            }
            if (items.isEmpty()) {
                Files.delete(zip.toPath());
                throw new HttpError(400, "No work item found in " + p.filename);
            }
            for (JsonObject wi : items) {
                created.add(wi.deepCopy());
            }
            imports.add(new Upload(0, uploadedBy, zip));
        }
        if (created.size() == 0) {
            throw new HttpError(400, "No file to import");
        }
        return created;
    }

    private void knownJob(Integer id) throws HttpError {
        if (id < 1 || id >= nextQueueItemId) {
            throw new HttpError(404, "Unknown job #" + id);
        }
    }

    private static JsonObject existing(Map<Integer, JsonObject> table, Integer id, String what)
            throws HttpError {
        JsonObject o = table.get(id);
        if (o == null) {
            throw new HttpError(404, "Unknown " + what + " #" + id);
        }
        return o;
    }

    /** Copies the non-null members of the update except the id. */
    private static void merge(JsonObject target, JsonObject update) {
        for (Map.Entry<String, JsonElement> e : update.entrySet()) {
            if (!"id".equals(e.getKey()) && !e.getValue().isJsonNull()) {
                target.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject success(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static JsonArray list(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o.deepCopy());
        return a;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> objects) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : objects) {
            l.add(o.deepCopy());
        }
        return l;
    }

    private static Integer id(String s) throws HttpError {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "Not an id: " + s);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** Keeps the last path element of an uploaded file name, with safe characters only. */
    private static String safeName(String name, String fallback) {
        String s = name == null ? "" : name.replace('\\', '/');
        s = s.substring(s.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? fallback : s;
    }

    /** Returns a file of the folder with the name, numbered when it exists. */
    private static File unique(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, dot > 0 ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i);
        }
        return f;
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] b = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        // A fixed length gives the Content-Length header, from which the agent shows the progress
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ============================ < Command line > ============================

    /**
     * Runs the stand-in, or with {@code add} / {@code remove} changes the queue of a running one
     * (see the class description).
     *
     * @param args the command line.
     * @throws Exception when the stand-in can't start or the command fails.
     */
    public static void main(String[] args) throws Exception {
        String command = args.length > 0 && !args[0].startsWith("--") ? args[0] : null;
        Map<String, String> o = new HashMap<>();
        o.put("port", "8090");
        o.put("user", "rap");
        o.put("password", "rap");
        o.put("folder", "rapstub");
        for (int i = command == null ? 0 : 1; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                usage("Bad option: " + args[i]);
            }
            if (!OPTIONS.contains(args[i].substring(2))) {
                usage("Unknown option: " + args[i]);
            }
            o.put(args[i].substring(2), args[i + 1]);
        }
        int port = Integer.parseInt(o.get("port"));
        if (command == null) {
            RapServerStub rap = new RapServerStub();
            rap.verbose = true;
            rap.start(port, o.get("user"), o.get("password"), new File(o.get("folder")));
            System.out.println("RAP server stand-in at http://127.0.0.1:" + rap.getPort()
                    + " (user '" + o.get("user") + "'), payload folder "
                    + new File(o.get("folder")).getAbsolutePath());
            for (JsonObject w : rap.getWorkItems()) {
                System.out.println("  work item #" + w.get("id") + " " + w.get("name") + " (payload "
                        + rap.payloads.get(w.get("workitemPayloadId").getAsString()).getName() + ")");
            }
            return; // the server thread keeps running
        }
        try {
            command(command, port, o);
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }

    /** Runs the add or remove command against the stand-in listening on the port. */
    private static void command(String command, int port, Map<String, String> o) throws IOException {
        String base = "http://127.0.0.1:" + port;
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (o.get("user") + ":" + o.get("password")).getBytes(StandardCharsets.UTF_8));
        String token = JsonParser.parseString(call("GET", base + "/Tokens?lictype=agent", basic, null))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonObject("session").get("token").getAsString();
        String bearer = "Bearer " + token;
        if ("add".equals(command)) {
            if (!o.containsKey("workitem")) {
                usage("add needs --workitem");
            }
            String resource = o.get("resource");
            if (resource == null) { // the resource registered last
                JsonArray a = JsonParser.parseString(call("GET", base + API + "/Resources", bearer, null))
                        .getAsJsonObject().getAsJsonArray("data");
                if (a.size() == 0) {
                    usage("No resource is registered yet: start the agent first or give --resource");
                }
                resource = a.get(a.size() - 1).getAsJsonObject().get("id").getAsString();
            }
            JsonObject b = new JsonObject();
            b.addProperty("workitemId", Integer.parseInt(o.get("workitem")));
            b.addProperty("resourceId", Integer.parseInt(resource));
            JsonObject q = JsonParser.parseString(call("POST", base + API + "/JobQueue", bearer, b.toString()))
                    .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
            System.out.println("Queue item #" + q.get("id") + " added: work item #" + q.get("workitemId")
                    + " on resource #" + q.get("resourceId"));
        } else if ("remove".equals(command)) {
            if (!o.containsKey("queueitem")) {
                usage("remove needs --queueitem");
            }
            call("DELETE", base + API + "/JobQueue/" + Integer.parseInt(o.get("queueitem")), bearer, null);
            System.out.println("Queue item #" + o.get("queueitem") + " removed");
        } else {
            usage("Unknown command: " + command);
        }
        call("DELETE", base + "/Tokens", bearer, null);
    }

    private static void usage(String message) {
        System.err.println(message + "\nUsage:\n"
                + "  RapServerStub [--port 8090] [--user rap] [--password rap] [--folder rapstub]\n"
                + "  RapServerStub add --workitem ID [--resource ID] [--port 8090] [--user rap] [--password rap]\n"
                + "  RapServerStub remove --queueitem ID [--port 8090] [--user rap] [--password rap]");
        System.exit(2);
    }

    /** Makes one call to a running stand-in and returns the response body. */
    private static String call(String method, String url, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String s = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + method + " " + url + ": " + s);
            }
            return s;
        } finally {
            c.disconnect();
        }
    }
}
