package com.draroren.robot.rap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP server on the loopback interface that serves local XML reports. Browsers do not
 * apply an XSL stylesheet to a <code>file:</code> document, so such a report is opened through
 * this server instead.
 */
class HttpServer {

    /**
     * Created on the first XML file URL and kept for the life of the process; this class never
     * stops it.
     */
    private static com.sun.net.httpserver.HttpServer server;

    /** Folders served, by their context path. */
    private static final Map<File, String> contexts = new HashMap<>();

    /**
     * Returns the URL to open in a browser: a <code>file:</code> URL of an XML document is
     * rewritten to the same file served by this server, any other URL is returned as it is.
     * @param url a URL.
     * @return the URL to open.
     */
    static synchronized String checkIfServeWithServer(String url) {
        // Returned unchanged: null, any non-file URL, and files without an .xml extension in any
        // case.
        if (url == null || !url.startsWith("file:") || !url.toLowerCase().endsWith(".xml")) {
            return url;
        }
        try {
            File f = new File(URI.create(url));
            final File dir = f.getParentFile();
            if (server == null) {
                server = com.sun.net.httpserver.HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                // A null executor runs every request on the server's own dispatcher thread, one at
                // a time.
                server.setExecutor(null);
                server.start();
            }
            String ctx = contexts.get(dir);
            if (ctx == null) {
                // Contexts are numbered by map size, "/0/", "/1/" and so on; numbers stay unique
                // because entries are never removed.
                ctx = "/" + contexts.size() + "/";
                contexts.put(dir, ctx);
                final String prefix = ctx;
                server.createContext(ctx, exchange -> {
                    // "/0/report.xml" becomes "report.xml", so files beside the report, such as
                    // its stylesheet, are served too.
                    File file = new File(dir, exchange.getRequestURI().getPath().substring(prefix.length()));
                    // A path whose canonical form leaves the folder, e.g. through "..", gets a 404
                    // like a missing file.
                    if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                        // The length is sent before the body, so the file must not change size
                        // while it is copied.
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    exchange.close();
                });
            }
            return "http://127.0.0.1:" + server.getAddress().getPort() + ctx + f.getName();
        } catch (IOException | IllegalArgumentException ex) {
            ex.printStackTrace();
            return url;
        }
    }
}
