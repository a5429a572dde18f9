// Stand-in for the vendor's connection pool: a helper of the pool, not a vendor type.
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Wrapper;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import oracle.jdbc.proxy._Proxy_;

/**
 * One physical connection of a pool, with its labels and usage. Each time the pool hands it out it
 * makes a new handle: a proxy implementing the physical connection's interfaces plus
 * {@link LabelableConnection}, {@link ValidConnection} and {@link _Proxy_}, whose {@code close()}
 * gives the connection back to the pool. A handle is dead once closed, so a caller that closes
 * twice cannot return a connection someone else has borrowed since.
 */
final class PooledConnection
{
    final long createdNanos;

    final String key;

    final Connection physical;

    volatile long lastActivityNanos;

    int borrowCount;

    boolean borrowed;

    long borrowedNanos;

    long returnedNanos;

    private Handle handle;

    private volatile boolean invalid;

    private final Properties labels = new Properties();

    private final JDBCConnectionPool pool;

    PooledConnection(final JDBCConnectionPool pool, final Connection physical, final String key)
    {
        this.pool = pool;
        this.physical = physical;
        this.key = key;
        this.createdNanos = System.nanoTime();
        this.lastActivityNanos = this.createdNanos;
        this.returnedNanos = this.createdNanos;
    }

    /**
     * Closes the physical connection, ending the current handle.
     */
    void closePhysical()
    {
        synchronized (this)
        {
            if (this.handle != null)
            {
                this.handle.closed = true;
            }
        }
        try
        {
            this.physical.close();
        }
        catch (final SQLException | RuntimeException e)
        {
            // The connection is discarded either way.
        }
    }

    boolean isInvalid()
    {
        return this.invalid;
    }

    /**
     * @return a copy of the labels
     */
    synchronized Properties labels()
    {
        final Properties copy = new Properties();
        copy.putAll(this.labels);
        return copy;
    }

    /**
     * Makes the handle for a new borrow.
     * @return the handle
     */
    synchronized Connection open()
    {
        this.handle = new Handle();
        this.handle.proxy = (Connection) Proxy.newProxyInstance(PooledConnection.class.getClassLoader(),
                interfaces(this.physical.getClass()), this.handle);
        return this.handle.proxy;
    }

    private static Class<?>[] interfaces(final Class<?> type)
    {
        final Set<Class<?>> interfaces = new LinkedHashSet<>();
        interfaces.add(Connection.class);
        collect(type, interfaces);
        interfaces.add(LabelableConnection.class);
        interfaces.add(ValidConnection.class);
        interfaces.add(_Proxy_.class);
        return interfaces.toArray(new Class<?>[0]);
    }

    private static void collect(final Class<?> type, final Set<Class<?>> interfaces)
    {
        if (type == null)
        {
            return;
        }
        for (final Class<?> iface : type.getInterfaces())
        {
            if (Modifier.isPublic(iface.getModifiers()) && isVisible(iface))
            {
                interfaces.add(iface);
            }
            collect(iface, interfaces);
        }
        collect(type.getSuperclass(), interfaces);
    }

    private static boolean isVisible(final Class<?> iface)
    {
        try
        {
            return Class.forName(iface.getName(), false, PooledConnection.class.getClassLoader()) == iface;
        }
        catch (final ClassNotFoundException | LinkageError e)
        {
            return false;
        }
    }

    /**
     * The caller's view of the connection for one borrow.
     */
    private final class Handle implements InvocationHandler
    {
        volatile boolean closed;

        Connection proxy;

        @Override
        public Object invoke(final Object self, final Method method, final Object[] args) throws Throwable
        {
            final String name = method.getName();
            final int arity = method.getParameterCount();
            final Class<?> declaring = method.getDeclaringClass();
            if (declaring == Object.class)
            {
                switch (name)
                {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return "pooled connection of " + PooledConnection.this.pool.getName() + ": "
                                + PooledConnection.this.physical;
                }
            }
            if ("close".equals(name) && arity == 0)
            {
                this.close();
                return null;
            }
            if ("isClosed".equals(name) && arity == 0)
            {
                return this.closed || PooledConnection.this.physical.isClosed();
            }
            if (declaring == _Proxy_.class)
            {
                return PooledConnection.this.physical;
            }
            if (declaring == ValidConnection.class)
            {
                if ("setInvalid".equals(name))
                {
                    PooledConnection.this.invalid = true;
                    return null;
                }
                return !this.closed && !PooledConnection.this.invalid
                        && PooledConnection.this.pool.isUsable(PooledConnection.this);
            }
            if (declaring == Wrapper.class)
            {
                return this.unwrap(self, name, (Class<?>) args[0]);
            }
            // After close, every remaining Connection call throws here, including isValid(int),
            // which the java.sql.Connection contract says returns false on a closed connection
            // rather than throwing.
            if (this.closed)
            {
                final String message = "The connection is closed";
                for (final Class<?> exception : method.getExceptionTypes())
                {
                    if (exception.isAssignableFrom(SQLException.class))
                    {
                        throw new SQLException(message, "08003");
                    }
                }
                throw new IllegalStateException(message);
            }
            if (declaring == LabelableConnection.class)
            {
                return this.label(name, args);
            }
            PooledConnection.this.lastActivityNanos = System.nanoTime();
            final Object result;
            try
            {
                result = method.invoke(PooledConnection.this.physical, args);
            }
            catch (final InvocationTargetException e)
            {
                throw e.getCause();
            }
            if (result instanceof Statement)
            {
                PooledConnection.this.pool.configure((Statement) result);
            }
            return result;
        }

        private void close()
        {
            final boolean wasOpen;
            synchronized (PooledConnection.this)
            {
                wasOpen = !this.closed;
                this.closed = true;
            }
            if (wasOpen)
            {
                PooledConnection.this.pool.giveBack(PooledConnection.this);
            }
        }

        private Object label(final String name, final Object[] args)
        {
            synchronized (PooledConnection.this)
            {
                switch (name)
                {
                    case "applyConnectionLabel":
                        PooledConnection.this.labels.setProperty((String) args[0], (String) args[1]);
                        return null;
                    case "removeConnectionLabel":
                        PooledConnection.this.labels.remove(args[0]);
                        return null;
                    default:
                        return PooledConnection.this.labels();
                }
            }
        }

        private Object unwrap(final Object self, final String name, final Class<?> iface) throws SQLException
        {
            final Connection physical = PooledConnection.this.physical;
            if ("isWrapperFor".equals(name))
            {
                return iface.isInstance(self) || iface.isInstance(physical) || physical.isWrapperFor(iface);
            }
            if (iface.isInstance(self))
            {
                return self;
            }
            if (iface.isInstance(physical))
            {
                return physical;
            }
            return physical.unwrap(iface);
        }
    }
}
