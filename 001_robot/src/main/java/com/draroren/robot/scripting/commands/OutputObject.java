package com.draroren.robot.scripting.commands;

import java.util.Date;
import java.util.Map;

/**
 * A result of script execution that goes to the report, such as a step, a screenshot or a
 * script start. Its map is written to the report XML as the attributes of an element named by
 * {@link #getCode()}; list values become child elements.
 */
public interface OutputObject {

    /**
     * Returns the type code of the object (e.g. 1 screenshot, 51 step, 52 script, 61 run).
     */
    int getType();

    /**
     * Returns the code, i.e. the name of the report XML element.
     */
    String getCode();

    /**
     * Returns a short description of the object.
     */
    String getDescription();

    /**
     * Returns the date the object was created.
     */
    Date getDate();

    /**
     * Returns the attributes of the object.
     */
    Map<String, Object> toMap();
}
