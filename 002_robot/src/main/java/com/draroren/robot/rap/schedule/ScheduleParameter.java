/*
 * Holds one named, labelled schedule parameter and moves it to and from XML. exportToXML writes
 * each non-null field as a child element under a tag the caller names, and importFromXML reads the
 * same child tags back by name, so both depend on the shared tag constants. The parameter keeps a
 * current value apart from its default. getValue falls back to the default, while only the default
 * is written to XML or copied by set.
 */
package com.draroren.robot.rap.schedule;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduleParameter implements Cloneable {

    /**
     * These tag names are used by export, import and toString alike, so renaming one stops import
     * from recognising XML written with the old name.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_LABEL = "label";
    private static final String TAG_MANDATORY = "mandatory";
    private static final String TAG_DESCRIPTION = "desc";
    private static final String TAG_ENCRYPTED = "encrypted";
    private static final String TAG_VALUE = "value";
    private static final String TAG_TYPE = "type";
    
    private String name;
    private String label;
    private String description;
    private String defaultValue;
    /**
     * Current value, separate from defaultValue. Null means getValue returns the default. It is
     * neither exported nor copied by set.
     */
    private String value;
    private boolean mandatory;
    private boolean encrypted;
    
    enum ParamType {STRING, PASSWORD, TEXT, SELECT, INT, FLOAT, BOOLEAN, FILE;
        /**
         * Returns the types that are accepted when a parameter is imported.
         * Any other type falls back to STRING.
         */
        static ParamType[] supportedValues() {
            // With STRING the only entry, importFromXML turns every type it reads, such as "int"
            // or "select", into STRING.
            return new ParamType[] {STRING};
        }
    };
    
    private ParamType type = ParamType.STRING;
    
    /**
     * Copies the definition fields but not the current value, so this object keeps whatever value
     * it already had.
     */
    void set(ScheduleParameter src) {
        this.name = src.name;
        this.label = src.label;
        this.description = src.description;
        this.defaultValue = src.defaultValue;
        this.mandatory = src.mandatory;
        this.encrypted = src.encrypted;
        this.type = src.type;
    }
    
    /**
     * Name and label must each contain a non-whitespace character; a label of "  " fails.
     * Description, value and type are not checked.
     */
    boolean isValid() {
        return name != null && !name.trim().isEmpty() && 
                label != null && !label.trim().isEmpty();
    }
    
    /**
     * The element is created in doc but not attached; the caller must append it. getType never
     * returns null, so a type tag is always written, while the two flags appear only when true.
     */
    Node exportToXML(Document doc, String tagName) {
        Element el = doc.createElement(tagName);
        append(el, TAG_NAME, getName());
        append(el, TAG_LABEL, getLabel());
        append(el, TAG_DESCRIPTION, getDescription());
        append(el, TAG_VALUE, getDefaultValue());
        if (getType() != null) {
            append(el, TAG_TYPE, getType().name().toLowerCase());
        }
        if (isMandatory()) {
            append(el, TAG_MANDATORY, "true");
        }
        if (isEncrypted()) {
            append(el, TAG_ENCRYPTED, "true");
        }
        return el;
    }
    
    private void append(Element parent, String tagName, String value) {
        if (value != null) {
            // Creating through the parent's owner document keeps the child in the same document,
            // which appendChild requires.
            Element el = parent.getOwnerDocument().createElement(tagName);
            el.setTextContent(value);
            parent.appendChild(el);
        }
    }

    /**
     * Only direct children are visited. Text nodes and unknown tags match no branch, and absent
     * tags leave fields as they were. Boolean.parseBoolean is true only for "true", ignoring case.
     */
    void importFromXML(Node paramNode) {
        NodeList nl = paramNode.getChildNodes();
        for (int i=0; nl != null && i<nl.getLength(); i++) {
            Node node = nl.item(i);
            String tag = node.getNodeName();
            String value = node.getTextContent();
            if (TAG_NAME.equals(tag)) {
                setName(value);
            } else if (TAG_LABEL.equals(tag)) {
                setLabel(value);
            } else if (TAG_DESCRIPTION.equals(tag)) {
                setDescription(value);
            } else if (TAG_VALUE.equals(tag)) {
                setDefaultValue(value);
            } else if (TAG_MANDATORY.equals(tag)) {
                setMandatory(Boolean.parseBoolean(value));
            } else if (TAG_ENCRYPTED.equals(tag)) {
                setEncrypted(Boolean.parseBoolean(value));
            } else if (TAG_TYPE.equals(tag)) {
                // valueOf throws IllegalArgumentException for a name matching no constant, ending
                // the import with earlier fields already set. Upper-casing lets "string" map to
                // STRING.
                ParamType type = ParamType.valueOf(value.toUpperCase());
                if (!Arrays.asList(ParamType.supportedValues()).contains(type)) {
                    type = ParamType.STRING;
                }
                setType(type);
            }
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every field is a String, boolean or enum, so Object's field-by-field copy leaves nothing
        // shared that can be changed.
        return super.clone();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
        sb.append(TAG_NAME).append("=").append(getName()).append(",");
        sb.append(TAG_LABEL).append("=").append(getLabel()).append(",");
        sb.append(TAG_DESCRIPTION).append("=").append(getDescription()).append(",");
        sb.append(TAG_VALUE).append("=").append(getDefaultValue()).append(",");
        sb.append(TAG_TYPE).append("=").append(getType() == null ? ParamType.STRING : getType()).append(",");
        sb.append(TAG_MANDATORY).append("=").append(isMandatory()).append(",");
        sb.append(TAG_ENCRYPTED).append("=").append(isEncrypted()).append(",");
        sb.append("]");
        return sb.toString();
    }
    
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }

    public ParamType getType() {
        return type == null ? ParamType.STRING : type;
    }

    public void setType(final ParamType type) {
        this.type = type;
    }

    /**
     * Returns the current value or the default value if current is not set.
     */
    public String getValue() {
        // For example, with default "10" and no value set this returns "10". After setValue("5")
        // it returns "5", and setValue(null) brings back "10".
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Sets the current value.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
