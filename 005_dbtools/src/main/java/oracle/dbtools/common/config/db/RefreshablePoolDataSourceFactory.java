/*
 * Loads pools through an inner loader and wraps each in a RefreshablePoolDataSource whose
 * configuration supplier looks up the pool's id in the configurations held here. The same inner
 * loader goes to the wrapper, so a refresh builds its replacement pool the way the original was
 * built. The clock taken from the configurations stamps each refreshed configuration.
 */
package oracle.dbtools.common.config.db;

import java.util.function.Supplier;

import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

class RefreshablePoolDataSourceFactory extends ConfiguredPoolDataSourceLoader<RefreshablePoolDataSource> {

	private final DatabasePoolConfigurations confs;
	private final ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;
	private final Log log;

	RefreshablePoolDataSourceFactory(Log log, DatabasePoolConfigurations confs, ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
		super(confs);
		this.log = log;
		this.confs = confs;
		this.loader = loader;
	}
	
	public TimingClock clock() {
		return confs.clock();
	}

	@Override
	public RefreshablePoolDataSource load(DatabasePoolConfiguration conf) {
		ConfiguredPoolDataSource pool = loader.load(conf);
		RefreshablePoolDataSource refreshable = refreshablePool(pool);
		return refreshable;
	}

	DatabasePoolConfigurations confs() {
		return confs;
	}

	RefreshablePoolDataSource refreshablePool(ConfiguredPoolDataSource pool) {
		// The supplier is bound to the id of the pool's configuration at wrap time, so every later
		// refresh looks up that id.
		LatestConfigurationLoader latestConfiguration = new LatestConfigurationLoader(confs.confs(), pool.conf().id());
		RefreshablePoolDataSource refreshable = new RefreshablePoolDataSource(log, confs.clock(), pool, latestConfiguration, loader);
		return refreshable;
	}

	private static final class LatestConfigurationLoader implements Supplier<Configuration> {
		private final transient DataSourceConfigurations confs;
		private final DataSourceIdentifier id;

		private LatestConfigurationLoader(DataSourceConfigurations confs, DataSourceIdentifier id) {
			this.confs = confs;
			this.id = id;
		}
		
		@Override
		public Configuration get() {
			// Performs a fresh lookup on every call, with nothing cached here, so each refresh
			// sees the configuration currently registered for the id.
			return confs.conf(id);
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("LatestConfigurationLoader [id=");
			builder.append(id);
			builder.append("]");
			return builder.toString();
		}
	}
}
