package com.draroren.robot.rap;

import java.util.List;

/**
 * A bean holding parameters definitions for both input and output parameters.
 * <p>
 * These bean is the response container from the <code>GET .../input-descriptor</code> 
 * and <code>GET .../output-descriptor</code> requests.
 */
class ParamsBean{
    
    /**
     * Either list can be null when the response omits it.
     */
    List<ParamBean> input;
    List<ParamBean> output;
    
}
