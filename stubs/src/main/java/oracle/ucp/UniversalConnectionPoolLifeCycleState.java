// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp;

/**
 * The life cycle of a connection pool.
 */
public enum UniversalConnectionPoolLifeCycleState
{
    /** The pool could not start. */
    LIFE_CYCLE_FAILED,
    /** The pool hands out connections. */
    LIFE_CYCLE_RUNNING,
    /** The pool is making its initial connections. */
    LIFE_CYCLE_STARTING,
    /** The pool is stopped: it holds no idle connections and hands out none. */
    LIFE_CYCLE_STOPPED,
    /** The pool is closing its connections. */
    LIFE_CYCLE_STOPPING;
}
