package oracle.dbtools.common.config.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Helps find connections that are borrowed and never returned. When the setting
 * {@code debug.trackResources} is true, each pool is wrapped so that every borrowed connection is
 * remembered with the stack that borrowed it until it is closed; when the pool is closed, each
 * connection still out is logged with that stack. Otherwise pools are left as they are.
 */
@Provides
public class JDBCResourceTracker
{
    /**
     * Creates the tracker.
     *
     * @param log the log
     * @param enabled whether to track
     */
    @Inject
    public JDBCResourceTracker(final Log log, @Named("debug.trackResources") final boolean enabled)
    {
        this.log = log;
        this.enabled = enabled;
    }

    /**
     * Wraps a pool for tracking, when tracking is on.
     *
     * @param pds the pool
     * @return the tracking wrapper, or the pool itself
     */
    public PoolDataSource track(final PoolDataSource pds)
    {
        // Both disabled tracking and a null pool return the argument unchanged, so callers need no
        // separate check.
        if (!enabled || pds == null)
        {
            return pds;
        }
        return new TrackingPoolDataSource(log, pds);
    }

    /**
     * A pool that remembers the connections it hands out until they are closed.
     */
    private static final class TrackingPoolDataSource extends PoolDataSourceThunk
    {
        TrackingPoolDataSource(final Log log, final PoolDataSource delegate)
        {
            super(log, delegate);
        }

        @Override
        public void close()
        {
            // A snapshot of the map, so connections closed on other threads while this logs do not
            // affect the loop. Each connection still out gets one warning plus the stack that
            // borrowed it.
            final List<Map.Entry<Connection, Throwable>> leaked = new ArrayList<>(borrowed.entrySet());
            for (final Map.Entry<Connection, Throwable> entry : leaked)
            {
                log().warning("*** Connection not returned to the pool: " + getConnectionPoolName() + " ***");
                log().warning(entry.getValue());
            }
            // The delegate is closed only after the report, while the map still lists the
            // connections that are out.
            super.close();
        }

        @Override
        public Connection getConnection(final String username, final String password, final Properties labels)
                throws SQLException
        {
            final Connection conn = delegate().getConnection(username, password, labels);
            if (conn == null)
            {
                return null;
            }
            // This Throwable is never thrown; it only records the borrowing stack. The key is the
            // real connection, which is what the handler removes on close.
            borrowed.put(conn, new Throwable("Connection borrowed here"));
            // The proxy implements the driver class's public interfaces too, so callers can still
            // cast to them. Connection is always added, so the cast below holds.
            final Class<?>[] interfaces = interfaces(conn.getClass());
            return (Connection) Proxy.newProxyInstance(JDBCResourceTracker.class.getClassLoader(), interfaces,
                    new Returning(conn));
        }

        private static Class<?>[] interfaces(final Class<?> type)
        {
            final LinkedHashSet<Class<?>> interfaces = new LinkedHashSet<>();
            // Superclasses are walked because getInterfaces lists only the interfaces each class
            // declares itself. The set drops repeats, which Proxy rejects.
            for (Class<?> c = type; c != null; c = c.getSuperclass())
            {
                for (final Class<?> i : c.getInterfaces())
                {
                    if (java.lang.reflect.Modifier.isPublic(i.getModifiers()))
                    {
                        interfaces.add(i);
                    }
                }
            }
            interfaces.add(Connection.class);
            return interfaces.toArray(new Class<?>[0]);
        }

        /**
         * Forgets a connection once it is closed.
         */
        private final class Returning implements InvocationHandler
        {
            Returning(final Connection conn)
            {
                this.conn = conn;
            }

            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
            {
                // Only the no-argument close forgets the connection. It is forgotten before the
                // call is passed on, so a close that throws still removes it.
                if ("close".equals(method.getName()) && method.getParameterCount() == 0)
                {
                    borrowed.remove(conn);
                }
                try
                {
                    return method.invoke(conn, args);
                }
                catch (final InvocationTargetException e)
                {
                    // The driver's own exception is rethrown instead of the reflection wrapper, so
                    // callers still see their SQLException.
                    throw e.getCause();
                }
            }

            private final Connection conn;
        }

        private final Map<Connection, Throwable> borrowed = new ConcurrentHashMap<>();
    }

    private final boolean enabled;
    private final Log log;
}
