package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet configuration made up in code, for requests that do not come from the container.
 */
class SyntheticServletConfig implements ServletConfig
{
    /**
     * @param initParameters alternating parameter names and values
     */
    SyntheticServletConfig(String contextPath, String... initParameters)
    {
        // A null context path is kept as the empty string, so toString never shows null.
        this.contextPath = contextPath == null ? "" : contextPath;
        // Names and values come in pairs; a last name with no value is ignored. A repeated name
        // keeps its last value, at the place where it first appeared.
        for (int i = 0; i + 1 < initParameters.length; i += 2)
        {
            parameters.put(initParameters[i], initParameters[i + 1]);
        }
    }

    @Override
    public String getInitParameter(String name)
    {
        return parameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames()
    {
        return Collections.enumeration(parameters.keySet());
    }

    /**
     * There is no web application behind a made up configuration.
     */
    @Override
    public ServletContext getServletContext()
    {
        return null;
    }

    @Override
    public String getServletName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public String toString()
    {
        return "SyntheticServletConfig [contextPath=" + contextPath + ", parameters=" + parameters + "]";
    }

    private final String contextPath;
    private final Map<String, String> parameters = new LinkedHashMap<>();
}
