// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp;

/**
 * Registered on a pool to keep a caller's connections on the same database instance of a cluster.
 * The stand-in pool talks to one database, so it keeps the callback without consulting it.
 */
public interface ConnectionAffinityCallback
{
}
