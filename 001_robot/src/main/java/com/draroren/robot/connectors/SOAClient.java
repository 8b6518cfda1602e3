package com.draroren.robot.connectors;

import com.draroren.robot.preferences.PreferenceContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A client of the web service of the test management server (the "tplan.*" settings of
 * {@link IntegrationConstants}): it asks for the instructions of a test script, an XML document
 * with ScriptInstruction elements (see StructureConverter). The request is an HTTP GET of the
 * service address with the database and script number as query parameters and the user and
 * password as basic authentication.
 */
public class SOAClient implements IntegrationConstants {

    private boolean debug;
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
     * @param c the container with the "tplan.url", "tplan.user", "tplan.password" and "tplan.database" values.
     */
    public void setCredentials(PreferenceContainer c) {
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
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("The address of the test management server is not set.");
        }
        String q = "scriptNumber=" + URLEncoder.encode(scriptNumber, "UTF-8")
                + (database == null ? "" : "&database=" + URLEncoder.encode(database, "UTF-8"));
        URL u = new URL(url.trim() + (url.contains("?") ? "&" : "?") + q);
        if (debug) {
            System.out.println("SOAClient: GET " + u);
        }
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        if (user != null && !user.isEmpty()) {
            String auth = user + ":" + (password == null ? "" : password);
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        int code = con.getResponseCode();
        if (debug) {
            System.out.println("SOAClient: HTTP " + code + " " + con.getResponseMessage());
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("The server answered " + code + " " + con.getResponseMessage());
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        try (InputStream in = con.getInputStream()) {
            return f.newDocumentBuilder().parse(in);
        }
    }
}
