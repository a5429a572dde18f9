/*
 * Fixes a SQL request once built. The builder takes the dependencies and SQL texts up front,
 * setters replace the binds, substitution variables, properties and limit, and build() copies
 * everything into read-only collections. The dependencies object is passed on by reference.
 */
package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

/**
 * Immutable {@link SQLRequest}.
 */
public class SQLRequestImpl implements SQLRequest
{
    private SQLRequestImpl(Builder builder)
    {
        // Each list and the map are copied before being wrapped, so later changes to the builder
        // do not reach a request already built; the limit stays null when it was never set.
        this.dependencies = builder.dependencies;
        this.sqls = Collections.unmodifiableList(new ArrayList<>(builder.sqls));
        this.binds = Collections.unmodifiableList(new ArrayList<>(builder.binds));
        this.subVars = Collections.unmodifiableList(new ArrayList<>(builder.subVars));
        this.limit = builder.limit;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.properties));
    }

    @Override
    public List<String> sqls()
    {
        return sqls;
    }

    @Override
    public List<SQLBind> binds()
    {
        return binds;
    }

    @Override
    public List<SQLSubVariable> subVars()
    {
        return subVars;
    }

    @Override
    public Long limit()
    {
        return limit;
    }

    @Override
    public Map<String, Object> properties()
    {
        return properties;
    }

    @Override
    public SQLDependencies dependencies()
    {
        return dependencies;
    }

    @Override
    public String toString()
    {
        // Leaves out the dependencies, so the string shows only the request's own content.
        return "SQLRequest [sqls=" + sqls + ", binds=" + binds + ", subVars=" + subVars + ", limit=" + limit
            + ", properties=" + properties + "]";
    }

    /**
     * Builds a request over the given SQL texts.
     */
    public static class Builder implements SQLRequest.Builder
    {
        /**
         * A null SQL list yields a request with no texts rather than failing; the texts are fixed
         * here, since no setter adds more.
         */
        public Builder(SQLDependencies dependencies, List<String> sqls)
        {
            this.dependencies = dependencies;
            if (sqls != null)
            {
                this.sqls.addAll(sqls);
            }
        }

        @Override
        public Builder setProperty(Map<String, Object> properties)
        {
            // Each collection setter clears first, so a second call keeps only its own argument
            // and null empties the collection; for example, setBinds(a) then setBinds(null) builds
            // a request with no binds.
            this.properties.clear();
            if (properties != null)
            {
                this.properties.putAll(properties);
            }
            return this;
        }

        @Override
        public Builder setBinds(List<SQLBind> binds)
        {
            this.binds.clear();
            if (binds != null)
            {
                this.binds.addAll(binds);
            }
            return this;
        }

        @Override
        public Builder setSubVars(List<SQLSubVariable> subVars)
        {
            this.subVars.clear();
            if (subVars != null)
            {
                this.subVars.addAll(subVars);
            }
            return this;
        }

        @Override
        public Builder setLimit(Long limit)
        {
            // Null is accepted and means the request has no row limit.
            this.limit = limit;
            return this;
        }

        @Override
        public SQLRequest build()
        {
            return new SQLRequestImpl(this);
        }

        /**
         * Final because the dependencies and SQL texts come only from the constructor.
         */
        private final SQLDependencies dependencies;
        private final List<String> sqls = new ArrayList<>();
        private final List<SQLBind> binds = new ArrayList<>();
        private final List<SQLSubVariable> subVars = new ArrayList<>();
        private final Map<String, Object> properties = new LinkedHashMap<>();
        private Long limit;
    }

    private final SQLDependencies dependencies;
    private final List<String> sqls;
    private final List<SQLBind> binds;
    private final List<SQLSubVariable> subVars;
    private final Long limit;
    private final Map<String, Object> properties;
}
