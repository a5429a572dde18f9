/*
 * Caches one pool per pool identifier, loading it on first request through the supplied loader and
 * holding either the pool or the load failure as a MaybeValid. Failed entries are retried once the
 * configured invalid-pool timeout has passed. The exceptions from
 * ConnectionPoolExceptions.notPresentExceptions() are given to the cache as signs of a pool that
 * is not present. When the cache drops an entry that held a loaded pool, the shared removal
 * listener closes that pool.
 */
package oracle.dbtools.common.config.db;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Named;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidCache;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Class responsible for caching the relevant pools, given their requested
 * identifier.
 *
 * @param <T> the type of pool data source cached
 */
public class RefreshablePoolDataSources<T extends ConfiguredPoolDataSource> implements AutoCloseable {
	private final transient ConfiguredPoolDataSourceLoader<T> loader;
	private final MaybeValidCache<DataSourceIdentifier, T> pools;

	public RefreshablePoolDataSources(TimingClock clock, ConfiguredPoolDataSourceLoader<T> loader,
			@Named("db.invalidPoolTimeout")TimeDuration errorDuration) {
		pools = MaybeValidCache.builder(clock)
				.retryAfter(errorDuration)
				.notPresentIndicatedBy(ConnectionPoolExceptions.notPresentExceptions())
				.onRemoval(POOL_DESTROYER)
				.build();
		this.loader = loader;
	}

	public Set<Map.Entry<DataSourceIdentifier, MaybeValid<T>>> cached() {
		return pools.cached();
	}
	
	public MaybeValid<T> cached(DataSourceIdentifier id) {
		return pools.getIfPresent(id);
	}

	@Override
	public void close() {
		pools.close();
	}

	public void destroy(DataSourceIdentifier id) {
		// A null result leaves nothing to close; otherwise the pool is closed here only if it
		// loaded and still reports itself valid.
		MaybeValid<T> pool = pools.invalidate(id);
		if(pool != null && pool.isValid() && pool.get().isValid()) {
			pool.get().close();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RefreshablePoolDataSources [pools=");
		builder.append(pools);
		builder.append("]");
		return builder.toString();
	}

	public MaybeValid<T> pool(DataSourceIdentifier id) {
		// The key is the pool identifier derived from id, but the loader gets the full id, so ids
		// sharing a pool identifier share one entry, built from whichever id requested it first.
		DataSourceIdentifier poolKey = id.poolIdentifier();
		MaybeValid<T> validity = pools.get(poolKey,
				new PoolFromDataSourceIdentifierLoader<>(loader, id));
		return validity;
	}

	public MaybeValid<T> pool(HasConfiguration hasConfiguration) {
		// Keyed the same way as pool(DataSourceIdentifier), while the loader is given the whole
		// HasConfiguration object.
		DataSourceIdentifier poolKey = hasConfiguration.id().poolIdentifier();
		MaybeValid<T> validity = pools.get(poolKey,
				new PoolFromHasConfiguration<>(loader, hasConfiguration));
		return validity;
	}

	/**
	 * One stateless listener instance is shared by every cache this class builds.
	 */
	private static final PoolDestroyer POOL_DESTROYER = new PoolDestroyer();

	private static final class PoolDestroyer implements
			MaybeValidCache.RemovalListener<DataSourceIdentifier, ConfiguredPoolDataSource> {
		
		@Override
		public void onRemoval(MaybeValidCache.RemovalEvent<DataSourceIdentifier, ConfiguredPoolDataSource> event) {
			// Entries that hold a load failure have no pool to close, so only valid entries are
			// closed.
			if(event.isValid()) {
				ConfiguredPoolDataSource pool = event.getUnchecked();
				pool.close();
			}
		}
	}

	private static class PoolFromHasConfiguration<T extends ConfiguredPoolDataSource> implements Callable<T> {

		private final ConfiguredPoolDataSourceLoader<T> loader;
		private final HasConfiguration hasConfiguration;

		public PoolFromHasConfiguration(ConfiguredPoolDataSourceLoader<T> loader,
				HasConfiguration hasConfiguration) {
			this.loader = loader;
			this.hasConfiguration = hasConfiguration;
		}

		@Override
		public T call() throws Exception {
			return loader.load(hasConfiguration);
		}

	}

	private static class PoolFromDataSourceIdentifierLoader<T extends ConfiguredPoolDataSource> implements Callable<T> {
		private final DataSourceIdentifier id;
		private final transient ConfiguredPoolDataSourceLoader<T> loader;
	
		PoolFromDataSourceIdentifierLoader(ConfiguredPoolDataSourceLoader<T> loader, DataSourceIdentifier id) {
			this.loader = loader;
			this.id = id;
		}
	
		@Override
		public T call() throws Exception {
			return loader.load(id);
		}
	
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("PoolLoader [id=");
			builder.append(id);
			builder.append("]");
			return builder.toString();
		}
	
	}
}
