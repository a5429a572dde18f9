/*
 * Shares the storage of a script step between the run-all and single-statement kinds. A
 * BuilderBase subclass gathers properties and requests, and its build() passes both to this
 * constructor, which keeps read-only copies in their original order. Subclasses add only
 * runsAll().
 */
package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common state of the {@link SQLProcess} kinds.
 */
abstract class SQLProcessBase implements SQLProcess
{
    SQLProcessBase(Map<String, Object> properties, List<SQLRequest> requests)
    {
        // Copying before wrapping keeps the step fixed even if the builder's collections change
        // later, and LinkedHashMap keeps the properties in insertion order.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    @Override
    public Map<String, Object> properties()
    {
        return properties;
    }

    @Override
    public List<SQLRequest> sqlRequests()
    {
        return requests;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [properties=" + properties + ", requests=" + requests + "]";
    }

    /**
     * Collects the properties and requests of a step.
     */
    abstract static class BuilderBase implements SQLProcess.Builder
    {
        @Override
        public SQLProcess.Builder setProperties(Map<String, Object> properties)
        {
            // Replaces rather than merges: a second call discards the earlier properties, and null
            // leaves the step with none.
            this.properties.clear();
            if (properties != null)
            {
                this.properties.putAll(properties);
            }
            return this;
        }

        @Override
        public SQLProcess.Builder addSQLRequest(SQLRequest request)
        {
            requests.add(request);
            return this;
        }

        final Map<String, Object> properties = new LinkedHashMap<>();
        final List<SQLRequest> requests = new ArrayList<>();
    }

    private final Map<String, Object> properties;
    private final List<SQLRequest> requests;
}
