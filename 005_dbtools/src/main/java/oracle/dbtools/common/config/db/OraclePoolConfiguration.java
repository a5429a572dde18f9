/*
 * Applies a URL, credentials and connection properties to either a UCP PoolDataSource or an
 * OracleDataSource through the OraclePool adapter, so one private configure method serves both.
 * When a db.wallet.zip property is present, it decodes the archive and stages it into the staging
 * folder. It then takes the URL from the staged tnsnames.ora or from the service alias and adds
 * SSL keystore settings. The staging folder is returned when wallet files were written. The
 * PoolDataSource variant wraps the pool in StagedPoolDataSource, whose DeleteFolderOnClose removes
 * that folder. none() returns a shared instance that leaves pools unchanged.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletArchive;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;

public class OraclePoolConfiguration {
    /**
     * AutoCloseable that deletes one folder. StagedPoolDataSource passes it to PoolDataSourceThunk
     * together with the wrapped pool.
     */
    private static final class DeleteFolderOnClose implements AutoCloseable {
        private final Path folder;
    
        private DeleteFolderOnClose(Path stagingFolder) {
            this.folder = stagingFolder;
        }
    
        @Override
        public void close() {
            Files.delete(folder);
        }
    }

    /**
     * All-null configuration behind none(). Only configure(PoolDataSource) is overridden, and it
     * returns the pool untouched.
     */
    private static class NoOraclePoolConfiguration extends OraclePoolConfiguration {
        NoOraclePoolConfiguration() {
            super(FallbackLog.log(), null, null, null, null);
        }
        
        @Override
        public PoolDataSource configure(PoolDataSource pds) throws SQLException {
            return pds;
        }
    }

    private static class OracleDataSourcePool implements OraclePool {
        private final OracleDataSource target;
        
        OracleDataSourcePool(OracleDataSource ods) {
            this.target = ods;
        }
    
        @Override
        public void setConnectionProperties(Properties properties) throws SQLException {
            target.setConnectionProperties(properties);
        }
    
        @Override
        public void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException {
            target.setFastConnectionFailoverEnabled(enabled);
        }
    
        @Override
        public void setONSConfiguration(String property) throws SQLException {
            target.setONSConfiguration(property);
        }
    
        /**
         * A null password is skipped, leaving whatever password the target already had.
         */
        @Override
        public void setPassword(char[] pwd) {
            if (pwd != null) {
                target.setPassword(new String(pwd));
            }
        }
    
        @Override
        public void setURL(String url) {
            target.setURL(url);
        }
    
        @Override
        public void setUser(String user) {
            target.setUser(user);
        }	
    }

    private static class PoolDataSourcePool implements OraclePool {
        private final PoolDataSource target;
        
        PoolDataSourcePool(PoolDataSource pds) {
            this.target = pds;
        }
    
        @Override
        public void setConnectionProperties(Properties properties) throws SQLException {
            target.setConnectionProperties(properties);
        }
    
        @Override
        public void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException {
            target.setFastConnectionFailoverEnabled(enabled);
        }
    
        @Override
        public void setONSConfiguration(String property) throws SQLException {
            target.setONSConfiguration(property);
        }
    
        @Override
        public void setPassword(char[] pwd) throws SQLException {
            if (pwd != null) {
                target.setPassword(new String(pwd));
            }
        }
    
        @Override
        public void setURL(String url) throws SQLException {
            target.setURL(url);
        }
    
        @Override
        public void setUser(String user) throws SQLException {
            target.setUser(user);
        }	
    }

    private static class StagedPoolDataSource extends PoolDataSourceThunk {
        public StagedPoolDataSource(Log log, PoolDataSource delegate, Path stagingFolder) {
            super(log, delegate, new DeleteFolderOnClose(stagingFolder));
        }
    }

    /**
     * The six setters configure(OraclePool) needs, implemented once for OracleDataSource and once
     * for PoolDataSource.
     */
    private interface OraclePool {
        void setConnectionProperties(Properties properties) throws SQLException;

        void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;
        
        void setONSConfiguration(String property) throws SQLException;

        void setPassword(char[] pwd)  throws SQLException;
        
        void setURL(String url) throws SQLException;
        
        void setUser(String user) throws SQLException;
    }
	
    private final ServiceCredentials credentials;
    private final Log log;
    private final Properties properties;
    private final Path stagingFolder;
    private final String url;
    
    /** The connect timeout property. */
    protected static final String CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT"; //$NON-NLS-1$
    
    /** The connect timeout default. */
    protected static final String DEFAULT_CONNECT_TIMEOUT = "1500"; //$NON-NLS-1$

    /** The TNS file. */
    protected static final String TNS_NAMES_ORA = "tnsnames.ora"; //$NON-NLS-1$

    /**
     * The Constructor.
     *
     * @param log the log
     * @param url the url
     * @param credentials the credentials
     * @param stagingFolder the staging folder
     * @param properties the properties
     */
    OraclePoolConfiguration(Log log,
            String url,
            ServiceCredentials credentials,
            Path stagingFolder,
            Properties properties) {
        this.log = log;
        this.url = url;
        this.credentials = credentials;
        this.stagingFolder = stagingFolder;
        this.properties = properties;
    }

    /**
     * Deletes the constructor's staging folder whether or not a wallet was staged into it.
     */
    public void close() throws IOException {
        Files.delete(stagingFolder);
    }

    /**
     * Returns pds itself when nothing was staged. Otherwise it returns a wrapper that carries the
     * folder for deletion.
     */
    public PoolDataSource configure(PoolDataSource pds) throws SQLException {
        OraclePool pool = new PoolDataSourcePool(pds);
        Path stagingFolder = configure(pool);
        
        return stagingFolder == null ? pds : new StagedPoolDataSource(log, pds, stagingFolder);
    }
    
    public ServiceCredentials credentials() {
        return credentials;
    }

    /**
     * Package-private. Returns the staged folder or null, and deleting that folder is the caller's
     * job.
     */
    Path configure(OracleDataSource ods) throws SQLException {
        OraclePool pool = new OracleDataSourcePool(ods);
        
        return configure(pool);
    }

    private Path configure(OraclePool pool) throws SQLException {	
        Path folderToRemoveOnClose = null;
        
        try {
            ServiceCredentials credentials = this.credentials;
            // All reads and writes below go through this SortedProperties, built from the
            // configured properties; it is what finally reaches setConnectionProperties.
            Properties properties = new SortedProperties(this.properties);
            String base64EncodedWalletZipBytes = properties.getProperty("db.wallet.zip"); //$NON-NLS-1$
            
            if (base64EncodedWalletZipBytes == null) {
                pool.setURL(url);
            } else {
                // Removed so the encoded archive is not sent on to the driver as a connection
                // property.
                properties.remove("db.wallet.zip");	
                
                WalletArchive archive = WalletArchive.read(base64EncodedWalletZipBytes);
                // The db.wallet.zip.service property wins over the alias recorded in the archive.
                String serviceAlias = properties.getProperty("db.wallet.zip.service") == null //$NON-NLS-1$
                        ? archive.serviceAlias()
                                : properties.getProperty("db.wallet.zip.service"); //$NON-NLS-1$

                // Raised when neither the property nor the archive names an alias.
                if (serviceAlias == null) {
                    throw new ServiceAliasMissingException();
                }
                
                ServiceCredentials archiveCredentials = archive.getService(serviceAlias);
                // Archive credentials replace the configured ones only when the archive has an
                // entry for the alias and no password was configured. For example, a user with a
                // null password takes the archive's credentials.
                boolean hasExplicitPassword = this.credentials.password() != null;
                
                if (archiveCredentials != null && !hasExplicitPassword) {
                    credentials = archiveCredentials;
                }
                
                Path walletPath = archive.stage(stagingFolder);

                // If the wallet was empty then we do not want to keep around a dummy folder
                // We still need a folder to set the wallet 
                if (Files.exists(walletPath)) {
                    // Only in this case is a folder returned for cleanup. An empty wallet leaves
                    // null, so the PoolDataSource is returned unwrapped.
                    folderToRemoveOnClose = stagingFolder;
                }

                String jdbcURL = findURL(stagingFolder, serviceAlias);
                pool.setURL(jdbcURL);
                // The keystore and truststore both point at the staged wallet file with type SSO,
                // while oracle.net.wallet_location gets the folder that holds it.
                properties.setProperty("oracle.net.ssl_server_dn_match", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                properties.setProperty("oracle.net.ssl_version", "1.2"); //$NON-NLS-1$ //$NON-NLS-2$
                properties.setProperty("javax.net.ssl.keyStoreType", "SSO"); //$NON-NLS-1$ //$NON-NLS-2$
                properties.setProperty("javax.net.ssl.keyStore", walletPath.toString()); //$NON-NLS-1$
                properties.setProperty("javax.net.ssl.trustStoreType", "SSO"); //$NON-NLS-1$ //$NON-NLS-2$
                properties.setProperty("javax.net.ssl.trustStore", walletPath.toString()); //$NON-NLS-1$
                properties.setProperty("oracle.net.wallet_location", stagingFolder.toString()); //$NON-NLS-1$
            }
            
            // Runs after the wallet step so that archive credentials can apply. It also copies
            // user and password into the properties before they are handed over.
            configureCredentials(pool, properties, credentials);

            // The program name and autoCommit=false are set only when absent, so configured values
            // win.
            if (properties.getProperty("v$session.program") == null) { //$NON-NLS-1$
                properties.setProperty("v$session.program", Version.INSTANCE.getProductName()); //$NON-NLS-1$
            }
            
            if (properties.getProperty("autoCommit") == null) { //$NON-NLS-1$
                properties.setProperty("autoCommit", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // Fast failover is enabled only when jdbc.enableONS parses as true (case-insensitive).
            // The ONS configuration may be null.
            pool.setFastConnectionFailoverEnabled(Boolean.parseBoolean(properties.getProperty("jdbc.enableONS", "false"))); //$NON-NLS-1$ //$NON-NLS-2$
            pool.setONSConfiguration(properties.getProperty("jdbc.ONSConfig")); //$NON-NLS-1$

            // Uses containsKey, so any value configured for the timeout, even an empty one, is
            // kept; the default is 1500.
            if (!properties.containsKey(CONNECT_TIMEOUT)) {
                properties.setProperty(CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
            }

            // Called last so that every property added above is included.
            pool.setConnectionProperties(properties);
        } catch (IOException e) {
            // I/O failures from reading the archive, staging it or parsing tnsnames.ora reach
            // callers as SQLException.
            throw new SQLException(e);
        }

        return folderToRemoveOnClose;
    }

    /**
     * Returns the JDBC URL of the tnsnames.ora entry whose name equals the alias exactly
     * (case-sensitive). For example, alias db_high returns that entry's getJDBCUrl(). If the file
     * is missing or has no match, it falls back to Wallet.jdbcUrlForServiceAlias.
     */
    private String findURL(Path walletCacheFolder, String service) throws IOException {
        Path tnsNamesOra = walletCacheFolder.resolve(TNS_NAMES_ORA);
        
        if (Files.exists(tnsNamesOra)) {
            List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());
            for (TCPTNSEntry tnsName : tnsNames) {
                if (service.equals(tnsName.getName())) {
                    return tnsName.getJDBCUrl();
                }
            }
        }
        
        return Wallet.jdbcUrlForServiceAlias(service);
    }

    public static OraclePoolConfiguration none() {
        return OraclePoolConfiguration.NONE;
    }
    
    /**
     * Package entry point for a bare PoolDataSource. Note that the argument order differs from the
     * private overload.
     */
    static void configureCredentials(PoolDataSource pds, ServiceCredentials credentials, Properties properties) throws SQLException {
        configureCredentials(new PoolDataSourcePool(pds), properties, credentials);
    }

    /**
     * A null user or password is skipped, leaving any value already on the pool. Each value that
     * is set is also put into the properties as "user" or "password".
     */
    private static void configureCredentials(OraclePool pool, Properties properties, ServiceCredentials credentials) throws SQLException {	
        String user = credentials.user();
        char[] password = credentials.password();
                
        if (user != null) {
            pool.setUser(user);
            properties.put("user", credentials.user()); //$NON-NLS-1$
        }
        
        if (password != null) {
            pool.setPassword(password);
            properties.setProperty("password", new String(password)); //$NON-NLS-1$
        }
    }

    private static OraclePoolConfiguration NONE = new NoOraclePoolConfiguration();
}
