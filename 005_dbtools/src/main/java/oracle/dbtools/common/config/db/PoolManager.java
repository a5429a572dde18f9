package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Instances of this class manage pools of database connections.
 */
@Provides({
	// Registered both as itself and as a Lifecycle, so startup() and shutdown() are driven through
	// the lifecycle contract.
	PoolManager.class, Lifecycle.class
})
public class PoolManager implements Lifecycle {

	/**
	 * The {@link TimingClock} to use with this pool manager.
	 */
	private final TimingClock clock;

	/**
	 * Used to log information.
	 */
	private final Log log;

	/**
	 * Pool destroyer.
	 */
	private final DatabasePoolDestroyer poolDestroyer;

	/**
	 * Universal connection pool manager.
	 */
	private final UniversalConnectionPoolManager poolManager;

	/**
	 * JDBC resource tracker.
	 */
	private final JDBCResourceTracker tracker;

	/**
	 * Create a new {@link PoolManager}.
	 * 
	 * @param log
	 *            {@link Log} instance to use.
	 * @param clock
	 *            the {@link TimingClock} instance to use.
	 * @param tracker
	 *            the {@link JDBCResourceTracker} to use.
	 */
	@Inject
	public PoolManager(final Log log, final TimingClock clock,
			final JDBCResourceTracker tracker) {

		// May be null, and track() then returns data sources unwrapped.
		this.tracker = tracker;

		/* Initialize the Oracle connection pool factory. */
		UniversalConnectionPoolManager manager = null;
		try {
			// If obtaining the UCP manager fails, the error is logged and construction continues
			// with a null manager. That null is also handed to the destroyer below.
			manager = UniversalConnectionPoolManagerImpl
					.getUniversalConnectionPoolManager();

		} catch (final UniversalConnectionPoolException e) {
			log.severe(e);
		}

		this.log = log;
		// The destroyer shares the log, the clock and the UCP manager, and its lifecycle follows
		// startup() and shutdown().
		this.poolDestroyer = new DatabasePoolDestroyer(log, clock, manager);
		this.poolManager = manager;
		this.clock = clock;
	}

	/**
	 * Create a task that will close a connection pool with associated graceful
	 * timeout.
	 * 
	 * @param uniquePoolName
	 *            the unique name of the connection pool to be destroyed.
	 * @param gracefulTimeout
	 *            an associated graceful timeout.
	 * @return a new {@link DatabasePoolDestroyTask}.
	 */
	public DatabasePoolDestroyTask destroyTask(final String uniquePoolName,
			final TimeDuration gracefulTimeout) {
		// Only builds the task through the destroyer. Nothing is destroyed by this call itself.
		return this.poolDestroyer.destroyPoolTask(uniquePoolName,
				gracefulTimeout);
	}

	/**
	 * Indicates whether or not a pool is valid.
	 * <p>
	 * If the state of the pool is {@link
	 * UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_RUNNING running} or
	 * {@link UniversalConnectionPoolLifeCycleState#LIFE_CYCLE_STARTING starting}
	 * then this method returns <tt>true</tt>, otherwise it returns <tt>false</tt>
	 * .
	 * 
	 * @param uniquePoolName
	 *            the name of the pool.
	 * @return <tt>true</tt> if the pool is valid and <tt>false</tt> otherwise.
	 */
	public boolean isValid(final String uniquePoolName) {
		// A pool the manager cannot supply, or whose state cannot be read, is reported as not
		// valid. The exception is logged only at finest level.
		try {
			/* Get the universal connection pool. */
			final UniversalConnectionPool pool = this.poolManager
					.getConnectionPool(uniquePoolName);

			final UniversalConnectionPoolLifeCycleState lifeCycleState = pool
					.getLifeCycleState();

			// STARTING counts as valid, so a pool that is still coming up is not treated as dead
			// and replaced. Any other state, such as stopping or failed, gives false.
			final boolean isValid = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING
					.equals(lifeCycleState) || UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING
							.equals(lifeCycleState);

			return isValid;

		} catch (final UniversalConnectionPoolException e) {
			this.log.finest(e);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.dbtools.plugin.api.Lifecycle#shutdown()
	 */
	@Override
	public void shutdown() {
		this.poolDestroyer.shutdown();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.dbtools.plugin.api.Lifecycle#startup()
	 */
	@Override
	public void startup() {
		// Starting the manager only starts the destroyer, so pool destruction tasks can run from
		// this point on.
		this.poolDestroyer.startup();
	}

	/**
	 * Track a {@link PoolDataSource}, if possible. Tracking will not occur if a
	 * resource tracker is not configured.
	 * 
	 * @param pds
	 *            the {@link PoolDataSource} to track.
	 * @return the {@link PoolDataSource} that may or may not be a tracking
	 *         wrapper of the original.
	 */
	public PoolDataSource track(final PoolDataSource pds) {
		// With no tracker configured, the very same instance is returned rather than a wrapper.
		if (this.tracker == null) {
			return pds;
		} else {
			return this.tracker.track(pds);
		}
	}

	/**
	 * Get a unique pool name.
	 * 
	 * @param id
	 *            the {@link DataSourceIdentifier} that identifies the pool of
	 *            connections.
	 * @return a new unique pool name.
	 */
	public String uniquePoolName(final DataSourceIdentifier id) {
		// The pool identifier is followed by a hyphen and the clock's current instant. Two pools
		// created for the same identifier at different instants therefore get different names. Two
		// calls at the same instant would produce the same name.
		return id.poolIdentifier().toString() + "-" + this.clock.instant();
	}

	/**
	 * Get a {@link UniversalConnectionPool}.
	 * 
	 * @param uniquePoolName
	 *            the name of the pool.
	 * @return the named {@link UniversalConnectionPool}, or <tt>null</tt> if it
	 *         cannot be obtained.
	 */
	public UniversalConnectionPool
			universalConnectionPool(final String uniquePoolName) {
		// Stays null when the manager throws, so callers must handle a null result rather than an
		// exception.
		UniversalConnectionPool pool = null;
		try {
			pool = this.poolManager.getConnectionPool(uniquePoolName);
		} catch (final UniversalConnectionPoolException e) {
			this.log.finest(e);
		}
		return pool;
	}

}

// EOF
