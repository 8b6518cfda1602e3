package com.draroren.robot.scripting.commands.impl;

import com.draroren.robot.scripting.commands.OutputObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>StepInfo</b> represents a single step in a test script with all associated metadata.
 */
public class StepInfo implements OutputObject {

    /** The value of getType() method for result entries */
    public static final int TYPE_STEP = 51;
    private Map map;
    private String scriptNumber;
    
    /**
     * Creates the step info from the supplied step attributes.
     * @param variables the step attributes.
     * @param scriptNumber the number of the script the step is coming from.
     */
    StepInfo(Map variables, String scriptNumber) {
        
        // The caller's map is kept rather than copied. Later changes made through this object,
        // such as the date or the test case number, write into that same map.
        this.map = variables;
        this.scriptNumber = scriptNumber;
        // The timestamp is taken when the step is created, and it replaces any "date" key already
        // in the map.
        this.map.put("date", new Date());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<String, Object>();
        // Keys are converted to strings so that the returned map has String keys. Values are
        // copied by reference.
        for (Object key : map.keySet()) {
            m.put(key.toString(), map.get(key));
        }
        m.put("type", getType());
        // A step without an explicit result is reported as "pass". This matches both getResult()
        // and isPass().
        if (!m.containsKey(StepCommand.PARAM_RESULT)) {
            m.put(StepCommand.PARAM_RESULT, "pass");
        }
        return m;
    }
    
    public int getType() {
        return TYPE_STEP;
    }
    
    public String getDescription() {
        return "Step result";
    }

    public Date getDate() {
        return (Date) map.get("date");
    }

    /**
     * Returns the name of the step.
     * @return the name of the step.
     */
    public String getName() {
        return (String) map.get(StepCommand.PARAM_NAME);
    }

    /**
     * Returns whether the step was successful.
     * @return <code>true</code> if the step is passed.
     */
    public boolean isPass() {
        String result = (String) map.get(StepCommand.PARAM_RESULT);
        // A missing result counts as passed. The comparison ignores case, so "PASS" also counts.
        return result == null  || result.equalsIgnoreCase(StepCommand.PARAM_RESULT_PASS);
    }

    /**
     * Returns the Step result: pass, fail, nt or na.
     * @return the Step result.
     */
    public String getResult() {
        return map.containsKey(StepCommand.PARAM_RESULT) 
            ? (String) map.get(StepCommand.PARAM_RESULT) 
            : StepCommand.PARAM_RESULT_PASS;
    }

    public String getCode() {
        return "step";
    }

    /**
     * Returns the number of the script the step is coming from. 
     * @return the number of the script.  
     */
    public String getScriptNumber() {
        return scriptNumber;
    }

    /**
     * Set the number of the step within a test case. 
     * @param number the number of the step.
     */
    public void setStepNumberInTestCase(int number) {
        // The number is stored as a string under "tcnumber" and replaces any number set earlier.
        map.put("tcnumber", "" + number);
    }
}
