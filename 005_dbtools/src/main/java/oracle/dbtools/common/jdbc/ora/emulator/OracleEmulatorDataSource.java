package oracle.dbtools.common.jdbc.ora.emulator;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A {@link DataSource} whose connections are embedded Apache Derby connections that emulate an
 * Oracle connection (see {@link OracleEmulator}). It is a plain bean: the pool sets its URL, user
 * and password through the setters, then asks for connections. A URL that is not set means
 * {@link OracleEmulator#url()}.
 * <p>
 * Derby refusing the user name or password is reported as ORA-01017, and switching to a container
 * whose database does not exist as ORA-65011. Client info ({@code OCSID.CLIENTID}, ...) is kept in
 * the connection, which Derby cannot do.
 */
public class OracleEmulatorDataSource implements DataSource
{
    /**
     * Creates a data source for the default URL.
     */
    public OracleEmulatorDataSource()
    {
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // The user and password set on the bean are used.
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException
    {
        // The URL is parsed on every call, so a later setURL takes effect on the next connection.
        final OracleEmulatorContainer root = OracleEmulatorContainer.root(url);
        final Properties props = new Properties();
        // A null user or password is left out, because Properties rejects null values.
        if (username != null)
        {
            props.setProperty("user", username);
        }
        if (password != null)
        {
            props.setProperty("password", password);
        }
        // A null container here means a missing pool database keeps Derby's own error instead of
        // ORA-65011.
        final Connection derby = connect(root.url(), props, null);
        // Container connections reuse these properties, so switching containers keeps the same
        // credentials.
        final Function<String, Connection> containers = new ContainerConnections(root, props);
        // The connection starts in the container named by the URL, or in none.
        return OracleEmulatorConnection.connection(containers, root.container(), derby);
    }

    /**
     * The properties handed over by the pool; kept for reference, Derby needs none of them.
     *
     * @return the properties, may be null
     */
    public Properties getConnectionProperties()
    {
        return connectionProperties;
    }

    @Override
    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    @Override
    public PrintWriter getLogWriter()
    {
        return logWriter;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return Logger.getLogger(OracleEmulatorDataSource.class.getPackage().getName());
    }

    /**
     * The URL connections are made to.
     *
     * @return the URL, or null for the default
     */
    public String getURL()
    {
        return url;
    }

    /**
     * The user connections are made as when none is given.
     *
     * @return the user name
     */
    public String getUser()
    {
        return user;
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface)
    {
        // Only this object itself is matched; it wraps nothing.
        return iface.isInstance(this);
    }

    /**
     * Accepts the pool's connection properties.
     *
     * @param connectionProperties the properties
     */
    public void setConnectionProperties(final Properties connectionProperties)
    {
        this.connectionProperties = connectionProperties;
    }

    @Override
    public void setLoginTimeout(final int seconds)
    {
        this.loginTimeout = seconds;
    }

    @Override
    public void setLogWriter(final PrintWriter out)
    {
        this.logWriter = out;
    }

    /**
     * Sets the password used when none is given.
     *
     * @param password the password
     */
    public void setPassword(final String password)
    {
        this.password = password;
    }

    /**
     * Sets the Derby URL, optionally carrying the emulator's {@code container} attribute.
     *
     * @param url the URL, null for the default
     */
    public void setURL(final String url)
    {
        this.url = url;
    }

    /**
     * Sets the user used when none is given.
     *
     * @param user the user name
     */
    public void setUser(final String user)
    {
        this.user = user;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    /**
     * Opens a Derby connection, reporting refused credentials the way Oracle does.
     *
     * @param derbyUrl the Derby URL
     * @param props user and password
     * @param container the container being opened, or null for the pool's own database
     * @return the connection
     * @throws SQLException if Derby refuses
     */
    static Connection connect(final String derbyUrl, final Properties props, final String container)
            throws SQLException
    {
        try
        {
            // A driver returns null for a URL it does not accept. That case is turned into an
            // exception so callers never get null.
            final Connection conn = DRIVER.connect(derbyUrl, props);
            if (conn == null)
            {
                throw new SQLException("Not an Apache Derby URL: " + derbyUrl, "08001");
            }
            // Every connection, container connections included, is wrapped to keep client info.
            return ClientInfo.keep(conn);
        }
        catch (final SQLException e)
        {
            // The 08001 exception thrown above matches neither state and passes through unchanged.
            if (INVALID_AUTHORIZATION.equals(e.getSQLState()))
            {
                throw OracleEmulatorException.invalidCredentials(e);
            }
            // The missing-database state is mapped only when a container is being opened.
            if (container != null && DATABASE_NOT_FOUND.equals(e.getSQLState()))
            {
                throw OracleEmulatorException.containerDoesNotExist(container, e);
            }
            throw e;
        }
    }

    /**
     * Opens a connection to an emulated container as the same user. Failures are handed on as
     * {@link ContainerSwitchException}, since a {@link Function} cannot throw a checked exception.
     */
    private static final class ContainerConnections implements Function<String, Connection>
    {
        ContainerConnections(final OracleEmulatorContainer root, final Properties props)
        {
            this.root = root;
            this.props = props;
        }

        @Override
        public Connection apply(final String container)
        {
            try
            {
                // The checked exception is wrapped to leave the Function. Callers take it back out
                // with getCause.
                return connect(root.url(container), props, container);
            }
            catch (final SQLException e)
            {
                throw new ContainerSwitchException(e);
            }
        }

        private final Properties props;
        private final OracleEmulatorContainer root;
    }

    /**
     * Keeps the client info of a Derby connection in the connection, as the Oracle database keeps
     * the {@code OCSID.*} values of a session: Derby itself refuses every client info name, and
     * throws NullPointerException when a value is cleared. Every other call goes to Derby.
     */
    private static final class ClientInfo implements InvocationHandler
    {
        private ClientInfo(final Connection derby)
        {
            this.derby = derby;
        }

        static Connection keep(final Connection derby)
        {
            // The proxy implements only Connection, so it cannot be cast to Derby's own connection
            // classes.
            return (Connection) Proxy.newProxyInstance(OracleEmulatorDataSource.class.getClassLoader(),
                    new Class<?>[] {Connection.class}, new ClientInfo(derby));
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
        {
            // Overloads are told apart by parameter count. setClientInfo takes either a Properties
            // object or a name and value; getClientInfo takes either a name or nothing.
            final int arity = method.getParameterCount();
            if ("setClientInfo".equals(method.getName()))
            {
                if (arity == 1)
                {
                    // The single-argument form replaces the whole set.
                    clientInfo.clear();
                    clientInfo.putAll((Properties) args[0]);
                }
                else if (args[1] == null)
                {
                    // A null value removes the name, since Properties cannot hold null.
                    clientInfo.remove(args[0]);
                }
                else
                {
                    clientInfo.setProperty((String) args[0], (String) args[1]);
                }
                // No client info call ever reaches Derby.
                return null;
            }
            if ("getClientInfo".equals(method.getName()))
            {
                if (arity == 1)
                {
                    return clientInfo.getProperty((String) args[0]);
                }
                // A copy is returned, so changes by the caller do not alter the kept values.
                final Properties copy = new Properties();
                copy.putAll(clientInfo);
                return copy;
            }
            try
            {
                return method.invoke(derby, args);
            }
            catch (final InvocationTargetException e)
            {
                // Without unwrapping, a checked exception from Derby would reach callers as
                // UndeclaredThrowableException, since Connection methods do not declare
                // InvocationTargetException.
                throw e.getCause();
            }
        }

        private final Properties clientInfo = new Properties();
        private final Connection derby;
    }

    /**
     * Carries the {@link SQLException} of a failed container switch out of a {@link Function}.
     */
    static final class ContainerSwitchException extends RuntimeException
    {
        ContainerSwitchException(final SQLException cause)
        {
            super(cause);
        }

        @Override
        public synchronized SQLException getCause()
        {
            // The only constructor takes a SQLException, and a cause set by the constructor cannot
            // be replaced, so the cast holds.
            return (SQLException) super.getCause();
        }

        private static final long serialVersionUID = 1L;
    }

    private static final String DATABASE_NOT_FOUND = "XJ004";

    /**
     * The embedded Derby driver, used directly rather than through the driver manager, which in a
     * web container may not see the application's drivers.
     */
    private static final Driver DRIVER = new org.apache.derby.jdbc.EmbeddedDriver();
    private static final String INVALID_AUTHORIZATION = "08004";

    private Properties connectionProperties;
    private int loginTimeout;
    private PrintWriter logWriter;
    private String password;
    private String url;
    private String user;
}
