package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which columns of a result set identify an item and which are left out of the JSON. The key
 * columns are the configured key fields present in the result set or, when none are configured, the
 * columns aliased {@code $.id} (for example {@code ROWID "$.id"}). Key columns are left out when key
 * fields are not to be included.
 */
class FieldMetadata
{
    /**
     * keyFields and ignoreFields may be null. Column names are compared exactly as the driver
     * reports them, so case must match.
     */
    FieldMetadata(Set<String> keyFields, Set<String> ignoreFields, boolean includeKeyFields, ResultSet rs)
        throws SQLException
    {
        ResultSetMetaData metadata = rs.getMetaData();
        List<String> keys = new ArrayList<>();
        List<Integer> keyIndices = new ArrayList<>();
        // A LinkedHashSet keeps the configured order and drops a key column that is already listed
        // as ignored.
        Set<String> ignored = new LinkedHashSet<>();
        if (ignoreFields != null)
        {
            ignored.addAll(ignoreFields);
        }
        for (int column = 1; column <= metadata.getColumnCount(); column++)
        {
            String name = metadata.getColumnName(column);
            // Configured key fields take precedence. Once any are given, $.id columns are not
            // keys.
            if (keyFields != null && !keyFields.isEmpty())
            {
                // Configured names that are absent from the result set are skipped. keys can
                // therefore be empty, and hasKeys false, even when keyFields is not.
                if (keyFields.contains(name))
                {
                    keys.add(name);
                    if (!includeKeyFields)
                    {
                        ignored.add(name);
                    }
                }
            }
            else if (name != null && name.startsWith(ID_ALIAS))
            {
                // This is a prefix match, so a column named $.id2 counts too. The positions are
                // 1-based JDBC column indexes.
                keyIndices.add(column);
                if (!includeKeyFields)
                {
                    ignored.add(name);
                }
            }
        }
        this.keys = Collections.unmodifiableList(keys);
        this.keyIndices = Collections.unmodifiableList(keyIndices);
        this.ignored = Collections.unmodifiableSet(ignored);
    }

    /**
     * @return true if the rows have key columns
     */
    boolean hasKeys()
    {
        return !keys.isEmpty() || !keyIndices.isEmpty();
    }

    /**
     * @return the number of key columns
     */
    int keySize()
    {
        // Only one of the two lists is ever filled, so the one that is not empty gives the count.
        return keys.isEmpty() ? keyIndices.size() : keys.size();
    }

    /**
     * @return the names of the configured key columns, in column order
     */
    List<String> keys()
    {
        return keys;
    }

    /**
     * @return the positions of the {@code $.id} columns, used when no key fields are configured
     */
    List<Integer> keyIndices()
    {
        return keyIndices;
    }

    /**
     * @return the columns left out of the JSON
     */
    Set<String> ignored()
    {
        return ignored;
    }

    private static final String ID_ALIAS = "$.id";

    private final Set<String> ignored;
    private final List<Integer> keyIndices;
    private final List<String> keys;
}
