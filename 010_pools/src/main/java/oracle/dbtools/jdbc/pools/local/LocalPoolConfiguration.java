package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

class LocalPoolConfiguration extends ConfigurationBase implements Configuration {

	public LocalPoolConfiguration(ConfigurationMap conf, Wallet wallet) {
		this.conf = withObsfuscatedPassword(conf, wallet);
	}
	
	@Override
	public boolean equals(Object obj) {
		return conf.equals(obj);
	}
	
	@Override
	public String get(String name) {
		return conf.get(name);
	}
	
	@Override
	public int hashCode() {
		return conf.hashCode();
	}
	
	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}

	
	/**
	 * Builds the wallet lookup key host:port/service with port defaulting to "1521"; e.g.
	 * db.hostname=dbhost, no db.port and db.servicename=svc give "dbhost:1521/svc". A missing host
	 * or service gives null, and then the wallet is not consulted.
	 */
	private static String connectStringAlias(Configuration conf) {
		String host = conf.get("db.hostname");
		String port = conf.get("db.port", "1521");
		String serviceName = conf.get("db.servicename");
		if (host == null || port == null || serviceName == null) {
			return null;
		}
		return host + ":" + port + "/" + serviceName;
	}
	
	// replaces the password with the wallet's one, if the wallet holds one for this user and connect string
	private static ConfigurationMap withObsfuscatedPassword(ConfigurationMap existing, Wallet wallet) {
		if (wallet == null) {
			return existing;
		}
		String connectStringAlias = connectStringAlias(existing);
		if (connectStringAlias == null) {
			return existing;
		}
		String user = existing.get("db.username");
		if (user == null) {
			return existing;
		}
		// The value from Passwords.goingOut is stored behind a leading "@"; with no wallet entry
		// or on a WalletException the original map is kept.
		try {
			char[] clearText = wallet.getPassword(connectStringAlias, user);
			String obsfuscated = clearText == null ? null : Passwords.goingOut(clearText);
			if (obsfuscated == null) {
				return existing;
			}
			ConfigurationMap.Builder conf = existing.modify();
			conf.add("db.password", "@" + obsfuscated);
			return conf.build();
		} catch (WalletException e) {
			return existing;
		}
	}
	
	private final Configuration conf;
}
