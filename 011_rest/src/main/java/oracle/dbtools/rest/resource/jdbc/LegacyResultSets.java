package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Reads rows for the legacy JSON format: the row's fields keyed by their aliases, with database
 * values turned into plain Java values by {@link ResultSets}.
 */
class LegacyResultSets
{
    /**
     * Every call is passed unchanged to the shared ResultSets.
     */
    LegacyResultSets(ResultSets resultSets)
    {
        this.resultSets = resultSets;
    }

    /**
     * @return the fields of the current row
     */
    Map<String, Object> columns(ResultSet rs) throws SQLException
    {
        // Reads the current row only; the caller must already have advanced the result set.
        return resultSets.columns(rs);
    }

    /**
     * @param ignored the names of the columns to leave out
     * @return the fields of the current row
     */
    Map<String, Object> columns(ResultSet rs, Set<String> ignored) throws SQLException
    {
        return resultSets.columns(rs, ignored);
    }

    private final ResultSets resultSets;
}
