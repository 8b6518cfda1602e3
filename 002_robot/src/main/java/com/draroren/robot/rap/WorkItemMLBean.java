package com.draroren.robot.rap;

/**
 * Work item ML data: parameters and subtype.
 */
public class WorkItemMLBean {
    /**
     * Work item parameters, see ParamsBean.
     */
    ParamsBean param;
    String subtype;
}
