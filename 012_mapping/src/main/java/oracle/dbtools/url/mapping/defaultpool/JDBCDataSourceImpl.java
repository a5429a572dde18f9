/*
 * Hands out JDBC connections for named schemas through one pool target and lists the schemas that
 * the pool's metadata marks as ORDS-enabled. A connection request derives a per-schema target from
 * the pool, while the schema list comes from a query run over a connection to the pool itself.
 */
package oracle.dbtools.url.mapping.defaultpool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;

/**
 * <p>
 *     Provides connections to schemas through the default pool.
 * </p>
 */
class JDBCDataSourceImpl implements JDBCDataSource
{

    private final DataSourceTarget pool;

    JDBCDataSourceImpl(DataSourceTarget pool)
    {
        this.pool = pool;
    }

    @Override
    public Connection connection(String schema) throws SQLException
    {
        try
        {
            // Derives a target from the pool with schema type ORDS and the requested schema, and
            // the connection comes from that target.
            DataSourceTarget schemaTarget = pool.modify().schemaType(SchemaType.ORDS)
                    .schema(schema)
                    .build();

            return schemaTarget.getConnection();
        }
        catch(ConnectionPoolException e)
        {
            // Pool failures become a SchemaNotAvailableException that names the schema; other
            // SQLExceptions pass through unchanged.
            throw new SchemaNotAvailableException(schema, e);
        }
    }

    @Override
    public Iterable<String> schemas() throws SQLException
    {
        // keeps the schemas in the order the query returns them
        Set<String> schemas = new LinkedHashSet<>();
        // Try-with-resources closes the result set, statement and connection in that order, even
        // when the query fails.
        try (Connection conn = pool.getConnection())
        {
            try(PreparedStatement stmt = conn.prepareStatement(ORDS_ENABLED_SCHEMAS_QUERY))
            {
                try(ResultSet rs = stmt.executeQuery())
                {
                    while(rs.next())
                    {
                        String schemaName = rs.getString(1);
                        // The set also drops any repeated name, although the query already asks
                        // for distinct values.
                        schemas.add(schemaName);
                    }
                }
            }
        }
        return schemas;
    }

    /**
     * Returns workspace_identifier for rows whose schema_type is ORDS or BOTH; the first column is
     * read as the schema name.
     */
    private static final String  ORDS_ENABLED_SCHEMAS_QUERY =
            "select distinct(workspace_identifier) schema_name from ords_metadata.unified_pool_config where schema_type = 'ORDS' or schema_type = 'BOTH'";

    @Override
    public String toString()
    {
        return "JDBCDataSourceImpl [pool=" + pool + "]";
    }
}
