package com.draroren.robot.scripting.project;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A bean of named values stored as an XML file: each value is an element named by its key
 * under the root element, and a value that is a map is an element holding one element per map
 * entry. Subclasses name the root element and convert the values to and from text.
 */
abstract class AbstractXMLBean {

    /** The lock of the beans' values. */
    static final Object lock = new Object();

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Returns a value.
     * @param key the key.
     * @return the value, or null.
     */
    Object get(String key) {
        synchronized (lock) {
            return values.get(key);
        }
    }

    /**
     * Sets a value: a text, an object converted to text on save, or a map of such values.
     * @param key the key.
     * @param value the value, null removes it.
     */
    void put(String key, Object value) {
        synchronized (lock) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    /** Returns the name of the root element. */
    abstract String getRootTag();

    /**
     * Converts a value to the text stored in the file.
     * @param value the value.
     * @param key the key of the value (the map entry key inside a map).
     */
    abstract String convertValueToString(Object value, String key);

    /**
     * Converts a text read from the file to the value.
     * @param value the text.
     * @param key the key of the value (the map entry key inside a map).
     */
    abstract Object convertValueToObject(String value, String key);

    /**
     * Writes the values as XML and closes the writer.
     * @param writer the target.
     * @throws IOException when writing fails.
     * @throws SAXException when the XML can not be built.
     */
    void save(Writer writer) throws IOException, SAXException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(getRootTag());
            doc.appendChild(root);
            synchronized (lock) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    Element el = doc.createElement(e.getKey());
                    if (e.getValue() instanceof Map) {
                        for (Map.Entry<?, ?> me : ((Map<?, ?>) e.getValue()).entrySet()) {
                            Element child = doc.createElement(me.getKey().toString());
                            child.setTextContent(convertValueToString(me.getValue(), me.getKey().toString()));
                            el.appendChild(child);
                        }
                    } else {
                        el.setTextContent(convertValueToString(e.getValue(), e.getKey()));
                    }
                    root.appendChild(el);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(writer));
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new SAXException(ex.getMessage(), ex);
        } finally {
            writer.close();
        }
    }

    /**
     * Reads the values from an XML file written by {@link #save(Writer)}, replacing the values
     * of the same keys.
     * @param file the file.
     * @throws SAXException when the file is no valid XML.
     * @throws IOException when the file can not be read.
     */
    void load(File file) throws SAXException, IOException {
        Document doc;
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = b.parse(file);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex.getMessage(), ex);
        }
        NodeList nl = doc.getDocumentElement().getChildNodes();
        synchronized (lock) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element el = (Element) n;
                Map<String, Object> map = null;
                NodeList children = el.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        if (map == null) {
                            map = new LinkedHashMap<>();
                        }
                        Element c = (Element) children.item(j);
                        map.put(c.getTagName(), convertValueToObject(c.getTextContent(), c.getTagName()));
                    }
                }
                if (map != null) {
                    Object old = values.get(el.getTagName());
                    if (old instanceof Map) {
                        // Keep the map instance the bean may hold on to
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) old;
                        m.putAll(map);
                    } else {
                        values.put(el.getTagName(), map);
                    }
                } else if (!(values.get(el.getTagName()) instanceof Map)) {
                    // An element without children is a text, or an empty map when the bean holds one
                    values.put(el.getTagName(), convertValueToObject(el.getTextContent(), el.getTagName()));
                }
            }
        }
    }
}
