package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * A template of a module, as the OpenAPI document describes it: its URI template and its handlers,
 * one per HTTP method.
 */
public class Template
{
    /** The description of the template. */
    public String comments;

    /** The query whose result is the entity tag, when {@link #etagType} is QUERY. */
    public String etagQuery;

    /** How entity tags are made: HASH, QUERY or NONE. */
    public String etagType;

    /** The handlers of the template. */
    public List<Handler> handlers = new ArrayList<>();

    /** The priority of the template among templates matching the same path. */
    public Integer priority;

    /** The URI template, relative to the module's base path. */
    public String uriTemplate;

    /**
     * @return a copy of this template with copies of its handlers and their parameters
     */
    public Template deepCopy()
    {
        final Template copy = new Template();
        copy.comments = this.comments;
        copy.etagQuery = this.etagQuery;
        copy.etagType = this.etagType;
        copy.priority = this.priority;
        copy.uriTemplate = this.uriTemplate;
        // Handlers are copied one by one, so changing the copy's handlers or their parameters
        // leaves this template as it is. The other fields are immutable values and are shared.
        for (final Handler handler : this.handlers)
        {
            copy.handlers.add(handler.deepCopy());
        }
        return copy;
    }

    @Override
    public String toString()
    {
        // The URI template followed by each handler's toString.
        return this.uriTemplate + " " + this.handlers;
    }
}
