// Stand-in for the vendor's JDBC driver type of the same name: only the members this project calls.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The vendor driver's plain (unpooled) data source: each {@link #getConnection()} asks
 * {@link DriverManager} for a new connection to {@link #getURL()}, with the connection properties,
 * user and password set on this object; the {@code autoCommit} property sets the auto-commit mode
 * of each new connection. Whatever driver is registered for the URL answers; when none is, the
 * request fails with {@link DriverManager}'s own error.
 */
public class OracleDataSource implements oracle.jdbc.datasource.OracleDataSource
{
    private static final String AUTO_COMMIT = "autoCommit";

    private Properties connectionProperties = new Properties();

    private boolean fastConnectionFailoverEnabled;

    private int loginTimeout;

    private PrintWriter logWriter;

    private String onsConfiguration;

    private String password;

    private String url;

    private String user;

    /**
     * A data source with no URL yet.
     */
    public OracleDataSource()
    {
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return this.getConnection(this.user, this.password);
    }

    @Override
    public Connection getConnection(final String username, final String pwd) throws SQLException
    {
        if (this.url == null)
        {
            throw new SQLException("No URL is set on the data source");
        }
        final Properties props = new Properties();
        props.putAll(this.connectionProperties);
        if (username != null)
        {
            props.setProperty("user", username);
        }
        if (pwd != null)
        {
            props.setProperty("password", pwd);
        }
        final Connection conn = DriverManager.getConnection(this.url, props);
        // The vendor's driver honours the autoCommit connection property; other drivers may not.
        final String autoCommit = props.getProperty(AUTO_COMMIT);
        if (autoCommit != null)
        {
            conn.setAutoCommit(Boolean.parseBoolean(autoCommit.trim()));
        }
        return conn;
    }

    @Override
    public int getLoginTimeout()
    {
        return this.loginTimeout;
    }

    @Override
    public PrintWriter getLogWriter()
    {
        return this.logWriter;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return Logger.getLogger(OracleDataSource.class.getPackage().getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface)
    {
        return iface.isInstance(this);
    }

    /**
     * @param properties the properties passed to the driver with each connection, or null for
     *        none
     * @throws SQLException never, declared as by the vendor's driver
     */
    public void setConnectionProperties(final Properties properties) throws SQLException
    {
        final Properties copy = new Properties();
        if (properties != null)
        {
            copy.putAll(properties);
        }
        this.connectionProperties = copy;
    }

    /**
     * Fast connection failover needs the vendor's notification service, which is not part of this
     * build: asking for it fails.
     * @param enabled whether to enable it
     * @throws SQLException if {@code enabled} is true
     */
    public void setFastConnectionFailoverEnabled(final boolean enabled) throws SQLException
    {
        if (enabled)
        {
            // Unlike the vendor's data source, which accepts true when its notification service is
            // present, this stub always throws here, so failover is never turned on.
            throw new SQLFeatureNotSupportedException(
                    "Fast connection failover needs the vendor's notification service, which this build does not include");
        }
        this.fastConnectionFailoverEnabled = false;
    }

    @Override
    public void setLoginTimeout(final int seconds)
    {
        // The timeout is only stored. No connection made here applies it, unlike the vendor's data
        // source, which applies it to the login.
        this.loginTimeout = seconds;
    }

    @Override
    public void setLogWriter(final PrintWriter out)
    {
        this.logWriter = out;
    }

    /**
     * @param configuration the notification service configuration text, kept as given
     * @throws SQLException never, declared as by the vendor's driver
     */
    public void setONSConfiguration(final String configuration) throws SQLException
    {
        this.onsConfiguration = configuration;
    }

    /**
     * @param pwd the default password
     */
    public void setPassword(final String pwd)
    {
        this.password = pwd;
    }

    /**
     * @param url the URL connections are made to
     */
    public void setURL(final String url)
    {
        this.url = url;
    }

    /**
     * @param user the default user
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
}
