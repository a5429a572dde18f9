/*
 * Resolves an incoming HTTP request to a database URL mapping by querying a pool_config view
 * through a PL/SQL pool configured under the name pool-config. The constructor builds that pool
 * once and keeps it only if it reports valid. load rewrites the request URI with hostName, takes
 * the first pool_config row whose uri regular expression matches it, and hands that row to
 * databaseMapping. databaseMapping reads pool, schema and optional container and identity columns,
 * derives a DataSourceTarget from the base pool, looks up its SchemaTarget and wraps it with a
 * host-based RequestMapper. Failures inside load's try block are logged and load returns null
 * instead of throwing.
 */
package oracle.dbtools.url.mapping.cloud;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * A single application-scoped instance serves every request, so the pool built in the constructor
 * is shared by all calls to load.
 */
@Provides
@Priority(2)
@ApplicationScoped
public class CloudURLMappingLoader implements URLMappingLoader {

    private final DatabaseURLMappings dbMappings;

    private final Log log;

    /**
     * Base PL/SQL pool for the pool-config entry; null when the built target was not valid, in
     * which case load skips the query and returns null.
     */
    private final DataSourceTarget pool;

    private final SchemaTargets schemas;

    public static final String POOL_CONFIG = "pool-config";

    /**
     * Upper-case column names read from pool_config rows; hasColumn compares them against
     * upper-cased metadata names, so they must stay upper case to match.
     */
    private static final String CONTAINER = "CONTAINER";
    private static final String IDENTITY_DOMAIN = "IDENTITY_DOMAIN";
    private static final String IDENTITY_SERVICE = "SERVICE_NAME";
    private static final String POOL_NAME = "POOL_NAME";
    private static final String SCHEMA_NAME = "WORKSPACE_IDENTIFIER";

    /** Raised when a table or view does not exist */
    private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

    @Inject
    CloudURLMappingLoader(Log log, DatabaseURLMappings dbMappings, SchemaTargets schemas) {

        this.log = log;
        this.dbMappings = dbMappings;
        this.schemas = schemas;

        // The target is checked for validity here once, and load checks isValid again on each
        // request before taking a connection.
        DataSourceTarget pool = dbMappings.dataSources().builder(PoolType.PLSQL, POOL_CONFIG).build();
        if (pool.isValid()) {
            this.pool = pool;
        } else {
            this.pool = null;
        }
    }

    @Override
    public JDBCDataSource jdbcDataSource() {
        // This loader contributes no JDBCDataSource, so JDBCDataSourcesProvider leaves it out of
        // its list.
        return null;
    }

    @Override
    public URLMapping load(ServletRequest request) {
        DatabaseURLMapping mapping;

        // The cast needs an HttpServletRequest; any other ServletRequest raises ClassCastException
        // here, before the try block, so it is not logged by load.
        UriRequest uri = UriRequest.uriRequest((HttpServletRequest) request);
        DatabaseURLMapping chosen = null;
        if (pool != null && pool.isValid()) {
            try (Connection conn = pool.getConnection()) {
                // The bound value is the rewritten request URI and each row's uri column is the
                // regular expression, so rows act as URL patterns; for example a row whose uri is
                // 'tenant1' matches any URI containing tenant1.
                try (PreparedStatement ps = conn.prepareStatement("select * from pool_config where regexp_like(?,uri)")) {
                    String hostName = hostName(uri);
                    ps.setString(1, hostName);
                    try (ResultSet rs = ps.executeQuery()) {
                        // Only the first returned row is turned into a mapping; the query has no
                        // ORDER BY, so which of several matching rows comes first is left to the
                        // database.
                        if (rs.next()) {

                            chosen = databaseMapping(uri, rs);
                            rs.next();

                        }
                    }
                }
            } catch (SQLException se) {

                // Error 942 means the pool_config view is missing from the pool's schema; that
                // case logs a short message naming the pool, while other SQL errors log the
                // exception itself.
                if (SQLExceptions.getErrorCode(se) == TABLE_OR_VIEW_DOES_NOT_EXIST) {
                    log.warning("The pool_config view was not found in the database schema for: " + pool.id());
                } else {
                    log.warning(se);
                }
            } catch (Throwable t) {
                // Non-SQL failures, such as runtime errors while building the mapping, are logged
                // as severe and load still returns null.
                log.severe(t);
            }

        }
        mapping = chosen;
        return mapping;
    }

    /**
     * Returns true when the current row has a non-null value in a column whose upper-cased name
     * equals columnName, and false when no such column exists, so optional pool_config columns may
     * be absent. JDBC metadata is 1-based, hence i + 1.
     */
    protected boolean hasColumn(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();

        for (int i = 0; i < metaData.getColumnCount(); i++) {
            String name = metaData.getColumnName(i + 1);
            if (columnName.equals(name.toUpperCase())) {
                Object value = rs.getObject(i + 1);
                return (value != null);
            }
        }
        return false;
    }

    /**
     * POOL_NAME and WORKSPACE_IDENTIFIER are read unconditionally and must exist in the view,
     * while CONTAINER, IDENTITY_DOMAIN and SERVICE_NAME are read only when hasColumn finds a
     * non-null value.
     */
    private DatabaseURLMapping databaseMapping(UriRequest uri, ResultSet rs) throws SQLException {
        DatabaseURLMapping mapping;
        String identityDomain = null;
        String identityService = null;
        String container = null;
        boolean hasIdentityDomain = hasColumn(IDENTITY_DOMAIN, rs);
        boolean hasServiceName = hasColumn(IDENTITY_SERVICE, rs);
        boolean hasContainer = hasColumn(CONTAINER, rs);

        String poolName = rs.getString(POOL_NAME);
        String schemaName = rs.getString(SCHEMA_NAME);
        if (hasIdentityDomain) {
            identityDomain = rs.getString(IDENTITY_DOMAIN);
        }
        if (hasContainer) {
            container = rs.getString(CONTAINER);
        }
        if (hasServiceName) {
            identityService = rs.getString(IDENTITY_SERVICE);
        }
        // Copies the base pool target and overrides pool, container and schema; container stays
        // null when its column is absent or null.
        DataSourceTarget target = pool.modify().pool(poolName).container(container).schema(schemaName).build();

        SchemaTarget schema = schemas.schemaTarget(target.id());
        // Without schema metadata for the derived target the row cannot be served, so null is
        // returned and load yields no mapping.
        if (schema == null) {
            log.severe("*** Could not find schema metadata for: " + target.id());
            return null;
        }

        // The identity domain is attached only when both domain and service name are non-empty;
        // either one alone is ignored.
        if (!NullOrEmpty.nullOrEmpty(identityDomain) && !NullOrEmpty.nullOrEmpty(identityService)) {
            schema = schema.modify().identityDomain(IdentityDomain.identityDomain(identityDomain, identityService)).build();
        }
        String serverName = uri.getServerName();
        // The request mapper matches on the request's real server name, not on the rewritten text
        // used for the pool_config query.
        RequestMapper mapper = dbMappings.requestMappers().host(serverName);

        mapping = dbMappings.builder().mapper(mapper).schema(schema).build();
        return mapping;
    }

    /**
     * Builds the text matched against pool_config.uri: the full ASCII request URI, with
     * '.local:<port>' replaced by '.com' for hosts ending in .local; for example host tenant.local
     * on port 8080 turns 'tenant.local:8080/ords/' inside the URI into 'tenant.com/ords/'. If the
     * URI has no explicit port after .local, replace finds nothing and the text is left unchanged.
     */
    private String hostName(UriRequest uri) {
        String host = uri.getServerName();
        String text = uri.getURI().toASCIIString();
        if (host.endsWith(".local")) {
            text = text.replace(".local:" + uri.getServerPort(), ".com");
        }
        return text;
    }
}
