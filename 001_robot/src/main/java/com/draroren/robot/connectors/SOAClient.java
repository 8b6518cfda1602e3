package com.draroren.robot.connectors;

import com.draroren.robot.preferences.UserConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A client of the web service of the test management server (the "tplan.*" settings of
 * {@link IntegrationConstants}). It asks for the instructions of a test script, an XML document
 * with ScriptInstruction elements (see StructureConverter), by an HTTP GET of the service address
 * with the database and script number as query parameters, and it sends test results, an XML
 * document with ScriptResult elements, by an HTTP POST of the service address with the database
 * as query parameter. The user and password go as basic authentication.
 */
public class SOAClient implements IntegrationConstants {

    private boolean debug;
    /**
     * All null until setCredentials is called.
     */
    private String url, user, password, database;

    /** Creates a client without an address. */
    public SOAClient() {
    }

    /** @param debug true to print the requests and responses to the console. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Takes the service address, user, password and database.
     * @param c the configuration with the "tplan.url", "tplan.user", "tplan.password" and "tplan.database" values.
     */
    public void setCredentials(UserConfiguration c) {
        url = c.getString(TPLAN_PARAM_SOA);
        user = c.getString(TPLAN_PARAM_USER);
        password = c.getString(TPLAN_PARAM_PASSWORD);
        database = c.getString(TPLAN_PARAM_DATABASE);
    }

    /**
     * Gets the instructions of a test script.
     * @param scriptNumber the script number.
     * @return the XML document of the instructions.
     * @throws Exception if no address is set, the server fails or the answer is not XML.
     */
    public Document getScriptInstructions(String scriptNumber) throws Exception {
        return call("GET", "scriptNumber=" + URLEncoder.encode(scriptNumber, "UTF-8"), null);
    }

    /**
     * Sends test results.
     * @param results the XML of the results (ScriptResult elements).
     * @return the id the server gave the results.
     * @throws Exception if no address is set, the server refuses the results or fails.
     */
    public String putScriptResults(String results) throws Exception {
        // The id is the trimmed text of the answer's root element.
        return call("POST", null, results).getDocumentElement().getTextContent().trim();
    }

    /** Makes a request of the service and parses its XML answer. */
    private Document call(String method, String query, String body) throws Exception {
        // This check comes before any connection is opened.
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("The address of the test management server is not set.");
        }
        // Spaces become '+'. For example, database "QA 1" and script 12 give
        // "database=QA+1&scriptNumber=12".
        String q = database == null || database.isEmpty() ? "" : "database=" + URLEncoder.encode(database, "UTF-8");
        if (query != null) {
            q = q.isEmpty() ? query : q + "&" + query;
        }
        URL u = new URL(url.trim() + (q.isEmpty() ? "" : (url.contains("?") ? "&" : "?") + q));
        if (debug) {
            // The body is printed, but the Authorization header is not.
            System.out.println("SOAClient: " + method + " " + u + (body == null ? "" : "\n" + body));
        }
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setRequestMethod(method);
        if (user != null && !user.isEmpty()) {
            // An empty user sends no authentication. A null password is sent as empty.
            String auth = user + ":" + (password == null ? "" : password);
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            // Output has to be enabled before getOutputStream, and the body has to be written
            // before the response code is read.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This sends the request and waits for the answer.
        int code = con.getResponseCode();
        if (debug) {
            System.out.println("SOAClient: HTTP " + code + " " + con.getResponseMessage());
        }
        // Only 200 counts as success. 201 or 204 are reported as failures.
        if (code != HttpURLConnection.HTTP_OK) {
            String msg = con.getResponseMessage();
            // The error stream can be null, and then only the status message is reported.
            InputStream err = con.getErrorStream();
            if (err != null) {
                try (InputStream in = err) {
                    msg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            throw new IOException("The server answered " + code + ": " + msg);
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The answer is parsed without loading any external entities or DTDs it names. setFeature
        // throws if the parser lacks one of these features.
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setXIncludeAware(false);
        try (InputStream in = con.getInputStream()) {
            return f.newDocumentBuilder().parse(in);
        }
    }
}
