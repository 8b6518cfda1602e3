package com.draroren.robot.remoteclient.capabilities;

import com.draroren.robot.scripting.SyntaxErrorException;

import java.util.List;
import java.util.Map;

/**
 * A client that takes extra parameters in the connect command.
 */
public interface ClientSpecificParamsCapable {

    /**
     * Returns the names of the extra parameters.
     * @return the names.
     */
    List<String> getClientParameters();

    /**
     * Returns the values a parameter may take.
     * @param parameterName the parameter.
     * @return the values, null if any.
     */
    List getClientParameterValues(String parameterName);

    /**
     * Sets the extra parameters.
     * @param paramsAndValues the parameters and values.
     * @throws SyntaxErrorException if a value is invalid.
     */
    void setClientParameters(Map<String, String> paramsAndValues) throws SyntaxErrorException;
}
