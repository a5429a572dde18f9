/*
 * A mapping made of a request mapper, a data source target and an optional schema, plus the pool's
 * filter. Equality and hash code add schema and target to the base class's, and the filter takes
 * no part in either. The modify method copies the mapping into a Builder, whose schema setter may
 * swap the target for the one the schema carries. On each request the base services are added
 * first, then the filter's.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Objects;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * A database URL mapping onto a pool found by a {@link JDBCPoolLocator}; besides the services of
 * every database mapping it adds those of the pool's {@link JDBCPoolFilter}.
 */
class JDBCPoolURLMapping extends DatabaseURLMappingBase
{
    JDBCPoolURLMapping(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceTarget target, SchemaTarget schema,
            JDBCPoolFilter filter)
    {
        super(deps, mapper, target, schema);
        // A null filter becomes NONE, so addServices can call it without a check.
        this.filter = filter == null ? JDBCPoolFilter.NONE : filter;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // The instanceof check keeps a mapping of another class from being equal even when the
        // base fields match.
        if (!super.equals(obj) || !(obj instanceof JDBCPoolURLMapping))
        {
            return false;
        }
        JDBCPoolURLMapping other = (JDBCPoolURLMapping) obj;
        return Objects.equals(schema(), other.schema()) && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares, so equal mappings hash alike.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hashCode(schema());
        result = prime * result + Objects.hashCode(target);
        return result;
    }

    @Override
    public Builder modify()
    {
        // The target is set before the schema on purpose: schema may replace the target with the
        // schema's own, and setting the target afterwards would undo that.
        return new Builder(deps, filter).mapper(mapper()).target(target).schema(schema());
    }

    @Override
    public DataSourceTarget target()
    {
        return target;
    }

    @Override
    public String toString()
    {
        // Only the target's id is shown; mapper and schema are left out.
        return String.valueOf(target.id());
    }

    @Override
    protected void addServices(ServletRequest request, Services.Builder services)
    {
        super.addServices(request, services);
        filter.addServices(request, services);
    }

    private final JDBCPoolFilter filter;

    /**
     * Builds changed copies of the mapping; a schema that carries its own target (or is a target)
     * replaces the target.
     */
    static class Builder extends BuilderBase
    {
        Builder(DatabaseURLMappingDependencies deps, JDBCPoolFilter filter)
        {
            this.deps = deps;
            this.filter = filter;
            // Defaults the mapper to anyPath, so build has a mapper even when mapper is never
            // called.
            super.mapper(deps.requestMappers.anyPath());
        }

        @Override
        public DatabaseURLMapping build()
        {
            // Uses the builder's own target field, which schema may have replaced since target was
            // set.
            return new JDBCPoolURLMapping(deps, mapper(), target, schema(), filter);
        }

        @Override
        public Builder mapper(RequestMapper mapper)
        {
            super.mapper(mapper);
            return this;
        }

        @Override
        public Builder schema(SchemaTarget schema)
        {
            if (schema == null)
            {
                // Clearing the schema also removes it from the current target, so the target keeps
                // no schema the mapping no longer has.
                if (target != null)
                {
                    target = target.modify().schema(null).build();
                }
            }
            else
            {
                DataSourceTarget schemaTarget = null;
                if (schema instanceof HasDataSourceTarget)
                {
                    schemaTarget = ((HasDataSourceTarget) schema).target();
                }
                else if (schema instanceof DataSourceTarget)
                {
                    schemaTarget = (DataSourceTarget) schema;
                }
                // A JDBCSchemaTarget is merged with the schema rather than taken as it stands.
                if (schemaTarget instanceof JDBCSchemaTarget)
                {
                    // keep the metadata learned about the schema with the pool's own target
                    schemaTarget = ((JDBCSchemaTarget) schemaTarget).merge(schema);
                }
                // A schema that neither is nor carries a target leaves the current target in
                // place.
                if (schemaTarget != null)
                {
                    target = schemaTarget;
                }
            }
            super.schema(schema);
            return this;
        }

        @Override
        public Builder target(DataSourceTarget target)
        {
            this.target = target;
            return this;
        }

        private final DatabaseURLMappingDependencies deps;

        private final JDBCPoolFilter filter;

        /**
         * The target is kept here, not in the base builder, so schema can replace it.
         */
        private DataSourceTarget target;
    }
}
