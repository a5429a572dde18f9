package oracle.dbtools.query.filtering.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query narrowed by a filter: the SQL text and the values of the binds the filter added.
 */
public final class FilteredSQLQuery
{
    public FilteredSQLQuery(String sql, Map<String, Object> values)
    {
        this.sql = sql;
        // Copied into a LinkedHashMap so that later changes to the caller's map don't show here,
        // while the bind order of the given map is kept. A null map throws NullPointerException.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @return the filtered SQL
     */
    public String sql()
    {
        return sql;
    }

    /**
     * @return the bind values of the filter, keyed by bind name
     */
    public Map<String, Object> values()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return sql + " " + values;
    }

    private final String sql;
    private final Map<String, Object> values;
}
