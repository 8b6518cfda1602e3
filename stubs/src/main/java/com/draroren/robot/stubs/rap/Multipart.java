/*
 * Stand-in for the RAP server, written for tests and local runs. It is not the RAP server.
 */
package com.draroren.robot.stubs.rap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parser of {@code multipart/form-data} request bodies, as the agent sends them for report
 * uploads and work item imports.
 */
final class Multipart {

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"");

    /**
     * One part of a multipart body.
     */
    static final class Part {

        /** The form field name. */
        final String name;

        /** The file name, or null when the part is not a file. */
        final String filename;

        /** The part content. */
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        /**
         * @return the content as UTF-8 text.
         */
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /**
     * Splits a multipart body into its parts.
     *
     * @param contentType the request's Content-Type header with the boundary.
     * @param body the request body.
     * @return the parts in their order.
     * @throws IOException when the body is not a multipart body of that boundary.
     */
    static List<Part> parse(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            throw new IOException("Not a multipart body: " + contentType);
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IOException("Multipart boundary not found");
        }
        pos += delimiter.length;
        // After each delimiter: "--" ends the body, CRLF starts the next part
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos += 2;
            int he = indexOf(body, headerEnd, pos);
            if (he < 0) {
                throw new IOException("Malformed multipart part headers");
            }
            String headers = new String(body, pos, he - pos, StandardCharsets.UTF_8);
            int start = he + headerEnd.length;
            int end = indexOf(body, next, start);
            if (end < 0) {
                throw new IOException("Unterminated multipart part");
            }
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    String v = line.substring(line.indexOf(':') + 1);
                    Matcher m = NAME.matcher(v);
                    name = m.find() ? m.group(1) : null;
                    m = FILENAME.matcher(v);
                    filename = m.find() ? m.group(1) : null;
                }
            }
            parts.add(new Part(name, filename, Arrays.copyOfRange(body, start, end)));
            pos = end + next.length;
        }
        return parts;
    }

    /**
     * Returns the first part of the given name, or null.
     *
     * @param parts the parts.
     * @param name the field name.
     * @return the part or null.
     */
    static Part get(List<Part> parts, String name) {
        for (Part p : parts) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
