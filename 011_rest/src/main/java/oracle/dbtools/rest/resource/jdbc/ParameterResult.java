package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

/**
 * The values a database call returned through its outbound parameters.
 */
public interface ParameterResult
{
    /**
     * @return the outbound values, keyed by the names the client knows the parameters by
     */
    Map<String, Object> parameters();
}
