// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc;

import java.sql.ShardingKeyBuilder;

/**
 * Builds the sharding key of a connection request to a sharded database.
 */
public interface OracleShardingKeyBuilder extends ShardingKeyBuilder
{
}
