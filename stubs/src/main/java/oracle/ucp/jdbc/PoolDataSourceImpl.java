// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.ShardingKey;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * The pool data source made by {@link PoolDataSourceFactory}. It holds the settings; its pool is
 * created, registered with the pool manager under {@link #getConnectionPoolName()} and started on
 * the first connection request (or when the pool manager is asked to create and start it). A pool
 * that failed to start is started again on the next request; a pool that was stopped or destroyed
 * through the manager refuses requests.
 */
public class PoolDataSourceImpl implements PoolDataSource, UniversalConnectionPoolAdapter
{
    private static final AtomicInteger POOL_NUMBERS = new AtomicInteger();

    private static final Pattern SERVICE_NAME = Pattern.compile("SERVICE_NAME\\s*=\\s*([^)\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern SERVICE_PATH = Pattern.compile("@/?/?[^/:?]+(?::\\d+)?/([^:/?]+)");

    private volatile int abandonedConnectionTimeout;

    private volatile ConnectionAffinityCallback affinityCallback;

    private volatile String connectionFactoryClassName;

    private final Properties connectionFactoryProperties = new Properties();

    private volatile int connectionHarvestMaxCount = 1;

    private volatile int connectionHarvestTriggerCount = Integer.MAX_VALUE;

    private volatile int connectionLabelingHighCost = Integer.MAX_VALUE;

    private volatile String connectionPoolName;

    private final Properties connectionProperties = new Properties();

    private volatile int connectionRepurposeThreshold;

    private volatile int connectionValidationTimeout = 15;

    private volatile int connectionWaitTimeout = 3;

    private volatile String databaseName;

    private volatile String dataSourceName;

    private volatile String description;

    private volatile int highCostConnectionReuseThreshold;

    private volatile int inactiveConnectionTimeout;

    private volatile int initialPoolSize;

    private volatile ConnectionInitializationCallback initializationCallback;

    private volatile ConnectionLabelingCallback labelingCallback;

    private volatile int loginTimeout;

    private volatile PrintWriter logWriter;

    private volatile int maxConnectionReuseCount;

    private volatile long maxConnectionReuseTime;

    private volatile int maxConnectionsPerShard;

    private volatile int maxIdleTime;

    private volatile int maxPoolSize = Integer.MAX_VALUE;

    private volatile int maxStatements;

    private volatile int minPoolSize;

    private volatile String networkProtocol;

    private volatile String onsConfiguration;

    private volatile String password;

    private volatile JDBCConnectionPool pool;

    private volatile int portNumber;

    private volatile int propertyCycle = 900;

    private volatile int queryTimeout;

    private volatile String roleName;

    private volatile int secondsToTrustIdleConnection;

    private volatile String serverName;

    private volatile String sqlForValidateConnection;

    private volatile int timeoutCheckInterval = 30;

    private volatile int timeToLiveConnectionTimeout;

    private volatile String url;

    private volatile String user;

    private volatile boolean validateConnectionOnBorrow;

    /**
     * A data source with default settings and no connection factory yet.
     */
    public PoolDataSourceImpl()
    {
    }

    @Override
    public UCPConnectionBuilder createConnectionBuilder()
    {
        return new ConnectionRequest();
    }

    @Override
    public OracleShardingKeyBuilder createShardingKeyBuilder()
    {
        return new ShardingKeyRequest();
    }

    @Override
    public synchronized UniversalConnectionPool createUniversalConnectionPool()
    {
        final JDBCConnectionPool current = this.pool;
        if (current != null
                && current.getLifeCycleState() != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED)
        {
            return current;
        }
        if (this.connectionPoolName == null)
        {
            this.connectionPoolName = "pool-" + POOL_NUMBERS.incrementAndGet();
        }
        final JDBCConnectionPool created = new JDBCConnectionPool(this, this.connectionPoolName);
        this.pool = created;
        return created;
    }

    @Override
    public int getAbandonedConnectionTimeout()
    {
        return this.abandonedConnectionTimeout;
    }

    @Override
    public int getAvailableConnectionsCount() throws SQLException
    {
        final JDBCConnectionPool current = this.pool;
        return current == null ? 0 : current.getAvailableConnectionsCount();
    }

    @Override
    public int getBorrowedConnectionsCount() throws SQLException
    {
        final JDBCConnectionPool current = this.pool;
        return current == null ? 0 : current.getBorrowedConnectionsCount();
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return this.getConnection(null, null, null);
    }

    @Override
    public Connection getConnection(final Properties labels) throws SQLException
    {
        return this.getConnection(null, null, labels);
    }

    @Override
    public Connection getConnection(final String username, final String pwd) throws SQLException
    {
        return this.getConnection(username, pwd, null);
    }

    @Override
    public Connection getConnection(final String username, final String pwd, final Properties labels)
            throws SQLException
    {
        return this.startedPool().borrow(username, pwd, labels);
    }

    @Override
    public String getConnectionFactoryClassName()
    {
        return this.connectionFactoryClassName;
    }

    @Override
    public Properties getConnectionFactoryProperties()
    {
        return copy(this.connectionFactoryProperties);
    }

    @Override
    public String getConnectionFactoryProperty(final String propertyName)
    {
        synchronized (this.connectionFactoryProperties)
        {
            return this.connectionFactoryProperties.getProperty(propertyName);
        }
    }

    @Override
    public int getConnectionHarvestMaxCount()
    {
        return this.connectionHarvestMaxCount;
    }

    @Override
    public int getConnectionHarvestTriggerCount()
    {
        return this.connectionHarvestTriggerCount;
    }

    @Override
    public ConnectionInitializationCallback getConnectionInitializationCallback()
    {
        return this.initializationCallback;
    }

    @Override
    public int getConnectionLabelingHighCost()
    {
        return this.connectionLabelingHighCost;
    }

    @Override
    public String getConnectionPoolName()
    {
        return this.connectionPoolName;
    }

    @Override
    public Properties getConnectionProperties()
    {
        return copy(this.connectionProperties);
    }

    @Override
    public String getConnectionProperty(final String propertyName)
    {
        synchronized (this.connectionProperties)
        {
            return this.connectionProperties.getProperty(propertyName);
        }
    }

    @Override
    public int getConnectionRepurposeThreshold()
    {
        return this.connectionRepurposeThreshold;
    }

    @Override
    public int getConnectionValidationTimeout()
    {
        return this.connectionValidationTimeout;
    }

    @Override
    public int getConnectionWaitTimeout()
    {
        return this.connectionWaitTimeout;
    }

    @Override
    public String getDatabaseName()
    {
        return this.databaseName;
    }

    @Override
    public String getDataSourceName()
    {
        return this.dataSourceName;
    }

    @Override
    public String getDescription()
    {
        return this.description;
    }

    @Override
    public boolean getFastConnectionFailoverEnabled()
    {
        // This getter always returns false in this stub, because the setter refuses true and
        // stores nothing. UCP's own getter reports the flag that was last set.
        return false;
    }

    @Override
    public int getHighCostConnectionReuseThreshold()
    {
        return this.highCostConnectionReuseThreshold;
    }

    @Override
    public int getInactiveConnectionTimeout()
    {
        return this.inactiveConnectionTimeout;
    }

    @Override
    public int getInitialPoolSize()
    {
        return this.initialPoolSize;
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
    public int getMaxConnectionReuseCount()
    {
        return this.maxConnectionReuseCount;
    }

    @Override
    public long getMaxConnectionReuseTime()
    {
        return this.maxConnectionReuseTime;
    }

    /**
     * @return 0: the pool talks to one service and does not limit connections per service
     */
    @Override
    public int getMaxConnectionsPerService()
    {
        return 0;
    }

    @Override
    public int getMaxConnectionsPerShard()
    {
        return this.maxConnectionsPerShard;
    }

    @Override
    public int getMaxIdleTime()
    {
        return this.maxIdleTime;
    }

    @Override
    public int getMaxPoolSize()
    {
        return this.maxPoolSize;
    }

    @Override
    public int getMaxStatements()
    {
        return this.maxStatements;
    }

    @Override
    public int getMinPoolSize()
    {
        return this.minPoolSize;
    }

    @Override
    public String getNetworkProtocol()
    {
        return this.networkProtocol;
    }

    @Override
    public String getONSConfiguration()
    {
        return this.onsConfiguration;
    }

    @Override
    public Logger getParentLogger()
    {
        return Logger.getLogger(PoolDataSourceImpl.class.getPackage().getName());
    }

    @Override
    public String getPassword()
    {
        return this.password;
    }

    /**
     * @return no roles: the pool does not set roles of pluggable databases
     */
    @Override
    public Properties getPdbRoles()
    {
        return new Properties();
    }

    @Override
    public int getPortNumber()
    {
        return this.portNumber;
    }

    @Override
    public int getPropertyCycle()
    {
        return this.propertyCycle;
    }

    @Override
    public int getQueryTimeout()
    {
        return this.queryTimeout;
    }

    @Override
    public String getRoleName()
    {
        return this.roleName;
    }

    @Override
    public int getSecondsToTrustIdleConnection()
    {
        return this.secondsToTrustIdleConnection;
    }

    @Override
    public String getServerName()
    {
        return this.serverName;
    }

    @Override
    public String getServiceName()
    {
        final String currentUrl = this.url;
        if (currentUrl == null)
        {
            return null;
        }
        Matcher matcher = SERVICE_NAME.matcher(currentUrl);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        matcher = SERVICE_PATH.matcher(currentUrl);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * @return false: the pool does not support sharded databases
     */
    @Override
    public boolean getShardingMode()
    {
        return false;
    }

    @Override
    public String getSQLForValidateConnection()
    {
        return this.sqlForValidateConnection;
    }

    @Override
    public JDBCConnectionPoolStatistics getStatistics()
    {
        final JDBCConnectionPool current = this.pool;
        return current == null ? null : current.statistics();
    }

    @Override
    public int getTimeoutCheckInterval()
    {
        return this.timeoutCheckInterval;
    }

    @Override
    public int getTimeToLiveConnectionTimeout()
    {
        return this.timeToLiveConnectionTimeout;
    }

    @Override
    public String getURL()
    {
        return this.url;
    }

    @Override
    public String getUser()
    {
        return this.user;
    }

    @Override
    public boolean getValidateConnectionOnBorrow()
    {
        return this.validateConnectionOnBorrow;
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface)
    {
        return iface.isInstance(this);
    }

    /**
     * Changes settings by name: each key names a setting of this class (for example
     * {@code maxPoolSize}, matched ignoring case) and each value is its new value as text.
     */
    @Override
    public void reconfigureDataSource(final Properties properties) throws SQLException
    {
        final Map<String, Method> setters = PhysicalConnectionFactory.setters(PoolDataSourceImpl.class);
        for (final String key : properties.stringPropertyNames())
        {
            if (!PhysicalConnectionFactory.set(this, setters, key, properties.getProperty(key)))
            {
                throw new SQLException("Unknown pool setting: " + key.toLowerCase(Locale.ROOT));
            }
        }
    }

    @Override
    public void registerConnectionAffinityCallback(final ConnectionAffinityCallback cbk)
    {
        this.affinityCallback = cbk;
    }

    @Override
    public void registerConnectionInitializationCallback(final ConnectionInitializationCallback cbk)
    {
        this.initializationCallback = cbk;
    }

    @Override
    public void registerConnectionLabelingCallback(final ConnectionLabelingCallback cbk)
    {
        this.labelingCallback = cbk;
    }

    @Override
    public void removeConnectionAffinityCallback()
    {
        this.affinityCallback = null;
    }

    @Override
    public void removeConnectionLabelingCallback()
    {
        this.labelingCallback = null;
    }

    @Override
    public void setAbandonedConnectionTimeout(final int abandonedConnectionTimeout) throws SQLException
    {
        this.abandonedConnectionTimeout = notNegative("abandonedConnectionTimeout", abandonedConnectionTimeout);
    }

    @Override
    public void setConnectionFactoryClassName(final String className)
    {
        this.connectionFactoryClassName = className;
    }

    @Override
    public void setConnectionFactoryProperties(final Properties properties)
    {
        replace(this.connectionFactoryProperties, properties);
    }

    @Override
    public void setConnectionFactoryProperty(final String name, final String value)
    {
        put(this.connectionFactoryProperties, name, value);
    }

    @Override
    public void setConnectionHarvestMaxCount(final int connectionHarvestMaxCount) throws SQLException
    {
        this.connectionHarvestMaxCount = notNegative("connectionHarvestMaxCount", connectionHarvestMaxCount);
    }

    @Override
    public void setConnectionHarvestTriggerCount(final int connectionHarvestTriggerCount) throws SQLException
    {
        this.connectionHarvestTriggerCount = notNegative("connectionHarvestTriggerCount",
                connectionHarvestTriggerCount);
    }

    @Override
    public void setConnectionLabelingHighCost(final int highCost) throws SQLException
    {
        this.connectionLabelingHighCost = notNegative("connectionLabelingHighCost", highCost);
    }

    @Override
    public synchronized void setConnectionPoolName(final String poolName) throws SQLException
    {
        final JDBCConnectionPool current = this.pool;
        if (current != null && !current.getName().equals(poolName)
                && current.getLifeCycleState() != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED)
        {
            throw new SQLException("The pool has started as " + current.getName() + ": its name cannot change");
        }
        this.connectionPoolName = poolName;
    }

    @Override
    public void setConnectionProperties(final Properties properties)
    {
        replace(this.connectionProperties, properties);
    }

    @Override
    public void setConnectionProperty(final String name, final String value)
    {
        put(this.connectionProperties, name, value);
    }

    @Override
    public void setConnectionRepurposeThreshold(final int threshold) throws SQLException
    {
        this.connectionRepurposeThreshold = notNegative("connectionRepurposeThreshold", threshold);
    }

    @Override
    public void setConnectionValidationTimeout(final int timeout) throws SQLException
    {
        this.connectionValidationTimeout = notNegative("connectionValidationTimeout", timeout);
    }

    @Override
    public void setConnectionWaitTimeout(final int waitTimeout) throws SQLException
    {
        this.connectionWaitTimeout = notNegative("connectionWaitTimeout", waitTimeout);
    }

    @Override
    public void setDatabaseName(final String databaseName)
    {
        this.databaseName = databaseName;
    }

    @Override
    public void setDataSourceName(final String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    @Override
    public void setDescription(final String description)
    {
        this.description = description;
    }

    /**
     * Fast connection failover needs the vendor's notification service, which is not part of this
     * build: asking for it fails.
     */
    @Override
    public void setFastConnectionFailoverEnabled(final boolean failoverEnabled) throws SQLException
    {
        // UCP accepts true here and turns on fast connection failover. This stub throws instead,
        // and it ignores a false argument rather than storing it.
        if (failoverEnabled)
        {
            throw new SQLFeatureNotSupportedException(
                    "Fast connection failover needs the vendor's notification service, which this build does not include");
        }
    }

    @Override
    public void setHighCostConnectionReuseThreshold(final int threshold) throws SQLException
    {
        this.highCostConnectionReuseThreshold = notNegative("highCostConnectionReuseThreshold", threshold);
    }

    @Override
    public void setInactiveConnectionTimeout(final int inactivityTimeout) throws SQLException
    {
        this.inactiveConnectionTimeout = notNegative("inactiveConnectionTimeout", inactivityTimeout);
    }

    @Override
    public void setInitialPoolSize(final int initialPoolSize) throws SQLException
    {
        this.initialPoolSize = notNegative("initialPoolSize", initialPoolSize);
    }

    @Override
    public void setLoginTimeout(final int seconds) throws SQLException
    {
        this.loginTimeout = notNegative("loginTimeout", seconds);
    }

    @Override
    public void setLogWriter(final PrintWriter logWriter)
    {
        this.logWriter = logWriter;
    }

    @Override
    public void setMaxConnectionReuseCount(final int maxConnectionReuseCount) throws SQLException
    {
        this.maxConnectionReuseCount = notNegative("maxConnectionReuseCount", maxConnectionReuseCount);
    }

    @Override
    public void setMaxConnectionReuseTime(final long maxConnectionReuseTime) throws SQLException
    {
        if (maxConnectionReuseTime < 0)
        {
            throw new SQLException("maxConnectionReuseTime cannot be negative: " + maxConnectionReuseTime);
        }
        this.maxConnectionReuseTime = maxConnectionReuseTime;
    }

    @Override
    public void setMaxConnectionsPerShard(final int maxConnectionsPerShard) throws SQLException
    {
        this.maxConnectionsPerShard = notNegative("maxConnectionsPerShard", maxConnectionsPerShard);
    }

    @Override
    public void setMaxIdleTime(final int idleTime) throws SQLException
    {
        this.maxIdleTime = notNegative("maxIdleTime", idleTime);
    }

    @Override
    public void setMaxPoolSize(final int maxPoolSize) throws SQLException
    {
        if (maxPoolSize < 1)
        {
            throw new SQLException("maxPoolSize must be at least 1: " + maxPoolSize);
        }
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    public void setMaxStatements(final int maxStatements) throws SQLException
    {
        this.maxStatements = notNegative("maxStatements", maxStatements);
    }

    @Override
    public void setMinPoolSize(final int minPoolSize) throws SQLException
    {
        this.minPoolSize = notNegative("minPoolSize", minPoolSize);
    }

    @Override
    public void setNetworkProtocol(final String networkProtocol)
    {
        this.networkProtocol = networkProtocol;
    }

    @Override
    public void setONSConfiguration(final String configuration)
    {
        this.onsConfiguration = configuration;
    }

    @Override
    public void setPassword(final String password)
    {
        this.password = password;
    }

    @Override
    public void setPortNumber(final int portNumber) throws SQLException
    {
        this.portNumber = notNegative("portNumber", portNumber);
    }

    @Override
    public void setPropertyCycle(final int propertyCycle) throws SQLException
    {
        this.propertyCycle = notNegative("propertyCycle", propertyCycle);
    }

    @Override
    public void setQueryTimeout(final int queryTimeout) throws SQLException
    {
        this.queryTimeout = notNegative("queryTimeout", queryTimeout);
    }

    @Override
    public void setRoleName(final String roleName)
    {
        this.roleName = roleName;
    }

    @Override
    public void setSecondsToTrustIdleConnection(final int secondsToTrustIdleConnection) throws SQLException
    {
        this.secondsToTrustIdleConnection = notNegative("secondsToTrustIdleConnection", secondsToTrustIdleConnection);
    }

    @Override
    public void setServerName(final String serverName)
    {
        this.serverName = serverName;
    }

    /**
     * Sharded databases are not supported: asking for sharding mode fails.
     */
    @Override
    public void setShardingMode(final boolean shardingMode) throws SQLException
    {
        // UCP accepts true and turns on sharding mode. In this stub only false passes, and even
        // that is not stored.
        if (shardingMode)
        {
            throw new SQLFeatureNotSupportedException("This pool does not support sharded databases");
        }
    }

    @Override
    public void setSQLForValidateConnection(final String sqlString)
    {
        this.sqlForValidateConnection = sqlString;
    }

    @Override
    public void setTimeoutCheckInterval(final int timeInterval) throws SQLException
    {
        this.timeoutCheckInterval = notNegative("timeoutCheckInterval", timeInterval);
    }

    @Override
    public void setTimeToLiveConnectionTimeout(final int timeToLiveConnectionTimeout) throws SQLException
    {
        this.timeToLiveConnectionTimeout = notNegative("timeToLiveConnectionTimeout", timeToLiveConnectionTimeout);
    }

    @Override
    public void setURL(final String url)
    {
        this.url = url;
    }

    @Override
    public void setUser(final String user)
    {
        this.user = user;
    }

    @Override
    public void setValidateConnectionOnBorrow(final boolean validateConnectionOnBorrow)
    {
        this.validateConnectionOnBorrow = validateConnectionOnBorrow;
    }

    @Override
    public String toString()
    {
        return "PoolDataSource[" + this.connectionPoolName + ", " + this.url + "]";
    }

    @Override
    public void unregisterConnectionInitializationCallback()
    {
        this.initializationCallback = null;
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
     * @return the affinity callback, kept but not consulted: the pool talks to one database
     */
    ConnectionAffinityCallback affinityCallback()
    {
        return this.affinityCallback;
    }

    ConnectionLabelingCallback labelingCallback()
    {
        return this.labelingCallback;
    }

    /**
     * @return this data source's pool, registered with the pool manager and running
     */
    private synchronized JDBCConnectionPool startedPool() throws SQLException
    {
        try
        {
            JDBCConnectionPool current = this.pool;
            if (current == null)
            {
                try
                {
                    UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().createConnectionPool(this);
                }
                catch (final UniversalConnectionPoolException e)
                {
                    // not registered: the next request tries again
                    this.pool = null;
                    throw e;
                }
                current = this.pool;
            }
            final UniversalConnectionPoolLifeCycleState state = current.getLifeCycleState();
            if (state == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_FAILED
                    || state == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED && current.neverStarted())
            {
                current.start();
            }
            return current;
        }
        catch (final UniversalConnectionPoolException e)
        {
            throw new SQLException(e.getMessage(), e.getCause() instanceof SQLException
                    ? ((SQLException) e.getCause()).getSQLState() : null, e.getErrorCode(), e);
        }
    }

    private static Properties copy(final Properties properties)
    {
        synchronized (properties)
        {
            final Properties copy = new Properties();
            copy.putAll(properties);
            return copy;
        }
    }

    private static int notNegative(final String name, final int value) throws SQLException
    {
        if (value < 0)
        {
            throw new SQLException(name + " cannot be negative: " + value);
        }
        return value;
    }

    private static void put(final Properties target, final String name, final String value)
    {
        synchronized (target)
        {
            if (value == null)
            {
                target.remove(name);
            }
            else
            {
                target.setProperty(name, value);
            }
        }
    }

    private static void replace(final Properties target, final Properties source)
    {
        synchronized (target)
        {
            target.clear();
            if (source != null)
            {
                target.putAll(source);
            }
        }
    }

    /**
     * A request for a connection of a given account.
     */
    private final class ConnectionRequest implements UCPConnectionBuilder
    {
        private String requestPassword;

        private String requestUser;

        private boolean sharded;

        @Override
        public Connection build() throws SQLException
        {
            // UCP uses the sharding key and super sharding key to send the request to a shard.
            // This stub refuses any request that was given a non-null key of either kind.
            if (this.sharded)
            {
                throw new SQLFeatureNotSupportedException("This pool does not support sharded databases");
            }
            return PoolDataSourceImpl.this.getConnection(this.requestUser, this.requestPassword, null);
        }

        @Override
        public ConnectionRequest password(final String value)
        {
            this.requestPassword = value;
            return this;
        }

        @Override
        public ConnectionRequest shardingKey(final ShardingKey shardingKey)
        {
            this.sharded |= shardingKey != null;
            return this;
        }

        @Override
        public ConnectionRequest superShardingKey(final ShardingKey superShardingKey)
        {
            this.sharded |= superShardingKey != null;
            return this;
        }

        @Override
        public ConnectionRequest user(final String value)
        {
            this.requestUser = value;
            return this;
        }
    }

    /**
     * A sharding key under construction: it cannot be built, as the pool does not support sharded
     * databases.
     */
    private static final class ShardingKeyRequest implements OracleShardingKeyBuilder
    {
        @Override
        public ShardingKey build() throws SQLException
        {
            throw new SQLFeatureNotSupportedException("This pool does not support sharded databases");
        }

        @Override
        public ShardingKeyRequest subkey(final Object subkey, final SQLType subkeyType)
        {
            // This stub drops the subkey and its type, whereas UCP's builder adds them to the key
            // it builds.
            return this;
        }
    }
}
