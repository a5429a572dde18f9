/*
 * Builds and holds an Oracle JDBC URL from connection settings. from(Configuration) reads the db.*
 * and jdbc.DriverType keys into a Builder and fills in defaults for any that are missing. build()
 * passes every field to the private constructor, which computes the URL text with the static
 * url(...) method and hands it to the CharSequenceMixin superclass before storing the fields. The
 * emulator factory type takes precedence over the connection type and uses either a custom URL or
 * the emulator's own. modify() copies all fields back into a new Builder so that a variant can be
 * built from an existing instance.
 */
package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;

public class DatabaseURL extends CharSequenceMixin {
	/**
	 * Mutable holder for the constructor arguments. Unset fields keep Java defaults (null, port 0,
	 * usesWallet false) and build() passes them as they are, so callers must set whatever the
	 * chosen connection type reads in url(...).
	 */
	public static class Builder {
		private ConnectionFactoryType connectionFactoryType;
		private ConnectionType connectionType;
		private String customURL;
		private DriverType driverType;
		private String host;
		private int port;
		private String service;
		private String sid;
		private String tnsAliasName;
		private Path tnsFolder;
		private boolean usesWallet;
		
		/**
		 * Package-private, like builder(), so code outside this package starts a Builder only
		 * through modify().
		 */
		Builder() {	
		}
		
		public DatabaseURL build() {
			return new DatabaseURL(
					connectionFactoryType,
					connectionType,
					customURL,
					driverType,
					host,
					port,
					service,
					sid,
					tnsAliasName,
					usesWallet,
					tnsFolder);
		}
		
		public Builder connectionFactoryType(ConnectionFactoryType connectionFactoryType) {
	        this.connectionFactoryType = connectionFactoryType;
	        return this;
		}
		
		public Builder connectionType(ConnectionType connectionType) {
	        this.connectionType = connectionType;
	        return this;
		}
		
		public Builder customURL(String customURL) {
	        this.customURL = customURL;
	        return this;
		}
		
		public Builder driverType(DriverType driverType) {
	        this.driverType = driverType;
	        return this;
		}
		
		public Builder host(String host) {
	        this.host = host;
	        return this;
		}
		
		public Builder port(int port) {
	        this.port = port;
	        return this;
		}
		
		public Builder service(String service) {
	        this.service = service;
	        return this;
		}
		
		public Builder sid(String sid) {
	        this.sid = sid;
	        return this;
		}
		
		public Builder tnsAliasName(String tnsAliasName) {
	        this.tnsAliasName = tnsAliasName;
	        return this;
		}
		
		public Builder tnsFolder(Path tnsFolder) {
	        this.tnsFolder = tnsFolder;
	        return this;
		}
		
		public Builder usesWallet(boolean usesWallet) {
	        this.usesWallet = usesWallet;
	        return this;
		}
	}
	
	public static enum ConnectionType {
		BASIC,
		CUSTOMURL,
		TNS;
	
		/**
		 * A null value maps to CUSTOMURL. Any other text is upper-cased and matched by valueOf, so
		 * "tns" gives TNS and an unknown name throws IllegalArgumentException.
		 */
		public static ConnectionType from(String text) {
			if (text == null) {
				return CUSTOMURL;
			}
			
			return ConnectionType.valueOf(text.toUpperCase());
		}
	}
	
	public static enum DriverType {
		OCI8,
		THIN;
		
		/**
		 * Lower-case constant name, e.g. "thin". It is used both as the driver segment of the URL
		 * and as the configuration default in from().
		 */
		String text() {
	        return this.name().toLowerCase();
	    }
		
		/**
		 * Matching ignores case, so "thin" and "THIN" both give THIN. Unrecognized text makes
		 * valueOf throw IllegalArgumentException.
		 */
		public static DriverType from(String text) {
			return DriverType.valueOf(text.toUpperCase());
		}
	}
	
	private final ConnectionFactoryType connectionFactoryType;
	private final ConnectionType connectionType;
	private final String customURL;
	private final DriverType driverType;
	private final String host;
	private final int port;
	private final String service;
	private final String sid;
	private final String tnsAliasName;
	/**
	 * Kept and copied by modify(), but url(...) never receives it, so it has no effect on the URL
	 * text.
	 */
	private final Path tnsFolder;
	private final boolean usesWallet;
	
	private static final String ORACLE_NET_WALLET_LOCATION = "oracle.net.wallet_location";
	
	private static final long serialVersionUID = -2182910383407423134L;

	private DatabaseURL(
	        ConnectionFactoryType connectionFactoryType,
    		ConnectionType connectionType,
    		String customURL,
    		DriverType driverType,
    		String host,
    		int port,
    		String service,
    		String sid,
    		String tnsAliasName,
    		boolean usesWallet,
    		Path tnsFolder) {
        // The URL has to be computed from the arguments here, because the superclass call must
        // come before any field is assigned.
        super(url(connectionFactoryType, connectionType, customURL, driverType, host, port, service, sid, tnsAliasName, usesWallet));
        
        this.connectionFactoryType = connectionFactoryType;
        this.connectionType = connectionType;
        this.customURL = customURL;
    	this.driverType = driverType;
    	this.host = host;
    	this.port = port;
    	this.service = service;
    	this.sid = sid;
    	this.tnsAliasName = tnsAliasName;
    	this.usesWallet = usesWallet;
        this.tnsFolder = tnsFolder;
	}

	static Builder builder() {
        return new Builder();
    }
	
	/**
	 * Copies every field, including tnsFolder, so calling build() on the unchanged result gives an
	 * equal URL.
	 */
	public Builder modify() {
		return new Builder()
				.connectionFactoryType(connectionFactoryType)
				.connectionType(connectionType)
				.customURL(customURL)
				.driverType(driverType)
				.host(host)
				.port(port)
				.service(service)
				.sid(sid)
				.tnsAliasName(tnsAliasName)
				.tnsFolder(tnsFolder)
				.usesWallet(usesWallet);
	}
	
	public Path tnsFolder() {
		return tnsFolder;
	}

	public String url() {
	    return toString();
	}
	
	static DatabaseURL from(Configuration conf) {
		Builder b = builder();
		ConnectionFactoryType connectionFactory = ConnectionFactoryType.connectionFactoryType(conf);
		b.connectionFactoryType(connectionFactory);

		// In emulator mode only the custom URL is set. The driver and connection type stay null,
		// and url(...) never reads them in this branch.
		if (ConnectionFactoryType.EMULATOR.equals(connectionFactory)) {
		    String customUrl = conf.get("db.customURL");
			
		    if (customUrl == null) {
		        b.customURL(OracleEmulator.url());
		    } else {
		        b.customURL(customUrl);
		    }
		} else {
    		// Defaults are "basic" and "thin" when the keys are absent. Lower-case values are
    		// accepted because both from() methods upper-case their input.
    		ConnectionType connType = ConnectionType.from(conf.get("db.connectionType", ConnectionType.BASIC.name().toLowerCase()));
    		DriverType driverType = DriverType.from(conf.get("jdbc.DriverType", DriverType.THIN.text()));
    		
    		b.driverType(driverType);
    		b.connectionType(connType);
    		
    		if (connType == ConnectionType.BASIC) {
    			String hostName = conf.get("db.hostname", "localhost");
    			// The port text goes through PrimitiveTypes.valueOf, with "1521" when db.port is
    			// absent.
    			int port = PrimitiveTypes.valueOf(conf.get("db.port", "1521"), Integer.class);
    			String sid = conf.get("db.sid", "");
    			// The service name defaults to "orcl" only when no SID is configured. With
    			// db.sid=abc and no service name it is null, so the SID form is chosen:
    			// jdbc:oracle:thin:@localhost:1521:abc.
    			String serviceName = conf.get("db.servicename", (sid.isEmpty() ? "orcl" : null));
    			
    			b.host(hostName);
    			b.port(port);
    			
    			if (serviceName == null || serviceName.isEmpty()) {
    				b.sid(sid);
    			} else {
    				// Wallet use is inferred from a non-empty oracle.net.wallet_location value. It
    				// is recorded only alongside a service name, because url(...) reads it only in
    				// that form.
    				boolean usesWallet = !NullOrEmpty.nullOrEmpty(conf.get(ORACLE_NET_WALLET_LOCATION));
    				b.usesWallet(usesWallet);
    				b.service(serviceName);
    			}
    		} else if (connType == ConnectionType.TNS) {
    			String tnsAdminDir = conf.get("db.tnsDirectory", "");
    			
    			// An empty directory leaves tnsFolder null.
    			if (tnsAdminDir != null && !tnsAdminDir.isEmpty()) {
	    			Path tnsAdminFolder = Paths.get(tnsAdminDir);
	    			
	    			b.tnsFolder(tnsAdminFolder);
    			}

    			// The alias defaults to "", which yields "jdbc:oracle:thin:@".
    			String tnsAliasName = conf.get("db.tnsAliasName", "");
    			b.tnsAliasName(tnsAliasName);
    		} else if (connType == ConnectionType.CUSTOMURL) {
    			b.customURL(conf.get("db.customURL", ""));
    		}
		}

		return b.build();
	}
	
	/**
	 * Builds the JDBC URL; NOT a Service Location or a connect string.
	 */
	static String url(
    		ConnectionFactoryType connectionFactoryType,
    		ConnectionType connectionType,
    		String customURL,
    		DriverType driverType,
    		String host,
    		int port,
    		String service,
    		String sid,
    		String tnsAliasName,
    		boolean usesWallet) {
		// Stays null when no branch matches, for example a non-emulator URL whose connectionType
		// is null.
		String url = null;
		
		if (ConnectionFactoryType.EMULATOR.equals(connectionFactoryType)) {
			if (customURL == null) {
				url = OracleEmulator.url();
			} else {
				url = customURL;
			}
		} else {
			if (connectionType == ConnectionType.BASIC) {
				if (service == null || service.isEmpty()) {
					// SID form. Host db1, port 1521, SID abc and thin give
					// jdbc:oracle:thin:@db1:1521:abc.
					url = "jdbc:oracle:" + driverType.text() + ":@" + host + ":" + port + ":" + sid;
				} else {
					if (usesWallet) {
						// Wallet form, with "/" before "@" and no "//" before the host:
						// jdbc:oracle:thin:/@db1:1521/pdb1.
						url = "jdbc:oracle:" + driverType.text() + ":/@" + host + ":" + port + "/" + service;
					} else {
						// Service form: jdbc:oracle:thin:@//db1:1521/pdb1.
						url = "jdbc:oracle:" + driverType.text() + ":@//" + host + ":" + port + "/" + service;
					}
				}
			} else if (connectionType == ConnectionType.TNS) {
				// With alias mydb this gives jdbc:oracle:thin:@mydb.
				url = "jdbc:oracle:" + driverType.text() + ":@" + tnsAliasName;
			} else if (connectionType == ConnectionType.CUSTOMURL) {
				url = customURL;
			}
		}
		
		return url;
	}
}
