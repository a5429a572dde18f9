package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A handler of a template: one HTTP method, with its source and its parameters by bind variable
 * name, in the order they were added.
 */
public class Handler
{
    /** The description of the handler. */
    public String comments;

    /** The handler id, or null for REST enabled objects. */
    public Integer id;

    /** The HTTP method. */
    public String method;

    /** The media types the handler accepts in a request body, comma separated. */
    public String mimesAllowed;

    /** The parameters by bind variable name. */
    public Map<String, Parameter> parameters = new LinkedHashMap<>();

    /** The handler's source: a query or a PL/SQL block. */
    public String source;

    /** The source type, for example json/query or plsql/block. */
    public String sourceType;

    /**
     * @return a copy of this handler with copies of its parameters, so changing the copy's
     *         parameters leaves this handler as it is
     */
    public Handler deepCopy()
    {
        final Handler copy = new Handler();
        copy.comments = this.comments;
        copy.id = this.id;
        copy.method = this.method;
        copy.mimesAllowed = this.mimesAllowed;
        copy.source = this.source;
        copy.sourceType = this.sourceType;
        // Entries are added in this map's order, so the copy keeps the order in which the
        // parameters were added.
        for (final Map.Entry<String, Parameter> parameter : this.parameters.entrySet())
        {
            // Every parameter value must be non-null here.
            copy.parameters.put(parameter.getKey(), parameter.getValue().copy());
        }
        return copy;
    }

    @Override
    public String toString()
    {
        return this.method + " " + this.sourceType + " " + this.parameters.values();
    }
}
