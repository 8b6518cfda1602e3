package com.draroren.robot.rap;

import java.io.Serializable;

/**
 * A bean holding a parameter description data as received from the server in the
 * JSON format.
 * <p>
 * The <code>value</code> attribute holds a value for a single parameter and its
 * type depends on the <code>type</code> attribute. For the <code>select</code>
 * type the <code>value</code> is always a String corresponding to <code>key</code>
 * element in a respective <code>options</code> object.
 * <p>
 * A typical example is:
 * <pre>
 * {
 *     "name": "smtppassword",
 *     "label": "Password",
 *     "value": "password",
 *     "type": "password",
 *     "options": null,
 *     "mandatory": false,
 *     "encrypted": true,
 *     "desc": "This could be an actual description of the parameter"
 * }
 * </pre>
 */
class ParamBean implements Serializable{
    
    /**
     * A fixed ID keeps serialized instances readable across builds as long as the fields stay
     * compatible.
     */
    public static final long serialVersionUID = 42423410991L;
    
    /** Parameter type for a general string value. */
    static final transient String TYPE_STRING = "string";
    
    /** Parameter type for a password. */
    static final transient String TYPE_PASSWORD = "password";
    
    /** Parameter type for a text area. */
    static final transient String TYPE_TEXT = "text";
    
    /** Parameter type for a selection combo box. */
    static final transient String TYPE_SELECT = "select";
    
    /** Parameter type for an integer number. */
    static final transient String TYPE_INT = "int";
    
    /** Parameter type for a floating-point number. */
    static final transient String TYPE_FLOAT = "float";
    
    /** Parameter type for a boolean value. */
    static final transient String TYPE_BOOLEAN = "boolean";
    
    /** Parameter type for a file path value. */
    static final transient String TYPE_FILE = "file";
    
    /** The parameter name. Not displayed anywhere, used to identify the parameter. */
    String name;
    
    /** A printable label of the parameter. */
    String label;
    
    /** 
     * Specifies whether this parameter must have its value defined. Note, if missing
     * attribute a <code>null</code> is assumed.
     */
    Boolean mandatory;
    
    /** Specifies whether the value of this parameter must be encrypted. */
    Boolean encrypted;
    
    /** A description of the parameter. */
    String desc;
    
    /** A value of the parameter. */
    Object value; // A generic type: the actual type depends on the type attribute

    /** A parameter type. Must be one of the TYPE_ constants defined here. */
    String type;
}
