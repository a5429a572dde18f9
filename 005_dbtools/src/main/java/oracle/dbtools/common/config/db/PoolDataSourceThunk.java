package oracle.dbtools.common.config.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.ConnectionInitializationCallback;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.UCPConnectionBuilder;

/**
 * An {@link PoolDataSource} that delegates all method calls to some other pool
 * data source.
 */
public class PoolDataSourceThunk implements PoolDataSource, AutoCloseable {

	/**
	 * Enumeration used to represent the closed state of this object.
	 */
	private enum CloseState {

		/**
		 * Terminal state, reached only from CLOSING inside close().
		 */
		CLOSED,

		/**
		 * Set while the delegate and extra items are being closed. isClosed() already reports true
		 * here, so other threads see the thunk as closed before cleanup finishes.
		 */
		CLOSING,

		/**
		 * Initial state. Only the first close() call can move the thunk out of it.
		 */
		OPEN;

	}

	/**
	 * Additional items that will be closed when this object is closed.
	 */
	private final Object[] alsoClose;

	/**
	 * Transitions from {@link CloseState#OPEN open} to {@link
	 * CloseState#CLOSING closing} and finally to {@link CloseState#CLOSED
	 * closed}.
	 */
	private final AtomicReference<CloseState> closeState;

	/**
	 * The {@link PoolDataSource} that this thunk will delegate to.
	 */
	private final PoolDataSource delegate;

	/**
	 * Logger.
	 */
	private final Log log;

	/**
	 * Create a {@link PoolDataSourceThunk}.
	 * 
	 * @param log
	 *            the {@link Log} to use.
	 * @param delegate
	 *            the {@link PoolDataSource} to delegate to.
	 * @param alsoClose
	 *            additional items that will be closed when this object closed.
	 */
	PoolDataSourceThunk(final Log log, final PoolDataSource delegate,
			Object... alsoClose) {
		// The varargs form means alsoClose is an empty array when no extra items are given. It is
		// null only if a caller passes null explicitly.
		this.log = log;
		this.alsoClose = alsoClose;
		this.delegate = delegate;
		// Every instance starts OPEN. The reference is atomic so that concurrent close() calls
		// agree on a single winner.
		this.closeState = new AtomicReference<>(CloseState.OPEN);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param thunk
	 *            the thunk to copy.
	 * @throws NullPointerException
	 *             if <tt>thunk</tt> is <tt>null</tt>.
	 */
	protected PoolDataSourceThunk(final PoolDataSourceThunk thunk) {
		// The new thunk delegates to the given thunk itself, not to that thunk's delegate. Calls
		// pass through both objects, so any delegate() or close() override in the given thunk
		// still applies. The copy has no extra items, and closing it hands the given thunk to
		// close(...).
		this(thunk.log, thunk);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() {
		// Only the caller that wins the OPEN to CLOSING swap does any closing. Repeated or
		// concurrent calls return at once without waiting for that caller to finish.
		if (this.closeState.compareAndSet(CloseState.OPEN, CloseState.CLOSING)) {
			// The delegate is closed before the extra items, so a pool is shut down before
			// whatever it depends on. This call sits outside the try, so the finally below is not
			// reached if it throws.
			this.close(this.delegate);
			try {
				// The array goes through as the varargs parameter itself, so each extra item is
				// closed individually rather than the array as one object.
				this.close(this.alsoClose);
			} finally {
				// Runs even if closing an extra item throws, so the state still ends at CLOSED.
				// The swap is conditional, so it only completes the transition begun above.
				this.closeState.compareAndSet(CloseState.CLOSING,
						CloseState.CLOSED);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#createConnectionBuilder()
	 */
	@Override
	public UCPConnectionBuilder createConnectionBuilder() {
		// Every forwarding method goes through delegate() rather than the field, so a subclass
		// overriding delegate() redirects them all.
		return this.delegate().createConnectionBuilder();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#createShardingKeyBuilder()
	 */
	@Override
	public OracleShardingKeyBuilder createShardingKeyBuilder() {
		return this.delegate().createShardingKeyBuilder();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getAbandonedConnectionTimeout()
	 */
	@Override
	public int getAbandonedConnectionTimeout() {
		return this.delegate().getAbandonedConnectionTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getAvailableConnectionsCount()
	 */
	@Override
	public int getAvailableConnectionsCount() throws SQLException {
		return this.delegate().getAvailableConnectionsCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getBorrowedConnectionsCount()
	 */
	@Override
	public int getBorrowedConnectionsCount() throws SQLException {
		return this.delegate().getBorrowedConnectionsCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getConnection()
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// The no-argument form funnels into the three-argument overload with null user, password
		// and labels. A subclass that overrides only the three-argument form therefore sees every
		// borrow.
		return this.getConnection(/* username */null, /* password */null,
				/* labels */null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnection(java.util.Properties)
	 */
	@Override
	public Connection getConnection(Properties labels) throws SQLException {
		// Same funnelling as above, keeping the caller's labels and passing null credentials.
		return this.getConnection(/* username */null, /* password */null,
				labels);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getConnection(java.lang.String,
	 * java.lang.String )
	 */
	public Connection getConnection(String username, String password)
			throws SQLException {
		// Null labels, so the three-argument overload is the single point where connections are
		// obtained.
		return this.getConnection(username, password, /* labels */null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnection(java.lang.String,
	 * java.lang.String, java.util.Properties)
	 */
	@Override
	public Connection getConnection(String username, String password,
			Properties labels) throws SQLException {
		// The only place any of the getConnection overloads actually reach the pool. Arguments,
		// including nulls, are passed on unchanged.
		return this.delegate().getConnection(username, password, labels);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionFactoryClassName ()
	 */
	@Override
	public String getConnectionFactoryClassName() {
		return this.delegate().getConnectionFactoryClassName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionFactoryProperties ()
	 */
	@Override
	public Properties getConnectionFactoryProperties() {
		// Returns whatever object the delegate returns. This method makes no copy of its own.
		return this.delegate().getConnectionFactoryProperties();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getConnectionFactoryProperty
	 * (java.lang.String)
	 */
	@Override
	public String getConnectionFactoryProperty(String propertyName) {
		return this.delegate().getConnectionFactoryProperty(propertyName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionHarvestMaxCount ()
	 */
	@Override
	public int getConnectionHarvestMaxCount() {
		return this.delegate().getConnectionHarvestMaxCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#
	 * getConnectionHarvestTriggerCount()
	 */
	@Override
	public int getConnectionHarvestTriggerCount() {
		return this.delegate().getConnectionHarvestTriggerCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionInitializationCallback()
	 */
	@Override
	public ConnectionInitializationCallback
			getConnectionInitializationCallback() {
		return this.delegate().getConnectionInitializationCallback();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionLabelingHighCost ()
	 */
	@Override
	public int getConnectionLabelingHighCost() {
		return this.delegate().getConnectionLabelingHighCost();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getConnectionPoolName()
	 */
	@Override
	public String getConnectionPoolName() {
		return this.delegate().getConnectionPoolName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionProperties()
	 */
	@Override
	public Properties getConnectionProperties() {
		// Returns whatever object the delegate returns. This method makes no copy of its own.
		return this.delegate().getConnectionProperties();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getConnectionProperty
	 * (java.lang.String)
	 */
	@Override
	public String getConnectionProperty(String propertyName) {
		return this.delegate().getConnectionProperty(propertyName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getConnectionRepurposeThreshold ()
	 */
	@Override
	public int getConnectionRepurposeThreshold() {
		return this.delegate().getConnectionRepurposeThreshold();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getConnectionValidationTimeout()
	 */
	@Override
	public int getConnectionValidationTimeout() {
		return this.delegate().getConnectionValidationTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getConnectionWaitTimeout()
	 */
	@Override
	public int getConnectionWaitTimeout() {
		return this.delegate().getConnectionWaitTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getDatabaseName()
	 */
	@Override
	public String getDatabaseName() {
		return this.delegate().getDatabaseName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getDataSourceName()
	 */
	@Override
	public String getDataSourceName() {
		return this.delegate().getDataSourceName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getDescription()
	 */
	@Override
	public String getDescription() {
		return this.delegate().getDescription();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getFastConnectionFailoverEnabled()
	 */
	@Override
	public boolean getFastConnectionFailoverEnabled() {
		return this.delegate().getFastConnectionFailoverEnabled();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getHighCostConnectionReuseThreshold
	 * ()
	 */
	@Override
	public int getHighCostConnectionReuseThreshold() {
		return this.delegate().getHighCostConnectionReuseThreshold();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getInactiveConnectionTimeout ()
	 */
	@Override
	public int getInactiveConnectionTimeout() {
		return this.delegate().getInactiveConnectionTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getInitialPoolSize()
	 */
	@Override
	public int getInitialPoolSize() {
		return this.delegate().getInitialPoolSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getLoginTimeout()
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		return this.delegate().getLoginTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getLogWriter()
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.delegate().getLogWriter();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getMaxConnectionReuseCount ()
	 */
	@Override
	public int getMaxConnectionReuseCount() {
		return this.delegate().getMaxConnectionReuseCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getMaxConnectionReuseTime()
	 */
	@Override
	public long getMaxConnectionReuseTime() {
		return this.delegate().getMaxConnectionReuseTime();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getMaxConnectionsPerService ()
	 */
	@Override
	public int getMaxConnectionsPerService() {
		return this.delegate().getMaxConnectionsPerService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getMaxConnectionsPerShard()
	 */
	@Override
	public int getMaxConnectionsPerShard() {
		return this.delegate().getMaxConnectionsPerShard();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getMaxIdleTime()
	 */
	@Override
	public int getMaxIdleTime() {
		return this.delegate().getMaxIdleTime();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getMaxPoolSize()
	 */
	@Override
	public int getMaxPoolSize() {
		return this.delegate().getMaxPoolSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getMaxStatements()
	 */
	@Override
	public int getMaxStatements() {
		return this.delegate().getMaxStatements();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getMinPoolSize()
	 */
	@Override
	public int getMinPoolSize() {
		return this.delegate().getMinPoolSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getNetworkProtocol()
	 */
	@Override
	public String getNetworkProtocol() {
		return this.delegate().getNetworkProtocol();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getONSConfiguration()
	 */
	@Override
	public String getONSConfiguration() throws SQLException {
		return this.delegate().getONSConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#getParentLogger()
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// The declared exception is narrowed to SQLFeatureNotSupportedException, matching the
		// DataSource contract.
		return this.delegate().getParentLogger();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getPassword()
	 */
	@Override
	public String getPassword() {
		return this.delegate().getPassword();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getPdbRoles()
	 */
	@Override
	public Properties getPdbRoles() {
		return this.delegate().getPdbRoles();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getPortNumber()
	 */
	@Override
	public int getPortNumber() {
		return this.delegate().getPortNumber();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getPropertyCycle()
	 */
	@Override
	public int getPropertyCycle() {
		return this.delegate().getPropertyCycle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getQueryTimeout()
	 */
	@Override
	public int getQueryTimeout() {
		return this.delegate().getQueryTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getRoleName()
	 */
	@Override
	public String getRoleName() {
		return this.delegate().getRoleName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource
	 * #getSecondsToTrustIdleConnection ()
	 */
	@Override
	public int getSecondsToTrustIdleConnection() {
		return this.delegate().getSecondsToTrustIdleConnection();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getServerName()
	 */
	@Override
	public String getServerName() {
		return this.delegate().getServerName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getServiceName()
	 */
	@Override
	public String getServiceName() {
		return this.delegate().getServiceName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getShardingMode()
	 */
	@Override
	public boolean getShardingMode() {
		// Reads the field directly instead of calling delegate(), so a delegate() override does
		// not affect this method.
		return this.delegate.getShardingMode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getSQLForValidateConnection()
	 */
	@Override
	public String getSQLForValidateConnection() {
		return this.delegate().getSQLForValidateConnection();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getStatistics()
	 */
	@Override
	public JDBCConnectionPoolStatistics getStatistics() {
		return this.delegate().getStatistics();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getTimeoutCheckInterval()
	 */
	@Override
	public int getTimeoutCheckInterval() {
		return this.delegate().getTimeoutCheckInterval();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getTimeToLiveConnectionTimeout ()
	 */
	@Override
	public int getTimeToLiveConnectionTimeout() {
		return this.delegate().getTimeToLiveConnectionTimeout();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getURL()
	 */
	@Override
	public String getURL() {
		return this.delegate().getURL();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#getUser()
	 */
	@Override
	public String getUser() {
		return this.delegate().getUser();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#getValidateConnectionOnBorrow ()
	 */
	@Override
	public boolean getValidateConnectionOnBorrow() {
		return this.delegate().getValidateConnectionOnBorrow();
	}

	/**
	 * Indicates whether or not this data source is closed.
	 * 
	 * @return <tt>true</tt> if this data source is closed and <tt>false</tt>
	 *         otherwise.
	 */
	public boolean isClosed() {
		// Anything other than OPEN counts as closed, including the CLOSING window while cleanup is
		// still running.
		return !this.closeState.get().equals(CloseState.OPEN);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#isWrapperFor(java. lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Wrapper queries are answered by the delegate alone, so this thunk's own type is not
		// reported as a wrapped interface.
		return this.delegate().isWrapperFor(iface);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#reconfigureDataSource
	 * (java.util.Properties)
	 */
	@Override
	public void reconfigureDataSource(Properties properties)
			throws SQLException {
		// Reconfiguration is forwarded unchanged. It remains allowed after this thunk has been
		// closed.
		this.delegate().reconfigureDataSource(properties);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#registerConnectionAffinityCallback
	 * (oracle.ucp.ConnectionAffinityCallback )
	 */
	@Override
	public void registerConnectionAffinityCallback(
			ConnectionAffinityCallback cbk) throws SQLException {
		this.delegate().registerConnectionAffinityCallback(cbk);
	}

	/*
	 * (non-Javadoc) * @see
	 * oracle.ucp.jdbc.PoolDataSource#
	 * registerConnectionInitializationCallback
	 * (oracle.ucp.jdbc.ConnectionInitializationCallback )
	 */
	@Override
	public void registerConnectionInitializationCallback(
			ConnectionInitializationCallback cbk) throws SQLException {
		this.delegate().registerConnectionInitializationCallback(cbk);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#registerConnectionLabelingCallback(
	 * oracle.ucp.ConnectionLabelingCallback )
	 */
	@Override
	public void registerConnectionLabelingCallback(
			ConnectionLabelingCallback cbk) throws SQLException {
		this.delegate().registerConnectionLabelingCallback(cbk);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#removeConnectionAffinityCallback()
	 */
	@Override
	public void removeConnectionAffinityCallback() throws SQLException {
		this.delegate().removeConnectionAffinityCallback();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#removeConnectionLabelingCallback()
	 */
	@Override
	public void removeConnectionLabelingCallback() throws SQLException {
		this.delegate().removeConnectionLabelingCallback();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setAbandonedConnectionTimeout(int)
	 */
	@Override
	public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout)
			throws SQLException {
		this.delegate().setAbandonedConnectionTimeout(abandonedConnectionTimeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionFactoryClassName (java.lang.
	 * String)
	 */
	@Override
	public void setConnectionFactoryClassName(String className)
			throws SQLException {
		this.delegate().setConnectionFactoryClassName(className);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionFactoryProperties (java.util.
	 * Properties)
	 */
	@Override
	public void setConnectionFactoryProperties(Properties properties)
			throws SQLException {
		this.delegate().setConnectionFactoryProperties(properties);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setConnectionFactoryProperty
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	public void setConnectionFactoryProperty(String name, String value)
			throws SQLException {
		this.delegate().setConnectionFactoryProperty(name, value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionHarvestMaxCount (int)
	 */
	@Override
	public void setConnectionHarvestMaxCount(int connectionHarvestMaxCount)
			throws SQLException {
		this.delegate().setConnectionHarvestMaxCount(connectionHarvestMaxCount);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#
	 * setConnectionHarvestTriggerCount(int)
	 */
	@Override
	public void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount)
			throws SQLException {
		this.delegate()
				.setConnectionHarvestTriggerCount(connectionHarvestTriggerCount);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionLabelingHighCost (int)
	 */
	@Override
	public void setConnectionLabelingHighCost(int highCost)
			throws SQLException {
		this.delegate().setConnectionLabelingHighCost(highCost);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setConnectionPoolName(java.
	 * lang.String)
	 */
	@Override
	public void setConnectionPoolName(String poolName) throws SQLException {
		this.delegate().setConnectionPoolName(poolName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionProperties(java. util.Properties)
	 */
	@Override
	public void setConnectionProperties(Properties properties)
			throws SQLException {
		this.delegate().setConnectionProperties(properties);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setConnectionProperty
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	public void setConnectionProperty(String name, String value)
			throws SQLException {
		this.delegate().setConnectionProperty(name, value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionRepurposeThreshold (int)
	 */
	@Override
	public void setConnectionRepurposeThreshold(int threshold)
			throws SQLException {
		this.delegate().setConnectionRepurposeThreshold(threshold);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setConnectionValidationTimeout(int)
	 */
	@Override
	public void setConnectionValidationTimeout(int timeout)
			throws SQLException {
		this.delegate().setConnectionValidationTimeout(timeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setConnectionWaitTimeout(
	 * int)
	 */
	@Override
	public void setConnectionWaitTimeout(int waitTimeout) throws SQLException {
		this.delegate().setConnectionWaitTimeout(waitTimeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setDatabaseName(java.lang.
	 * String)
	 */
	@Override
	public void setDatabaseName(String databaseName) throws SQLException {
		this.delegate().setDatabaseName(databaseName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setDataSourceName(java.
	 * lang.String)
	 */
	@Override
	public void setDataSourceName(String dataSourceName) throws SQLException {
		this.delegate().setDataSourceName(dataSourceName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setDescription(java.lang.
	 * String)
	 */
	@Override
	public void setDescription(String description) throws SQLException {
		this.delegate().setDescription(description);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setFastConnectionFailoverEnabled (boolean)
	 */
	@Override
	public void setFastConnectionFailoverEnabled(boolean failoverEnabled)
			throws SQLException {
		this.delegate().setFastConnectionFailoverEnabled(failoverEnabled);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setHighCostConnectionReuseThreshold (int)
	 */
	@Override
	public void setHighCostConnectionReuseThreshold(int threshold)
			throws SQLException {
		this.delegate().setHighCostConnectionReuseThreshold(threshold);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setInactiveConnectionTimeout (int)
	 */
	@Override
	public void setInactiveConnectionTimeout(int inactivityTimeout)
			throws SQLException {
		this.delegate().setInactiveConnectionTimeout(inactivityTimeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setInitialPoolSize(int)
	 */

	@Override
	public void setInitialPoolSize(int initialPoolSize) throws SQLException {
		this.delegate().setInitialPoolSize(initialPoolSize);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#setLoginTimeout(int)
	 */
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.delegate().setLoginTimeout(seconds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
	 */
	@Override
	public void setLogWriter(PrintWriter logWriter) throws SQLException {
		this.delegate().setLogWriter(logWriter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setMaxConnectionReuseCount (int)
	 */
	@Override
	public void setMaxConnectionReuseCount(int maxConnectionReuseCount)
			throws SQLException {
		this.delegate().setMaxConnectionReuseCount(maxConnectionReuseCount);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setMaxConnectionReuseTime(
	 * long)
	 */
	@Override
	public void setMaxConnectionReuseTime(long maxConnectionReuseTime)
			throws SQLException {
		this.delegate().setMaxConnectionReuseTime(maxConnectionReuseTime);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setMaxConnectionsPerShard(
	 * int)
	 */
	@Override
	public void setMaxConnectionsPerShard(int maxConnectionsPerShard)
			throws SQLException {
		this.delegate().setMaxConnectionsPerShard(maxConnectionsPerShard);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setMaxIdleTime(int)
	 */
	@Override
	public void setMaxIdleTime(int idleTime) throws SQLException {
		this.delegate().setMaxIdleTime(idleTime);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setMaxPoolSize(int)
	 */
	@Override
	public void setMaxPoolSize(int maxPoolSize) throws SQLException {
		this.delegate().setMaxPoolSize(maxPoolSize);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setMaxStatements(int)
	 */
	@Override
	public void setMaxStatements(int maxStatements) throws SQLException {
		this.delegate().setMaxStatements(maxStatements);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setMinPoolSize(int)
	 */
	@Override
	public void setMinPoolSize(int minPoolSize) throws SQLException {
		this.delegate().setMinPoolSize(minPoolSize);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setNetworkProtocol(java
	 * .lang.String)
	 */
	@Override
	public void setNetworkProtocol(String networkProtocol)
			throws SQLException {
		this.delegate().setNetworkProtocol(networkProtocol);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setONSConfiguration(java .lang.String)
	 */
	@Override
	public void setONSConfiguration(String configuration)
			throws SQLException {
		this.delegate().setONSConfiguration(configuration);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setPassword(java.lang.
	 * String)
	 */
	@Override
	public void setPassword(String password) throws SQLException {
		this.delegate().setPassword(password);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setPortNumber(int)
	 */
	@Override
	public void setPortNumber(int portNumber) throws SQLException {
		this.delegate().setPortNumber(portNumber);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setPropertyCycle(int)
	 */
	@Override
	public void setPropertyCycle(int propertyCycle) throws SQLException {
		this.delegate().setPropertyCycle(propertyCycle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setQueryTimeout(int)
	 */
	@Override
	public void setQueryTimeout(int queryTimeout) throws SQLException {
		this.delegate().setQueryTimeout(queryTimeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setRoleName(java.lang.
	 * String)
	 */
	@Override
	public void setRoleName(String roleName) throws SQLException {
		this.delegate().setRoleName(roleName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setSecondsToTrustIdleConnection (int)
	 */
	@Override
	public void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection)
			throws SQLException {
		this.delegate().setSecondsToTrustIdleConnection(secondsToTrustIdleConnection);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setServerName(java.lang.
	 * String)
	 */
	@Override
	public void setServerName(String serverName) throws SQLException {
		this.delegate().setServerName(serverName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setShardingMode(boolean)
	 */
	@Override
	public void setShardingMode(boolean shardingMode) throws SQLException {
		this.delegate().setShardingMode(shardingMode);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setSQLForValidateConnection (java.lang.
	 * String)
	 */
	@Override
	public void setSQLForValidateConnection(String SQLString)
			throws SQLException {
		this.delegate().setSQLForValidateConnection(SQLString);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * oracle.ucp.jdbc.PoolDataSource#setTimeoutCheckInterval(int)
	 */
	@Override
	public void setTimeoutCheckInterval(int timeInterval)
			throws SQLException {
		this.delegate().setTimeoutCheckInterval(timeInterval);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#
	 * setTimeToLiveConnectionTimeout(int)
	 */
	@Override
	public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout)
			throws SQLException {
		this.delegate()
				.setTimeToLiveConnectionTimeout(timeToLiveConnectionTimeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setURL(java.lang.String)
	 */
	@Override
	public void setURL(String url) throws SQLException {
		this.delegate().setURL(url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#setUser(java.lang.String)
	 */
	@Override
	public void setUser(String user) throws SQLException {
		this.delegate().setUser(user);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#
	 * setValidateConnectionOnBorrow(boolean )
	 */
	@Override
	public void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow)
			throws SQLException {
		this.delegate().setValidateConnectionOnBorrow(validateConnectionOnBorrow);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The string form is the delegate's, so logs and debuggers show the underlying pool rather
		// than this wrapper.
		return this.delegate().toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.ucp.jdbc.PoolDataSource#
	 * unregisterConnectionInitializationCallback()
	 */
	@Override
	public void unregisterConnectionInitializationCallback()
			throws SQLException {
		this.delegate().unregisterConnectionInitializationCallback();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// unwrap is answered entirely by the delegate, so it never returns this thunk.
		return this.delegate().unwrap(iface);
	}

	/**
	 * Close the given items.
	 * 
	 * @param closeables
	 *            the items to close.
	 */
	protected void close(final Object... closeables) {
		// Protected hook through which close() releases both the delegate and the extra items, so
		// a subclass can change how they are released. A single argument, as in
		// close(this.delegate), arrives as a one-element array.
		Closeables.close(closeables);
	}

	/**
	 * Get the {@link PoolDataSource} delegate.
	 * 
	 * @return a {@link PoolDataSource} instance.
	 */
	protected PoolDataSource delegate() {
		// Single point of indirection for the forwarding methods. It is fixed at construction
		// unless a subclass overrides it.
		return this.delegate;
	}

	/**
	 * Get the {@link Log}.
	 * 
	 * @return a {@link Log} instance.
	 */
	protected Log log() {
		// Gives subclasses access to the log passed in, or inherited by the copy constructor.
		return this.log;
	}

}

// EOF
