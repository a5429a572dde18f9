// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

import java.sql.ConnectionBuilder;

/**
 * Builds a request for a pooled connection: user and password of the pool's default account, or of
 * another account.
 */
public interface UCPConnectionBuilder extends ConnectionBuilder
{
}
