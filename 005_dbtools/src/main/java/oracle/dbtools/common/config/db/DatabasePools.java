/*
 * Serves JDBC pool data sources from a cache of pools built from data source configurations, one
 * cached pool per pool identifier with any container stripped off. A lookup strips the container,
 * fetches or builds the pool through the cache, then checks that the requested container exists on
 * that pool, and turns a missing container into an invalid result. Callers get pools, presence and
 * validity checks, a statistics summary and a configuration archive. Finishing a configuration
 * update evicts the cached pools whose configuration changed, or every cached pool when the
 * updater reports no list. Shutdown closes the whole cache.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.ContainerDoesNotExistException;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Provides caching for refreshed data sources derived from data source configurations. Data
 * source identifiers can include an optional container; the cached pool is keyed by the pool
 * identifier without the container.
 */
@Provides
@ApplicationScoped
@Priority(2147483643)
public class DatabasePools implements DataSourceProvider, Lifecycle, DataSourceValidity, ConfigurationSerializer {

    /**
     * Source of data source configurations: it feeds the pool configurations and is also used
     * directly for single configuration lookups, for the configuration archive and for update
     * sessions.
     */
    private final DataSourceConfigurationsProvider confs;

    private final Log log;

    /**
     * Cache of pools keyed by pool identifier without container; entries are MaybeValid, so failed
     * loads are held alongside good pools.
     */
    private final RefreshablePoolDataSources<DatabasePool> pools;

    @Inject
    DatabasePools(final Log log, final TimingClock clock, final DataSourceConfigurationsProvider confs,
            final ConfiguredPoolDataSourceImplLoader loader,
            final @Named("db.invalidPoolTimeout") TimeDuration errorDuration) {
        this.log = log;
        this.confs = confs;

        // The chain is built inner to outer: pool configurations read from confs, the loader turns
        // them into DatabasePool instances through the implementation loader, and the cache calls
        // the loader, with the error duration passed in from the constructor.
        final DatabasePoolConfigurations poolConfs = new DatabasePoolConfigurations(clock, confs);
        final DatabasePoolLoader poolLoader = new DatabasePoolLoader(log, poolConfs, loader);
        pools = new RefreshablePoolDataSources<>(clock, poolLoader, errorDuration);
    }

    /**
     * Snapshot of all cache entries, valid or not; toString, Updater.finish and the servlet
     * iterate it.
     */
    public Set<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> cached() {
        return pools.cached();
    }

    /**
     * Passes id to the cache unchanged, without the poolIdentifier() step that pool(id) applies.
     */
    public MaybeValid<DatabasePool> cached(final DataSourceIdentifier id) {
        return pools.cached(id);
    }

    /**
     * Retrieves the cached pool data source for a data source identifier.
     *
     * @param id database configuration identifier including optional container name
     * @return database pool data source for an optional container name
     * @throws SQLException specifies a database access error or other errors
     * @throws ConnectionPoolException if the configuration does not exist or the cached pool is
     *             invalid
     */
    @Override
    public DatabasePool dataSource(final DataSourceIdentifier id) throws SQLException, ConnectionPoolException {
        // pool(id) has already turned a missing container into INVALID, so container errors leave
        // through the INVALID branch.
        MaybeValid<DatabasePool> pool = pool(id);
        switch (pool.validity()) {
        case NOT_PRESENT:
            throw ConnectionPoolExceptions.configurationDoesNotExist(id);
        case INVALID:
            throw pool.errorAs(ConnectionPoolException.class).duplicate();
        default:
            break;
        }
        return pool.get();
    }

    /**
     * A ConfigurationDoesNotExistException thrown during the lookup is swallowed and the method
     * returns false.
     */
    @Override
    public boolean isPresent(final DataSourceIdentifier id) {
        boolean isPresent = false;
        try {
            MaybeValid<DatabasePool> pool = pool(id);
            if (pool.validity().isPresent()) {
                isPresent = true;
            }
        } catch (ConfigurationDoesNotExistException e) {
            // No log.
        }
        return isPresent;
    }

    /**
     * Returns true only when the lookup is valid and containerExists confirms the container;
     * logError changes only logging, with NOT_PRESENT logged at finest and other failures logged
     * as severe with their ConnectionPoolException.
     */
    @Override
    public boolean isValid(final DataSourceIdentifier id, final boolean logError) {
        boolean valid = false;
        try {
            MaybeValid<DatabasePool> pool = pool(id);
            if (pool.validity().isValid()) {
                valid = pool.get().containerExists(id.container());
            }
            else {
                if (logError) {
                    switch (pool.validity()) {
                    case NOT_PRESENT:
                        log.finest("Service: " + id + " does not exist");
                        break;
                    default:
                        final ConnectionPoolException e = pool.errorAs(ConnectionPoolException.class);
                        log.severe(e);
                        break;
                    }
                }
                valid = false;
            }
        }
        catch (ConfigurationDoesNotExistException e) {
            if (logError) {
                log.finest("Pool: " + id + " does not exist");
            }
        }
        return valid;
    }

    /**
     * Delegates to the configuration provider, which writes the configuration into the archive.
     */
    public void retrieveConfiguration(final ZipBuilder zip) throws IOException {
        this.confs.retrieveConfiguration(zip);
    }

    /**
     * Shutdown closes the entire pool cache; startup below has nothing to prepare.
     */
    public void shutdown() {
        invalidateAll();
    }

    public void startup() {
    }

    @Override
    public ConfigurationSerializer.Updater startUpdate() {
        // Wraps the provider's updater so that finishing an update also evicts the affected pools.
        return new Updater(this.confs.startUpdate());
    }

    @Override
    public String toString() {
        // Output is a header line and then one entry per cached pool, either "id: valid" or "id: "
        // with the error text, each followed by a line break and a final blank line.
        final StringBuilder builder = new StringBuilder();
        builder.append("Database Pool Statistics:\n");
        final Set<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> status = this.pools.cached();
        for (final Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>> pool : status) {
            builder.append(pool.getKey());
            final MaybeValid<DatabasePool> instance = pool.getValue();
            builder.append(": ");
            if (Validity.VALID == instance.validity()) {
                builder.append("valid\n");
            }
            else {
                builder.append(instance.error().toString());
            }
            builder.append("\n");
        }
        builder.append("\n");
        return builder.toString();
    }

    @Override
    public MaybeValid<DataSourceIdentifier> validity(final DataSourceIdentifier id) {
        // Only legacy pool types get an answer; any other type returns null.
        if (id.poolType().isLegacy()) {
            MaybeValid<DatabasePool> pool = pool(id);
            // A pool the cache holds as valid but whose own isValid() is false is reported invalid
            // with an IllegalStateException; transform keeps the validity and error but carries
            // the id as the value.
            if (pool.isValid() && !pool.get().isValid()) {
                return pool.invalid(new IllegalStateException()).transform(t -> id);
            }
            return pool.transform(t -> id);
        }
        return null;
    }

    /**
     * Evicts a single cache entry, using the identifier exactly as given.
     */
    void destroy(final DataSourceIdentifier id) {
        this.pools.destroy(id);
    }

    /**
     * Closes the whole cache; used by shutdown and by the servlet's collection DELETE.
     */
    void invalidateAll() {
        this.pools.close();
    }

    private MaybeValid<DatabasePool> pool(final DataSourceIdentifier id) {
        /*
         * The pool identifier consists of just the pool and not the container, so one cached pool
         * serves all containers; the container is checked against the pool afterwards.
         */
        final DataSourceIdentifier poolKey = id.poolIdentifier();
        // Example: a request for container c1 on pool default looks up the key for default alone;
        // if that pool is valid but containerExists("c1") is false, an invalid result carrying a
        // ContainerDoesNotExistException is returned.
        final MaybeValid<DatabasePool> validity = this.pools.pool(poolKey);
        if (validity.isValid()) {
            boolean containerExists = validity.get().containerExists(id.container());
            if (containerExists) {
                return validity;
            }

            ContainerDoesNotExistException containerDoesNotExist = ConnectionPoolExceptions
                    .containerDoesNotExist(id, validity.get().conf());
            // The error built from the pool configuration is returned as an invalid result, so
            // callers see the container failure even though the pool itself loaded.
            return validity.invalid(containerDoesNotExist);
        }
        // Results that are not present or invalid are returned as the cache holds them.
        return validity;
    }

    /**
     * Runs a single-value count query on a new connection; any Throwable, including a failed
     * connection, is logged at finest and yields 0, so 0 means either nothing counted or the check
     * failed.
     */
    private int schemaCount(HasConnection connectionFactory, DataSourceIdentifier id, String schemaCountStmt) {
        int schemaCount = 0;
        try {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = connectionFactory.getConnection();
                stmt = conn.prepareStatement(schemaCountStmt);
                rs = stmt.executeQuery();
                // A count(*) query returns exactly one row, so the first column of the first row
                // is read directly.
                rs.next();
                schemaCount = rs.getInt(1);
            }
            finally {
                // Closed in reverse order of opening, inside finally so they are released even
                // when the query throws.
                Closeables.close(rs, stmt, conn);
            }

        }
        catch (Throwable t) {
            // could not check the database, report a count of zero
            log.finest(t);
        }
        return schemaCount;
    }

    /**
     * For ORDS_PUBLIC_USER pools only, compares the APEX workspaces seen through the ORDS metadata
     * view with those seen through the sibling APEX_LISTENER pool. It logs a severe message naming
     * the validate command when the first count is 0 and the second is not; for example, counts of
     * 0 and 3 give a message saying 3 workspaces are enabled.
     */
    private void validateApexPoolConfigView(DataSourceIdentifier id, ValidatedConnectionFactory connectionFactory) {
        final PoolType type = id.poolType();
        if (PoolType.ORDS_PUBLIC_USER == type) {
            // Clearing the schema gives the identifier of the pool itself; the APEX_LISTENER
            // identifier is then derived from it by switching only the pool type.
            DataSourceIdentifier ordsSchema = id.modify().schema(null).poolType(PoolType.ORDS_PUBLIC_USER).build();

            DataSourceIdentifier apexListener = ordsSchema.modify().poolType(PoolType.APEX_LISTENER).build();
            Configuration apexListenerConf = confs.conf(apexListener);

            // check we have a APEX_LISTENER
            if (apexListenerConf != null) {
                ValidatedConnectionFactory apexListenerConnectionFactory = ValidatedConnectionFactory
                        .from(apexListenerConf);
                // The comparison is skipped when no APEX_LISTENER configuration exists or its
                // connection factory is not valid.
                if (apexListenerConnectionFactory.isValid()) {
                    int apexListenerCount = schemaCount(apexListenerConnectionFactory, apexListener,
                            "select count(*) from pool_config");
                    int ordsPublicUserCount = schemaCount(connectionFactory, ordsSchema,
                            "select count(*) from ords_metadata.unified_pool_config where schema_type = 'BOTH' or schema_type = 'APEX' or schema_type is NULL");
                    if (ordsPublicUserCount == 0 && apexListenerCount != 0) {
                        String productName = Version.INSTANCE.getProductName();
                        // if have valid ords repo and apex listener but view not present then will
                        // get here with 0 schemas (but a number in the case of APEX_LISTENER)
                        StringBuilder msg = new StringBuilder();
                        msg.append("*** The pool named: ");
                        msg.append(ordsSchema);
                        msg.append(
                                " is reporting no APEX workspaces are enabled for RESTful Services,\n but the pool named: ");
                        msg.append(apexListener);
                        msg.append(" is reporting ");
                        msg.append(apexListenerCount);
                        msg.append(" workspaces are enabled.\n");
                        msg.append("This implies APEX was installed after " + productName);
                        msg.append(". Please run the following command and restart " + productName + ":\n");
                        msg.append("\tjava -jar ");
                        msg.append(Version.INSTANCE.getProductAbbreviation());
                        msg.append(".war validate --database ");
                        String poolName = ordsSchema.pool();
                        msg.append(poolName);
                        msg.append("\n");
                        msg.append(
                                "APEX based RESTful Services, including those used to serve static resources will not function until this has been done.\n***");
                        log.severe(msg.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the factory when its configuration validates, otherwise throws a
     * ConnectionPoolException built from the factory's error.
     */
    private ValidatedConnectionFactory validateConnection(final DataSourceIdentifier poolIdentifier,
            final Configuration conf) throws ConnectionPoolException {
        ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
        if (factory.isValid()) {
            return factory;
        }
        throw ConnectionPoolExceptions.from(poolIdentifier, conf, factory.error());
    }

    /**
     * Passes configuration reads and writes to the provider's updater and adds pool eviction when
     * the update finishes.
     */
    class Updater implements ConfigurationSerializer.Updater {

        private final DataSourceConfigurationsProvider.Updater delegate;

        Updater(final DataSourceConfigurationsProvider.Updater delegate) {
            this.delegate = delegate;
        }

        @Override
        public void finish() {
            // The delegate reports which identifiers changed.
            final List<DataSourceIdentifier> updated = this.delegate.finish();
            /*
             * A null list of updated identifiers destroys every cached pool.
             */
            if (updated == null) {
                // The snapshot is taken before the eviction loop and is logged afterwards.
                final Set<Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>>> existing = pools.cached();
                for (final Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>> entry : existing) {
                    final DataSourceIdentifier id = entry.getKey();
                    destroy(id);
                }
                log.info("reloaded pools: " + existing);
            }
            else {
                // Only the listed identifiers are evicted; other cached pools stay.
                for (final DataSourceIdentifier id : updated) {
                    destroy(id);
                }
                log.info("reloaded pools: " + updated);
            }
        }

        @Override
        public boolean removeConfigurationResource(final String name) throws IOException {
            return delegate.removeConfigurationResource(name);
        }

        @Override
        public boolean storeConfigurationResource(final String name, final InputStream content) throws IOException {
            return this.delegate.storeConfigurationResource(name, content);
        }
    }
}
