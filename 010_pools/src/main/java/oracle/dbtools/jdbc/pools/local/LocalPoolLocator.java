/*
 * Describes one local pool folder: its identifier is a LOCAL pool named after the folder, and its
 * configuration comes from ConfigurationLoader, which reads pool.xml, layers it over the global
 * settings and applies the folder's wallet through LocalPoolConfiguration. conf() returns whatever
 * the AtomicLoader yields from that loader, and isPoolFolder() lets callers check that pool.xml
 * exists first.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

public class LocalPoolLocator implements JDBCPoolLocator {
	
	private final AtomicLoader<Configuration> conf;
	private final Configuration globalSettings;
	private final transient DataSourceIdentifier id;
	private final ConfigurationLoader loader;
	private final transient LocalResourceModules localModules;
	private final Path poolFolder;
	private final transient Wallets wallets;
	
	LocalPoolLocator(Configuration globalSettings, Wallets wallets, LocalResourceModules localModules, Path poolFolder) {
		this.globalSettings = globalSettings;
		this.wallets = wallets;
		this.localModules = localModules;
		this.poolFolder = poolFolder;
		// The folder name is lowercased, so a folder "Sales" gives the pool name "sales".
		String poolName = poolFolder.getFileName().toString().toLowerCase();
		DataSourceIdentifier poolIdentifier = DataSourceIdentifier.builder(poolName).poolType(PoolType.LOCAL).build();
		this.id = poolIdentifier;
		this.loader = new ConfigurationLoader(wallets, poolFolder, globalSettings);
		this.conf = new AtomicLoader<>(loader);
	}
	
	@Override
	public Configuration conf() {
		return conf.get();
	}
	
	@Override
	public DataSourceIdentifier id() {
		return id;
	}
	
	public boolean isPoolFolder() {
		Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
		return Files.isRegularFile(ucpConfigurationFile);
	}
	
	@Override
	public JDBCPoolFilter poolFilter() {
		// Without local resource modules no filter applies; otherwise the filter is picked for
		// this pool folder.
		return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
	}
	
	// pool settings override global settings
	private static ConfigurationMap merge(Configuration globalSettings, ConfigurationMap conf) {
		// clear() drops the pool's own entries from the copy so the global settings go in first;
		// the pool entries are then added again on top of them.
		ConfigurationMap merged = conf.modify()
			.clear()
			.add(globalSettings)
			.add(conf)
		.build();
		return merged;
	}
	
	private static final class ConfigurationLoader implements Callable<Configuration> {
		
		private ConfigurationLoader(Wallets wallets, Path poolFolder, Configuration globalSettings) {
			super();
			this.wallets = wallets;
			this.poolFolder = poolFolder;
			this.globalSettings = globalSettings;
		}
		
		@Override
		public Configuration call() throws IOException {
			Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
			ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
			ConfigurationMap merged = merge(globalSettings, conf);
			Wallet wallet = wallets.read(poolFolder);
			return new LocalPoolConfiguration(merged, wallet);
		}
		private final Configuration globalSettings;
		private final Path poolFolder;
		private final Wallets wallets;
	}
	
	private static final String POOL_CONF_FILE = "pool.xml";
}
