/*
 * Stand-in for the test management server's web service (the "tplan.url" of the Robot's
 * connector, com.draroren.robot.connectors.SOAClient), written for tests and local runs. It is not
 * that server: it keeps its state in memory (and optionally in a folder), listens on the loopback
 * interface only and answers only the calls SOAClient makes.
 */
package com.draroren.robot.stubs.tpm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stand-in for the test management server, for tests and local runs of the Robot's connector.
 * It keeps the instructions (steps) of test scripts it was given and the results it receives,
 * all XML in the namespace {@link #NS}. The service lies at {@code /soa}:
 * <ul>
 * <li>{@code GET /soa?scriptNumber=N[&database=D]}: the instructions of script N, an
 * {@code ArrayOfScriptInstruction} document with {@code ScriptInstruction} elements
 * ({@code Name}, {@code InputData}, {@code ExpectedResults}, {@code Notes}); 404 for an unknown
 * script;</li>
 * <li>{@code PUT /soa?scriptNumber=N}: stores the instructions of script N (the request body);</li>
 * <li>{@code POST /soa[?database=D]}: stores results, an {@code ArrayOfScriptResult} document of
 * {@code ScriptResult} elements ({@code ScriptNumber}, {@code Name}, {@code StepResults} of
 * {@code StepResult} elements); every script must be known (404 otherwise); the answer is
 * {@code <ResultId>} with the id given to the results;</li>
 * <li>{@code GET /soa/results}: the results received so far, each in a {@code Received} element
 * with its {@code Id} and {@code Database}.</li>
 * </ul>
 * Requests carry the user and password by basic authentication (401 otherwise).
 * <p>
 * With a folder, the instructions of script N are read at start from {@code <folder>/N.xml}, and
 * received results are saved as {@code <folder>/results/<id>.xml}.
 * <p>
 * Command line (the options have the defaults shown):
 * <pre>
 * TpmServerStub [--port 8091] [--user tpm] [--password tpm] [--folder tpmstub]
 * </pre>
 */
public class TpmServerStub {

    /** The XML namespace of the service. */
    public static final String NS = "http://schemas.datacontract.org/2004/07/TPlan.SOA";

    /** The path of the service. */
    static final String PATH = "/soa";

    private static final List<String> OPTIONS = Arrays.asList("port", "user", "password", "folder");

    private HttpServer server;
    private ExecutorService executor;
    private String user;
    private String password;
    private File folder;
    private boolean verbose;

    private final Map<String, String> scripts = new LinkedHashMap<>();
    private final List<String> results = new ArrayList<>();

    // ============================ < Public API > ============================

    /**
     * Reads the instruction files of the folder and starts listening on 127.0.0.1.
     *
     * @param port the port, 0 for any free port.
     * @param user the only user name accepted.
     * @param password its password.
     * @param folder the folder of instruction files and received results, or null to keep
     * everything in memory only.
     * @throws IOException when a file can't be read or the port can't be bound.
     */
    public synchronized void start(int port, String user, String password, File folder) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started");
        }
        this.user = user;
        this.password = password;
        this.folder = folder;
        if (folder != null) {
            Files.createDirectories(folder.toPath());
            File[] files = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".xml"));
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    String number = f.getName().substring(0, f.getName().length() - 4);
                    putScript(number, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tpm-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops listening. The state is kept. */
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
     * Stores the instructions of a script, as a PUT does.
     *
     * @param number the script number.
     * @param xml the instructions document.
     * @return the number of instructions.
     * @throws IOException when the XML can't be parsed or is not in the namespace {@link #NS}.
     */
    public synchronized int putScript(String number, String xml) throws IOException {
        Document d = parse(xml);
        scripts.put(number, xml);
        return d.getElementsByTagNameNS(NS, "ScriptInstruction").getLength();
    }

    /**
     * @return the results received, as the XML documents sent (their root with the attribute
     * {@code Database}), in their order (id = index + 1).
     */
    public synchronized List<String> getResults() {
        return new ArrayList<>(results);
    }

    // ============================ < HTTP > ============================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (verbose) {
                System.out.println(method + " " + ex.getRequestURI());
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tpm\"");
                send(ex, 401, "text/plain", "Wrong user or password");
            } else if (path.equals(PATH + "/results") && method.equals("GET")) {
                send(ex, 200, "text/xml", listResults());
            } else if (!path.equals(PATH) && !path.equals(PATH + "/")) {
                send(ex, 404, "text/plain", "No service at " + path);
            } else if (method.equals("GET") || method.equals("PUT")) {
                String number = q.get("scriptNumber");
                if (number == null || number.isEmpty()) {
                    send(ex, 400, "text/plain", "The parameter scriptNumber is missing");
                } else if (method.equals("PUT")) {
                    int n = putScript(number, body(ex));
                    send(ex, 200, "text/plain", "Stored " + n + " instruction(s) of script " + number);
                } else {
                    String xml;
                    synchronized (this) {
                        xml = scripts.get(number);
                    }
                    if (xml == null) {
                        send(ex, 404, "text/plain", "Unknown script " + number);
                    } else {
                        send(ex, 200, "text/xml", xml);
                    }
                }
            } else if (method.equals("POST")) {
                receiveResults(ex, body(ex), q.get("database"));
            } else {
                send(ex, 405, "text/plain", "Method not allowed: " + method);
            }
        } catch (IOException e) {
            send(ex, 400, "text/plain", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Stores posted results when all their scripts are known and answers their id. */
    private void receiveResults(HttpExchange ex, String xml, String database) throws IOException {
        Document d = parse(xml);
        NodeList l = d.getElementsByTagNameNS(NS, "ScriptNumber");
        int id;
        synchronized (this) {
            for (int i = 0; i < l.getLength(); i++) {
                String number = l.item(i).getTextContent().trim();
                if (!scripts.containsKey(number)) {
                    send(ex, 404, "text/plain", "Unknown script " + number);
                    return;
                }
            }
            d.getDocumentElement().setAttribute("Database", database == null ? "" : database);
            xml = toXml(d);
            results.add(xml);
            id = results.size();
            if (folder != null) {
                File dir = new File(folder, "results");
                Files.createDirectories(dir.toPath());
                Files.write(new File(dir, id + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (verbose) {
            System.out.println("Received result " + id + ": " + l.getLength() + " script(s), "
                    + d.getElementsByTagNameNS(NS, "StepResult").getLength() + " step result(s)");
        }
        send(ex, 200, "text/xml", "<ResultId xmlns=\"" + NS + "\">" + id + "</ResultId>");
    }

    /** Returns the received results in one document. */
    private synchronized String listResults() throws IOException {
        try {
            Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = out.createElementNS(NS, "ReceivedResults");
            out.appendChild(root);
            for (int i = 0; i < results.size(); i++) {
                Element r = out.createElementNS(NS, "Received");
                r.setAttribute("Id", String.valueOf(i + 1));
                r.appendChild(out.importNode(parse(results.get(i)).getDocumentElement(), true));
                root.appendChild(r);
            }
            return toXml(out);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    private static String toXml(Document d) throws IOException {
        try {
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(w));
            return w.toString();
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e);
        }
    }

    private boolean authorized(String header) {
        if (user == null) {
            return true;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    /** Parses an XML document of the service's namespace. */
    private static Document parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            if (!NS.equals(d.getDocumentElement().getNamespaceURI())) {
                throw new IOException("The XML is not in the namespace " + NS);
            }
            return d;
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException("Malformed XML: " + e.getMessage());
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    // ============================ < Command line > ============================

    /**
     * Runs the stand-in until the JVM is stopped.
     *
     * @param args the options, see the class description.
     * @throws Exception when it can't start.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        o.put("port", "8091");
        o.put("user", "tpm");
        o.put("password", "tpm");
        o.put("folder", "tpmstub");
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length || !OPTIONS.contains(args[i].substring(2))) {
                System.err.println("Bad option: " + args[i]);
                System.err.println("Usage: TpmServerStub [--port 8091] [--user tpm] [--password tpm] [--folder tpmstub]");
                System.exit(2);
            }
            o.put(args[i].substring(2), args[i + 1]);
        }
        TpmServerStub s = new TpmServerStub();
        s.verbose = true;
        File folder = new File(o.get("folder"));
        s.start(Integer.parseInt(o.get("port")), o.get("user"), o.get("password"), folder);
        System.out.println("Test management server stand-in at http://127.0.0.1:" + s.getPort() + PATH
                + " (user '" + o.get("user") + "'), folder " + folder.getAbsolutePath());
        synchronized (s) {
            for (String number : s.scripts.keySet()) {
                System.out.println("  script " + number);
            }
        }
    }
}
