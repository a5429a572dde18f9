/*
 * Wraps a pool data source so that connection requests go to whichever pool matches the latest
 * configuration. The current pool lives in an atomically swapped RefreshState, whose FutureTask
 * yields that pool. A refresh compares the supplied configuration with the state's own. If they
 * differ, one thread wins a compare-and-set, runs the load of the new pool and closes the old one.
 * Every delegating accessor reads the state afresh, so callers move to the new pool once the swap
 * lands, and a getConnection that fails with invalid credentials triggers a refresh and one retry.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * An Oracle Connection Pool Data Source factory.
 *<p>
 * Responsible for maintaining an appropriately refreshed ConfiguredPoolDataSource.  If an update to
 * the configuration for this pool data source occurs all new requests for connections against this data source
 * will be routed to the new pool.
 * <p>
 * If a connection request fails with invalid credentials and the configuration has not changed,
 * the pool data source will be unchanged and the SQL Exception will be thrown via the connection "getXXX" methods.
 */
public class RefreshablePoolDataSource extends PoolDataSourceThunk implements ConfiguredPoolDataSource {

	/**
	 * Called on each refresh attempt to fetch the configuration currently in force for this pool.
	 */
	private final Supplier<Configuration> confLoader;
	/**
	 * Counts only completed swaps to a newly loaded pool; refreshes that find the configuration
	 * unchanged leave it untouched.
	 */
	private final AtomicLong refreshCount;
	/**
	 * Holds the live state; compare-and-set on it lets only one of several concurrent refreshers
	 * load the replacement pool.
	 */
	private final AtomicReference<RefreshState> refreshState;

	RefreshablePoolDataSource(Log log, ConfiguredPoolDataSource delegate, Supplier<Configuration> latestConfiguration, RefreshState initialState) {
		super(log, delegate);
		this.confLoader = latestConfiguration;
		refreshState = new AtomicReference<>(initialState);
		refreshCount = new AtomicLong();
	}
	
	RefreshablePoolDataSource(Log log, TimingClock clock, ConfiguredPoolDataSource delegate, Supplier<Configuration> latestConfiguration, ConfiguredPoolDataSourceImplLoader loader) {
		this(log, delegate, latestConfiguration, initialState(log, clock, delegate, new PoolLoader(null, loader, delegate)));
	}

	RefreshablePoolDataSource(Log log, TimingClock clock, ConfiguredPoolDataSource delegate, Supplier<Configuration> latestConfiguration, ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
		this(log, delegate, latestConfiguration, initialState(log, clock, delegate, loader));
	}

	@Override
	public DatabasePoolConfiguration conf() {		
		return delegate().conf();
	}

	@Override
	public ServiceCredentials credentials() {		
		return delegate().credentials();
	}

	@Override
	public ConnectionDescriptor descriptor() {		
		return delegate().descriptor();
	}


	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(null, null, null);
	}

	@Override
	public Connection getConnection(Properties labels) throws SQLException {
		return getConnection(null, null, labels);
	}
	
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection(username, password, null);
	}

	@Override
	public Connection getConnection(String username, String password, Properties labels) throws SQLException {
	    // The state is read once, so a refresh after a failure compares against the very state
	    // whose pool failed, not one another thread may have installed since.
	    RefreshState current = refreshState.get();
	    try {
	    	return current.pool().getConnection(username, password, labels);
	    } catch(SQLException e) {
	    	// The retry runs only when no password is passed, so the pool's own credentials were
	    	// in use. The retried call goes straight to the refreshed pool, so there is at most
	    	// one retry, and an unchanged configuration rethrows the original exception.
	    	if(password == null && isInvalidCredentials(e)) {
	    		//maybe the credentials have been refreshed
	    		return refresh(current, e).getConnection(username, password, labels);    			
	    	} else {
	    		//pass on
	    		throw e;
	    	}
	    }
	}

	@Override
	public boolean isValid() {
		return delegate().isValid();
	}

	/**
	 * Refresh the pool (if required) to accomodate changes in the underlying configuration for this pool data source.
	 * @throws SQLException if the refresh fails
	 */
	public void refresh() throws SQLException {
		RefreshState current = refreshState.get();
		refresh(current, null);
	}

	
	public long refreshCount() {
		return refreshCount.longValue();
	}

	@Override
	public UniversalConnectionPool universalConnectionPool() {
		return delegate().universalConnectionPool();
	}

	@Override
	protected ConfiguredPoolDataSource delegate() {
		// Every delegating method resolves the pool through this, so conf, credentials and the UCP
		// pool come from the currently installed state; if that state's load failed, pool() throws
		// IllegalStateException.
		return refreshState.get().pool();
	}
	
    /**
     * Unwraps two levels, the pool exception and then its cause, and is true only when the
     * innermost SQLException carries code 1017; any other shape of cause chain yields false.
     */
    private boolean isInvalidCredentials(SQLException e) {
        Throwable cause = e.getCause();
        if(cause instanceof UniversalConnectionPoolException) {
        	Throwable rootCause = cause.getCause();
        	if(rootCause instanceof SQLException) {
        		int errorCode = SQLExceptions.getErrorCode((SQLException)rootCause);
        		return 1017 == errorCode; //ORA-01017: invalid username/password
        	}
        }
        return false;
    }
	
	/**
	 * With refreshCause set, an unchanged configuration means the failure is genuine and it is
	 * rethrown; with it null, the current pool is returned. States compare only by configuration,
	 * so equal settings count as unchanged.
	 */
	private ConfiguredPoolDataSource refresh(RefreshState current, SQLException refreshCause) throws SQLException {
		RefreshState latest = current.latest(confLoader);
		if (latest.equals(current)) {
			if (refreshCause != null) {
				throw refreshCause;
			} else {
				return current.pool();
			}
		} else {
			// Only the thread whose compare-and-set succeeds runs the load; a losing thread skips
			// to reading the installed state, where pool() blocks on the FutureTask until the
			// winner's load has run.
			if (refreshState.compareAndSet(current, latest)) {
				latest.load();
				try {
					// Forces the load's outcome here, so a failure inside the task surfaces as
					// IllegalStateException before the old pool is closed.
					latest.pool();
				} catch (IllegalStateException failed) {
					// The new pool could not be loaded, so the previous state is restored and kept open.
					refreshState.compareAndSet(latest, current);
					throw failed;
				}

				// Close the outdated pool.
				close(current);

				refreshCount.incrementAndGet();
			}
			// Re-read rather than returning latest, because a losing thread must use whatever
			// state the winner installed or restored.
			RefreshState updated = refreshState.get();
			return updated.pool();
		}
	}
	
	private static RefreshState initialState(Log log, TimingClock clock, ConfiguredPoolDataSource delegate, ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
		// The task runs at once with a callable that returns the existing delegate, so pool() on
		// the initial state returns immediately without loading anything.
		FutureTask<ConfiguredPoolDataSource> task = new FutureTask<>(new InitialPoolDataSourceTask(delegate));
		task.run();
		RefreshState refreshState = new RefreshState(log, clock, loader, delegate.conf(), task);
		return refreshState;
	}

	private static class InitialPoolDataSourceTask implements Callable<ConfiguredPoolDataSource> {
		private final ConfiguredPoolDataSource initial;

		InitialPoolDataSourceTask(ConfiguredPoolDataSource initial) {
			this.initial = initial;
		}
		
		@Override
		public ConfiguredPoolDataSource call() {
			return initial;
		}
		
	}

	private static final class PoolLoader extends ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSource> {

		private final ConfiguredPoolDataSource delegate;
		private final ConfiguredPoolDataSourceImplLoader loader;
		private PoolLoader(DatabasePoolConfigurations confs, ConfiguredPoolDataSourceImplLoader loader, ConfiguredPoolDataSource delegate) {
			super(confs);
			this.loader = loader;
			this.delegate = delegate;
		}
		
		@Override
		public ConfiguredPoolDataSource load(DatabasePoolConfiguration conf) throws ConnectionPoolException {
			return loader.load(conf);
		}
		
		@Override
		public ConfiguredPoolDataSource load(DataSourceIdentifier id) throws ConnectionPoolException {
			//WARN id may not be the same id as the delegate.conf().id() so just reload the delegate.conf() loader...
			return load(delegate.conf());
		}
		
	}

	/**
	 * Builds the replacement pool when RefreshState.load runs it, re-checking the existing pool's
	 * configuration and returning that same pool when nothing differs.
	 */
	private static class RefreshPoolDataSourceTask implements Callable<ConfiguredPoolDataSource> {
		private final transient TimingClock clock;
		private final transient ConfiguredPoolDataSource existing;
		private final Configuration latest;
		private final transient ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;

		RefreshPoolDataSourceTask(TimingClock clock, ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader, ConfiguredPoolDataSource existing, Configuration latest) {
			this.clock = clock;
			this.loader = loader;
			this.existing = existing;
			this.latest = latest;
		}


		@Override
		public ConfiguredPoolDataSource call() throws Exception {
			// existing is the previous state's pool, resolved when latest() created this task.
			boolean changed = !existing.conf().equals(latest);
			if(changed) {
				Instant now = clock.instant();
				// The new configuration is derived from the existing one, stamped with the clock's
				// current instant as its creation time and carrying the latest settings.
				DatabasePoolConfiguration newConf = existing.conf().modify().created(now).conf(latest).build();
				ConfiguredPoolDataSource updated = loader.load(newConf);
				return updated;
			} else {
				return existing;
			}
		}
	}

	/**
	 * Pairs a configuration with the task that produces its pool; equality and hash code use only
	 * the configuration, not the task.
	 */
	private static class RefreshState implements AutoCloseable {
		private final transient TimingClock clock;
		private final Configuration conf;
		private final transient ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;
		private final transient FutureTask<ConfiguredPoolDataSource> loaderTask;
		private final transient Log log;

		RefreshState(Log log, TimingClock clock, ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader, Configuration conf, FutureTask<ConfiguredPoolDataSource> loaderTask) {
			this.log = log;
			this.clock = clock;
			this.loader = loader;
			this.conf = conf;
			this.loaderTask = loaderTask;
		}
		
		@Override
		public void close() throws Exception {
			// Goes through pool(), so it waits for an unfinished load and throws
			// IllegalStateException if that load failed.
			Closeables.close(pool());
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof RefreshState)) {
				return false;
			}
			RefreshState other = (RefreshState) obj;
			if (conf == null) {
				if (other.conf != null) {
					return false;
				}
			} else if (!conf.equals(other.conf)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((conf == null) ? 0 : conf.hashCode());
			return result;
		}

		/**
		 * Returns this state when the configuration is equal, otherwise a new state whose task has
		 * not run. load() must run before pool() can return, since FutureTask.get blocks until
		 * then.
		 */
		public RefreshState latest(Supplier<Configuration> confLoader) {
			Configuration latest = confLoader.get();
			if (conf.equals(latest)) {
				return this;
			} else {
				return new RefreshState(log, clock, loader, latest, new FutureTask<>(new RefreshPoolDataSourceTask(clock, loader, pool(), latest)));
			}
		}
		
		public void load() {
			// A FutureTask runs its callable at most once, so repeated load() calls do not rebuild
			// the pool.
			loaderTask.run();
		}
		
		ConfiguredPoolDataSource pool() {
			try {
				// Blocks until the task has run; ExecutionException wraps any failure from the
				// loader and is logged, then rethrown unchecked.
				return loaderTask.get();
			} catch (InterruptedException | ExecutionException e) {
				log.warning(e);
				throw new IllegalStateException(e);
			}
		}
	}

}
