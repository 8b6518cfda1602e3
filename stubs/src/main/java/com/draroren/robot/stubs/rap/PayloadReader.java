/*
 * Stand-in for the RAP server, written for tests and local runs. It is not the RAP server.
 */
package com.draroren.robot.stubs.rap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a work-item payload ZIP and describes the work items it holds, in the JSON shape of a
 * RAP work item (without the fields the server assigns, such as the id).
 * <p>
 * A ZIP with a {@code package.properties} at its root is an executable package and gives one
 * work item. Any other ZIP is a project and gives one work item per schedule XML found in a
 * {@code schedules} folder.
 */
final class PayloadReader {

    /** The work item type id of a project schedule. */
    static final int TYPE_SCHEDULE = 1;

    /** The work item type id of an executable package. */
    static final int TYPE_PACKAGE = 2;

    private PayloadReader() {
    }

    /**
     * Lists the work items of a payload ZIP.
     *
     * @param zip the payload ZIP.
     * @return the work items; empty when the ZIP holds none.
     * @throws IOException when the ZIP can't be read.
     */
    static List<JsonObject> read(File zip) throws IOException {
        List<JsonObject> items = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            ZipEntry props = zf.getEntry("package.properties");
            if (props != null) {
                items.add(readPackage(zf, props, zip));
            } else {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    String name = e.getName().replace('\\', '/');
                    if (!e.isDirectory() && name.toLowerCase().endsWith(".xml")
                            && (name.startsWith("schedules/") || name.contains("/schedules/"))
                            && name.indexOf('/', name.lastIndexOf("schedules/") + 10) < 0) {
                        JsonObject wi = readSchedule(zf, e);
                        if (wi != null) {
                            items.add(wi);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Describes an executable package from its {@code package.properties} and, when present,
     * the parameters of its {@code workitem.xml}.
     */
    private static JsonObject readPackage(ZipFile zf, ZipEntry props, File zip) throws IOException {
        Properties p = new Properties();
        try (InputStream in = zf.getInputStream(props)) {
            p.load(in);
        }
        String name = p.getProperty("name");
        if (name == null || name.trim().isEmpty()) {
            name = zip.getName().replaceFirst("(?i)\\.zip$", "");
        }
        // The subtype is the package UID followed by the flags the agent looks for
        StringBuilder subtype = new StringBuilder(p.getProperty("puid", "ep"));
        flag(subtype, p, "windows", "win");
        flag(subtype, p, "mac", "mac");
        flag(subtype, p, "linux", "lin");
        flag(subtype, p, "encrypted", "enc");
        flag(subtype, p, "java", "java");
        if ("full".equalsIgnoreCase(p.getProperty("type"))) {
            subtype.append("_inst");
        }
        Element root = null;
        ZipEntry wx = zf.getEntry("workitem.xml");
        if (wx != null) {
            root = parse(zf, wx);
        }
        JsonObject wi = new JsonObject();
        wi.addProperty("name", name);
        wi.addProperty("uid", p.getProperty("uid"));
        wi.addProperty("nativeUid", p.getProperty("uid"));
        wi.addProperty("workitemTypeId", TYPE_PACKAGE);
        wi.addProperty("workitemType", "Executable package");
        wi.addProperty("workitemML", workitemML(root, subtype.toString()));
        wi.addProperty("metadata", metadata("workitem.xml"));
        return wi;
    }

    /**
     * Describes one schedule of a project ZIP, or returns null when the XML is not a schedule.
     */
    private static JsonObject readSchedule(ZipFile zf, ZipEntry e) {
        Element root = parse(zf, e);
        if (root == null || !"tprschedule".equals(root.getTagName())) {
            return null;
        }
        String file = e.getName().substring(e.getName().replace('\\', '/').lastIndexOf('/') + 1);
        Element suite = first(root, "testsuite");
        String name = suite == null ? "" : suite.getAttribute("name");
        if (name.isEmpty()) {
            name = file.replaceFirst("(?i)\\.xml$", "");
        }
        String uid = root.getAttribute("uid");
        String subtype = suite == null ? "" : suite.getAttribute("subtype");
        JsonObject wi = new JsonObject();
        wi.addProperty("name", name);
        wi.addProperty("uid", uid.isEmpty() ? null : uid);
        wi.addProperty("nativeUid", uid.isEmpty() ? null : uid);
        wi.addProperty("workitemTypeId", TYPE_SCHEDULE);
        wi.addProperty("workitemType", "Schedule");
        wi.addProperty("workitemML", workitemML(root, subtype.isEmpty() ? null : subtype));
        wi.addProperty("metadata", metadata(file));
        return wi;
    }

    private static void flag(StringBuilder subtype, Properties p, String key, String flag) {
        if (Boolean.parseBoolean(p.getProperty(key))) {
            subtype.append('_').append(flag);
        }
    }

    /** Returns the metadata JSON string naming the schedule file. */
    private static String metadata(String schedule) {
        JsonObject m = new JsonObject();
        m.addProperty("schedule", schedule);
        return m.toString();
    }

    /** Returns the work item ML JSON string with the schedule's parameters and the subtype. */
    private static String workitemML(Element root, String subtype) {
        JsonObject param = new JsonObject();
        param.add("input", params(root, "input"));
        param.add("output", params(root, "output"));
        JsonObject ml = new JsonObject();
        ml.add("param", param);
        if (subtype != null) {
            ml.addProperty("subtype", subtype);
        }
        return ml.toString();
    }

    /**
     * Reads the {@code <param>} children of the first {@code <input>} or {@code <output>}
     * element of a schedule.
     */
    private static JsonArray params(Element root, String tag) {
        JsonArray a = new JsonArray();
        Element io = root == null ? null : first(root, tag);
        if (io == null) {
            return a;
        }
        for (Node n = io.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "param".equals(n.getNodeName())) {
                Element pe = (Element) n;
                Element name = first(pe, "name");
                if (name == null) {
                    continue;
                }
                JsonObject p = new JsonObject();
                for (String key : new String[] {"name", "label", "desc", "value", "type"}) {
                    Element c = first(pe, key);
                    if (c != null) {
                        p.addProperty(key, c.getTextContent());
                    }
                }
                for (String key : new String[] {"mandatory", "encrypted"}) {
                    Element c = first(pe, key);
                    if (c != null) {
                        p.addProperty(key, Boolean.parseBoolean(c.getTextContent().trim()));
                    }
                }
                a.add(p);
            }
        }
        return a;
    }

    private static Element first(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() > 0 ? (Element) nl.item(0) : null;
    }

    /** Parses an XML entry, or returns null when it is not well-formed XML. */
    private static Element parse(ZipFile zf, ZipEntry e) {
        try (InputStream in = zf.getInputStream(e)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // quiet: a bad XML is just not a schedule
            Document doc = b.parse(in);
            return doc.getDocumentElement();
        } catch (Exception ex) {
            return null;
        }
    }
}
