package oracle.dbtools.url.mapping.node;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;

/**
 * Maps requests that a servlet of this node (one that needs no database, such as the settings or
 * statistics resources) can serve, before any database mapping is tried.
 */
@Provides
@ApplicationScoped
public class NodeURLMapper implements URLMapper
{
    @Inject
    NodeURLMapper(NodeMapper mapper)
    {
        // A single mapping is made here and returned for every matching request, so all requests
        // share it.
        this.mapping = new NodeURLMapping(mapper);
    }

    /**
     * Returns the node mapping when a node servlet can serve the request, else null.
     */
    @Override
    public URLMapping map(ServletRequest request)
    {
        // Null means this mapper has no mapping for the request, as the URLMapper contract allows.
        if (mapping.mapper().matches(request))
        {
            return mapping;
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "NodeURLMapper [" + mapping + "]";
    }

    private final NodeURLMapping mapping;

    /**
     * The mapping of the node servlets: it adds no services to the request scope.
     */
    private static final class NodeURLMapping extends URLMappingBase
    {
        NodeURLMapping(RequestMapper mapper)
        {
            super(mapper);
        }

        @Override
        public URLMapping.Builder modify()
        {
            return new Builder();
        }

        @Override
        public String toString()
        {
            return "node";
        }

        private final class Builder extends URLMappingBase.BuilderBase
        {
            Builder()
            {
                // Starts from the current mapper. Calling mapper(...) on the builder replaces it
                // before build.
                mapper(NodeURLMapping.this.mapper());
            }

            @Override
            public URLMapping build()
            {
                // Makes a new node mapping; the mapping that made the builder is left unchanged.
                return new NodeURLMapping(mapper());
            }
        }
    }
}
