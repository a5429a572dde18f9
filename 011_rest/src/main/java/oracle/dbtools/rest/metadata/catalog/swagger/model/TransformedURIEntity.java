package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A URI template turned into OpenAPI paths: the paths (more than one when optional parameters give
 * paths with and without them) and the path parameters they use.
 */
public class TransformedURIEntity
{
    /**
     * Both lists are handed out as they are, not copied. Callers build the entity by adding to
     * them.
     */
    private final List<SwaggerURIParameter> parameters = new ArrayList<>();

    private final List<String> uris = new ArrayList<>();

    /**
     * @return the path parameters, which callers add to
     */
    public List<SwaggerURIParameter> getParameters()
    {
        return this.parameters;
    }

    /**
     * @return the OpenAPI paths, which callers add to
     */
    public List<String> getURIs()
    {
        return this.uris;
    }

    @Override
    public String toString()
    {
        return this.uris + " " + this.parameters;
    }
}
