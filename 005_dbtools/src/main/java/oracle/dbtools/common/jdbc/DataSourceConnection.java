/*
 * Wraps one pool and one data source identifier and hands out JDBC connections by role.
 * Administrator and CDB administrator requests swap in the pool's stored admin credentials. The
 * default role borrows a labelled pooled connection or, when the identifier carries a password,
 * opens a direct connection outside the pool. Every pooled borrow goes through
 * getPooledConnection, which turns pool, labeling and credential failures into
 * ConnectionPoolExceptions and logs pool statistics when the pool reports all connections in use.
 */
package oracle.dbtools.common.jdbc;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.config.db.ValidatedConnectionFactory;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Provides a holder for the Universal Connection Pool DataSource and Connection used to return Connections to the
 * client requestor. Connection objects are short-lived objects that are based on pools, while the DataSourceConnection
 * lives as long as needed and stores context about the Connection.
 */
public class DataSourceConnection {

    public DataSourceConnection(Log log, DatabasePool pool, DataSourceIdentifier id) {
        this.log = log;
        this.pool = pool;
        this.id = id;
        // Looked up once from the pool descriptor for this identifier and returned as is by
        // descriptor().
        schemaDescriptor = pool.descriptor().schema(id);
    }

    public PoolDataSource dataSource() {
        return pool.dataSource();
    }

    public ConnectionDescriptor descriptor() {
        return schemaDescriptor;
    }

    /**
     * Every schema type other than the two administrator roles is served by getDefaultConnection
     * with this object's own identifier.
     */
    public Connection getConnection(ConnectionSchemaType userType) throws SQLException {

        switch (userType) {
        case ADMINISTRATOR:
            return getAdminConnection();
        case CDB_ADMINISTRATOR:
            return getCDBAdminConnection();
        default:
            return getDefaultConnection();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataSourceConnection [id=");
        builder.append(id);
        builder.append("]");
        return builder.toString();
    }

    /**
     * True only when the SQLException has code 29 and its cause is a
     * UniversalConnectionPoolException whose own code is 45064; either code alone does not match.
     */
    private boolean allConnectionsInUse(SQLException e) {
        Throwable cause = e.getCause();
        return RETRIEVE_CONNECTION_ERROR == e.getErrorCode()
           && cause instanceof UniversalConnectionPoolException
           && ((UniversalConnectionPoolException) cause).getErrorCode() == UCP_ALL_CONNECTIONS_IN_USE;
    }

    /**
     * Gets a pooled connection using the admin credentials of the pool
     */
    private Connection getAdminConnection() throws SQLException {
        ServiceCredentials credentials = pool.credentials();
        ConnectionDescriptor descriptor = pool.descriptor();
        // A CDB pool must go through the CDB admin path, so this path refuses it before looking at
        // credentials.
        if (descriptor.isCDB()) {
            throw new MustUseCDBAdminCredentialsException(id);
        }
        if (credentials.hasAdmin()) {
            String adminUser = credentials.adminUser();
            char[] adminPassword = credentials.adminPassword();
            // Replaces only the schema and password of the identifier. Because the result has a
            // password, getPooledConnection borrows with explicit credentials and no label.
            DataSourceIdentifier adminId =
                    id.modify().schema(adminUser, new String(adminPassword)).build();

            return getPooledConnection(adminId);
        } else {
            throw new NoAdminCredentialsAvailableException(id);
        }
    }

    /**
     * Gets a pooled connection using the CDB admin credentials of the pool
     */
    private Connection getCDBAdminConnection() throws SQLException {
        ServiceCredentials credentials = pool.credentials();
        ConnectionDescriptor descriptor = pool.descriptor();
        // Mirror of getAdminConnection: it rejects non-CDB pools and uses the CDB admin user and
        // password.
        if (!descriptor.isCDB()) {
            throw new MustUseAdminCredentialsException(id);
        }
        if (credentials.hasCDBAdmin()) {
            String adminUser = credentials.cdbAdminUser();
            char[] adminPassword = credentials.cdbAdminPassword();
            DataSourceIdentifier adminId =
                    id.modify().schema(adminUser, new String(adminPassword)).build();

            return getPooledConnection(adminId);
        } else {
            throw new NoAdminCredentialsAvailableException(id);
        }
    }

    /**
     * Gets a connection for the connected schema.
     */
    private Connection getDefaultConnection() throws SQLException {
        String password = id.password();
        // With no password, the pool's own credentials and a label identify the session. With a
        // password, the caller supplied credentials, so a new connection is opened outside the
        // pool.
        if (password == null) {
            Connection pooled = getPooledConnection();
            return pooled;
        } else {
            Connection direct = getDirectConnection();
            return direct;
        }
    }

    private Connection getDirectConnection() throws SQLException {
        String password = id.password();
        String user = id.schema();
        Configuration conf = pool.conf();
        Path walletStagingFolder = ValidatedConnectionFactory.stagingFolder(conf);
        // A DatabasePoolConfiguration can name its own wallet folder based on the shared staging
        // folder; any other configuration uses the staging folder directly.
        Path stagingFolder = conf instanceof DatabasePoolConfiguration ? ((DatabasePoolConfiguration) conf).walletFolder(walletStagingFolder) : walletStagingFolder;
        ConnectionFactory factory =
                ConnectionFactory.from(conf).modify().stagingFolder(stagingFolder).user(user, password).build();
        Connection conn = factory.getConnection();
        // Auto-commit is off, so the caller must commit or roll back, and must close this unpooled
        // connection.
        conn.setAutoCommit(false);
        return conn;
    }

    private Connection getPooledConnection() throws SQLException {
        return getPooledConnection(id);
    }

    private Connection getPooledConnection(DataSourceIdentifier id) throws SQLException {
        String password = id.password();
        boolean hasPassword = password != null;
        try {
            PoolDataSource pds = pool.dataSource();
            // Credentialed borrows pass a null label; password-less borrows select a session by
            // the identifier's label.
            Properties label = hasPassword ? null : id.label();
            Connection labelled = hasPassword ? pds.getConnection(id.schema(), password, label) : pds.getConnection(label);
            return labelled;
        } catch (SQLException e) {
            // Any failure caused by the pool itself is translated. Credential codes 1017, 28000
            // and 28001 are translated only on the labelled path, so those errors for
            // caller-supplied credentials are rethrown unchanged.
            if (isUniversalConnectionProblem(e) || !hasPassword && isCredentialsProblem(e)) {
                throw ConnectionPoolExceptions.from(id, pool.conf(), e);
            } else {
                if (allConnectionsInUse(e)) {
                    reportLeakedConnections(e);
                }
                throw e;
            }

        } catch (ConnectionLabelingException e) {
            // Labeling failures are translated without the pool configuration.
            throw ConnectionPoolExceptions.from(id, e);
           }

    }

    private boolean isCredentialsProblem(SQLException e) {
        int error = e.getErrorCode();
        return 1017 == error || 
               28000 == error ||
               28001 == error;
    }

    private boolean isUniversalConnectionProblem(SQLException e) {
        Throwable cause = e.getCause();
        return cause instanceof UniversalConnectionPoolException;
    }

    private void reportLeakedConnections(SQLException e) {
        PoolDataSource pds = pool.dataSource();
        StringBuilder msg = new StringBuilder(256);
        msg.append("*** Error: Could not obtain a database connection because all connections in the pool: ");
        // Schema and container are cleared so the log line names the pool rather than a user's
        // session.
        msg.append(id.modify().schema(null).container(null).build().toString());
        msg.append(" were in use.");
        msg.append(" Borrowed Connections: ");
        msg.append(pds.getStatistics().getBorrowedConnectionsCount());
        msg.append(" Available Connections: ");
        msg.append(pds.getStatistics().getAvailableConnectionsCount());
        msg.append(" Maximum Connections: ");
        msg.append(pds.getStatistics().getTotalConnectionsCount());
        msg.append(" ***");
        log.severe(msg.toString());
    }

    private final DataSourceIdentifier id;

    private final Log log;

    private final DatabasePool pool;

    private final transient ConnectionDescriptor schemaDescriptor;

    /**
     * Codes checked in allConnectionsInUse: the first on the SQLException, the second on its pool
     * cause.
     */
    private static final int RETRIEVE_CONNECTION_ERROR = 29;

    private static final int UCP_ALL_CONNECTIONS_IN_USE = 45064;
}
