// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc.proxy;

/**
 * Implemented by the driver's and the pool's wrapper objects (connections, statements): gives the
 * object the wrapper forwards to.
 */
public interface _Proxy_
{
    /**
     * @return the wrapped object
     */
    Object _getDelegate_();
}
