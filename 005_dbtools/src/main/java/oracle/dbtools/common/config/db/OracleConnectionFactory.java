/*
 * Creates Oracle connections and configures UCP pools for the ConnectionFactory base class. The
 * constructor first merges admin and CDB admin users from the properties into the given
 * credentials. It then builds an OraclePoolConfiguration from the base class's stored credentials
 * and the staging folder, and both configure(PoolDataSource) and _connection() delegate to it.
 * _connection() keeps the first non-null wallet staging folder it is given back, and close()
 * closes the configuration before deleting that folder.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.common.wallet.WalletCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Connection wrapper for connecting up UCP or OracleDataSource databases
 */
class OracleConnectionFactory extends ConnectionFactory {
    private final OraclePoolConfiguration conf;
    private final AtomicReference<Path> stagingFolder;
    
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
     * @param stagingFolder the staging folder
     * @param url the url
     * @param credentials the credentials
     * @param properties the properties
     */
    OracleConnectionFactory(Log log,
            Path stagingFolder,
            String url,
            ServiceCredentials credentials,
            Properties properties) {
        super(url, legacyCredentials(credentials, properties), properties);

        // super.credentials() gives the configuration what the base class holds after the merge,
        // so the admin entries travel with it.
        this.conf = new OraclePoolConfiguration(log, url, super.credentials(), stagingFolder, properties);
        // Starts empty and is filled only by _connection(). The constructor's staging folder
        // parameter goes to the configuration, not here.
        this.stagingFolder = new AtomicReference<>();
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.common.config.db.ConnectionFactory#close()
     */
    @Override
    public void close() throws IOException {
        // The configuration is closed first; the recorded folder, if any, is deleted afterwards.
        conf.close();
        
        Path stagingFolder = this.stagingFolder.get();
        
        if (stagingFolder != null) {
            Files.delete(stagingFolder);
        }
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.common.config.db.ConnectionFactory#configure(oracle.ucp.jdbc.PoolDataSource)
     */
    @Override
    public PoolDataSource configure(PoolDataSource pds) throws SQLException {
        return conf.configure(pds);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.common.config.db.ConnectionFactory#_connection()
     */
    @Override
    protected Connection _connection() throws SQLException {
        OracleDataSource ods = new OracleDataSource();
        // Returns the folder where a wallet was staged, or null when none was.
        Path stagingFolder = conf.configure(ods);
        // compareAndSet(null, ...) keeps the first non-null folder. A null result leaves the
        // reference empty, so a later call can still record one.
        this.stagingFolder.compareAndSet(null, stagingFolder);
        
        Connection conn = ods.getConnection();
        
        return conn;
    }

    /**
     * User and password come from the given credentials. The four admin values come from the
     * properties and are null when absent.
     */
    private static ServiceCredentials legacyCredentials(ServiceCredentials credentials,
            Properties properties) {
        String user = credentials.user();
        char[] password = credentials.password();
        String adminUser = property(properties, "db.adminUser"); //$NON-NLS-1$
        char[] adminPassword = password(properties, "db.adminUser.password");  //$NON-NLS-1$
        String cdbAdminUser = property(properties, "db.cdb.adminUser"); //$NON-NLS-1$
        char[] cdbAdminPassword = password(properties, "db.cdb.adminUser.password"); //$NON-NLS-1$
        
        return WalletCredentials.credentials(user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
    }

    /**
     * Returns null when the property is absent. A value starting with "@" has the "@" removed and
     * the rest passed to Passwords.comingIn. Any other value is used literally, so "secret" gives
     * its six characters.
     */
    private static char[] password(Properties properties, String propertyName) {
        String value = property(properties, propertyName);
        
        if (value == null) {
            return null;
        }
        
        if (value.startsWith("@")) {
            return Passwords.comingIn(value.substring(1)).toCharArray();
        }
        
        return value.toCharArray();
    }

    private static String property(Properties properties, String propertyName) {
        String value = properties.getProperty(propertyName);
        
        return value;
    }

}
