/*
 * Builds DatabasePool instances by loading a RefreshablePoolDataSource for a configuration and
 * wrapping it. Every constructor funnels into the one taking a RefreshablePoolDataSourceFactory,
 * whose confs() are handed to the superclass. Loading by identifier is left entirely to the
 * superclass.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.logging.Log;

public class DatabasePoolLoader extends ConfiguredPoolDataSourceLoader<DatabasePool> {
	
	private final RefreshablePoolDataSourceFactory loader;

	public DatabasePoolLoader(final Log log, final TimingClock clock, final ConfiguredPoolDataSourceImplLoader loader) {
		// Unlike the package-private constructor, this one gives the loader implementation null
		// instead of the configurations object.
		this(new RefreshablePoolDataSourceFactory(log,new DatabasePoolConfigurations(clock),new ConfiguredPoolDataSourceLoaderImpl(null,loader)));
	}
	DatabasePoolLoader(final Log log, final DatabasePoolConfigurations confs, final ConfiguredPoolDataSourceImplLoader loader) {
		this(new RefreshablePoolDataSourceFactory(log,confs,new ConfiguredPoolDataSourceLoaderImpl(confs,loader)));
	}
	DatabasePoolLoader(final RefreshablePoolDataSourceFactory loader) {
		super(loader.confs());
		this.loader = loader;
	}
	public TimingClock clock() {
		return loader.clock();
	}
	@Override
	public DatabasePool load(DatabasePoolConfiguration conf) {
		// Each call wraps a newly loaded delegate in a new DatabasePool.
		final RefreshablePoolDataSource delegate = this.loader.load(conf);
		final DatabasePool pool = new DatabasePool(delegate);
		return pool;
	}
	@Override
	public DatabasePool load(DataSourceIdentifier id) throws ConnectionPoolException {
		return super.load(id);
	}
}
