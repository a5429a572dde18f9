/*
 * Points a UCP pool data source at a database through a wallet carried in the configuration as
 * Base64-encoded zip bytes. configure unpacks the zip into a cache folder and looks up the
 * requested service in the unpacked tnsnames.ora to get a JDBC URL. It then sets that URL, the
 * credentials and SSL store properties on the data source. The unpacked files are reused while the
 * folder's recorded entity version matches the configuration's, and close deletes the folder. main
 * drives the same flow from a properties file and runs one query.
 */
package oracle.dbtools.common.config.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.security.pki.OraclePKIProvider;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class DatabasePoolWallet implements AutoCloseable {
	private final Log log;
	private final PoolDataSource pds;
	private final IOStreams streams;
	/**
	 * Owned by this object; close() deletes it.
	 */
	private final Path walletCacheFolder;
	
	/**
	 * The auto-login wallet file inside the cache folder serves as both the keystore and the
	 * truststore.
	 */
	private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
	private static final String TNS_NAMES_ORA = "tnsnames.ora";
	

	DatabasePoolWallet(final Log log, final IOStreams streams, final Path walletCacheFolder, final PoolDataSource pds) {
		this.log = log;
		this.streams = streams;
		this.walletCacheFolder = walletCacheFolder;
		this.pds = pds;
	}

	@Override
	public void close() {
		Files.delete(this.walletCacheFolder);
	}

	DatabasePoolWallet configure(final Configuration conf, final Properties connectionProperties) throws IOException, SQLException {
		final String base64EncodedWalletZipBytes = conf.get("db.wallet.zip");
		final String databaseWalletService = conf.get("db.wallet.zip.service");
		// Both keys are required; otherwise the data source and the properties are left untouched.
		if (base64EncodedWalletZipBytes != null && databaseWalletService != null) {
			final HttpEntityVersion resourceVersion = entityVersion(conf);
			log.finest("Connecting to database using disk based wallet: " + this.walletCacheFolder	+ ", with service: " + databaseWalletService);
			// Staging must come first because findURL reads tnsnames.ora from the cache folder.
			final Path walletPath = stageWalletFiles(base64EncodedWalletZipBytes,resourceVersion);
			final String jdbcURL = this.findURL(this.walletCacheFolder, databaseWalletService);
			// Without a matching service, neither the URL nor any connection property is set, and
			// configure still returns normally.
			if (jdbcURL == null) {
				this.log.warning("Could not find a matching JDBC URL for the service named: " + databaseWalletService);
			} else {	
				pds.setURL(jdbcURL);
				final String user = conf.get("db.username");
				if (user != null) {
					connectionProperties.setProperty("user", user);
				}
				final String password = conf.getPassword("db.password");
				if (password != null) {
					connectionProperties.setProperty("password", password);
				}
				// Requires the server certificate DN to match, fixes the SSL version setting to
				// 1.2, and points both stores, typed SSO, at the staged cwallet.sso.
				connectionProperties.setProperty("oracle.net.ssl_server_dn_match", "true");
				connectionProperties.setProperty("oracle.net.ssl_version", "1.2");
				connectionProperties.setProperty("javax.net.ssl.keyStoreType", "SSO");
				connectionProperties.setProperty("javax.net.ssl.keyStore", walletPath.toString());
				connectionProperties.setProperty("javax.net.ssl.trustStoreType", "SSO");
				connectionProperties.setProperty("javax.net.ssl.trustStore", walletPath.toString());
				// The caller's Properties object is modified in place before it is applied.
				pds.setConnectionProperties(connectionProperties);
			}
		}
		return this;
	}
	private HttpEntityVersion entityVersion(final Configuration conf) {
		if (conf instanceof HasHttpEntityVersion) {
			return ((HasHttpEntityVersion)conf).entityVersion();
		} else {
			// A configuration without version information gets NO_VERSION.
			return HttpEntityVersion.NO_VERSION;
		}
	}
	private String findURL(Path walletCacheFolder, String service) throws IOException {
		final Path tnsNamesOra = walletCacheFolder.resolve(TNS_NAMES_ORA);
		final List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());
		for (TCPTNSEntry tnsName: tnsNames) {
			// The first entry whose name equals the service exactly, case-sensitively, supplies
			// the URL.
			if (service.equals(tnsName.getName())) {
				return tnsName.getJDBCUrl();
			}
		}
		return null;
	}
	private Path stageWalletFiles(final String base64EncodedWalletZipBytes, final HttpEntityVersion resourceVersion) throws IOException {
		HttpEntityVersion existingVersion = HttpEntityVersion.read(walletCacheFolder);
		// Extraction is skipped when the cached version matches; the wallet path is returned
		// either way.
		if (!existingVersion.matches(resourceVersion)) {
			Files.mkdirs(walletCacheFolder);
			try {
				// The version is written before extracting. If extraction then fails, the whole
				// folder is deleted, so no partial extract is left marked as current.
				resourceVersion.write(walletCacheFolder);
				final byte[] decoded = Base64.getDecoder().decode(base64EncodedWalletZipBytes);
				final ByteArrayInputStream bytes = new ByteArrayInputStream(decoded);
				try (final ZipInputStream zip = new ZipInputStream(bytes)) {
					ZipEntry entry;
					while ((entry = zip.getNextEntry()) != null) {
						// normalize collapses ".." segments, so an entry named "../x" resolves
						// beside the cache folder, fails the startsWith check and throws. Being an
						// IOException, that throw also triggers deletion of the folder.
						final Path path = walletCacheFolder.resolve(entry.getName()).normalize();
						if (!path.startsWith(walletCacheFolder.normalize())) {
							// Then this is an attempt to extract into a path outside of the wallet cache folder. 
							// This is a security threat, and we'll prevent that. 
							throw new AccessDeniedException(entry.getName());
						}
						if (entry.isDirectory()) {
							Files.mkdirs(path);
							this.log.finest("Created wallet folder" + path);
						} else {
							try (OutputStream out = Files.outputStream(path)) {
								// Copies the bytes of the current entry only, up to its end.
								streams.copy(zip, out);
								this.log.finest("Wrote wallet file" + path);
							}
						}
						zip.closeEntry();
					}
				}
			} catch (IOException e) {
				Files.delete(walletCacheFolder);
				throw e;
			}
		}
		final Path walletPath = walletCacheFolder.resolve(AUTO_LOGIN_WALLET);
		return walletPath;
	}
	public static void main(String... args) throws Exception {
		// Registers the Oracle PKI provider, which supplies the SSO keystore type that configure
		// selects.
		Security.addProvider(new OraclePKIProvider());
		// args[0] is the path of the properties file to load.
		final Path confFile = Paths.get(args[0]);
		final Path walletCacheFolder = Paths.get("target","wallet-cache-folder");
		// Starts from an empty cache folder so the wallet is unpacked afresh.
		Files.delete(walletCacheFolder);
		Files.mkdirs(walletCacheFolder);
		final SortedProperties props = new SortedProperties();
		ConfigFiles.load(props,confFile);
		final ConfigurationMap conf = new ConfigurationMap(props);
		final Log log = FallbackLog.log();
		final IOStreams streams = IOStreamsProvider.getInstance();
		final PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
		// Applies the base pool settings first; configure then overrides the URL and connection
		// properties.
		ConnectionFactoryType.DEFAULT.configure(pds, conf);
		try (DatabasePoolWallet wallet = new DatabasePoolWallet(log,streams,walletCacheFolder,pds)) {
			{
				final Properties connectionProperties = new Properties();
				wallet.configure(conf, connectionProperties);
				// One round-trip query proves that the wallet-based connection works.
				try (final Connection conn = pds.getConnection(); 
					 final PreparedStatement ps = conn.prepareStatement("select 1 from dual");
					 final ResultSet rs = ps.executeQuery()) {
					rs.next();
					rs.getInt(1);
				}
			}
		}
	}
}
