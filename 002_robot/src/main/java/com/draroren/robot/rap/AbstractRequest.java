package com.draroren.robot.rap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An internal class that is used in all asynchronous requests.
 * 
 */
abstract class AbstractRequest extends Thread implements RAP3Constants {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Gson GSON_PRETTY = new GsonBuilder().disableHtmlEscaping()
            .setPrettyPrinting().create();

    protected StringBuilder responseJson;
    protected Exception error;
    protected boolean done;
    protected boolean debug;
    
    static {
    	// An empty list of disabled schemes re-enables Basic authentication for HTTPS tunnelling
    	// through a proxy. The JDK disables it by default, and ConfigAuthenticator depends on it.
    	// The property is set once when the class loads and affects the whole JVM.
    	System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    	// This installs a JVM-wide default authenticator, so every HttpURLConnection in the
    	// process gets these proxy credentials when a proxy asks for them.
    	Authenticator.setDefault(new ConfigAuthenticator());
    }

    private static class ConfigAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {

            // The parameters are read again on every challenge, so changes to the proxy settings
            // apply without reinstalling the authenticator.
            ParameterMap params = RAP3Client.getInstance().getParameters();
            Object value = params.get("rap.agent.proxy.enable");
            boolean enabled = value == null ? false :
                    Boolean.parseBoolean(value.toString());

            // Only a proxy's challenge gets the proxy credentials, not a server's.
            if (enabled && getRequestorType() == RequestorType.PROXY) {
                value = params.get("rap.agent.proxy.authenticate");
                enabled = value == null ? false :
                        Boolean.parseBoolean(value.toString());
                if (enabled) {
                    String pass = (String) params.get("rap.agent.proxy.password");
                    // Returning null when no password is set makes the connection fail with the
                    // proxy's challenge status instead of sending empty credentials.
                    if (pass != null) {
                        return (new PasswordAuthentication(
                                (String) params.get("rap.agent.proxy.user"),
                                pass.toCharArray()
                        ));
                    }
                }
            }

            return null;
        }
    }

    private boolean simulateRandomRecoverableError = false;

    /**
     * Performs the request. Called from {@link #run()}.
     */
    protected abstract void perform() throws Exception;

    /**
     * Performs the request and records the error, if any, and completion.
     */
    @Override
    public void run() {
        // Any exception from perform is stored rather than thrown. Callers must check getError
        // after isDone turns true.
        try {
            perform();
        } catch (Exception ex) {
            this.error = ex;
        } finally {
            // done is set even on failure. The field is not volatile, so polling threads may not
            // see the change promptly.
            this.done = true;
        }
    }

    public <T> T fromJson(String json, Class<T> classOfT) throws IOException {
        try {
            return GSON.fromJson(json, classOfT);
        } catch (JsonSyntaxException jse) {
            if (debug) {
                // Print the parsed data into the stderr
                System.err.println("JSON parser error for the data of:\n" + json);
                jse.printStackTrace();
            }
            throw new IOException("JSON parser error: unrecognized response from the server:\n" + json,
                    jse);
        }
    }

    /**
     * Encodes the given image as PNG and returns it Base64-encoded.
     *
     * @param img The image to be encoded.
     * @return The Base64-encoded PNG data.
     */
    protected byte[] imageToBase64(BufferedImage img) throws IOException {
        ByteArrayOutputStream output =
                new ByteArrayOutputStream();
        ImageIO.write(img, "png", output);
        return Base64.getEncoder().encode(output.toByteArray());
    }

    /**
     * Sends the given request to the given URL and returns the response body
     * encoded as JSON in String.
     * 
     * @param url The URL to send the request to
     * @param json The request as a JSON data encoded in StringBuilder to be
     *        posted into the server
     * @param method The HTTP method
     * @param httpCode The value of the response code will be filled into the
     *        first element. The argument can be null. Note the method can
     *        recurse when it needs to receive the authentication token and the
     *        response code X then may be irrelevant. For example, the getToken
     *        call receives code 200 while if it fails, the finally returned
     *        code will reflect the error for the getToken request
     * @param properties The request properties such as the token
     * @param headers Pairs of header names and values
     * 
     * @return A non-null StringBuilder with the JSON data of the response
     */
    protected StringBuilder postJson(String url, StringBuilder json, String method,
            int[] httpCode, Map<String, Object> properties,
            String... headers)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        return postJson(url, json, method, httpCode, true, properties, headers);
    }

    /**
     * The private implementation method of the public method with the same name
     * but without the 'recurse' argument. Note the method can recurse when it
     * needs to receive the authentication token.
     */
    private StringBuilder postJson(String url, StringBuilder json, String method,
            int[] httpCode, boolean recurse, Map<String, Object> properties,
           String... headers)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        if (url == null) {
            throw new IllegalArgumentException("The argument URL can't be null.");
        }
        // check the headers
        if (headers != null && (headers.length % 2) == 1) {
            throw new IllegalArgumentException("There must be an even number of header arguments!");
        }

        StringBuilder log = debug ? new StringBuilder() : null;
        StringBuilder sb = new StringBuilder();
        HttpURLConnection con = null;
        Proxy proxy =  getManualProxy();
        
        try {

            simulateRandomRecoverableError();
            
            boolean doOutput = false;
            Map<String, String> heads = new HashMap<String, String>();
            heads.put("Accept", "application/json");

            // DELETE never sends a body, even when json is given. Content-Length counts chars
            // rather than UTF-8 bytes. The JDK restricts setting this header, so the real length
            // comes from the body actually written.
            if (json != null && json.length() > 0 &&
                    "DELETE".equalsIgnoreCase(method) == false) {
                heads.put("Content-Type", "application/json; charset=utf-8");
                heads.put("Content-Length", String.valueOf(
                        json == null ? 0 : json.length()));
                doOutput = true;
            } else if ("POST".equals(method)) {
                // When the POST request does not contain any data, the content
                // length is set to zero explicitly.
                heads.put("Content-Length", String.valueOf(0));
                doOutput = true;
            }

            // Apply the headers from the argument array if any
            if (headers != null) {
                for (int i = 0; i < headers.length; i += 2) {
                    // Caller headers are applied after the defaults and can override Accept and
                    // Content-Type. A stored token set below still replaces any Authorization
                    // passed here.
                    heads.put(headers[i], headers[i + 1]);
                }
            }

            // Apply the token if available
            String token = (String) properties.get("token");
            if (token != null) {
                heads.put("Authorization", "Bearer " + token);
            }

            if (debug) {
                log.append("==================\n\n");
                log.append("RAP3 Agent").append("/").append(
                        getClass().getSimpleName());
                log.append(": ");
                log.append(method).append(" ").append(url);
                if (heads.isEmpty() == false) {
                    log.append("\n  headers:");
                    for (String head : heads.keySet()) {
                        log.append("\n    ").append(head).append(": ").append(
                                "Authorization".equals(head) ? "***" : heads.get(head));
                    }
                }
            }

            URL myurl = new URL(url);
            con = (HttpURLConnection) (proxy == null ? myurl.openConnection() :
                    myurl.openConnection(proxy));

            // Set the timeout explicitly to 30 secs. 
            con.setConnectTimeout(30000);
            con.setRequestMethod(method);

            con.setDoInput(true);

            // Set each header into the connections
            for (String head : heads.keySet()) {
                con.setRequestProperty(head, heads.get(head));
            }

            if (doOutput) {
                // Write the request body
                if (debug) {
                    log.append("\n  data:\n").append(json).append("\n");
                }
                con.setDoOutput(doOutput);
                Writer output = null;
                output = new OutputStreamWriter(con.getOutputStream(),
                        Charset.forName("UTF-8"));
                if (json != null && json.length() > 0) {
                    output.append(json);
                }
                output.close();
            }

            int code = con.getResponseCode();

            if (debug) {
                log.append("  response code: ").append(code).append("\n");
            }

            if (httpCode != null && httpCode.length > 0) {
                httpCode[0] = code;
            }

            // A 401 or 403 is treated as a stale token. The token is dropped, a new one is
            // fetched, and the request is retried exactly once with recurse=false, so repeated
            // rejections can't loop forever. The caller's properties map is changed in place.
            if ((code == 401 || code == 403) && recurse) {
                // Probably the token was expired
                if (debug) {
                    log.append("******************\n");
                    log.append("Received ").append(code).append(" (stale token)\n");
                    log.append("********************\n");
                }
                token = null;
                properties.remove("token");
                con.disconnect();
                authenticate(properties);
                return postJson(url, json, method, httpCode, false, properties,
                        headers);
            }

            // A 4xx or 5xx body is read from the error stream, which is null when the response
            // has no body; that reads as an empty body.
            InputStream is = code < 400 ? con.getInputStream() :
                    con.getErrorStream();
            if (is == null) {
                is = InputStream.nullInputStream();
            }

            InputStreamReader input = new InputStreamReader(is,
                    Charset.forName("UTF-8"));

            // The response is read one char at a time into sb. sb is returned even for error
            // codes, so callers must look at httpCode to tell success from failure.
            for (int c = input.read(); c != -1; c = input.read()) {
                sb.append((char) c);
            }

            //Remove the UTF-8 BOM characters if applied
            if (sb.length() >= 3
                    && sb.charAt(0) == 0xef
                    && sb.charAt(1) == 0xbb
                    && sb.charAt(2) == 0xbf) {
                sb.delete(0, 3);
            }

            input.close();

            if (debug) {
                String s = sb.toString().trim();
                if (s.startsWith("{") && s.endsWith("}")) {
                    try {
                        s = GSON_PRETTY.toJson(GSON.fromJson(sb.toString(), Object.class));
                    } catch (Exception ignored) {
                    }
                }
                log.append("  response:\n    ").append(s).append("\n");
            }
        } catch (UnknownHostException ue) {
            // For a clearer error message printed into the output
            String msg = proxy == null ? "agent.unknownHost" : "agent.unknownProxyHost";
            // The message names either the target host or the proxy host, so users can see which
            // name failed to resolve.
            throw new RecoverableIOException(Tools.getInstance().getString(msg, ue.getMessage()));
        } catch (IOException ue) {
            // Every other I/O failure, including the simulated one, is wrapped as recoverable so
            // callers can retry.
            throw new RecoverableIOException(ue);
        } finally {
            if (log != null) {
                Tools.log("\n" + log.toString());
            }
            if (con != null) {
                con.disconnect();
            }
        }

        return sb;
    }

    /**
     * Creates a request with a file payload and the response is in JSON.
     * The argument URL must be a complete URL.
     * <p>
     * Only exceptions caused by I/O are reported as IOException (for this
     * reason, any other I/O errors occurring inside the method's implementation
     * are the same, IOException, so only the message has to be verified against
     * an expected value).
     * <p>
     * Note the method can recurse when it needs to receive the authentication
     * token.
     *
     * @param url The URL to send the request to.
     * @param httpCode The value of the response code will be filled into the
     * first element. The argument can be null. Note the method can recurse
     * when it needs to receive the authentication token and the response code
     * X then may be irrelevant. For example, the getToken call receives code
     * 200 while if it fails, the finally returned code will reflect the error
     * for the getToken request.
     * @param properties Request properties to be used for communication with
     * the RAP server such as headers and authentication.
     * @param file The file to be posted as multipart
     * @param filePartName The name of the upload MIME part
     */
    protected StringBuilder postFile(String url, int[] httpCode,
            Map<String, Object> properties, File file, String filePartName)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        return postFileAndJSON(url, null, null, httpCode, true, properties,
                file, filePartName);
    }

    /**
     * Creates a request with a file and JSON data payload and response is in
     * JSON. 
     * <p>
     * Only exceptions caused by I/O are reported as IOException (for this
     * reason, any other I/O errors occurring inside the method's implementation
     * are the same, IOException, so only the message has to be verified against
     * an expected value).
     * <p>
     * Note the method can recurse when it needs to receive the authentication
     * token.
     *
     * @param url The URL to send the request to.
     * @param json The request as a JSON data encoded in StringBuilder to be
     * the first MIME part.
     * @param jsonPartName The name of the JSON MIME part
     * @param httpCode The value of the response code will be filled into the
     * first element. The argument can be null. Note the method can recurse
     * when it needs to receive the authentication token and the response code
     * X then may be irrelevant. For example, the getToken call receives code
     * 200 while if it fails, the finally returned code will reflect the error
     * for the getToken request.
     * @param recurse Whether to authenticate again and repeat the request on
     * a stale token.
     * @param properties Request properties to be used for communication with
     * the RAP server such as headers and authentication.
     * @param file The file to be posted as multipart
     * @param filePartName The name of the upload MIME part
     */
    protected StringBuilder postFileAndJSON(String url, StringBuilder json,
            String jsonPartName, int[] httpCode, boolean recurse,
            Map<String, Object> properties, File file, String filePartName)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        return postFile(url, json, jsonPartName, true, httpCode, recurse,
                properties, file, filePartName);
    }

    /**
     * Creates a request with a file and text data payload and response is in
     * JSON. 
     * <p>
     * Only exceptions caused by I/O are reported as IOException (for this
     * reason, any other I/O errors occurring inside the method's implementation
     * are the same, IOException, so only the message has to be verified against
     * an expected value).
     * <p>
     * Note the method can recurse when it needs to receive the authentication
     * token.
     *
     * @param url The URL to send the request to.
     * @param text The request as a text data encoded in StringBuilder to be
     * the first MIME part.
     * @param textPartName The name of the text MIME part
     * @param httpCode The value of the response code will be filled into the
     * first element. The argument can be null. Note the method can recurse
     * when it needs to receive the authentication token and the response code
     * X then may be irrelevant. For example, the getToken call receives code
     * 200 while if it fails, the finally returned code will reflect the error
     * for the getToken request.
     * @param recurse Whether to authenticate again and repeat the request on
     * a stale token.
     * @param properties Request properties to be used for communication with
     * the RAP server such as headers and authentication.
     * @param file The file to be posted as multipart
     * @param filePartName The name of the upload MIME part
     */
    protected StringBuilder postFileAndText(String url, StringBuilder text,
            String textPartName, int[] httpCode, boolean recurse,
            Map<String, Object> properties, File file, String filePartName)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        return postFile(url, text, textPartName, false, httpCode, recurse,
                properties, file, filePartName);
    }

    /**
     * Creates a request with a file and data payload of JSON or text and
     * response is in JSON. The argument URL must be a complete URL.
     * <p>
     * Only exceptions caused by I/O are reported as IOException (for this
     * reason, any other I/O errors occurring inside the method's implementation
     * are the same, IOException, so only the message has to be verified against
     * an expected value).
     * <p>
     * Note the method can recurse when it needs to receive the authentication
     * token.
     *
     * @param url The URL to send the request to.
     * @param data The request as a data encoded in StringBuilder to be
     * the first MIME part.
     * @param dataPartName The name of the first MIME part
     * @param json true for JSON data, false for text
     * @param httpCode The value of the response code will be filled into the
     * first element. The argument can be null. Note the method can recurse
     * when it needs to receive the authentication token and the response code
     * X then may be irrelevant. For example, the getToken call receives code
     * 200 while if it fails, the finally returned code will reflect the error
     * for the getToken request.
     * @param properties Request properties to be used for communication with
     * the RAP server such as headers and authentication.
     * @param file The file to be posted as multipart
     * @param filePartName The name of the upload MIME part
     */
    private StringBuilder postFile(String url, StringBuilder data,
            String dataPartName, boolean json, int[] httpCode, boolean recurse,
            Map<String, Object> properties, File file, String filePartName)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        if (url == null) {
            throw new IllegalArgumentException("The argument URL can't be null.");
        }
        // The file is required; only the data part is optional.
        if (file == null) {
            throw new IllegalArgumentException("ERROR: Empty JSON. Use this method "
                    + "only for both JSON and file upload!");
        }

        // The boundary comes from the clock in hex. It must not appear inside the data part or the
        // file bytes, or the server would split the parts wrongly.
        String boundary = "----RAP3Agent" + Long.toHexString(System.currentTimeMillis()); // just generate some unique value.
        String method = "POST";

        Map<String, String> heads = new HashMap<String, String>();
        heads.put("Accept", "application/json");
        heads.put("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Apply the token if available
        String token = (String) properties.get("token");
        if (token != null) {
            heads.put("Authorization", "Bearer " + token);
        }

        if (debug) {
            StringBuilder log = new StringBuilder();
            log.append("==================\n\n");
            log.append("RAP3 Agent").append("/").append(
                    getClass().getSimpleName());
            log.append(": ");
            log.append(method).append(" ").append(url);
            if (heads.isEmpty() == false) {
                log.append("\n  headers:");
                for (String head : heads.keySet()) {
                    log.append("\n    ").append(head).append(": ").append(
                            "Authorization".equals(head) ? "***" : heads.get(head));
                }
            }
            if (file != null) {
                log.append("\nFile to be uploaded: ").append(file);
            }
            Tools.log("\n" + log);
        }

        URL myurl = new URL(url);
        Proxy proxy =  getManualProxy();
        HttpURLConnection con = (HttpURLConnection) (proxy == null ? myurl.openConnection() :
                    myurl.openConnection(proxy));
        
        // Set the timeout explicitly to 30 secs. 
        con.setConnectTimeout(30000);

        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        PrintWriter writer = null;
        String CRLF = "\r\n"; // Line separator required by multipart/form-data.
        int code = -1;
        long len = -1L;
        
        try {

            simulateRandomRecoverableError();
            
            con.setRequestMethod("POST");
            con.setDoInput(true);

            // Set each header into the connections
            for (String head : heads.keySet()) {
                con.setRequestProperty(head, heads.get(head));
            }
            con.setDoOutput(true);

            // Build the post payload
            StringBuilder header = new StringBuilder();

            if (data != null) {
                // This will be sent as JSON or text
                String type = json ? "application/json" : "text/plain";
                header.append("--").append(boundary).append(CRLF);
                header.append("Content-Disposition: form-data; name=\"")
                        .append(dataPartName).append("\"")
                        .append(CRLF);
                header.append("Content-Type: ").append(type)
                        .append("; charset=UTF-8")
                        .append(CRLF);
                header.append(CRLF);
                header.append(data);
                header.append(CRLF);
            }

            header.append("--").append(boundary).append(CRLF); //Delimiter

            header.append("Content-Disposition: form-data; name=\"").append(filePartName)
                    .append("\"; filename=\"")
                    .append(file.getName()).append("\"")
                    .append(CRLF);
            // guessContentTypeFromName returns null for unknown extensions, which would send the
            // literal "null" as the part type.
            header.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(file.getName()))
                    .append(CRLF);
            header.append("Content-Transfer-Encoding: binary").append(CRLF);
            header.append(CRLF);
            StringBuilder footer = new StringBuilder();
            footer.append("--").append(boundary).append("--").append(CRLF);
            // The fixed length must match the bytes written exactly or the connection fails. It
            // adds the UTF-8 byte length of the header, the file size, the CRLF after the file and
            // the footer length. For example, a 300-byte header, a 1000-byte file, 2 for CRLF and
            // a 40-char footer give 1342.
            len = header.toString().getBytes(StandardCharsets.UTF_8).length + file.length()
                    + CRLF.length() + footer.length();
            // Fixed-length streaming sends the body without buffering it all in memory, which is
            // what allows large files. It must be set before getOutputStream is called.
            con.setFixedLengthStreamingMode(len);

            if (debug) {
                double d = (double) len / (1024 * 1024);
                Tools.log("The calculated content length is " + len + " bytes (" + 
                        (double) ((int) (d * 10)) * 0.1 + " MB)");
            }
            
            //Now write the payload
            OutputStream output = null;
            try { //Close the output and writer in finally
                output = con.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(output, 
                	    StandardCharsets.UTF_8), true);

                writer.append(header);
                // The header must be flushed through the writer before raw file bytes are copied
                // to the same stream. Otherwise the buffered header text would land after the file
                // content.
                writer.flush();
                Files.copy(file.toPath(), output);
                // The file bytes go to the raw stream, bypassing the writer. The raw stream is
                // flushed here so the bytes already sent stay in order with the text the writer
                // adds next.
                output.flush(); // Important before continuing with writer!
                if (debug) {
                    System.out.println(header + "<" + file.getName() + ">");
                }
                // The CRLF after the file bytes ends the part body before the closing boundary. It
                // is counted in len above.
                writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.

                writer.append(footer); // Write closing boundary, CRLF's
                writer.flush();
                if (debug) {
                    System.out.println(CRLF + footer);
                }                
            } finally {
                if (output != null) {
                    output.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }

            code = con.getResponseCode();

            if (debug) {
                System.out.println("  response code: " + code);
            }

            if (httpCode != null && httpCode.length > 0) {
                httpCode[0] = code;
            }

            // A 401 or 403 is handled as in postJson: the token is refreshed and the upload
            // retried once with recurse=false, re-reading the file from the start. A failure of
            // either is not this response's, so the code is cleared for the catch below.
            if ((code == 401 || code == 403) && recurse) {
                // Probably the token was expired
                if (debug) {
                    System.out.println("******************\n" +
                            "Received " + code + " (stale token)\n" +
                            "********************");
                }
                token = null;
                properties.remove("token");
                con.disconnect();
                code = -1;
                authenticate(properties);
                return postFile(url, data, dataPartName, json, httpCode, false,
                        properties, file, filePartName);
            }

            // It happens that with >= 400 the inputStream is null i.e.
            // just get the errorStream as well. Or vice versa.
            if (code < 400) {
                is = con.getInputStream();
                if (is == null) {
                    is = con.getErrorStream();
                }
            } else {
                is = con.getErrorStream();
                if (is == null) {
                    is = con.getInputStream();
                }
            }
            if (is != null) {

                InputStreamReader input = new InputStreamReader(is,
                        Charset.forName("UTF-8"));

                for (int c = input.read(); c != -1; c = input.read()) {
                    sb.append((char) c);
                }

                //Remove the UTF-8 BOM characters if applied
                if (sb.length() >= 3
                        && sb.charAt(0) == 0xef
                        && sb.charAt(1) == 0xbb
                        && sb.charAt(2) == 0xbf) {
                    sb.delete(0, 3);
                }

                input.close();

                if (debug) {
                    String s = sb.toString().trim();
                    if (s.startsWith("{") && s.endsWith("}")) {
                        try {
                            s = GSON_PRETTY.toJson(GSON.fromJson(sb.toString(), Object.class));
                        } catch (Exception ignored) {
                        }
                    }
                    System.out.println("  response:\n    " + s);
                }
            } else {
                if (debug) {
                    System.out.println("  <no response>");
                }
            }
        } catch (UnknownHostException ue) {
            // For a clearer error message printed into the output
            String msg = proxy == null ? "agent.unknownHost" :
                    "agent.unknownProxyHost";
            throw new RecoverableIOException(Tools.getInstance().getString(msg, ue.getMessage()));
        } catch (IOException ue) {
            // If the upload failed because the file is too large, transform
            // it into a user friendly message & terminate the operation
            String msg = null;
            boolean tooLarge = false;
            // A 500 or 403 during an upload is taken to mean the file was too large. That throws a
            // plain IOException, which callers can tell apart from the RecoverableIOException
            // thrown for retryable failures.
            if (code == 500 || code == 403) {
                tooLarge = true;
                msg = Tools.getInstance().getString("agent.fileTooLarge");
            } else {
                AuthResponseBean ab = (AuthResponseBean) properties.get("tokenBean");
                // With no status code, the upload is compared against the server's size limit from
                // the last token response. The limit is only known after authenticate has stored
                // "tokenBean".
                if (ab != null && ab.getMaxUploadSize() < len) {
                    tooLarge = true;
                    msg = Tools.getInstance().getString("agent.fileTooLargeWithLimit",
                            ab.getMaxUploadSize());
                }
            }
            if (tooLarge) {
                throw new IOException(msg);
            }
            throw new RecoverableIOException(ue);
        } finally {
            con.disconnect();
        }

        return sb;
    }
    
    /**
     * Executes the given request and saves the response body in the given file.
     * The download can not be stopped from another thread.
     * 
     * @param target
     * @throws UnsupportedEncodingException
     * @throws MalformedURLException
     * @throws IOException
     */
    protected void download(String url, File target,
            String method, int[] httpCode, boolean recurse,
            Map<String, Object> properties,
            String... headers)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {
        
        download(url, target, method, httpCode, recurse, properties, null, headers);
    }

    /**
     * Executes the given request and saves the response body in the given file.
     * The recurse behavior is implemented for the case when the token
     * expires during the requests.
     * <p>
     * The argument stop allows to terminate the procedure in a slave thread.
     * When its first element is true then the method will stop. Pass null
     * when this feature is not needed.
     *
     * @param target
     * @throws UnsupportedEncodingException
     * @throws MalformedURLException
     * @throws IOException
     */
    protected void download(String url, File target,
            String method, int[] httpCode, boolean recurse,
            Map<String, Object> properties, boolean[] stop,
            String... headers)
            throws UnsupportedEncodingException, MalformedURLException,
            IOException {

        if (url == null) {
            throw new IllegalArgumentException("The argument URL can't be null.");
        }
        // check the headers
        if (headers != null && (headers.length % 2) == 1) {
            throw new IllegalArgumentException("There must be an even number of header arguments!");
        }

        Map<String, String> heads = new HashMap<String, String>();
        heads.put("Accept", "application/zip");
        // A zero Content-Length is always sent because the download request has no body.
        heads.put("Content-Length", String.valueOf(0));

        // Apply the headers from the argument array if any
        if (headers != null) {
            for (int i = 0; i < headers.length; i += 2) {
                heads.put(headers[i], headers[i + 1]);
            }
        }

        // Apply the token if available
        String token = properties == null ? null : (String) properties.get("token");
        if (token != null) {
            heads.put("Authorization", "Bearer " + token);
        }

        if (debug) {
            String h = "";
            if (heads.isEmpty() == false) {
                h += "\n  headers:";
                for (String head : heads.keySet()) {
                    h += "\n    " + head + ": "
                            + ("Authorization".equals(head) ? "***" : heads.get(head));
                }
            }
            Tools.log("\n==================\n");
            log(method + " " + url + h);
        }

        URL myurl = new URL(url);
        Proxy proxy =  getManualProxy();
        HttpURLConnection con = (HttpURLConnection) (proxy == null ? myurl.openConnection() :
                    myurl.openConnection(proxy));
        
        // Set the timeout explicitly to 30 secs. 
        con.setConnectTimeout(30000);

        OutputStream out = null;
        InputStream in = null;
        try {

            simulateRandomRecoverableError();
            
            con.setRequestMethod(method);
            con.setDoInput(true);

            // Set each header into the connections
            for (String head : heads.keySet()) {
                con.setRequestProperty(head, heads.get(head));
            }

            int code = con.getResponseCode();

            if (debug) {
                System.out.println("  response code: " + code);
            }

            if (httpCode != null && httpCode.length > 0) {
                httpCode[0] = code;
            }

            // The retry calls the overload without the stop array, so a retried download can't be
            // stopped from another thread.
            if ((code == 401 || code == 403) && recurse) {
                // Probably the token was expired
                if (debug) {
                    System.out.println("******************\n" +
                            "Received " + code + " (stale token)\n" +
                            "********************");
                }
                token = null;
                properties.remove("token");
                con.disconnect();
                authenticate(properties);
                download(url, target, method, httpCode, false, properties,
                        headers);
                return;
            }

            // progress is shared with other threads through getProgress and is reset before every
            // download. It isn't volatile.
            progress = 0f;
            
            in = new BufferedInputStream(con.getInputStream());
            int length = con.getContentLength();
            
            //The dest directory of the zip file must exist!
            out = new FileOutputStream(target);
            byte data[] = new byte[8192];
            int bytesRead = 0, offset = 0;
            // The loop is driven by the Content-Length header. When it is absent, getContentLength
            // returns -1 and the loop runs to the end of the body, with a negative progress. A
            // body shorter than announced ends early through the -1 read.
            while (length < 0 || offset < length) {

                // The stop flag is checked once per 8 KB block. Returning here still runs the
                // finally block, so progress becomes 1 and the partly written file is kept.
                if (stop != null && stop.length > 0 && stop[0]) {
                    return;
                }

                bytesRead = in.read(data);

                if (bytesRead == -1) {
                    break;
                }

                offset += bytesRead;
                out.write(data, 0, bytesRead);

                // The progress fraction is capped at 1 for when more bytes arrive than announced.
                // For example, 4096 of 8192 bytes gives 0.5.
                progress = Math.min(1f, (float) offset / (float) length);
            }
            in.close();
            
            if (debug) {
                System.out.println("  downloaded " + offset + " bytes ");
            }
        } catch (UnknownHostException ue) {
            // For a clearer error message printed into the output
            String msg = proxy == null ? "agent.unknownHost" :
                    "agent.unknownProxyHost";
            throw new RecoverableIOException(Tools.getInstance().getString(msg, ue.getMessage()));
        } catch (IOException ue) {
            throw new RecoverableIOException(ue);
        } finally {
            progress = 1f;
            
            // The input stream is closed only when the output was opened. The output is opened
            // after the input, so in is non-null whenever this runs.
            if (out != null) {
                try { out.flush(); out.close();
                } catch (IOException ioe) { ioe.printStackTrace(); }
                try { in.close();
                } catch (IOException ioe) { ioe.printStackTrace(); }
            }            
            con.disconnect();
        }
    }

    /**
     * Writes the given message into the console on the standard output.
     * Use it for debug and generally information messages.
     *
     * @param msg The message to be logged.
     */
    protected void log(String msg) {
        // The prefix goes through Tools.log while the message goes to stdout, so the two can be
        // printed apart.
        Tools.log("RAP3 Agent/" + getClass().getSimpleName() + ": ");
        System.out.println(msg);
    }

    /**
     * Writes the given message into the error output.
     * Use it for errors and exceptions.
     *
     * @param msg The error message to be logged.
     */
    protected void logError(String msg) {
        System.err.print("RAP3 Agent/" + getClass().getSimpleName() + ": ");
        System.err.println(msg);
    }

    /**
     * Extracts the given string -param from the properties. Verifies that it
     * is specified, otherwise throws the IOException.
     *
     * @param name The name of the param to be used in properties and in the
     * error message.
     * @param properties The request properties to extract the param's value
     * from.
     * @param message The error message; when null, a default one is used.
     * @return The string param or throws an exception if incorrect or null.
     */
    protected String getParam(String name,
            Map<String, Object> properties, String message)
            throws IOException {
        Object base = properties.get(name);
        String s = null;
        if (base != null) {
            s = base.toString().trim();
            if (s.isEmpty()) {
                s = null;
            }
        }
        if (s == null) {
            if (message == null) {
                message = "Missing parameter: \"" + name + "\"!";
            }
            throw new IOException(message);
        }
        // The untrimmed value is returned. Only the emptiness check uses the trimmed form, so
        // surrounding spaces in credentials are kept.
        return base.toString();
    }

    /**
     * A helper method to join the RAP URL and the given endpoint.
     *
     * @param properties The source of the raw URL
     * @param endPoint The endpoint to be used as the source of the end point
     * part of the URL
     */
    protected String getURL(Map<String, Object> properties, String endPoint)
            throws IOException {
        StringBuilder url = new StringBuilder(getParam("rap.agent.url",
                properties, "The RAP Address is not populated!").trim());
        // One trailing slash is removed so that an endpoint starting with "/" doesn't produce
        // "//". The address is never empty here because getParam rejects blank values.
        if (url.charAt(url.length() - 1) == '/') {
            url.setLength(url.length() - 1);
        }
        url.append(endPoint);
        return url.toString();
    }

    /**
     * Authenticates the user by its username and password. Puts the token into
     * the request properties under the key "token" if the authentication is
     * successfull.
     *
     * @param properties The request properties holding the RAP address and
     * the credentials.
     *
     * @throws IOException thrown if authentication was not successful or the
     * response is unrecognized.
     */
    protected void authenticate(Map<String, Object> properties) throws IOException {

        String url = getURL(properties, "/Tokens");
        url += "?lictype=agent";
        String user = getParam("rap.agent.user", properties, Tools.getInstance().getString("agent.err.noUser"));
        String password = getParam("rap.agent.password", properties, Tools.getInstance().getString("agent.err.noPasswd"));

        // Encode the header: "user:password"
        StringBuilder builder = new StringBuilder();
        builder.append(user).append(':').append(password);
        // getBytes uses the platform default charset, so non-ASCII credentials may encode
        // differently from one host to another.
        String auth = Base64.getEncoder().encodeToString(builder.toString().getBytes());
        builder.setLength(0);
        builder.append("Basic ").append(auth);
        auth = builder.toString();
        builder.setLength(0);

        int[] httpCode = new int[1];
        // recurse is false here so that a 401 from the token endpoint itself can't start another
        // authenticate call.
        builder = postJson(url, builder, "GET", httpCode, false, properties,
                "Authorization", auth);

        // A 404 on the short path triggers one retry on the versioned API path with the same
        // credentials and no body.
        if (httpCode[0] == 404) {
            url = getURL(properties, "/api/v3/rap/Tokens");
            builder = postJson(url, null, "GET", httpCode, false, properties,
                "Authorization", auth);
        }    

        if (builder != null && builder.length() > 0) {
            // As long as the response is in JSON let unmarshall it and get
            // the token
            try {
                AuthResponseBean ab = fromJson(builder.toString(),
                        AuthResponseBean.class);
                // A successful parse stores both the raw token, which later requests send as
                // "Bearer", and the whole bean, which the upload size check uses.
                properties.put("token", ab.getToken());
                properties.put("tokenBean", ab);
                return;
            } catch (Exception ex) {
                // The response is not in JSON, try the error message if any
                String msg = Tools.getInstance().getString("agent.unrecognizedResponse");
                try {
                    ErrorResponseBean err = fromJson(builder.toString(),
                            ErrorResponseBean.class);
                    if (err != null && err.getMessage() != null) {
                        msg = err.getMessage();
                    }
                } catch (Exception ignored) {
                }
                if (debug) {
                    log(msg + "\nResponse: " + builder);
                }
                throw new IOException(msg);
            }
        }

        // Reached only when the response body was empty. A non-200 code is reported as
        // recoverable. A code of 0 or 200 with no body is treated as an unrecognised response and
        // is not recoverable.
        if (httpCode[0] != 0 && httpCode[0] != 200) {
            throw new RecoverableIOException(Tools.getInstance()
                    .getString("agent.err.authFailed", httpCode[0]));
        } else {
            //The returned code is 0 or 200 -Ok- but the returned data are empty
            throw new IOException(Tools.getInstance()
                    .getString("agent.unrecognizedResponse"));
        }

    }

    private Proxy getManualProxy() {
        ParameterMap params = RAP3Client.getInstance().getParameters();
        Object value = params.get("rap.agent.proxy.enable");
        boolean enabled = value == null ? false :
                Boolean.parseBoolean(value.toString());

        if (enabled) {
            String type = (String) params.get("rap.agent.proxy.type");
            if (type == null || type.trim().isEmpty()) {
                //Use HTTP as default
                type = "HTTP";
            }
            String address = (String) params.get("rap.agent.proxy.address");
            String host = address;
            int port = 8080;
            // The address is read without a null check, so enabling the proxy with no address set
            // fails here with a NullPointerException. The port is taken from everything after the
            // first colon.
            int index = address.indexOf(":");
            if (index >= 0) {
                host = address.substring(0, index);
                port = Integer.parseInt(address.substring(index + 1));
            }
            if (debug) {
                log("Using the proxy of " + host + ":" + port + " (type \"" +
                        Proxy.Type.valueOf(type.toUpperCase()).name() + "\")");
            }
            // Proxy.Type.valueOf throws IllegalArgumentException for any type name other than
            // DIRECT, HTTP or SOCKS after upper-casing. An address without a colon falls back to
            // port 8080, and a non-numeric port after the colon throws NumberFormatException.
            return new Proxy(Proxy.Type.valueOf(type.toUpperCase()),
                    new InetSocketAddress(host, port));
        }
        
        return null;
    }

    static String toJson(Object src) {
        return GSON.toJson(src);
    }

    static String toFormattedJson(Object src) {
        return GSON_PRETTY.toJson(src);
    }

    /**
     * @return the responseJson
     */
    public StringBuilder getResponseJson() {
        return responseJson;
    }

    /**
     * @return the error
     */
    public Exception getError() {
        return error;
    }

    /**
     * @return the done
     */
    public boolean isDone() {
        return done;
    }

    /**
     * @return the debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug the debug to set
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    protected ParameterMap properties;

    /**
     * @return the properties
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(ParameterMap properties) {
        this.properties = properties;
    }
    
// ====================== < Progress monitoring > ==============================

    private float progress = 0f;

    /**
     * The progress of the current download. It's between 0 and 1.
     */
    public float getProgress() {
        return progress;
    }

// ====================== < Progress monitoring > ==============================  

    /**
     * Turns the simulation of random recoverable I/O errors on or off.
     * 
     * @param simulateRandomRecoverableError The argument to turn the feature on
     * or off.
     */
    void setSimulateRandomRecoverableError(boolean simulateRandomRecoverableError) {
        this.simulateRandomRecoverableError = simulateRandomRecoverableError;
    }

    private void simulateRandomRecoverableError() throws IOException {
        // Only active when the flag is set through setSimulateRandomRecoverableError. A clock
        // value mod 3 of 1 fails roughly one call in three. It runs inside the try, so the error
        // is wrapped as recoverable like a real one.
        if (simulateRandomRecoverableError &&
                (System.currentTimeMillis() % 3) == 1) {
            // In about a third of the cases simulate an I/O error
            if (isDebug()) {
                System.err.println("* Simulating random I/O error in "
                        + getClass().getSimpleName());
            }
            throw new IOException("DEBUG: Simulated random I/O error");
        }
    }
}
