// Stand-in for the vendor's connection pool type of the same name: only the members this project calls.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;

/**
 * A data source that pools connections: it makes physical connections through its connection factory
 * class, hands them out, takes them back when they are closed, and labels them on request.
 * Sizes and timeouts are in connections and seconds.
 */
public interface PoolDataSource extends DataSource
{
    /** @return a builder of connection requests */
    UCPConnectionBuilder createConnectionBuilder();

    /** @return a builder of sharding keys (the stand-in pool does not support sharded databases: its keys cannot be built) */
    OracleShardingKeyBuilder createShardingKeyBuilder();

    /** @return seconds a borrowed connection may stay unused before the pool takes it back (0: never) */
    int getAbandonedConnectionTimeout();

    /** @return the number of idle connections */
    int getAvailableConnectionsCount() throws SQLException;

    /** @return the number of connections handed out and not yet returned */
    int getBorrowedConnectionsCount() throws SQLException;

    /** @return a connection of the default account carrying the given labels (null for none) */
    Connection getConnection(Properties labels) throws SQLException;

    /** @return a connection of the given account (null for the default account) carrying the given labels (null for none) */
    Connection getConnection(String username, String password, Properties labels) throws SQLException;

    /** @return the name of the {@link javax.sql.DataSource} or {@link java.sql.Driver} class that makes the physical connections */
    String getConnectionFactoryClassName();

    /** @return the bean properties set on the connection factory */
    Properties getConnectionFactoryProperties();

    /** @return one bean property set on the connection factory */
    String getConnectionFactoryProperty(String propertyName);

    /** @return how many connections one harvest reclaims */
    int getConnectionHarvestMaxCount();

    /** @return the number of idle connections below which harvesting starts */
    int getConnectionHarvestTriggerCount();

    /** @return the callback run on each new physical connection, or null */
    ConnectionInitializationCallback getConnectionInitializationCallback();

    /** @return the labeling cost from which the pool prefers a new connection to relabeling an idle one */
    int getConnectionLabelingHighCost();

    /** @return the name the pool is registered under with the pool manager */
    String getConnectionPoolName();

    /** @return the properties passed to the connection factory with each connection */
    Properties getConnectionProperties();

    /** @return one property passed to the connection factory */
    String getConnectionProperty(String propertyName);

    /** @return the repurpose threshold */
    int getConnectionRepurposeThreshold();

    /** @return seconds a validation of a connection may take */
    int getConnectionValidationTimeout();

    /** @return seconds a request waits for a connection when the pool is at its maximum size */
    int getConnectionWaitTimeout();

    /** @return the database name */
    String getDatabaseName();

    /** @return the data source name */
    String getDataSourceName();

    /** @return the description */
    String getDescription();

    /** @return whether fast connection failover is on */
    boolean getFastConnectionFailoverEnabled();

    /** @return the high cost reuse threshold */
    int getHighCostConnectionReuseThreshold();

    /** @return seconds an idle connection is kept above the minimum size (0: for ever) */
    int getInactiveConnectionTimeout();

    /** @return the number of connections made when the pool starts */
    int getInitialPoolSize();

    /** @return how many times a connection is handed out before the pool closes it (0: no limit) */
    int getMaxConnectionReuseCount();

    /** @return seconds after its creation a connection is closed when returned (0: no limit) */
    long getMaxConnectionReuseTime();

    /** @return the largest number of connections to one service */
    int getMaxConnectionsPerService();

    /** @return the largest number of connections to one shard */
    int getMaxConnectionsPerShard();

    /** @return seconds an idle connection is kept at all (0: for ever) */
    int getMaxIdleTime();

    /** @return the largest number of connections */
    int getMaxPoolSize();

    /** @return the size of the statement cache of each connection */
    int getMaxStatements();

    /** @return the number of connections kept however long they stay idle */
    int getMinPoolSize();

    /** @return the network protocol */
    String getNetworkProtocol();

    /** @return the notification service configuration text */
    String getONSConfiguration() throws SQLException;

    /** @return the password of the default account */
    String getPassword();

    /** @return the roles of pluggable databases */
    Properties getPdbRoles();

    /** @return the port number */
    int getPortNumber();

    /** @return seconds between checks of the settings */
    int getPropertyCycle();

    /** @return seconds a statement may run (0: no limit) */
    int getQueryTimeout();

    /** @return the role name */
    String getRoleName();

    /** @return seconds after its last use an idle connection is handed out without validation */
    int getSecondsToTrustIdleConnection();

    /** @return the server name */
    String getServerName();

    /** @return the database service name, taken from the URL when it names one */
    String getServiceName();

    /** @return whether sharding mode is on */
    boolean getShardingMode();

    /** @return the statement run to validate a connection, or null to ask the connection itself */
    String getSQLForValidateConnection();

    /** @return the pool's counters, or null before the pool starts */
    JDBCConnectionPoolStatistics getStatistics();

    /** @return seconds between checks of the timeouts */
    int getTimeoutCheckInterval();

    /** @return seconds a connection may stay borrowed before the pool takes it back (0: no limit) */
    int getTimeToLiveConnectionTimeout();

    /** @return the URL of the database */
    String getURL();

    /** @return the user of the default account */
    String getUser();

    /** @return whether each connection is validated before it is handed out */
    boolean getValidateConnectionOnBorrow();

    /** Changes settings by name (for example {@code maxPoolSize}). */
    void reconfigureDataSource(Properties properties) throws SQLException;

    /** Registers the affinity callback. */
    void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) throws SQLException;

    /** Registers the callback run on each new physical connection. */
    void registerConnectionInitializationCallback(ConnectionInitializationCallback cbk) throws SQLException;

    /** Registers the callback that relabels connections. */
    void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException;

    /** Removes the affinity callback. */
    void removeConnectionAffinityCallback() throws SQLException;

    /** Removes the labeling callback. */
    void removeConnectionLabelingCallback() throws SQLException;

    /** Sets the value {@link #getAbandonedConnectionTimeout()} gives. */
    void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException;

    /** Sets the value {@link #getConnectionFactoryClassName()} gives. */
    void setConnectionFactoryClassName(String className) throws SQLException;

    /** Sets the value {@link #getConnectionFactoryProperties()} gives. */
    void setConnectionFactoryProperties(Properties properties) throws SQLException;

    /** Sets the value {@link #getConnectionFactoryProperty(String)} gives. */
    void setConnectionFactoryProperty(String name, String value) throws SQLException;

    /** Sets the value {@link #getConnectionHarvestMaxCount()} gives. */
    void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException;

    /** Sets the value {@link #getConnectionHarvestTriggerCount()} gives. */
    void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws SQLException;

    /** Sets the value {@link #getConnectionLabelingHighCost()} gives. */
    void setConnectionLabelingHighCost(int highCost) throws SQLException;

    /** Sets the value {@link #getConnectionPoolName()} gives. */
    void setConnectionPoolName(String poolName) throws SQLException;

    /** Sets the value {@link #getConnectionProperties()} gives. */
    void setConnectionProperties(Properties properties) throws SQLException;

    /** Sets the value {@link #getConnectionProperty(String)} gives. */
    void setConnectionProperty(String name, String value) throws SQLException;

    /** Sets the value {@link #getConnectionRepurposeThreshold()} gives. */
    void setConnectionRepurposeThreshold(int threshold) throws SQLException;

    /** Sets the value {@link #getConnectionValidationTimeout()} gives. */
    void setConnectionValidationTimeout(int timeout) throws SQLException;

    /** Sets the value {@link #getConnectionWaitTimeout()} gives. */
    void setConnectionWaitTimeout(int waitTimeout) throws SQLException;

    /** Sets the value {@link #getDatabaseName()} gives. */
    void setDatabaseName(String databaseName) throws SQLException;

    /** Sets the value {@link #getDataSourceName()} gives. */
    void setDataSourceName(String dataSourceName) throws SQLException;

    /** Sets the value {@link #getDescription()} gives. */
    void setDescription(String description) throws SQLException;

    /** Sets the value {@link #getFastConnectionFailoverEnabled()} gives. */
    void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException;

    /** Sets the value {@link #getHighCostConnectionReuseThreshold()} gives. */
    void setHighCostConnectionReuseThreshold(int threshold) throws SQLException;

    /** Sets the value {@link #getInactiveConnectionTimeout()} gives. */
    void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException;

    /** Sets the value {@link #getInitialPoolSize()} gives. */
    void setInitialPoolSize(int initialPoolSize) throws SQLException;

    /** Sets the value {@link #getMaxConnectionReuseCount()} gives. */
    void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException;

    /** Sets the value {@link #getMaxConnectionReuseTime()} gives. */
    void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException;

    /** Sets the value {@link #getMaxConnectionsPerShard()} gives. */
    void setMaxConnectionsPerShard(int maxConnectionsPerShard) throws SQLException;

    /** Sets the value {@link #getMaxIdleTime()} gives. */
    void setMaxIdleTime(int idleTime) throws SQLException;

    /** Sets the value {@link #getMaxPoolSize()} gives. */
    void setMaxPoolSize(int maxPoolSize) throws SQLException;

    /** Sets the value {@link #getMaxStatements()} gives. */
    void setMaxStatements(int maxStatements) throws SQLException;

    /** Sets the value {@link #getMinPoolSize()} gives. */
    void setMinPoolSize(int minPoolSize) throws SQLException;

    /** Sets the value {@link #getNetworkProtocol()} gives. */
    void setNetworkProtocol(String networkProtocol) throws SQLException;

    /** Sets the value {@link #getONSConfiguration()} gives. */
    void setONSConfiguration(String configuration) throws SQLException;

    /** Sets the value {@link #getPassword()} gives. */
    void setPassword(String password) throws SQLException;

    /** Sets the value {@link #getPortNumber()} gives. */
    void setPortNumber(int portNumber) throws SQLException;

    /** Sets the value {@link #getPropertyCycle()} gives. */
    void setPropertyCycle(int propertyCycle) throws SQLException;

    /** Sets the value {@link #getQueryTimeout()} gives. */
    void setQueryTimeout(int queryTimeout) throws SQLException;

    /** Sets the value {@link #getRoleName()} gives. */
    void setRoleName(String roleName) throws SQLException;

    /** Sets the value {@link #getSecondsToTrustIdleConnection()} gives. */
    void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection) throws SQLException;

    /** Sets the value {@link #getServerName()} gives. */
    void setServerName(String serverName) throws SQLException;

    /** Sets the value {@link #getShardingMode()} gives. */
    void setShardingMode(boolean shardingMode) throws SQLException;

    /** Sets the value {@link #getSQLForValidateConnection()} gives. */
    void setSQLForValidateConnection(String SQLString) throws SQLException;

    /** Sets the value {@link #getTimeoutCheckInterval()} gives. */
    void setTimeoutCheckInterval(int timeInterval) throws SQLException;

    /** Sets the value {@link #getTimeToLiveConnectionTimeout()} gives. */
    void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException;

    /** Sets the value {@link #getURL()} gives. */
    void setURL(String url) throws SQLException;

    /** Sets the value {@link #getUser()} gives. */
    void setUser(String user) throws SQLException;

    /** Sets the value {@link #getValidateConnectionOnBorrow()} gives. */
    void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) throws SQLException;

    /** Removes the callback run on each new physical connection. */
    void unregisterConnectionInitializationCallback() throws SQLException;
}
